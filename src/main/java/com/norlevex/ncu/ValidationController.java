package com.norlevex.ncu;

import android.content.Context;
import android.util.Log;

import com.norlevex.ncl.Ncl;
import com.norlevex.ncl.NclCallback;
import com.norlevex.ncl.NclEvent;
import com.norlevex.ncl.NclEventDisconnection;
import com.norlevex.ncl.NclEventError;
import com.norlevex.ncl.NclEventFind;
import com.norlevex.ncl.NclEventValidation;
import com.norlevex.ncl.NclProvision;
import com.norlevex.utils.ScheduledTask;
import com.norlevex.utils.SystemUtils;

/**
 * Finds a band that holds the given provision and validates it: what ProvisionController does
 * for provisioning, this does for a band that is already provisioned.
 */
public class ValidationController {
	protected static final long NCL_DEFAULT_FINDING_TIMEOUT_MILLIES = 3000;
	protected static final long NCL_DEFAULT_VALIDATION_TIMEOUT_MILLIES = 15000;
	/** the weakest signal a found band may have to be validated */
	protected static final int NCL_DEFAULT_RSSI_THRESHOLD = -100;

	protected static final String LOG_TAG = "Nymi ValidationController";
	public enum State {
		FINDING,
		VALIDATING,
		RETRIEVE_FIRMWARE_VERSION,
		RETRIEVE_AUTHENTICATION_STATUS,
		VALIDATED,
		FAILED,
		NO_DEVICE,
		NO_BLE,
		BLE_DISABLED,
		AIRPLANE_MODE,
	}

	protected ScheduledTask waitTask;
	protected Context context;
	protected ValidationProcessListener listener;
	protected State state;
	protected Nymi nymi;
	protected int nymiHandle = -1;
	protected NclProvision provision;
	protected NclCallback nclCallback;
	protected long startFindingTime;
	protected int rssiThreshold = NCL_DEFAULT_RSSI_THRESHOLD;
	protected long findingTimeout = NCL_DEFAULT_FINDING_TIMEOUT_MILLIES;
	protected long validationTimeout = NCL_DEFAULT_VALIDATION_TIMEOUT_MILLIES;

	public ValidationController(Context context) {
		this.context = context;
	}

	public State getState() {
		return state;
	}

	public int getNymiHandle() {
		return nymiHandle;
	}

	public NclProvision getProvision() {
		return provision;
	}

	public String getFirmwareVersion() {
		return null;
	}

	/**
	 * Null and terminal states count as idle.
	 */
	public boolean isValidating() {
		return state == State.FINDING || state == State.VALIDATING
				|| state == State.RETRIEVE_FIRMWARE_VERSION || state == State.RETRIEVE_AUTHENTICATION_STATUS;
	}

	public boolean startValidation(ValidationProcessListener listener, NclProvision provision,
			long findingTimeout, long validationTimeout) {
		if (isValidating()) {
			stopValidation();
		}
		this.listener = listener;
		this.provision = provision;
		this.findingTimeout = findingTimeout;
		this.validationTimeout = validationTimeout;

		nymi = Nymi.getInstance();
		if (nymi == null) {
			Log.d(LOG_TAG, "BLE failed to initialize!");
			return false;
		}
		if (nclCallback == null) {
			nclCallback = createNclCallback();
		}
		nymi.addCallback(nclCallback);
		// Finding runs later on the sequential runner; failures arrive through onFailure.
		SystemUtils.runSequentialTask(new Runnable() {
			@Override
			public void run() {
				doFinding();
			}
		});
		return true;
	}

	/**
	 * Stops finding and waiting. A validated band stays connected for the tasks that follow;
	 * only active states become FAILED, so terminal states are kept for the listener to read.
	 */
	public void stopValidation() {
		cancelWait();
		if (state == State.FINDING || state == State.VALIDATING) {
			stopFinding();
		}
		if (nymi != null && nclCallback != null) {
			nymi.removeCallback(nclCallback);
			nclCallback = null;
		}
		if (isValidating()) {
			state = State.FAILED;
		}
	}

	protected NclCallback createNclCallback() {
		return new MyNclCallback();
	}

