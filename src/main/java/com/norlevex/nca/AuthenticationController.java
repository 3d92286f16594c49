/*
 * Runs the inherited band validation and, once a validation event arrives, can chain two
 * asynchronous queries before reporting completion: a firmware version request and an
 * authentication status request. startValidation stores the two flags. handleValidationEvent
 * records the band handle and issues the first enabled request. Each reply either starts the next
 * step or sets state to VALIDATED and calls the listener's onValidated; firmware replies arrive
 * through MyAuthNclCallback and status replies through a temporary MyAadCallback. The validation
 * and firmware handlers act only in their expected state, and results are read afterwards through
 * getFirmwareVersion and isNymiAuthenticated.
 */
package com.norlevex.nca;

import android.content.Context;
import android.util.Log;

import com.norlevex.ncl.NclCallback;
import com.norlevex.ncl.NclEvent;
import com.norlevex.ncl.NclEventFirmwareVersion;
import com.norlevex.ncl.NclEventStatus;
import com.norlevex.ncl.NclEventValidation;
import com.norlevex.ncl.NclProvision;
import com.norlevex.ncl.NclStatus;
import com.norlevex.ncu.AadCallback;
import com.norlevex.ncu.Nca;
import com.norlevex.ncu.ValidationController;

import java.util.Arrays;

public class AuthenticationController extends ValidationController {

	protected static final String LOG_TAG = "Vexa NCA AuthenticationController";
	/**
	 * Signal-strength threshold that the constructor writes into the inherited rssiThreshold,
	 * replacing whatever the base constructor set.
	 */
	protected static final int DEFAULT_RSSI_THRESHOLD = -90;

	/**
	 * Set on each call to the six-argument startValidation; after validation succeeds, they decide
	 * whether the firmware and status steps run.
	 */
	protected boolean retrieveNymiStatus = false;
	protected boolean retrieveFirmwareVersion = false;
    /**
     * Written only by MyAadCallback, from the status event's value.
     */
    protected boolean nymiAuthenticated = false;
    /**
     * Null until a firmware event for the current handle has been parsed.
     */
    protected String firmwareVersion;
    /**
     * Assigned only when a status request has been accepted; stopValidation uses it to detach the
     * callback.
     */
    protected MyAadCallback aadCallback;

	public AuthenticationController(Context context) {
		super(context);

		rssiThreshold = DEFAULT_RSSI_THRESHOLD;
	}

	public boolean isNymiAuthenticated() {
		return nymiAuthenticated;
	}

	@Override
	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public boolean startValidation(ValidationProcessListener listener, NclProvision nclProvision, boolean enableFirmwareVersion, boolean enableNymiStatus) {
		// Uses 3000 as the finding timeout and 15000 as the validation timeout.
		return startValidation(listener, nclProvision, enableFirmwareVersion, enableNymiStatus, 3000L, 15000L);
	}

	public synchronized boolean startValidation(ValidationProcessListener listener, NclProvision nclProvision, boolean enableFirmwareVersion, boolean enableNymiStatus, long findingTimeout, long validationTimeout) {

		// The flags are stored before the base start call, so they are already in place when the
		// validation event is handled.
		this.retrieveFirmwareVersion= enableFirmwareVersion;
		this.retrieveNymiStatus = enableNymiStatus;
		return startValidation(listener, nclProvision, findingTimeout, validationTimeout);

	}

	@Override
	public void stopValidation() {
		super.stopValidation();
		// Detaching the status callback here stops a late status event from setting state to
		// VALIDATED and notifying the listener after validation was stopped.
		if (nymi != null && aadCallback != null) {
			nymi.removeCallback(aadCallback);
			aadCallback = null;
		}
	}

