/*
 * Runs a firmware-update screen whose ViewFlipper pages offer the update and then show its
 * progress, a wait for the device to restart, success and failure. The host activity must
 * implement UpdateFirmwareManager: onStart takes the handle and provision from it and wires the
 * buttons. updateFirmware creates or reuses an UpdateFirmwareController, whose callbacks are acted
 * on only when they come from the current controller. After completion, if a stored HeartId model
 * exists, a delayed task waits for the restart and, when a provision is present, validates the
 * device again until it is found or RESTART_TIMEOUT passes.
 */
package com.norlevex.nca;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.norlevex.heartid.database.HeartIdDBHelper;
import com.norlevex.heartid.model.HeartIdModel;
import com.norlevex.ncl.NclProvision;
import com.norlevex.ncu.ValidationController;
import com.norlevex.utils.SystemUtils;
import com.norlevex.view.GifView;

import java.util.List;

public class UpdateFirmwareFragment extends Fragment implements
		UpdateFirmwareController.UpdateFirmwareListener {

	protected UpdateFirmwareController updateController;
	protected UpdateFirmwareManager manager;
	
	/**
	 * Delays in milliseconds before checking for the restarted device: 30 s when a provision
	 * exists and 50 s when it is null.
	 */
	protected static long RESTART_WAIT_TIME = 30*1000;
	protected static long PREENROL_RESTART_WAIT_TIME = 50*1000;
	/**
	 * Find and validation timeouts are passed to every validation attempt, including each retry.
	 */
	protected static long FIND_TIMEOUT = 3000;
	protected static long RESTART_TIMEOUT = 60*1000;
	protected static long VALIDATION_TIMEOUT = 10000;	
	/**
	 * Set when the first validation after a restart starts; retries stop once RESTART_TIMEOUT has
	 * passed since this time.
	 */
	protected long nymiRestartTime;
	/**
	 * setDisplayedChild uses these indices, so they must match the order of the children in the
	 * update_firmware layout.
	 */
	protected static int FOUND_UPDATE_VIEW_INDEX = 0;
	protected static int UPDATE_PROGRESS_INDEX = 1;
	protected static int RESTART_NYMI_INDEX = 2;
	protected static int UPDATED_INDEX = 3;
	protected static int UPDATE_FAILED_INDEX = 4;	
	protected static final String LOG_TAG = "Nymi NCA UpdateFirmware";
	protected static final String NYMI_HANDLE = "nymiHandle"; 
	protected static final String NYMI_VERSION = "nymiVersion";
	protected ViewFlipper viewFlipper;
	protected View updateNow;
	protected View updateLater;
	protected View retryNow;
	protected View retryLater;
	protected View next;
	protected ProgressBar updateProgress;
	/**
	 * Stays at -1 until onStart copies the handle from the manager.
	 */
	protected int nymiHandle = -1;
	protected String version;
	protected NclProvision provision;
	/**
	 * When set before onStart, the update starts as soon as the fragment starts, and the flag is
	 * then cleared so that a later onStart does not start it again.
	 */
	protected boolean updateImmediately = false;
	/**
	 * One timestamp is shared by all guarded buttons, so a click on any of them within
	 * DOUBLE_CLICK_TIME of the last accepted click is dropped.
	 */
	protected long lastClickTime = 0;
	protected HeartIdModel model = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		viewFlipper = (ViewFlipper) inflater.inflate(R.layout.update_firmware, container, false);
		return viewFlipper;
	}

	public int getNymiHandle() {
		return nymiHandle;
	}

	public boolean isUpdateImmediately() {
		return updateImmediately;
	}
	
	public void setUpdateImmediately(boolean updateImmediately) {
		this.updateImmediately = updateImmediately;
	}
	
	public void setNymiHandle(int nymiHandle) {
		this.nymiHandle = nymiHandle;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The cast throws ClassCastException if the host activity does not implement
		// UpdateFirmwareManager.
		manager = (UpdateFirmwareManager) getActivity();
		nymiHandle = manager.getNymiHandle();
		provision = manager.getProvision();
		// Views are looked up and listeners attached only on the first onStart; later starts reuse
		// them.
		if (updateNow == null) {
			updateNow = viewFlipper.findViewById(R.id.updateNow);
			updateLater = viewFlipper.findViewById(R.id.updateLater);
			retryNow = viewFlipper.findViewById(R.id.retryNow);
			retryLater = viewFlipper.findViewById(R.id.retryLater);
			next = viewFlipper.findViewById(R.id.next);
			updateProgress = viewFlipper.findViewById(R.id.updateProgress);
			updateNow.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					if(System.currentTimeMillis() - lastClickTime > Constants.DOUBLE_CLICK_TIME){
						lastClickTime = System.currentTimeMillis();
						updateFirmware(nymiHandle, provision);
					}
				}
			});
			updateLater.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(System.currentTimeMillis() - lastClickTime > Constants.DOUBLE_CLICK_TIME){
						lastClickTime = System.currentTimeMillis();
						manager.onUpdateLater(UpdateFirmwareFragment.this);
					}
				}
			});
			retryNow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(System.currentTimeMillis() - lastClickTime > Constants.DOUBLE_CLICK_TIME){
						lastClickTime = System.currentTimeMillis();
						manager.onRetryUpdate(UpdateFirmwareFragment.this);
					}
				}
			});
			retryLater.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(System.currentTimeMillis() - lastClickTime > Constants.DOUBLE_CLICK_TIME){
						lastClickTime = System.currentTimeMillis();
						manager.onRetryLater(UpdateFirmwareFragment.this);
					}
				}
			});
			// Unlike the other buttons, this one has no double-click guard.
			next.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					manager.onProcessCompleted(UpdateFirmwareFragment.this);
				}
			});
		}
		if (updateImmediately) {			
			updateFirmware(nymiHandle, provision);
			updateImmediately = false;
		}
	}

	/**
	 * Returns the screen to the page that offers the update.
	 */
	public void restart() {
		viewFlipper.setDisplayedChild(FOUND_UPDATE_VIEW_INDEX);		
	}

	@Override
	public void onStop() {
		// Leaving the screen stops the running update. The controller field is kept, so a later
		// updateFirmware reuses it.
		endUpdate();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		endUpdate();
		super.onDestroy();
	}

	public boolean isUpdateInProgress() {
		return ((updateController != null) && (updateController.getState() == UpdateFirmwareController.State.UPDATEING));
	}

	public void endUpdate() {
		if (updateController != null) {
			updateController.stopFirmwareUpdate();
		}
	}

	/**
	 * Returns false and shows a toast when the controller refuses to start; otherwise it switches
	 * to the progress page and resets the bar to 0.
	 */
	public boolean updateFirmware(int nymiHandle, NclProvision provision) {
		boolean retval = true;

		if (updateController == null) {
			updateController = new UpdateFirmwareController(getActivity(), this);

		}
		if (updateController.startFirmwareUpdate(nymiHandle)) {
			viewFlipper.setDisplayedChild(UPDATE_PROGRESS_INDEX);
			GifView progress = viewFlipper.findViewById(R.id.updatingAnimation);
			progress.setVisibility(View.VISIBLE);
			
			version = UpdateFirmwareController.getNewFirmwareVersion();
			if (version.length() > 8) {
				version = version.substring(0, 8);
			}
			updateProgress.setProgress(0);
		} else {
			retval = false;
			Toast.makeText(getActivity(), R.string.update_failed, Toast.LENGTH_LONG).show();
		}
		return retval;
	}

	/**
	 * Each call replaces the finish button's listener, and that listener hides the restart
	 * animation before reporting completion.
	 */
	public void showRestartNymi() {
		GifView progress = viewFlipper.findViewById(R.id.updatingAnimation);
		progress.setVisibility(View.INVISIBLE);
		viewFlipper.setDisplayedChild(RESTART_NYMI_INDEX);
		final GifView restartProgress = viewFlipper.findViewById(R.id.restartNymiAnimation);
		restartProgress.setVisibility(View.VISIBLE);
		View finishBtn = viewFlipper.findViewById(R.id.finishUpdate);	
		finishBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(System.currentTimeMillis() - lastClickTime > Constants.DOUBLE_CLICK_TIME){
					lastClickTime = System.currentTimeMillis();
					restartProgress.setVisibility(View.INVISIBLE);
					manager.onProcessCompleted(UpdateFirmwareFragment.this);
				}
			}
		});
	}

	public void showUpdateCompleted() {
		GifView progress = viewFlipper.findViewById(R.id.restartNymiAnimation);
		progress.setVisibility(View.INVISIBLE);
		viewFlipper.setDisplayedChild(UPDATED_INDEX);		
	}

	public void showUpdateFailed() {
		viewFlipper.setDisplayedChild(UPDATE_FAILED_INDEX);
	}

	@Override
	public void onUpdateProgress(UpdateFirmwareController controller, final int percent){
		// Callbacks from a controller this fragment has replaced or cleared are ignored.
		if (updateController == controller) {
			// The view change is posted to the main looper, while the log line runs on the calling
			// thread.
			SystemUtils.runOnMainLooper(new Runnable() {
				@Override
				public void run() {
					updateProgress.setProgress(percent);
				}
			});
			Log.d(LOG_TAG, "Firmware update progress: " + percent);
		}
	}
	
	@Override
	public void onUpdateCompleted(UpdateFirmwareController controller) {
		if (updateController == controller) {
			SystemUtils.runOnMainLooper(new Runnable() {
				@Override
				public void run() {
					showRestartNymi();
				}
			});
			Log.d(LOG_TAG, "Firmware update completed!");
			// Clearing the controller makes isUpdateInProgress false and makes the next
			// updateFirmware create a new controller.
			updateController = null;
			// Only the first model returned is used. If none is returned, model keeps its earlier
			// value, and while it is null no restart check is scheduled, so the restart page stays
			// until the finish button is pressed.
			List<HeartIdModel> models = HeartIdDBHelper.getHelper(getActivity()).getHeartIdModels(true);
			if (models != null && models.size()>0) {
				model = models.get(0);
			}

			if (model != null) {
				// wait for the Nymi to restart, then look for it again until RESTART_TIMEOUT passes
				long delay = (provision!=null)?RESTART_WAIT_TIME:PREENROL_RESTART_WAIT_TIME;
				// The task runs after delay, for example 30000 ms when a provision exists.
				SystemUtils.runSequentialTaskAfterMillies(new Runnable(){

					@Override
					public void run() {
						// Without a provision the device is not validated again; the success page
						// simply follows the delay.
						if (provision != null) {
							ValidationController validationController = new ValidationController(getActivity());
							validationController.startValidation(new ValidationController.ValidationProcessListener() {
								
								@Override
								public void onValidated(ValidationController controller) {
									
								}
								
								@Override
								public void onStartProcess(ValidationController controller) {									
									
								}
								
								@Override
								public void onFound(ValidationController controller) {
									Log.d(LOG_TAG, "Nymi restarted!");
									// Stopping validation when the device is first found prevents
									// more callbacks for this restart.
									controller.stopValidation();
									SystemUtils.runOnMainLooper(new Runnable() {
										@Override
										public void run() {
											showUpdateCompleted();
										}
									});
								}
								
								@Override
								public void onFailure(ValidationController controller) {
									// Each failure within 60 s of the first attempt restarts
									// validation with this same listener. After that no retry is
									// made, and the screen stays on the restart page.
									if ((System.currentTimeMillis() - nymiRestartTime) < RESTART_TIMEOUT) {
										controller.stopValidation();
										controller.startValidation(this, provision, FIND_TIMEOUT, VALIDATION_TIMEOUT);
									}
								}
								
								@Override
								public void onDisconnected(ValidationController controller) {
									
								}
							}, provision, FIND_TIMEOUT, VALIDATION_TIMEOUT);
							nymiRestartTime = System.currentTimeMillis();
						} else {
							SystemUtils.runOnMainLooper(new Runnable() {
								@Override
								public void run() {
									showUpdateCompleted();
								}
							});
						}	
					}
					
				}, delay);
			}			
			
			// The manager is told right away, before the restart wait or validation finishes.
			manager.onUpdateCompleted(this);
		}
	}	

	@Override
	public void onFailure(UpdateFirmwareController controller) {
		// The failure page is shown and the controller is dropped, so a retry starts from a new
		// controller.
		if (updateController == controller) {
			SystemUtils.runOnMainLooper(new Runnable() {
				@Override
				public void run() {
					viewFlipper.setDisplayedChild(UPDATE_FAILED_INDEX);
				}
			});
			Log.d(LOG_TAG, "Firmware update failed!");
			updateController = null;
			manager.onUpdateFailed(this);
		}
	}

	@Override
	public void onDisconnected(UpdateFirmwareController controller) {
		// Dropping the controller here means later callbacks from it are ignored.
		if (updateController == controller) {
			updateController = null;
			manager.onDisconnected(this);
		}
	}
}
