package com.norlevex.nca;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ViewFlipper;

import com.norlevex.heartid.database.HeartIdDBHelper;
import com.norlevex.heartid.model.HeartIdModel;
import com.norlevex.ncl.Ncl;
import com.norlevex.ncl.NclCallback;
import com.norlevex.ncl.NclEvent;
import com.norlevex.ncl.NclEventDisconnection;
import com.norlevex.ncl.NclEventError;
import com.norlevex.ncl.NclProvision;
import com.norlevex.ncu.Nca;
import com.norlevex.ncu.Nymi;
import com.norlevex.utils.SystemUtils;
import com.norlevex.view.CustomFontButton;

import java.util.List;

/**
 * An activity that enhances an ECG Profile and saves it.
 * The caller should start this activity for a result and
 * expect the result in {@link Activity#onActivityResult} with
 * the extra {@code Constants.INTENT_EXTRA_ENHANCE_PROFILE_STATUS} set to 
 * the constants:
 * {@code STATUS_COMPLETED}, or {@code STATUS_FAILED} or {@code STATUS_RETRY}
 *
 */
public class EnhanceProfileActivity extends Activity implements EnrolManager, HeartIdModelProvider {
	
	protected static final String LOG_TAG 	= "Nymi NCA Enhance";
	
	/**
	 * Values returned to the caller in the INTENT_EXTRA_ENHANCE_PROFILE_STATUS extra.
	 */
	protected static final int STATUS_NONE = 0;
	protected static final int STATUS_COMPLETED = 1;
	protected static final int STATUS_FAILED = 2;
	protected static final int STATUS_RETRY = 3;
	protected int status = STATUS_NONE;
	
	protected AlertDialog confirmDialog = null;
	/**
	 * -1 means no band handle; onCreate finishes when the extra is missing or negative.
	 */
	protected int nymiHandle = -1;
    protected HeartIdModel model;
    protected List<HeartIdModel> models;
	protected long lastClickTime = 0;
	protected Nca nca;
    protected EnrolEcgFragment fragment;
    protected ViewFlipper viewFlipper;
	
	/**
	 * Child positions inside the enhanceEcgContainer ViewFlipper.
	 */
	protected final static int ECG_ENHANCE_INDEX = 0;
	protected final static int ECG_FAILED_INDEX = 1;
    protected ConnectInfoHelper infoHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	// Always do the "hideTitles" for this Activity
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView below, or Android throws an
		// exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		HeartIdDBHelper dbHelper = HeartIdDBHelper.getHelper(this);
		models = dbHelper.getHeartIdModels(true);
		// Model is still null here, so getModel reloads the list and takes its first entry; it
		// stays null when no model is stored.
		model = getModel();
		setContentView(R.layout.enhance_profile_activity);

