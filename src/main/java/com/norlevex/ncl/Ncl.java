/*
 * Bridges Java to the native NCL library: most operations are native methods returning success
 * flags, and this class keeps the Java-side registry of event callbacks. init loads the library,
 * creates both behavior lists and registers a catch-all behavior, so it must run before any add or
 * remove call. Every registration draws a number from one counter shared by both lists, under the
 * _behaviors monitor, and the native side is given that number. performCallback and
 * performAadCallback rebuild an event from a payload's first byte and call the callback whose
 * number matches.
 */
package com.norlevex.ncl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

/**
 * The NCL object. Allows you to get information about NCL and to initialize it.
 * See {@link #info()} for the information format.
 */
public class Ncl {
	/**
	 * Matches any handle.
	 */
	public static final int HANDLE_ANY = -1;

	/**
	 * Set once System.loadLibrary succeeds and never cleared, not even by finish, so setAdapter is
	 * refused from then on.
	 */
	private static boolean _loaded = false;

	public static void setContext(Context context) {
		NclAndroid.setContext(context);
	}

	/**
	 * The first argument is the behavior number of the catch-all behavior; init always passes an
	 * empty ip and port 0.
	 */
	private static native boolean nclInit(int ncb, String name, int mode,
			String ip, int port);

	private static native boolean nclFinish();

	/**
	 * Gets the error code most recently set by NCL.
	 */
	public static NclErrorCode getErrorCode() {
		// Indexes values() by the native number, which works because NclErrorCode's values equal
		// their ordinals: 5 gives NCL_ERROR_INVALID_HANDLE, while a number outside 0 to 17 would
		// throw ArrayIndexOutOfBoundsException.
		return NclErrorCode.values()[nclGetErrorCode()];
	}

	private static native int nclGetErrorCode();

	/**
	 * Null until init runs; its monitor also guards _aadBehaviors and _nextBehaviorHandle.
	 */
	private static ArrayList<Behavior> _behaviors;
	/**
	 * Shared by both behavior kinds and never reset, so numbers stay unique across both lists and
	 * across repeated init calls.
	 */
	private static int _nextBehaviorHandle = 0;

	private static native boolean nclAddBehavior(int behaviorHandle, NclEventType type, int handle);

	private static native boolean nclRemoveBehavior(int behaviorHandle, NclEventType type, int handle);

	/**
	 * Updates all of NCL.
	 * @return whether it succeeded
	 */
	public static native boolean update();

	/**
	 * Guarded by the _behaviors monitor, not by its own.
	 */
	private static ArrayList<AadBehavior> _aadBehaviors;

	private static native boolean nclAddAadBehavior(int behaviorHandle, NclAadEventType type, int handle);

	private static native boolean nclRemoveAadBehavior(int behaviorHandle, NclAadEventType type, int handle);

	/**
	 * One registered callback with its filter; the native side knows it only by _behaviorHandle.
	 */
	private static class Behavior {
		NclCallback _callback;
		Object _userData;
		NclEventType _type;
		int _handle;
		int _behaviorHandle;

		/**
		 * Compares callback and userData by reference, so an equal but distinct object does not
		 * match.
		 */
		public boolean is(NclCallback callback, Object userData, NclEventType type, int handle) {
			return ((this._callback == callback) &&
					(this._userData == userData) &&
					(this._type == type) &&
					(this._handle == handle));
		}
	}

	/**
	 * Same shape as Behavior but filtered by an AAD event type.
	 */
	private static class AadBehavior {
		NclCallback _callback;
		Object _userData;
		NclAadEventType _type;
		int _handle;
		int _behaviorHandle;

		public boolean is(NclCallback callback, Object userData, NclAadEventType type, int handle) {
			return ((this._callback == callback) &&
					(this._userData == userData) &&
					(this._type == type) &&
					(this._handle == handle));
		}
	}