	protected void doFinding() {
		if (listener != null) {
			listener.onStartProcess(this);
		}
		int bleStatus = nymi.enableBle();
		if (bleStatus != Nymi.BLE_STATUS_OK) {
			Log.d(LOG_TAG, "Failed to start finding, BLE not ready: " + bleStatus);
			fail(bleStatus == Nymi.BLE_STATUS_DISABLED_AIRPLANE_MODE ? State.AIRPLANE_MODE
					: bleStatus == Nymi.BLE_STATUS_DISABLED ? State.BLE_DISABLED : State.NO_BLE);
			return;
		}
		startFindingTime = System.currentTimeMillis();
		state = State.FINDING;
		if (nymi.startFinding(provision)) {
			Log.d(LOG_TAG, "Started finding, wait for the band ...");
			new WaitRunnable(findingTimeout);
		} else {
			Log.d(LOG_TAG, "Start finding failed");
			fail(State.FAILED);
		}
	}

	protected boolean stopFinding() {
		return nymi != null && nymi.stopScan();
	}

	/**
	 * Ends the process in the given state before telling the listener, so that the listener may
	 * start it again from onFailure.
	 */
	protected void fail(State failedState) {
		state = failedState;
		stopValidation();
		if (listener != null) {
			listener.onFailure(this);
		}
	}

	protected void handleFindEvent(NclEventFind event) {
		if (state != State.FINDING || event.rssi < rssiThreshold) {
			return;
		}
		Log.d(LOG_TAG, "Found the band, rssi: " + event.rssi + ", after (millies): " + (System.currentTimeMillis() - startFindingTime));
		cancelWait();
		nymiHandle = event.handle;
		state = State.VALIDATING;
		if (listener != null) {
			listener.onFound(this);
		}
		// The listener may have stopped the process when it was told of the band.
		if (state == State.VALIDATING) {
			new WaitRunnable(validationTimeout);
			if (!nymi.validate(nymiHandle)) {
				Log.d(LOG_TAG, "Failed to validate the band!");
				fail(State.FAILED);
			}
		}
	}

	protected void handleValidationEvent(NclEventValidation event) {
		cancelWait();
		if (state == State.VALIDATING) {
			nymiHandle = event.handle;
			stopFinding();
			state = State.VALIDATED;
			if (listener != null) {
				listener.onValidated(this);
			}
		}
	}

	/**
	 * Returns true only if a timer was pending.
	 */
	protected boolean cancelWait() {
		if (waitTask != null) {
			waitTask.cancel(false);
			waitTask = null;
			return true;
		}
		return false;
	}

	class WaitRunnable implements Runnable {
		public WaitRunnable(long timeToWait) {
			waitTask = SystemUtils.runSequentialTaskAfterMillies(this, timeToWait);
		}

		@Override
		public void run() {
			// A run whose timer has been replaced or cancelled does nothing.
			if (waitTask == null || waitTask.getRunnable() != this) {
				return;
			}
			waitTask = null;
			if (state == State.FINDING) {
				Log.i(LOG_TAG, "No band found");
				fail(State.NO_DEVICE);
			} else if (isValidating()) {
				Log.d(LOG_TAG, "Timeout validating the band");
				nymi.disconnect(nymiHandle);
				fail(State.FAILED);
			}
		}
	}

	protected class MyNclCallback implements NclCallback {
		@Override
		public void call(NclEvent event, Object userData) {
			Log.d(LOG_TAG, this.toString() + ": " + event.getClass().getName());
			if (event instanceof NclEventFind) {
				handleFindEvent((NclEventFind) event);
			} else if (event instanceof NclEventValidation) {
				if (((NclEventValidation) event).handle == nymiHandle) {
					handleValidationEvent((NclEventValidation) event);
				}
			} else if (event instanceof NclEventDisconnection) {
				if (((NclEventDisconnection) event).handle == nymiHandle) {
					cancelWait();
					nymiHandle = -1;
					if (listener != null) {
						listener.onDisconnected(ValidationController.this);
					}
				}
			} else if (event instanceof NclEventError) {
				Log.e(LOG_TAG, "NCL failed: " + ((NclEventError) event).code + ", " + Ncl.getErrorCode());
				if (isValidating()) {
					fail(State.FAILED);
				}
			}
		}
	}

	public interface ValidationProcessListener {
		void onStartProcess(ValidationController validationController);

		// the band holding the provision is in reach, it is validated next
		void onFound(ValidationController validationController);

		void onValidated(ValidationController validationController);

		void onDisconnected(ValidationController validationController);

		// finding or validating failed: getState() tells why
		void onFailure(ValidationController validationController);
	}
}