		// Check if the call as an extra called nymi handle 
		nymiHandle = getIntent().getIntExtra(Constants.INTENT_EXTRA_NYMI_HANDLE,-1);
		// No Nymi Handle, no point in going on
		if(nymiHandle < 0) {
			this.finish();
		} else {
	        overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
		}
		
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
            // Later getIntent calls see the new extras, but onCreate read the handle only once.
            setIntent(intent);
            super.onNewIntent(intent);
    }

	
    
    /**
     * If no model is set yet, reload the models from the dbHelper
     * and use the first one.
     * @return the current HeartIdModel, or null if none is stored.
     */
    @Override
    public HeartIdModel getModel() {
		// Lazily loaded; only the first stored model is used.
		if (model == null) {
			models = HeartIdDBHelper
					.getHelper(
							EnhanceProfileActivity.this)
					.getHeartIdModels(true);
			if (models != null && models.size() > 0) {
				model = models.get(0);
			}
		}
        return model;
    }
    
	@Override
	public int getNymiHandle() {
		return nymiHandle;
	}

	@Override
	public void setNymiHandle(int nymiHandle) {
		this.nymiHandle = nymiHandle;
	}
 	
 	@Override
 	public boolean onCreateOptionsMenu(Menu menu) {
 		// Returning false means no options menu is shown.
 		return false;
 	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   return super.onOptionsItemSelected(item);
	}
		
		
	@Override
	protected void onStart() {
		super.onStart();
		// ViewFlipper is null only on the first start; later starts skip setup but still schedule
		// the fragment check below.
		if(viewFlipper == null){
			// For initial start we need to find all our views
			viewFlipper = findViewById(R.id.enhanceEcgContainer);
			// Init the Nca
			// Get a reference to the Nca interface
			nca = Nca.getInstance();
			if(nca == null) {
				nca = Nca.startAadSession(this,SystemUtils.getNEAName(null, getString(R.string.nea_postfix), true, false), null, null);
			}
			if (nca == null) {
				Log.d(LOG_TAG, "NCL failed to initialize!");
				int bleStatus = Nymi.getInstance() != null ? Nymi.getInstance().getBleStatus() : Nymi.BLE_STATUS_NO_BLE;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(
						bleStatus == Nymi.BLE_STATUS_DISABLED_AIRPLANE_MODE ? R.string.airplane_mode : R.string.no_ble)
				.setTitle(R.string.warning_title)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				})
				.show();
			}
		}
		// Look up the Enrol Fragment shortly after start and restart the ECG session if idle
		SystemUtils.runOnMainLooper(new Runnable() {

			@Override
			public void run() {
				fragment = (EnrolEcgFragment) EnhanceProfileActivity
						.this.getFragmentManager()
						.findFragmentById(R.id.enrolECGFragment);
				if (!fragment.isHeartIdInProgress()) {

					// Restart the Heart ID Process
					fragment.restart();
				}
			}
		}, 300);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	

	@Override
	public void onBackPressed() {
		// Back is handled only while a HeartID session runs; otherwise the press is consumed and
		// nothing happens.
		if (fragment != null && fragment.isHeartIdInProgress()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.stop_enhancing_confirm_title)
			.setMessage(R.string.stop_enhancing_confirm_prompt)
			.setPositiveButton(R.string.no_continue,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							confirmDialog = null;
						}
					})
			.setNegativeButton(R.string.yes_stop,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							confirmDialog = null;
							fragment.endHeartIdProcess();
							// Finish runs 500 ms later on the main looper, not inside the click
							// handler, after the session has been ended.
							SystemUtils.runOnMainLooper(new Runnable() {

								@Override
								public void run() {
									finish();
								}
							}, 500);
						}
					});
			confirmDialog = builder.create();
			confirmDialog.show();
		}
	}
	

	@Override
	public void finish() {
		// Every exit path goes through here, so the confirm dialog is dismissed before the window
		// goes away.
		if (confirmDialog != null && confirmDialog.isShowing()) {
			confirmDialog.dismiss();
		}
		confirmDialog = null;		
		Intent intent = new Intent();
        // Status stays STATUS_NONE when finishing after a disconnection, an NCL error or a missing
        // handle.
        intent.putExtra(Constants.INTENT_EXTRA_ENHANCE_PROFILE_STATUS, status);
        nymiHandle = -1;
        
        // When hosted inside a parent activity, the result has to go to the parent, or the caller
        // never receives it.
        if (getParent() == null) {
			setResult(RESULT_OK, intent);
		} 
        else {
			getParent().setResult(RESULT_OK, intent);
	    }
		super.finish();
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
	}

    @Override
    public void onProfileNameProvided(String name) {

    }
    @Override
    public boolean onValidated(int nymiHandle, NclProvision nclProvision) {
            return false;
    }

    @Override
    public void onAuthenticated(int nymiHandle) {

    }

    @Override
    public void onProvisioned(int nymiHandle, NclProvision nclProvision) {

    }

    @Override
    public void onEnrolled(int nymiHandle) {

    }

    @Override
    public void onEcgSampleCompleted() {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        confirmDialog = null;
    }
    
    @Override
    public void onHeartIdCompleted() {
        // We are done with enhancing, let's update the database
        HeartIdDBHelper dbHelper = HeartIdDBHelper.getHelper(this);
        // Saving happens before the session ends and the activity finishes. Status must be set
        // before finish(), which copies it into the result.
        dbHelper.saveUpdateModel(model);
        // Fresh lookup into a local that shadows the field.
        EnrolEcgFragment fragment = (EnrolEcgFragment) this.getFragmentManager()
        .findFragmentById(R.id.enrolECGFragment);
        if (fragment.isHeartIdInProgress()) {
            // End the enroll process
            fragment.endHeartIdProcess();
        }
        status = STATUS_COMPLETED;
        finish();
    }

	/**
	 * The enhancement has failed. Shows the failed ECG page with
	 * an "OK" button that finishes this activity.
	 */
	@Override
	public void onFailure(int nymiHandle) {
		// UI changes are posted to the main looper, so this callback may arrive on any thread.
		SystemUtils.runOnMainLooper(new Runnable() {

			@Override
			public void run() {
				if (confirmDialog != null && confirmDialog.isShowing()) {
					confirmDialog.dismiss();
				}
				confirmDialog = null;
				// Show the failed ECG entry page
				if(ECG_FAILED_INDEX != viewFlipper.getDisplayedChild()) {
					viewFlipper.setDisplayedChild(ECG_FAILED_INDEX);
				}
				// Setup the event listeners for the cancel and next button
				ViewGroup ecgFailedView = viewFlipper.findViewById(R.id.ecgFailedContainer);
				CustomFontButton nextButton = ecgFailedView.findViewById(R.id.next);
				CustomFontButton cancelButton = ecgFailedView.findViewById(R.id.cancel);
				// Hide the Next Button
				nextButton.setVisibility(View.GONE);
				// Set the cancel button to be "OK" and add listener to finish this activity
				cancelButton.setText(android.R.string.ok);
				cancelButton.setVisibility(View.VISIBLE);
				
				nextButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Store off the status for ending, it is returned
						// in the result intent built by finish()
						status = STATUS_RETRY;
						finish();
					}
				});
				
				cancelButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Store off the status for ending, it is returned
						// in the result intent built by finish()
						status = STATUS_FAILED;		
						finish();
					}
				});
			}
		});
	}

	
	
	/**
	 * Callback for {@code Ncl} events: a disconnection or an NCL error
	 * finishes this activity.
	 *
	 */
	class MyNclCallback implements NclCallback {
		@Override
		public void call(NclEvent event, Object userObj) {
			Log.d(LOG_TAG, MyNclCallback.this.toString() + ": " + event.getClass().getName());
			// Finishes with whatever status is current, usually STATUS_NONE, so the caller decides
			// the next step.
			if (event instanceof NclEventDisconnection) {
				// The link with the Nymi band was severed, abort sequence and refer to 
				// on status, to allow caller to decide next step.
				EnhanceProfileActivity.this.finish();
				
			} else if (event instanceof NclEventError) {
				// An error has occurred with the NCL layer.
				Log.e(LOG_TAG, "NCL failed: "+((NclEventError) event).code + ", "+ Ncl.getErrorCode());
				// Cancel the activity
				EnhanceProfileActivity.this.finish();
				
			}
		}
	}

}