	// Since the library may not be loaded yet, a copy of the commit is "built in".
	static void nclEarlyError(String message) {
		message = message + "\nNCL built on commit ";
		message = message + "6e484305a2410921ae6289747705651c8871babc";
		// Logs through Log.e, which needs no native code, so this works even when loading failed.
		nclLogError(message);
	}

	public static native boolean testErrorStream();

	static native boolean nclXCheckInit();

	static native boolean nclXCheckIniting();

	static native int eventSize();

	public static native NclInfo info();

	public static native boolean setLog(int verbosity, boolean log);

	public static native boolean lockErrorStream();

	public static native boolean unlockErrorStream();

	public static native boolean globalSign(int bluetoothHandle, NclSig signature, NclVk vk, NclMessage message);

	public static native boolean sign(int bluetoothHandle, NclId nonce, NclMessage message);

	public static native boolean createGlobalSigKeyPair(int bluetoothHandle, NclVk vk, NclSig signature);

	public static native boolean createSigKeyPair(int bluetoothHandle, NclSigScheme scheme);

	public static native boolean createSk(int bluetoothHandle, boolean flag);

	public static native boolean clearProvisions(int bluetoothHandle);

	public static native boolean startDiscovery();

	public static native boolean stopScan();

	public static native boolean upload(int bluetoothHandle, NclId sessionId, int offset, byte flags,
										Object source, int sourceLength, int timeout);

	public static native boolean download(int bluetoothHandle, NclId sessionId, int offset,
										  int count, int timeout);

	public static native boolean cancel(int bluetoothHandle);

	public static native boolean validate(int bluetoothHandle);

	public static native boolean disconnect(int bluetoothHandle);

	public static native boolean getConnected(int[] bluetoothHandles);

	public static native boolean notify(int bluetoothHandle, boolean always);

	public static native boolean clearHandles();

	public static native boolean startAccelStream(int handle);

	public static native boolean getAdv(int handle, NclAdv advertisements);

	public static native boolean getTotp(int bluetoothHandle, NclId fingerprint);

	public static native boolean prg(int bluetoothHandle);

	public static native boolean neas(int bluetoothHandle);

	public static native boolean nea(int index, int bluetoothHandle);

	public static native boolean revokeNea(int bluetoothHandle, NclId fingerprint);

	public static native boolean synchTime(int bluetoothHandle);

	public static native boolean updateFirmware(int bluetoothHandle, byte[] image, int length, byte[] version,
												int reflash, int timeout);

	public static native boolean getFirmwareVersion(int bluetoothHandle);

	public static native boolean getBiotemplateKey(int bluetoothHandle);

	public static native boolean getSk(int bluetoothHandle, NclId fingerprint);

	public static native boolean getRssi(int bluetoothHandle);

	public static native boolean hintConnectionParams(int bluetoothHandle, int intervalMin, int intervalMax,
													  int timeout);

	public static native boolean stopAccelStream(int bluetoothHandle);

	public static native boolean startGyroStream(int bluetoothHandle);

	public static native boolean stopGyroStream(int bluetoothHandle);

	public static native boolean startEcgStream(int bluetoothHandle);

	public static native boolean stopEcgStream(int bluetoothHandle);

	public static native boolean startGestureStream(int bluetoothHandle);

	public static native boolean stopGestureStream(int bluetoothHandle);

	public static native boolean createTotp(int bluetoothHandle, boolean upload, Object fingerprint, byte timeout);

	public static native boolean getGks(int bluetoothHandle);

	public static native boolean getGkDetails(int bluetoothHandle, byte id);

	public static native boolean getGkDelegateDetails(int bluetoothHandle, NclId gkHandle, byte id);

	public static native boolean deleteGk(int bluetoothHandle, NclId gkHandle);

	public static native boolean delegateGk(int bluetoothHandle, NclId gkHandle, NclId ephemeralPublicKey,
											boolean server);

	public static native boolean authenticate(int bluetoothHandle, NclSk gateKey);

	public static native boolean agree(int bluetoothHandle);

	public static native boolean provision(int bluetoothHandle);

