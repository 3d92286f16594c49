package com.norlevex.nca;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.norlevex.utils.SystemUtils;

/**
 * A convenient dialog box for displaying progress and completion status.
 *
 */
public class ProgressDialog extends Dialog {
	/**
	 * This method displays an instance of ProgressDialog on the main looper in a thread-safe manner.
	 * @param context The current application context.
	 * @param topMessage The text message to be displayed at the top of the dialog.
	 * @param bottomMessage The text message to be displayed at the bottom of the dialog.
	 * @return The current dialog instance, which may not yet reflect the newly requested dialog.
	 */
	public static ProgressDialog showProgress(final Context context, final String topMessage, final String bottomMessage) {
		SystemUtils.runOnMainLooper(new Runnable() {
			@Override
			public void run() {
				// Any current dialog is replaced, so only one instance is tracked at a time.
				synchronized(ProgressDialog.class) {
					if (instance != null)
						hideProgress();
					instance = new ProgressDialog(context, R.style.nymiDialogTheme);
					instance.setTopMessage(topMessage);
					instance.setBottomMessage(bottomMessage);
					instance.show();
				}				
			}
		});
		
		// This is read before the posted runnable may have run, so it can be the previous dialog
		// or null.
		return instance;
	}
	
	/**
	 * This method displays an instance of ProgressDialog on the main looper in a thread-safe manner.
	 * @param context The current application context.
	 * @param topMessage The text message to be displayed at the top of the dialog.
	 * @param bottomMessage The text message to be displayed at the bottom of the dialog.
	 * @param okResourceId The resource Id providing the text for the "OK" button.
	 * @return The current dialog instance, which may not yet reflect the newly requested dialog.
	 */
	public static ProgressDialog showProgress(final Context context, final String topMessage, final String bottomMessage, final int okResourceId) {
		SystemUtils.runOnMainLooper(new Runnable() {
			@Override
			public void run() {
				synchronized(ProgressDialog.class) {
					if (instance != null)
						hideProgress();
					instance = new ProgressDialog(context, R.style.nymiDialogTheme);
					instance.setTopMessage(topMessage);
					instance.setBottomMessage(bottomMessage);
					instance.setOkResourceId(okResourceId);
					instance.show();
				}				
			}
		});
		
		return instance;
	}
	
