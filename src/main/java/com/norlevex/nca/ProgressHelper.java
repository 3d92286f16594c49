package com.norlevex.nca;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlevex.view.GifView;

/**
 * A helper class that assists in managing a dialog to display the progress and completion status.
 *
 */
public class ProgressHelper {
	protected ViewGroup progressContainer;
	protected TextView messageText1, messageText2;
	protected GifView complete, progress;
	protected int completeResourceId;
	
	/**
	 * Default constructor
	 * @param container The ViewGroup that contains views that will be managed by this instance.
	 */
	public ProgressHelper(ViewGroup container) {
		progressContainer = container;
		// The container must provide the progress view. The completion view and both message views
		// may be absent, and every other method checks for that.
		progress = container.findViewById(R.id.progress);
		complete = container.findViewById(R.id.complete);
		messageText1 = progressContainer.findViewById(R.id.progressMessage1);
		messageText2 = progressContainer.findViewById(R.id.progressMessage2);
	}
	
	/**
	 * Overloaded constructor
	 * @param container The ViewGroup that contains views that will be managed by this instance.
	 * @param message1 The upper text message to be displayed on the dialog.
	 * @param message2 The lower text message to be displayed on the dialog.
	 */
	public ProgressHelper(ViewGroup container, String message1, String message2) {
		this(container);
		setMessages(message1, message2);
	}
	
	/**
	 * Overloaded constructor
	 * @param container The ViewGroup that contains views that will be managed by this instance.
	 * @param message1 The resource Id of the upper text message to be displayed on the dialog.
	 * @param message2 The resource Id of the lower text message to be displayed on the dialog.
	 */
	public ProgressHelper(ViewGroup container, int message1, int message2) {
		this(container);
		setMessages(message1, message2);
	}
	
	/**
	 * Sets the upper and lower text messages to be displayed on the dialog.
	 * @param message1 The upper text message to be displayed on the dialog.
	 * @param message2 The lower text message to be displayed on the dialog.
	 */
	public void setMessages(String message1, String message2) {
		if (messageText1 != null)
			messageText1.setText(message1);
		if (messageText2 != null)
			messageText2.setText(message2);
	}
	
	/**
	 * Sets the upper and lower text string IDs to be displayed on the dialog.
	 * @param message1 The resource Id of the upper text message to be displayed on the dialog.
	 * @param message2 The resource Id of the lower text message to be displayed on the dialog.
	 */
	public void setMessages(int message1, int message2) {
		setUpperMessage(message1);
		setLowerMessage(message2);
	}
	
	/**
	 * Sets the upper text to be displayed on the dialog.
	 * @param message The upper text message to be displayed on the dialog.
	 */
	public void setUpperMessage(String message) {
		if (messageText1 != null)
			messageText1.setText(message);
	}
	
	/**
	 * Sets the upper text string Id to be displayed on the dialog.
	 * @param message The resource Id of the upper text message to be displayed on the dialog.
	 */
	public void setUpperMessage(int message) {
		if (messageText1 != null) {
			// Ids of 0 or below clear the text instead of being looked up.
			if (message > 0)
				messageText1.setText(message);
			else
				messageText1.setText(null);
		}
	}
	
	/**
	 * Sets the lower text to be displayed on the dialog.
	 * @param message The lower text message to be displayed on the dialog.
	 */
	public void setLowerMessage(String message) {
		if (messageText2 != null)
			messageText2.setText(message);
	}
	
	/**
	 * Sets the lower text string Id to be displayed on the dialog.
	 * @param message The resource Id of the lower text message to be displayed on the dialog.
	 */
	public void setLowerMessage(int message) {
		if (messageText2 != null) {
			if (message > 0)
				messageText2.setText(message);
			else
				messageText2.setText(null);
		}
	}
	
	/**
	 * Shows the progress screen.
	 */
	public void showProgress() {
		// The progress and completion views are kept mutually exclusive: showing one hides the
		// other.
		if (progressContainer.getVisibility() != View.VISIBLE)
			progressContainer.setVisibility(View.VISIBLE);
		progress.setVisibility(View.VISIBLE);
		if (complete != null && complete.getVisibility() == View.VISIBLE)
			complete.setVisibility(View.GONE);
	}
	
	/**
	 * Hides the progress screen without showing the completion status screen.
	 */
	public void hideProgress() {
		// Uses GONE rather than INVISIBLE, so the hidden view takes no layout space.
		if (progress.getVisibility() == View.VISIBLE)
			progress.setVisibility(View.GONE);
	}
	
	/**
	 * Hides the progress screen, and shows the completion status screen.
	 */
	public void showComplete() {
		hideProgress();
		if (complete != null && complete.getVisibility() != View.VISIBLE)
			complete.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Sets the progress image.
	 * @param drawable The resource Id of a GIF image to indicate progress.
	 */
	public void setProgressImage(int drawable) {
		progress.setVisibility(View.VISIBLE);
		// The progress view is made visible and its animation stopped before the image resource is
		// swapped.
		progress.stopGifAnimation();
		progress.setImageResource(drawable);
	}
	
	/**
	 * Sets the completion status image.
	 * @param completeDrawableResourceId The resource Id of the image to be displayed on the completion of progress.
	 */
	public void setCompleteImageResources(int completeDrawableResourceId) {
		this.completeResourceId = completeDrawableResourceId;
		// An id of 0 or below is stored but neither applied nor shown.
		if (complete != null && completeResourceId > 0) {
			complete.setImageResource(completeResourceId);
			// Switches straight to the completion view, hiding the progress view.
			showComplete();
		}
	}
}