	public static native boolean getStatus(int bluetoothHandle);

	public static native boolean startFinding(NclProvision[] provisions, boolean all);

	public static native boolean scanShake(int timeout);

	public static native boolean setDiscovery(boolean fast);

	public static native NclState state();

	public static native boolean setAuthenticationMode(int bluetoothHandle, byte method, NclSk challenge);

	/**
	 * Loads the native library and initializes NCL.
	 * @return whether it succeeded
	 */
	public static boolean init(NclCallback callback, Object userData, String name, NclMode nclMode,
							   Context context) {
		boolean retval = false;

		// Arguments are checked before the library is loaded, so a bad call leaves _loaded false
		// and setAdapter still usable.
		if (callback == null) {
			throw new IllegalArgumentException("callback must not be null");
		}

		if (name == null) {
			throw new IllegalArgumentException("name must not be null");
		}

		if (context == null) {
			throw new IllegalArgumentException("context must not be null");
		}

		try {
			System.loadLibrary("Ncl");

			_loaded = true; // so we can't modify adapter
		} catch (UnsatisfiedLinkError e) {
			// Returns false without creating the lists, which stay null.
			nclEarlyError("Couldn't load NCL library.");

			return retval;
		}
		// Fresh lists on every init drop any registrations left from an earlier run.
		_behaviors = new ArrayList<Behavior>();
		_aadBehaviors = new ArrayList<AadBehavior>();

		// NCL_EVENT_ANY should always exist; it is handed to the native init.
		Behavior anyBehavior = new Behavior();
		anyBehavior._callback = callback;
		anyBehavior._userData = userData;
		anyBehavior._type = NclEventType.NCL_EVENT_ANY;
		anyBehavior._handle = HANDLE_ANY;
		// On the first init this is 0; after a finish and re-init the counter continues, e.g. at 3
		// if three numbers were handed out before.
		anyBehavior._behaviorHandle = _nextBehaviorHandle++;
		_behaviors.add(anyBehavior);

		// The context is set before nclInit so it is in place when native init runs.
		NclAndroid.setContext(context);

		if (!nclInit(anyBehavior._behaviorHandle, name, nclMode.i(), "", 0)) {
			// The catch-all behavior and the lists stay in place even though init reports failure.
			nclEarlyError("Native init returned false.");
		} else {
			nclLogInfo("This NCL was autogenerated at 2015-Oct-28 13:26:58");
			retval = true;
		}

		return retval;
	}

	/**
	 * Finishes the NCL library and ends its functionality until a later initialization.
	 *
	 * @return whether it succeeded
	 */
	public static boolean finish() {
		boolean retval = false;

		Log.i("nsdk-782", "finish 1");
		// Native finish is attempted only while NCL is initialized or initializing; otherwise this
		// returns false and leaves the lists alone.
		if (nclXCheckInit() || nclXCheckIniting()) {
			Log.i("nsdk-782", "finish 2");
			retval = nclFinish();
			// The lists are cleared only after native finish succeeds, so a failed finish keeps
			// every callback registered.
			if (retval) {
				Log.i("nsdk-782", "finish 3");
				_behaviors.clear();

				Log.i("nsdk-782", "finish 4");
				_aadBehaviors.clear();
				Log.i("nsdk-782", "finish 5");
			}
		}

		return retval;
	}

	/**
	 * Not supported; always returns false.
	 *
	 * @param ip   The IP address.
	 * @param port The port.
	 * @return false
	 */
	public static boolean setIpAndPort(String ip, int port) {
		// Ignores both arguments.
		return false;
	}