	/**
	 * This method hides the currently active instance of ProgressDialog on the main looper in a thread-safe manner.
	 */
	public static void hideProgress() {
		// The dialog is taken now, because showProgress puts its new dialog in the instance before
		// the posted runnable runs.
		final ProgressDialog dialog = instance;
		if (dialog != null) {
			SystemUtils.runOnMainLooper(new Runnable() {
				@Override
				public void run() {
					synchronized(ProgressDialog.class) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						// Forgotten even when it is not showing, unless a new dialog has taken
						// its place.
						if (instance == dialog)
							instance = null;
					}				
				}
			});
		}
	}
	
	/**
	 * This method sets an instance of this dialog as completed in a thread-safe manner.
	 * @param topMessage The text message to be displayed at the top of the dialog.
	 * @param bottomMessage The text message to be displayed at the bottom of the dialog.
	 * @param completeImageResource The resource Id of the image to be displayed when the progress is completed. If 0, no image is displayed.
	 * @param clickListener The OnClickListener to be invoked when the "OK" button is pressed.
	 * @param dismissListener The OnDismissListener to be invoked when the dialog is dismissed.
	 */
	public static void completeProgress(final String topMessage, final String bottomMessage, final int completeImageResource, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnDismissListener dismissListener) {
		SystemUtils.runOnMainLooper(new Runnable() {
			@Override
			public void run() {
				synchronized(ProgressDialog.class) {
					// Does nothing when no dialog is showing, so the completion request is
					// dropped.
					if (instance != null && instance.isShowing()) {
						instance.clickListener = clickListener;
						instance.complete(topMessage, bottomMessage, completeImageResource);
						instance.setOnDismissListener(dismissListener);
					}
				}
			}
		});
	}
	
	/**
	 * This method sets an instance of this dialog as completed in a thread-safe manner.
	 * @param topMessage The text message to be displayed at the top of the dialog.
	 * @param bottomMessage The text message to be displayed at the bottom of the dialog.
	 * @param completeImageResource The resource Id of the image to be displayed when the progress is completed. If 0, no image is displayed.
	 * @param clickListener The OnClickListener to be invoked when the "OK" button is pressed.
	 * @param dismissListener The OnDismissListener to be invoked when the dialog is dismissed.
	 * @param okResourceId The resource Id of the text to be displayed on the "OK" button.
	 */
	public static void completeProgress(final String topMessage, final String bottomMessage, final int completeImageResource, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnDismissListener dismissListener, final int okResourceId) {
		SystemUtils.runOnMainLooper(new Runnable() {
			@Override
			public void run() {
				synchronized(ProgressDialog.class) {
					if (instance != null && instance.isShowing()) {
						instance.clickListener = clickListener;
						instance.complete(topMessage, bottomMessage, completeImageResource);
						instance.setOnDismissListener(dismissListener);
						instance.setOkResourceId(okResourceId);
					}
				}
			}
		});
	}

	/**
	 * This is the one dialog the static methods act on. It is written only under the class lock on
	 * the main looper.
	 */
	protected static ProgressDialog instance = null;
	protected ProgressHelper helper;
	protected Button okBtn;
	protected String topMessage, bottomMessage;
	/**
	 * A value of 0 keeps the button text from the layout.
	 */
	protected int okResourceId = 0;
	protected OnClickListener clickListener;
	
	public ProgressDialog(Context context) {
		super(context);
	}
	
	public ProgressDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public ProgressDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	/**
	 * Gets the text message currently displayed at the top of the dialog.
	 * @return The text message currently displayed at the top of the dialog.
	 */
	public String getTopMessage() {
		return topMessage;
	}

	/**
	 * Sets the text message to be displayed at the top of the dialog.
	 * @param topMessage The text message to be displayed at the top of the dialog.
	 */
	public void setTopMessage(String topMessage) {
		this.topMessage = topMessage;
		if (helper != null)
			helper.setUpperMessage(topMessage);
	}

	/**
	 * Gets the text message currently displayed at the bottom of the dialog.
	 * @return The text message currently displayed at the bottom of the dialog.
	 */
	public String getBottomMessage() {
		return bottomMessage;
	}

	/**
	 * Sets the text message to be displayed at the bottom of the dialog.
	 * @param bottomMessage The text message to be displayed at the bottom of the dialog.
	 */
	public void setBottomMessage(String bottomMessage) {
		this.bottomMessage = bottomMessage;
		if (helper != null)
			helper.setLowerMessage(bottomMessage);
	}

	/**
	 * Gets the Id of the string currently displayed on the "OK" button.
	 * @return the Id of the string currently displayed on the "OK" button.
	 */
	public int getOkResourceId() {
		return okResourceId;
	}

	/**
	 * Sets the string Id to be displayed on the "OK" button.
	 * @param okResourceId the string Id to be displayed on the "OK" button.
	 */
	public void setOkResourceId(int okResourceId) {
		this.okResourceId = okResourceId;
		// okBtn is null before onStart. The id is kept here and applied when the views are bound.
		if (okResourceId != 0 && okBtn != null)
			okBtn.setText(okResourceId);
	}

	/**
	 * Sets this instance of the dialog as completed.
	 * @param topMessage The text message to be displayed at the top of the dialog.
	 * @param bottomMessage The text message to be displayed at the bottom of the dialog.
	 */
	public void complete(String topMessage, String bottomMessage) {
		complete(topMessage, bottomMessage, 0);
	}
	
	/**
	 * Sets this instance of the dialog as completed with an image indicating whether the progress succeeded or failed.
	 * @param topMessage The text message to be displayed at the top of the dialog.
	 * @param bottomMessage The text message to be displayed at the bottom of the dialog.
	 * @param completeImageResource The resource Id of the image to be displayed when the progress is completed.
	 */
	public void complete(String topMessage, String bottomMessage, int completeImageResource) {
		// helper and okBtn exist only after onStart, so call this only once the dialog has been
		// shown.
		helper.setUpperMessage(topMessage);
		helper.setLowerMessage(bottomMessage);
		// With 0 no image is shown, but the progress view is still hidden and OK still appears.
		if (completeImageResource != 0) {
			helper.setCompleteImageResources(completeImageResource);
			helper.showComplete();
		}
		helper.hideProgress();
		okBtn.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_dialog);
	}
	
	@Override
	protected void onStart() {
		// Views exist only after setContentView in onCreate, so they are bound once here. Messages
		// and button text set before showing are applied at this point.
		if (helper == null) {
			helper = new ProgressHelper((ViewGroup) findViewById(R.id.progressContainer));
			helper.setUpperMessage(topMessage);
			helper.setLowerMessage(bottomMessage);
			okBtn = findViewById(R.id.done);
			if (okResourceId != 0)
				okBtn.setText(okResourceId);
			okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click listener, when set, takes over the OK button and must dismiss the
					// dialog itself. Without one, OK just dismisses.
					if (clickListener != null)
						clickListener.onClick(ProgressDialog.this, DialogInterface.BUTTON_POSITIVE);
					else
						dismiss();
				}
			});
		}
		// Every start, including re-showing a completed dialog, returns to the progress state with
		// OK hidden until complete is called.
		okBtn.setVisibility(View.INVISIBLE);
		helper.showProgress();
		super.onStart();
	}
	
	@Override
	public void show() {
		super.show();
	}
	
	@Override
	public void hide() {
		// Assumes onStart has run, because helper is null for a dialog that was never shown.
		helper.hideProgress();
		super.hide();
	}
	
	@Override
	public void dismiss() {
		helper.hideProgress();
		super.dismiss();
	}
}
