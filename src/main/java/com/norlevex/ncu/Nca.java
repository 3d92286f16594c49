/*
 * Nca is the AAD-capable variant of the Nymi session singleton. startAadSession creates, replaces
 * or reuses the shared instance. startSession registers the internal AadCallbacks list with Ncl
 * for every AAD event on any handle. Callbacks are routed by type: AadCallback objects go into
 * that list, and all others go to the superclass. The remaining public methods are thin wrappers
 * over Ncl calls that return its success flag.
 */
package com.norlevex.ncu;

import android.content.Context;
import android.util.Log;

import com.norlevex.ncl.Ncl;
import com.norlevex.ncl.NclAadEventType;
import com.norlevex.ncl.NclCallback;
import com.norlevex.ncl.NclEvent;
import com.norlevex.ncl.NclEventFirmwareVersion;
import com.norlevex.ncl.NclFirmwareVersion;
import com.norlevex.ncl.NclId;
import com.norlevex.ncl.NclSk;

import java.util.ArrayList;

public class Nca extends Nymi {

	protected static final String LOG_TAG = "Nymi NclNca";
	/**
	 * This list is itself the NclCallback registered with Ncl, so adding to it is what makes an
	 * AadCallback receive AAD events; every access synchronizes on the list.
	 */
	protected AadCallbacks aadCallbacks = new AadCallbacks();

	public static Nca getInstance() {
		// The instanceof test is also false for null, so this throws when no session exists at
		// all.
		if (!(instance instanceof Nca)) {
			throw new IllegalStateException("Not an Nca session!");
		}
		return (Nca) instance;
	}

	/**
	 * Copies the version element by element into a new array of the same length; a length-3
	 * version yields bytes taken from indices 0, 1 and 2.
	 */
	public static byte[] getFirmwareVersionBytes(NclEventFirmwareVersion version) {
		final NclFirmwareVersion firmware = version.getVersion();
		final byte[] ret = new byte[firmware.length()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = firmware.get(i);
		}
		return ret;
	}

	/**
	 * Create, initialize, and start a new AAD session.
	 * @param context Android context.
	 * @param id session identifier passed to the session start.
	 * @param nclCallback Callback for basic NCL events.
	 * @param aadCallback Callback for AAD events.
	 * @return the Nca instance.
	 */
	public static synchronized Nca startAadSession(Context context, String id, NclCallback nclCallback, AadCallback aadCallback) {
		// No session yet: build a new Nca, start it, and attach the AAD callback before publishing
		// it as the shared instance.
		if (instance == null) {
			Log.d(LOG_TAG,  "Creating NCA ...");
			final Nca nca = new Nca();
			Log.d(LOG_TAG,  "Start NCL...");
			nca.startSession(context, id, nclCallback);
			if (aadCallback != null) {
				nca.addCallback(aadCallback);
			}
			instance = nca;
		} else if (!(instance instanceof Nca)) {
			// A plain non-Nca session is cleared and discarded; the recursive call then takes the
			// null branch exactly once.
			instance.removeAllCallbacks();
			instance = null;
			return startAadSession(context, id, nclCallback, aadCallback);
		} else {
			// For an existing Nca, the callback set is replaced rather than merged, and the
			// session is restarted only if it is not initialized.
			instance.removeAllCallbacks();
			if (nclCallback != null) {
				instance.addCallback(nclCallback);
			}
			if (aadCallback != null) {
				instance.addCallback(aadCallback);
			}
			if (!instance.nclInitialized) {
				instance.startSession(context, id, nclCallback);
			}
		}
		return (Nca) instance;
	}

	@Override
	protected void startSession(Context context, String id, NclCallback nclCallback) {
		super.startSession(context, id, nclCallback);
		// Registers the AAD list with null user data, for every AAD event type and every handle.
		Ncl.addAadBehavior(aadCallbacks, null, NclAadEventType.NCL_EVENT_ANY_AAD, Ncl.HANDLE_ANY);
	}

	public boolean setEnrollmentDiscovery(boolean enrollment) {
		// The flag is inverted: enrollment true calls setDiscovery(false).
		return setDiscovery(!enrollment);
	}

	/**
	 * Request the biotemplate key of the given Nymi.
	 * @param nymiHandle
	 * @return result of the request.
	 */
	public boolean getBiotemplateKey(int nymiHandle) {
		return Ncl.getBiotemplateKey(nymiHandle);
	}

    /**
     * Authentication with given SK.
     * @param handle
     * @param sk       key for authentication
     * @return result of the request
     */
	public boolean authenticate(int handle, NclSk sk) {
		return Ncl.authenticate(handle, sk);
	}

