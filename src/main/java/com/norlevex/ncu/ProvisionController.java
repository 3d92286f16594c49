/*
 * Runs one Nymi provisioning session over BLE in three stages (discovery, agreement, provisioning)
 * and reports progress to a ProvisionProcessListener. startProvisionProcess registers an
 * NclCallback and schedules doDiscovery on the sequential task runner. WaitDiscoveryRunnable polls
 * until a device is seen or the window ends, then picks the strongest-signal handle and calls
 * agree. NCL events move state to AGREED; acceptAgreement then calls provision, and the provision
 * and disconnection events end in SUCCEEDED and onProvisioned. Timeouts live in two static task
 * fields shared by all instances, a task acts only while it is still the stored one, and
 * stopProvision tears the session down.
 */
package com.norlevex.ncu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.norlevex.ncl.Ncl;
import com.norlevex.ncl.NclCallback;
import com.norlevex.ncl.NclEvent;
import com.norlevex.ncl.NclEventAgreement;
import com.norlevex.ncl.NclEventDisconnection;
import com.norlevex.ncl.NclEventDiscovery;
import com.norlevex.ncl.NclEventError;
import com.norlevex.ncl.NclEventInit;
import com.norlevex.ncl.NclEventProvision;
import com.norlevex.ncl.NclProvision;
import com.norlevex.utils.ScheduledTask;
import com.norlevex.utils.SystemUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class ProvisionController {
	/** wait at most 500ms more each time no device has been found yet */
	protected static final long DISCOVERY_WAIT_TIME_INCREMENT_MILLIES = 500;
	/**
	 * Defaults used by the single-argument startProvisionProcess; the connection timeout bounds
	 * the agreement stage.
	 */
	protected static final int NCL_DEFAULT_PROVISION_TIMEOUT_MILLIES = 6000;
	protected static final int NCL_DEFAULT_CONNECTION_TIMEOUT_MILLIES = 16 * 1000;
	protected static final long NCL_DEFAULT_DISCOVERY_WAIT_TIME_MILLIES = 3000;
	/** the initial time to wait after the discovery started */
	protected static final long INITIAL_DISCOVERY_WAIT_TIME_MILLIES = 1200;

	protected static final String LOG_TAG = "Nymi ProvisionController";
	public enum State {
		DISCOVERING,
		DISCOVERED,
		AGREEING,
		AGREED, 
		PROVISIONING,
		SUCCEEDED, 
		NO_DEVICE,
		FAILED,
		NO_BLE,
		BLE_DISABLED,
		AIRPLANE_MODE,
	}
	/**
	 * Non-null only while discovery is being waited on; discovery events are recorded into
	 * deviceMap only during that time.
	 */
	protected static ScheduledTask waitDiscoveryTask;
	/**
	 * Holds either the agreement or the provision timeout, never both; cancelWaitTask's result
	 * tells the callback whether that timeout was still pending.
	 */
	protected static ScheduledTask waitProvisionTask;
	protected boolean rejected;

	/**
	 * Maps device handle to a running-average RSSI, filled by discovery events and cleared when a
	 * new process starts.
	 */
	protected HashMap<Integer, Integer> deviceMap;
	protected boolean destroying;
	/**
	 * -1 means no device is selected or connected.
	 */
	protected int nymiHandle = -1;
	protected boolean[] ledPatterns;
	protected NclProvision provisionData;
	protected State state;
	protected Context context;
	protected ProvisionProcessListener provisionListener;
	protected Nymi nymi;
	protected long discoveryWaitTime = NCL_DEFAULT_DISCOVERY_WAIT_TIME_MILLIES;
	protected long connectionWaitTime = NCL_DEFAULT_CONNECTION_TIMEOUT_MILLIES;
	protected long provisionWaitTime = NCL_DEFAULT_PROVISION_TIMEOUT_MILLIES;
	protected static final int CLOSE_BLE_CONNECTION_DELAY_MILLIES = 1500;

	protected static final int NCL_PROVISION_AGREEMENT_RETRIES = 3;
	protected NclCallback nclCallback;

	public ProvisionController(Context context) {
		this.context = context;
		deviceMap = new HashMap<Integer, Integer>();
		rejected = false;
		destroying = false;
	}

	public int getNymiHandle() {
		return nymiHandle;
	}

	/**
	 * Cancels the timeouts first so none fires during teardown. The scan is stopped only if
	 * discovery is still running, and state is forced to FAILED only mid-process, so terminal
	 * states such as NO_DEVICE or SUCCEEDED set by callers survive.
	 */
	public void stopProvision() {
		cancelWaitTask();

		if (nymi != null && nymiHandle != -1) {
			nymi.disconnect(nymiHandle);
			nymiHandle = -1;
		}

		if (nymi != null && nclCallback != null) {
			nymi.removeCallback(nclCallback);
			nclCallback = null;
		}

		if (nymi != null && state == State.DISCOVERING) {
			nymi.stopScan();
		}

		if (isProvisioning()) {
			state = State.FAILED;
		}
		nymiHandle = -1;
	}

	public ProvisionProcessListener getProvisionListener() {
		return provisionListener;
	}

	public void setProvisionListener(
			ProvisionProcessListener provisionProcessListener) {
		this.provisionListener = provisionProcessListener;
	}

	public boolean[] getLedPatterns() {
		return ledPatterns;
	}

	public boolean startProvisionProcess(ProvisionProcessListener provisionProcessListener) {
		return startProvisionProcess(provisionProcessListener, 
				NCL_DEFAULT_DISCOVERY_WAIT_TIME_MILLIES, 
				NCL_DEFAULT_CONNECTION_TIMEOUT_MILLIES, 
				NCL_DEFAULT_PROVISION_TIMEOUT_MILLIES);
	}

	/**
	 * Any active session is stopped first. Returns false only when Nymi.getInstance yields null;
	 * true means only that discovery was scheduled, and later outcomes arrive through the
	 * listener.
	 */
	public boolean startProvisionProcess(ProvisionProcessListener provisionProcessListener,
			long discoveryWaitTime, long connectionWaitTime, long provisionWaitTime) {
		if (isProvisioning()) {
			stopProvision();
		}
		this.discoveryWaitTime = discoveryWaitTime;
		this.connectionWaitTime = connectionWaitTime;
		this.provisionWaitTime = provisionWaitTime;

		provisionListener = provisionProcessListener;
		nymi = Nymi.getInstance();
		if (nymi == null) {
			Log.d(LOG_TAG, "BLE failed to initialize!");
			return false;
		} else {
			// The callback is created once and reused across sessions; stopProvision unregisters
			// it and nulls it.
			if (nclCallback == null) {
				nclCallback = createNclCallback();
			}
			nymi.addCallback(nclCallback);

			deviceMap.clear();
			SystemUtils.runSequentialTask(new Runnable() {
				@Override
				public void run() {
					doDiscovery();
				}
			});
			return true;
		}
	}

	protected NclCallback createNclCallback() {
		return new MyNclCallback();
	}

	/**
	 * A null state (initial, or after a rejection) and every terminal state count as not
	 * provisioning.
	 */
	public boolean isProvisioning() {
		return state != null
				&& (state == State.DISCOVERING || state == State.DISCOVERED
				|| state == State.AGREEING || state == State.PROVISIONING 
				|| state == State.AGREED);
	}

	/**
	 * Acts only in AGREED. The provision call runs later on the task runner; on success the
	 * provision timeout is armed, on failure the listener hears onFailure.
	 */
	public boolean acceptAgreement(boolean isPattern1Chosen) {
		if (state == State.AGREED) {
			Log.d(LOG_TAG, "Accept pattern...");
			rejected = false;

			SystemUtils.runSequentialTask(new Runnable() {
				@Override
				public void run() {
					if (nymi.provision(nymiHandle)) {
						state = State.PROVISIONING;
						new WaitProvisionRunnable(provisionWaitTime);
					} else {
						state = State.FAILED;
						Log.d(LOG_TAG, "Failed to provision Nymi!");
						if (provisionListener != null) {
							provisionListener.onFailure(ProvisionController.this);
						}
						stopProvision();
					}
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * Setting state to null takes the controller out of the provisioning states. The disconnect
	 * runs on the task runner and reads nymiHandle when it executes.
	 */
	public boolean rejectAgreement() {
		Log.d(LOG_TAG, "Reject pattern");
		if (state == State.AGREED) {
			cancelWaitTask();
			deviceMap.remove(nymiHandle);
			rejected = true;
			state = null;
			SystemUtils.runSequentialTask(new Runnable() {
				@Override
				public void run() {
					nymi.disconnect(nymiHandle);
					nymiHandle = -1;
				}
			});
			return true;
		} else {
			return false;
		}
	}

	public State getState() {
		return state;
	}

	public NclProvision getProvision() {
		return provisionData;
	}

	/**
	 * Runs on the sequential task runner. Either enters DISCOVERING and arms the discovery wait,
	 * or sets a failure state, notifies onFailure and stops.
	 */
	protected boolean doDiscovery() {
		if (provisionListener != null) {
			provisionListener.onStartProcess(this);
		}
		Log.d(LOG_TAG, "Start discovery ...");

		int bleStatus = nymi.enableBle();
		if (bleStatus == Nymi.BLE_STATUS_OK) {
			if (!nymi.startDiscovery()) {
				state = State.FAILED;
				Log.d(LOG_TAG, "Start discovery failed");
				if (provisionListener != null) {
					provisionListener.onFailure(ProvisionController.this);
				}
				stopProvision();
				return false;
			} else {
				state = State.DISCOVERING;
				Log.d(LOG_TAG, "Started discovery, wait for discovery ...");
				new WaitDiscoveryRunnable(discoveryWaitTime);
			}
		} else {
			Log.d(LOG_TAG, "Failed to start discovery, BLE not ready: " + bleStatus);
			// Maps the BLE status to a state: airplane mode to AIRPLANE_MODE, disabled to
			// BLE_DISABLED, and any other non-OK status to NO_BLE.
			state = bleStatus == Nymi.BLE_STATUS_DISABLED_AIRPLANE_MODE ? State.AIRPLANE_MODE
					: bleStatus == Nymi.BLE_STATUS_DISABLED ? State.BLE_DISABLED
							: State.NO_BLE;
			if (provisionListener != null) {
				provisionListener.onFailure(ProvisionController.this);
			}
			stopProvision();
			return false;
		}
		return true;
	}

	/**
	 * The constructor schedules itself and stores the task. If it fires while still PROVISIONING,
	 * stopProvision turns that state into FAILED because PROVISIONING counts as provisioning.
	 */
	class WaitProvisionRunnable implements Runnable {
		long startTime;
		long timeToWait;

		public WaitProvisionRunnable(long timeToWait) {
			this.startTime = System.currentTimeMillis();
			this.timeToWait = timeToWait;
			waitProvisionTask = SystemUtils.runSequentialTaskAfterMillies(this, timeToWait);
		}

		@Override
		public void run() {
			// The identity check makes a cancelled or replaced timeout a no-op.
			if (waitProvisionTask != null
					&& waitProvisionTask.getRunnable() == this) {
				if (state == State.PROVISIONING) {
					Log.d(LOG_TAG, "Timeout agreeing nymi");
					if (provisionListener != null) {
						provisionListener.onFailure(ProvisionController.this);
					}
					stopProvision();
				}
				waitProvisionTask = null;
			}
		}
	}

	/**
	 * Agreement timeout, armed with connectionWaitTime. It sets NO_DEVICE before stopProvision, so
	 * that state is kept instead of becoming FAILED.
	 */
	class WaitAgreementRunnable implements Runnable {
		long startTime;
		long timeToWait;

		public WaitAgreementRunnable(long timeToWait) {
			this.startTime = System.currentTimeMillis();
			this.timeToWait = timeToWait;
			waitProvisionTask = SystemUtils.runSequentialTaskAfterMillies(this, timeToWait);
		}

		@Override
		public void run() {
			if (waitProvisionTask != null
					&& waitProvisionTask.getRunnable() == this) {
				if (state == State.AGREEING) {
					state = State.NO_DEVICE;	
					Log.d(LOG_TAG, "Timeout agreeing nymi after: " + (System.currentTimeMillis() - startTime));
					if (provisionListener != null) {
						provisionListener.onFailure(ProvisionController.this);
					}
					stopProvision();
				}
				waitProvisionTask = null;
			}
		}
	}

	/**
	 * The first check happens after INITIAL_DISCOVERY_WAIT_TIME_MILLIES, whatever timeToWait is;
	 * later checks follow the loop below.
	 */
	class WaitDiscoveryRunnable implements Runnable {
		long startTime;
		long timeToWait;

		public WaitDiscoveryRunnable(long timeToWait) {
			this.startTime = System.currentTimeMillis();
			this.timeToWait = timeToWait;
			waitDiscoveryTask = SystemUtils.runSequentialTaskAfterMillies(this, INITIAL_DISCOVERY_WAIT_TIME_MILLIES);
		}

		@Override
		public void run() {
			if (state != State.DISCOVERING 
					|| waitDiscoveryTask == null
					|| waitDiscoveryTask.getRunnable() != this) {
				return;
			}
			Log.d(LOG_TAG, "End waiting discovery");
			// With timeToWait 3000: the first run at about 1200 ms leaves 1800, so with no devices
			// it reschedules in 500. Runs follow at 1700, 2200 and 2700, then one at 3000 after a
			// 300 ms wait. A device seen earlier ends the wait at the next poll.
			long timeToEnd = timeToWait + startTime - System.currentTimeMillis();
			if (timeToEnd > 0 && deviceMap.size() <= 0) { // continue waiting for new device
				waitDiscoveryTask = SystemUtils.runSequentialTaskAfterMillies(this,
						Math.min(DISCOVERY_WAIT_TIME_INCREMENT_MILLIES, timeToEnd));
			} else {
				if (!nymi.stopScan()) {
					state = State.FAILED;
					if (provisionListener != null) {
						provisionListener.onFailure(ProvisionController.this);
					}
					stopProvision();
					Log.d(LOG_TAG, "Failed to stop discovery");
				} else if (deviceMap.isEmpty()) {
					state = State.NO_DEVICE;
					Log.i(LOG_TAG, "No Nymi");
					if (provisionListener != null) {
						provisionListener.onFailure(ProvisionController.this);
					}
					stopProvision();
				} else {
					state = State.DISCOVERED;
					// The 50 ms delay lets the scan stop settle before agreeing with the strongest
					// device.
					SystemUtils.runSequentialTaskAfterMillies(new Runnable() {
						@Override
						public void run() {
							nymiHandle = findClosestHandle();
							Log.d(LOG_TAG, "Establish agreement with "
									+ nymiHandle + ", rssi: "
									+ deviceMap.get(nymiHandle));
							if (nymi.agree(nymiHandle)) {
								state = State.AGREEING;
								new WaitAgreementRunnable(connectionWaitTime);

								if (provisionListener != null) {
									provisionListener.onNymiDiscovered(ProvisionController.this);
								}
							} else {
								Log.d(LOG_TAG, "Failed to agree");
								state = State.FAILED;
								if (provisionListener != null) {
									provisionListener.onFailure(ProvisionController.this);
								}
								stopProvision();
							}
						}
					},50);
				}
			}
		}
	}

	/**
	 * Cancels both timeouts but returns true only if waitProvisionTask was pending; the discovery
	 * task does not affect the result.
	 */
	protected boolean cancelWaitTask() {
		if (waitDiscoveryTask != null) {
			waitDiscoveryTask.cancel(false);
			waitDiscoveryTask = null;
		}

		if (waitProvisionTask != null) {
			waitProvisionTask.cancel(false);
			waitProvisionTask = null;
			return true;
		}
		return false;
	}

	/**
	 * Returns the handle with the highest averaged RSSI, or -1 if the map is empty. The first
	 * entry is always taken as a baseline, and ties keep the earlier entry in iteration order. For
	 * example, {7: -60, 9: -45} gives 9.
	 */
	int findClosestHandle() {
		int res = -1;
		int rssiMax = 0;
		for (Map.Entry<Integer, Integer> entry : deviceMap.entrySet()) {
			int handle = entry.getKey();
			int rssi = entry.getValue();
			if (res == -1 || rssi > rssiMax) {
				res = handle;
				rssiMax = rssi;
			}
		}
		return res;
	}

	/**
	 * Dispatches NCL events by type. Agreement, provision and disconnection events for other
	 * handles are ignored.
	 */
	protected class MyNclCallback implements NclCallback {
		@Override
		public void call(NclEvent event, Object userData) {
			Log.d(LOG_TAG, this.toString() + ": " + event.getClass().getName());
			if (event instanceof NclEventInit) {
				Log.d(LOG_TAG, "Init Success");
			} else if (event instanceof NclEventDiscovery) {
				Log.d(LOG_TAG, "Device discovered, rssi: "
						+ ((NclEventDiscovery) event).rssi);
				if (waitDiscoveryTask == null) {
					// ignore all newly discovered devices
					return;
				}
				if (deviceMap.containsKey(((NclEventDiscovery) event).handle)) {
					int rssi = deviceMap.get(((NclEventDiscovery) event).handle);
					// Averages the stored and new RSSI with an arithmetic shift. -60 and -50 give
					// -55; -61 and -50 give -111 >> 1 = -56, rounding toward negative infinity.
					deviceMap.put(((NclEventDiscovery) event).handle,
							(((NclEventDiscovery) event).rssi + rssi) >> 1);
				} else {
					deviceMap.put(((NclEventDiscovery) event).handle,
							((NclEventDiscovery) event).rssi);
				}
			} else if (event instanceof NclEventAgreement) {
				// The event is accepted only if the agreement timeout was still pending.
				// cancelWaitTask also cancels it here, so an event arriving after the timeout is
				// dropped.
				if (((NclEventAgreement) event).handle != nymiHandle
						|| !cancelWaitTask()) {
					return;
				}
				Log.d(LOG_TAG, "Received agreement pattern!");
				state = State.AGREED;
				nymiHandle = ((NclEventAgreement) event).handle;
				// The pattern length comes from the second dimension of lengthLeds, and only row 0
				// is copied.
				ledPatterns = new boolean[((NclEventAgreement) event).lengthLeds()[1]];
				for (int i = 0; i < ledPatterns.length; i++) {
					ledPatterns[i] = ((NclEventAgreement) event).getLeds(0, i);
				}
				rejected = false;
				if (provisionListener != null) {
					provisionListener.onAgreement(ProvisionController.this);
				}
				Log.d(LOG_TAG,
						"Agreement pattern: "
								+ Arrays.toString(ledPatterns));
			} else if (event instanceof NclEventProvision) {
				if (((NclEventProvision) event).handle != nymiHandle) {
					return;
				}
				Log.d(LOG_TAG, "Provision is successful!");
				// set result
				if (cancelWaitTask()) {
					state = State.SUCCEEDED;
					provisionData = ((NclEventProvision) event).getProvision();
					Log.d(LOG_TAG, "Nymi provisioned:\n\tID: " + provisionData.getId().toHexString());
				}
			} else if (event instanceof NclEventDisconnection) {
				// With nymiHandle reset to -1, the later stopProvision call skips the disconnect
				// and only unregisters the callback.
				if (((NclEventDisconnection) event).handle == nymiHandle) {
					cancelWaitTask();
					nymiHandle = -1;
					// onDisconnected is delivered later on the sequential task runner
					if (state == State.SUCCEEDED) {
						if (provisionListener != null) {
							provisionListener.onProvisioned(ProvisionController.this);
						}
						SystemUtils.runSequentialTaskAfterMillies(new Runnable() {
							@Override
							public void run() {
								if (provisionListener != null) {
									provisionListener.onDisconnected(ProvisionController.this);
								}
							}
						}, 100);
					} else if (state != null) {
						if (state == State.AGREEING) {
							Log.d(LOG_TAG, "Disconnect during agreement");
						} else if (state == State.PROVISIONING) {
							Log.d(LOG_TAG, "Disconnected after provisioned");
						} else {
							Log.d(LOG_TAG, "Disconnected, failed!");
						}
						if (provisionListener != null) {
							provisionListener.onFailure(ProvisionController.this);
						}
						state = State.FAILED;
					}
					stopProvision();
				}
			} else if (event instanceof NclEventError) {
				// Errors after success or with no active state only cancel timeouts; otherwise the
				// session fails and is stopped.
				Log.e(LOG_TAG, "NCL failed: " + ((NclEventError) event).code + ", " + Ncl.getErrorCode());
				cancelWaitTask();
				if (state == null || state == State.SUCCEEDED) {
					// Error is not handled
				} else {
					state = State.FAILED;
					if (provisionListener != null) {
						provisionListener.onFailure(ProvisionController.this);
					}
					stopProvision();
				}

			}
		}
	}

	/**
	 * Callbacks arrive on whichever thread runs the NCL callback or the sequential task runner.
	 */
	public interface ProvisionProcessListener {
		void onStartProcess(ProvisionController provisionController);

		void onNymiDiscovered(ProvisionController provisionController);

		void onAgreement(ProvisionController provisionController);

		// provisionController.getState() == SUCCEEDED
		// for failed, it will call onFailure() instead
		void onProvisioned(ProvisionController provisionController);

		void onDisconnected(ProvisionController provisionController);

		// provisioning failed
		void onFailure(ProvisionController provisionController);
	}
}
