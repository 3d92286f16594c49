package com.norlevex.band;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part of the phone under Robolectric: Bluetooth LE (the feature, an adapter switched
 * on) and mounted external storage.
 */
public class Phone {

	public static void setUp(Application application) {
		shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothManager manager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
		shadowOf(manager.getAdapter()).setEnabled(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}
}