	/**
	 * Adds an event behavior. You can give the same callback and user data
	 * multiple different events.
	 *
	 * @param callback  An object with a function that will be called when NCL-events occur.
	 * @param userData  An object to be passed back to the user code with the callback.
	 * @param eventType What type of events will trigger a callback for this behavior.
	 * @param handle    Only triggered by events with this handle.
	 *                  Can be {@link #HANDLE_ANY} to signify any event.
	 */
	public static boolean addBehavior(NclCallback callback, Object userData,
									  NclEventType eventType, int handle) {
		if (callback == null) {
			throw new IllegalArgumentException("callback must not be null");
		}

		Behavior newBehavior = new Behavior();
		newBehavior._callback = callback;
		newBehavior._userData = userData;
		newBehavior._type = eventType;
		newBehavior._handle = handle;

		// Drawing the number and adding the record under one lock keeps two threads from getting
		// the same number.
		synchronized (_behaviors) {
			newBehavior._behaviorHandle = _nextBehaviorHandle++;

			_behaviors.add(newBehavior);
		}

		// Native registration happens after the record is listed and outside the lock; if it
		// returns false the record stays listed and removeBehavior can still find it.
		return nclAddBehavior(newBehavior._behaviorHandle, eventType, handle);
	}

	/**
	 * Removes an event behavior.
	 *
	 * @return whether it could find and remove the behavior
	 */
	public static boolean removeBehavior(NclCallback callback, Object userData,
										 NclEventType eventType, int handle) {
		if (callback == null) {
			throw new IllegalArgumentException("callback must not be null");
		}

		boolean retval = false;

		// Lock just in case someone adds a behavior
		// while another is being removed.
		synchronized (_behaviors) {
			Behavior thisBehavior = null;
			// Takes the first record whose four values match; if the same four were added twice,
			// each call removes one.
			for (Behavior behavior : _behaviors) {
				if (behavior.is(callback, userData, eventType, handle)) {
					thisBehavior = behavior;
					break;
				}
			}

			if (thisBehavior != null) {
				// The Java record is dropped whatever the native removal returns, and the result
				// is the native one.
				retval = nclRemoveBehavior(thisBehavior._behaviorHandle, eventType, handle);

				if (!_behaviors.remove(thisBehavior)) {
					nclLogError("removing behavior failed?");
				}
			} else {
				// No match means nothing is removed and false is returned.
				nclLogError("in Ncl.java removeBehavior, bad behavior");
			}
		}

		return retval;
	}

	// The adapter can only be set before the library is loaded.
	public static boolean setAdapter(BluetoothAdapter adapter) {
		boolean retval = true;

		// Returns true and stores the adapter only before init has loaded the library.
		if (_loaded) {
			retval = false;
		} else {
			_adapter = adapter;
		}

		return retval;
	}

	private static BluetoothAdapter _adapter = null;

	public static boolean addAadBehavior(NclCallback callback, Object userData,
										 NclAadEventType type, int handle) {
		AadBehavior newBehavior = new AadBehavior();
		newBehavior._callback = callback;
		newBehavior._userData = userData;
		newBehavior._type = type;
		newBehavior._handle = handle;

		// Uses the same lock and counter as addBehavior, so after the catch-all gets 0 and one
		// addBehavior gets 1, this call gets 2.
		synchronized (_behaviors) {
			newBehavior._behaviorHandle = _nextBehaviorHandle++;

			_aadBehaviors.add(newBehavior);
		}

		return nclAddAadBehavior(newBehavior._behaviorHandle, type, handle);
	}

	public static boolean removeAadBehavior(NclCallback callback, Object userData,
											NclAadEventType type, int handle) {
		// Locks the regular list's monitor, which is the one guarding _aadBehaviors too.
		synchronized (_behaviors) {
			AadBehavior thisBehavior = null;
			for (AadBehavior behavior : _aadBehaviors) {
				if (behavior.is(callback, userData, type, handle)) {
					thisBehavior = behavior;
					break;
				}
			}

			if (thisBehavior != null) {
				// Native removal runs inside the lock, and the Java record is dropped whatever it
				// returns.
				boolean retval = nclRemoveAadBehavior(thisBehavior._behaviorHandle, type, handle);
				if (!_aadBehaviors.remove(thisBehavior)) {
					nclLogError("removing aad behavior failed?");
				}

				return retval;
			} else {
				nclLogError("in Ncl.java removeAadBehavior, bad behavior");

				return false;
			}
		}
	}