	/**
	 * The status reply arrives later in MyAadCallback. If the request cannot be issued, the
	 * listener is notified at once, state is left unchanged and nymiAuthenticated keeps its
	 * current value.
	 */
	protected void retrieveNymiAuthenticationStatus() {
        Log.d(LOG_TAG, "Retrieving authentication status ...");

		if (!((Nca) nymi).getAuthenticationStatus(nymiHandle)) {
			Log.e(LOG_TAG, "Unable to authenticate Vexa!");
			if(listener != null) {
                listener.onValidated(this);
            }
		} else {
            state = State.RETRIEVE_AUTHENTICATION_STATUS;
            aadCallback = new MyAadCallback();
            nymi.addCallback(aadCallback);
        }
	}

    @Override
    protected NclCallback createNclCallback() {
        // Overrides the factory hook so the base controller receives the subclass that routes
        // firmware events to handleFirmwareEvent.
        return new MyAuthNclCallback();
    }

    @Override
	protected void handleValidationEvent(NclEventValidation event) {
		// cancelWait runs for every validation event, including those ignored below because state
		// is not VALIDATING.
		cancelWait();

        if(state == State.VALIDATING) {
            Log.d(LOG_TAG, "NCL_EVENT_VALIDATION Validated in (millies): " + (System.currentTimeMillis() - startFindingTime));

            // The handle is kept so later firmware events can be matched against it and the status
            // request targets the same band.
            nymiHandle = event.handle;

            stopFinding();

			// Order of steps is firmware, then status, then done. If the firmware request cannot
			// be issued, control falls back to the status step or finishes immediately.
			if(retrieveFirmwareVersion) {
				if (!((Nca) nymi).getFirmwareVersion(nymiHandle)) {
					if (retrieveNymiStatus) {
						Log.d(LOG_TAG, "Cannot retrieve firmware version!");
						retrieveNymiAuthenticationStatus();
					} else {
						state = State.VALIDATED;
						if(listener != null) {
							listener.onValidated(this);
						}
					}
				} else {
                    state = State.RETRIEVE_FIRMWARE_VERSION;
                }
			} else if (retrieveNymiStatus) {
				retrieveNymiAuthenticationStatus();
			} else {
                state = State.VALIDATED;
                if(listener != null) {
                    listener.onValidated(this);
                }
            }
        }
    }

	protected void handleFirmwareEvent(NclEventFirmwareVersion event) {
		// Events for other handles are dropped without cancelling the wait.
		if (event.handle == nymiHandle) {
			cancelWait();

            if(state == State.RETRIEVE_FIRMWARE_VERSION) {
				byte[] versionValue = Nca.getFirmwareVersionBytes(event);
				// For example, with both flags on, this parse is followed by the status request
				// rather than by onValidated.
				firmwareVersion = UpdateFirmwareController.parseVersion(versionValue);

				if(retrieveNymiStatus) {
					retrieveNymiAuthenticationStatus();
				} else {
					state = State.VALIDATED;
					if(listener != null) {
					    listener.onValidated(this);
                    }
				}

				Log.d(LOG_TAG, "Firmware version:: " + firmwareVersion + "<-" + Arrays.toString(versionValue));
			}
		}
	}

	class MyAadCallback implements AadCallback {
		@Override
		public void call(NclEvent event, Object arg) {
			Log.d(LOG_TAG, toString() + ": " + event.getClass().getName());

			if (event instanceof NclEventStatus) {
				NclEventStatus status = (NclEventStatus)event;
				// Any status other than NCL_STATUS_AUTHENTICATED sets the flag to false.
				nymiAuthenticated = status.status == NclStatus.NCL_STATUS_AUTHENTICATED;

				// One-shot: the callback removes itself on the first status event, while
				// non-status events leave it registered.
				nymi.removeCallback(this);
                state = State.VALIDATED;
                if(listener != null) {
                    listener.onValidated(AuthenticationController.this);
                }
			}
		}
	}

    class MyAuthNclCallback extends MyNclCallback {
		@Override
		public void call(NclEvent event, Object arg) {
			Log.d(LOG_TAG, toString() + ": " + event.getClass().getName());

			// Only firmware events are intercepted; all other events go unchanged to the base
			// handler.
			if (event instanceof NclEventFirmwareVersion) {
				handleFirmwareEvent((NclEventFirmwareVersion) event);
			} else {
				super.call(event, arg);
			}
		}
	}
}