	/**
	 * Get authentication status.
	 * @param handle
	 * @return result of the request
	 */
	public boolean getAuthenticationStatus(int handle) {
		return Ncl.getStatus(handle);
	}

	public Object[] updateFirmware(final int handle, final byte[] image) {
		final Object[] images = FirmwareImageUtil.instance().splitImage(image);
		// Returns the split pair only when splitting produced a result and Ncl accepted the
		// update; otherwise it returns null.
		if (images != null && Ncl.updateFirmware(handle, (byte[]) images[0], 524288, (byte[]) images[1], 0, 100)) {
			return images;
		}
		return null;
	}

	public boolean upgradeFirmware(final int handle, final byte[] ble, final byte[] mcu) {
		return Ncl.updateFirmware(handle, ble, 524288, mcu, 0, 100);
	}

	public boolean getNeas(int nymiHandle) {
		return Ncl.neas(nymiHandle);
	}

	public boolean getNea(int nymiHandle, byte neaNumber) {
		// Ncl.nea takes the NEA number first and the handle second, which is the reverse of this
		// method's order.
		return Ncl.nea(neaNumber, nymiHandle);
	}

	public boolean revokeNea(int nymiHandle, NclId nea) {
		return Ncl.revokeNea(nymiHandle, nea);
	}

	public boolean syncTime(int nymiHandle) {
		return Ncl.synchTime(nymiHandle);
	}

	/**
	 * Clear Provisions
	 * @param nymiHandle
	 * @return success
	 */
	public boolean clearProvisions(int nymiHandle) {
		return Ncl.clearProvisions(nymiHandle);
	}

	@Override
	public void removeAllCallbacks() {
		super.removeAllCallbacks();
		// Also empties the AAD list, so startAadSession's reuse path starts with no stale AAD
		// listeners.
		aadCallbacks.clear();
	}

	@Override
	public boolean addCallback(NclCallback callback) {
		boolean added = false;

		// The runtime type decides which list is used; adding an AadCallback that is already
		// registered leaves the list unchanged and returns false.
		if (callback instanceof AadCallback) {
			synchronized (aadCallbacks) {
				if (!aadCallbacks.contains(callback)) {
					Log.d(LOG_TAG, "Added aad callback, callbacks: " + aadCallbacks.size() + ", " + callback);
					aadCallbacks.add((AadCallback) callback);
					added = true;
				}
			}
		} else {
			added = super.addCallback(callback);
		}

		return added;
	}

	@Override
	public boolean removeCallback(NclCallback callback) {
		boolean removed = false;
		if (callback instanceof AadCallback) {
			synchronized (aadCallbacks) {
				removed = aadCallbacks.remove(callback);
				Log.d(LOG_TAG, "Removed aad callback, callbacks: " + aadCallbacks.size() + ", " + removed + ", " + callback);
			}
		} else {
			removed = super.removeCallback(callback);
		}
		return removed;
	}

	@Override
	public boolean hasCallback(NclCallback callback) {
		boolean hasCallback = false;
		if (callback instanceof AadCallback) {
			synchronized (aadCallbacks) {
				hasCallback = aadCallbacks.contains(callback);
			}
		} else {
			// Non-AAD membership is checked directly against the superclass list under its own
			// lock.
			synchronized (nclCallbacks) {
				hasCallback = nclCallbacks.contains(callback);
			}
		}
		return hasCallback;
	}

	class AadCallbacks extends ArrayList<AadCallback> implements NclCallback {

		private static final long serialVersionUID = 1L;

		@Override
		public void call(final NclEvent event, final Object userData) {
			Log.d(LOG_TAG,  "Dispatching event: " + event.getClass().toString());
			// The copy is taken under the lock, so adds and removes made later do not affect this
			// dispatch. The callbacks then run on the executor outside the lock. Null entries are
			// skipped, and each exception is logged so the remaining callbacks still run.
			final ArrayList<AadCallback> snapshot = new ArrayList<AadCallback>();
			synchronized (this) {
				snapshot.addAll(this);
				Nymi.callbackExecutor.execute(new Runnable() {
					@Override
					public void run() {
						for (AadCallback aadCallback : snapshot) {
							if (aadCallback != null) {
								try {
									aadCallback.call(event, userData);
								} catch (Throwable t) {
									Log.e(LOG_TAG,  "Error invoking callback!", t);
								}
							}
						}
					}
				});
			}
		}
	}
}