	/**
	 * Gets the BluetoothGatt object for a handle.
	 */
	public static BluetoothGatt handleToGatt(int handle) {
		return NclAndroid.handleToGatt(handle);
	}

	// The first byte of the payload selects the event type; the rest is the event data.
	private static NclEvent deserializeEvent(byte[] payload) {
		NclEvent event;
		// Type bytes 1 to 41 each pick one event class; e.g. a payload starting with 12 builds an
		// NclEventDisconnection. Any other byte logs an error and returns null, so no callback
		// runs.
		switch (payload[0]) {
			case 1: {
				event = new NclEventInit();
				break;
			}

			case 2: {
				event = new NclEventStopped();
				break;
			}

			case 3: {
				event = new NclEventResumed();
				break;
			}

			case 4: {
				event = new NclEventError();
				break;
			}


			case 5: {
				event = new NclEventScan();
				break;
			}


			case 6: {
				event = new NclEventDiscovery();
				break;
			}


			case 7: {
				event = new NclEventFind();
				break;
			}


			case 8: {
				event = new NclEventDetection();
				break;
			}


			case 9: {
				event = new NclEventAgreement();
				break;
			}


			case 10: {
				event = new NclEventProvision();
				break;
			}


			case 11: {
				event = new NclEventValidation();
				break;
			}


			case 12: {
				event = new NclEventDisconnection();
				break;
			}


			case 13: {
				event = new NclEventEcgStart();
				break;
			}


			case 14: {
				event = new NclEventEcg();
				break;
			}


			case 15: {
				event = new NclEventEcgStop();
				break;
			}


			case 16: {
				event = new NclEventAccelStart();
				break;
			}


			case 17: {
				event = new NclEventAccel();
				break;
			}


			case 18: {
				event = new NclEventAccelStop();
				break;
			}


			case 19: {
				event = new NclEventGyroStart();
				break;
			}


			case 20: {
				event = new NclEventGyro();
				break;
			}


			case 21: {
				event = new NclEventGyroStop();
				break;
			}


			case 22: {
				event = new NclEventGestureStart();
				break;
			}


			case 23: {
				event = new NclEventGesture();
				break;
			}


			case 24: {
				event = new NclEventGestureStop();
				break;
			}


			case 25: {
				event = new NclEventVk();
				break;
			}


			case 26: {
				event = new NclEventSig();
				break;
			}


			case 27: {
				event = new NclEventGlobalVk();
				break;
			}


			case 28: {
				event = new NclEventGlobalSig();
				break;
			}


			case 29: {
				event = new NclEventCreatedSk();
				break;
			}


			case 30: {
				event = new NclEventGotSk();
				break;
			}


			case 31: {
				event = new NclEventCreatedTotp();
				break;
			}


			case 32: {
				event = new NclEventGotTotp();
				break;
			}


			case 33: {
				event = new NclEventDelegatedGk();
				break;
			}


			case 34: {
				event = new NclEventGotGks();
				break;
			}


			case 35: {
				event = new NclEventGotGkDetails();
				break;
			}


			case 36: {
				event = new NclEventGotGkDelegateDetails();
				break;
			}


			case 37: {
				event = new NclEventDeletedGk();
				break;
			}


			case 38: {
				event = new NclEventPrg();
				break;
			}


			case 39: {
				event = new NclEventRssi();
				break;
			}


			case 40: {
				event = new NclEventFirmwareVersion();
				break;
			}


			case 41: {
				event = new NclEventNotified();
				break;
			}


			default:
				nclLogError("in Ncl.java deserializeEvent, unknown event type " + payload[0]);

				return null;
		}

		// Mode 0 reads fields into the new event, starting after the type byte; the returned end
		// offset is ignored, so extra trailing bytes are not checked.
		event.serialize(0, payload, 1);

		return event;
	}

