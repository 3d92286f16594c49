package com.norlevex.ncu;

import android.util.Log;

/**
 * Utility class for working with Nymi band upgrade images.
 */
public class FirmwareImageUtil {

	protected static final String LOG_TAG = "Nymi FirmwareImageUtil";

	protected static FirmwareImageUtil instance;

	static {
		// If the library fails to load, the error is only logged, and each native method below
		// then throws UnsatisfiedLinkError when called.
		try {
			System.loadLibrary("fwutil");
		} catch (UnsatisfiedLinkError e) {
			Log.e(LOG_TAG,  "Unable to load shared library!", e);
		}
	}

	/**
	 * Lazily creates one shared instance on first use, with no locking.
	 */
	public static FirmwareImageUtil instance() {
		if (instance == null) {
			instance = new FirmwareImageUtil();
		}
		return instance;
	}

	/**
	 * Extract firmare version from upgrade image.
	 * @param image
	 * @return byte[]
	 */
	public native byte[]      getFirmwareImageVersion(byte[] image);

	/**
	 * Split combined image into mcu and ble images
	 * @param image
	 * @return split firmware: Object[0] and Object[1], each of type byte[]
	 */
	public native Object[]    splitImage(byte[] image);
}