	private static void performCallback(int behaviorHandle, byte[] payload) {
		NclEvent event = deserializeEvent(payload);

		if (event != null) {
			ArrayList<Behavior> behaviorsPerformed =
					new ArrayList<Behavior>();

			// Copying under the lock lets callbacks add or remove behaviors without a
			// ConcurrentModificationException, and without the lock being held while they run.
			synchronized (_behaviors) {
				behaviorsPerformed.addAll(_behaviors);
			}

			for (Behavior behavior : behaviorsPerformed) {
				// Numbers are unique, so at most one behavior matches and only that callback runs
				// for this delivery.
				if (behavior._behaviorHandle == behaviorHandle) {
					// Invoke user-defined callback
					try {
						// Every Throwable is caught and logged so a failing callback does not
						// propagate out of this method.
						behavior._callback.call(event, behavior._userData);
					} catch (Throwable t) {
						nclLogError("exception thrown while invoking callback ", t);
					}
					return;
				}
			}

			// Reached when no listed behavior has the number, e.g. one removed before the event
			// arrived.
			nclLogError("in Ncl.java performCallback, bad behavior handle " + behaviorHandle);
		}
	}

	private static void performAadCallback(int behaviorHandle, byte[] payload) {
		NclEvent event;
		// AAD type bytes use their own numbering matching NclAadEventType, so byte 1 here means
		// authentication rather than init; unlisted bytes log an error and no callback runs.
		switch (payload[0]) {
			case 1: {
				event = new NclEventAuthentication();
				break;
			}

			case 2: {
				event = new NclEventUpdateFirmwareProgress();
				break;
			}

			case 3: {
				event = new NclEventUpdatedFirmware();
				break;
			}

			case 4: {
				event = new NclEventNeas();
				break;
			}

			case 5: {
				event = new NclEventNea();
				break;
			}

			case 6: {
				event = new NclEventRevocation();
				break;
			}

			case 7: {
				event = new NclEventBiotemplateKey();
				break;
			}

			case 8: {
				event = new NclEventStatus();
				break;
			}

			case 9: {
				event = new NclEventSynch();
				break;
			}

			case 10: {
				event = new NclEventFindAad();
				break;
			}

			case 11: {
				event = new NclEventSetLog();
				break;
			}

			case 12: {
				event = new NclEventProgress();
				break;
			}

			case 13: {
				event = new NclEventUploaded();
				break;
			}

			case 15: {
				event = new NclEventCanceled();
				break;
			}

			case 16: {
				event = new NclEventSetAuthenticationMode();
				break;
			}

			default:
				nclLogError("in Ncl.java performAadCallback, unknown event type " + payload[0]);

				return;
		}

		// Same read as for regular events: mode 0, starting after the type byte.
		event.serialize(0, payload, 1);

		ArrayList<AadBehavior> aadBehaviorsPerformed =
				new ArrayList<AadBehavior>();

		// Copy under the lock so the callbacks run without holding it.
		synchronized (_behaviors) {
			aadBehaviorsPerformed.addAll(_aadBehaviors);
		}

		for (AadBehavior behavior : aadBehaviorsPerformed) {
			if (behavior._behaviorHandle == behaviorHandle) {
				// Invoke user-defined callback
				try {
					behavior._callback.call(event, behavior._userData);
				} catch (Throwable t) {
					nclLogError("exception thrown while invoking AAD callback ", t);
				}
				return;
			}
		}

		nclLogError("in Ncl.java performAadCallback, bad behavior handle " + behaviorHandle);
	}

	/**
	 * These helpers log under the tag NCL and use no native code.
	 */
	static void nclLogError(String message) {
		Log.e("NCL", message);
	}

	static void nclLogError(String message, Throwable t) {
		Log.e("NCL", message, t);
	}

	static void nclLogInfo(String message) {
		Log.i("NCL", message);
	}

	static void nclLogDebug(String message) {
		Log.d("NCL", message);
	}
}
