package com.norlevex.nca;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.norlevex.band.Band;
import com.norlevex.band.ShadowFirmwareImageUtil;
import com.norlevex.heartid.database.HeartIdDBHelper;
import com.norlevex.heartid.model.Provision;
import com.norlevex.utils.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UpdateFirmwareActivityTest {

	protected static final byte[] NEW_VERSION = {0x20, 0x16, 0x01, 0x01, 0x19, (byte) 0xdc, (byte) 0xaf};

	protected Application application;
	protected File firmware;

	@Before
	public void setUp() throws Exception {
		application = AppTest.setUp();
		AppTest.enrol("Ann", "secret1");
		File folder = new File(Environment.getExternalStorageDirectory(), Constants.FIRMWARE_DOWNLOAD_FOLDER);
		folder.mkdirs();
		firmware = new File(folder, Constants.FIRMWARE_BIN_FILE);
		// the band is looked for again soon after it restarts
		UpdateFirmwareFragment.RESTART_WAIT_TIME = 500;
	}

	@Test
	public void aRefusedPackageFailsThenTheRetryUpdatesTheBand() throws Exception {
		// an image the band refuses: its BLE part is too short to carry a version
		FileUtil.writeTo(firmware, ShadowFirmwareImageUtil.container(NEW_VERSION, new byte[] {1}, new byte[] {2}));
		UpdateFirmwareActivity activity = start(false);
		activity.findViewById(R.id.updateNow).performClick();
		AppTest.waitFor(() -> activity.fragment.viewFlipper.getDisplayedChild() == UpdateFirmwareFragment.UPDAT_FAILED_INDEX, 20);
		activity.findViewById(R.id.retryNow).performClick();
		assertEquals(UpdateFirmwareActivity.STATUS_RETRY, status(activity));

		byte[] ble = new byte[4096];
		System.arraycopy(NEW_VERSION, 0, ble, 0, NEW_VERSION.length);
		FileUtil.writeTo(firmware, ShadowFirmwareImageUtil.container(NEW_VERSION, ble, new byte[8192]));
		UpdateFirmwareActivity retry = start(true);
		AppTest.waitFor(() -> retry.fragment.viewFlipper.getDisplayedChild() == UpdateFirmwareFragment.UPDATED_INDEX, 30);
		retry.findViewById(R.id.next).performClick();
		assertEquals(UpdateFirmwareActivity.STATUS_COMPLETED, status(retry));
		assertArrayEquals(NEW_VERSION, Band.getFirmwareVersion());
		assertFalse(firmware.exists());
	}

	/** As the launcher starts it once the band is activated. */
	protected UpdateFirmwareActivity start(boolean immediately) {
		Provision provision = HeartIdDBHelper.getHelper(application).getHeartIdModels(true).get(0).getProvision();
		Intent intent = new Intent()
				.putExtra(Constants.INTENT_EXTRA_NYMI_HANDLE, Band.HANDLE)
				.putExtra(Constants.INTENT_EXTRA_NYMI_PROVISION_ID, provision.getNymiId())
				.putExtra(Constants.INTENT_EXTRA_NYMI_PROVISION_KEY, provision.getKey())
				.putExtra(Constants.INTENT_EXTRA_FIRMWARE_UPDATE_IMMEDIATELY, immediately);
		return Robolectric.buildActivity(UpdateFirmwareActivity.class, intent).setup().get();
	}

	protected int status(UpdateFirmwareActivity activity) {
		return shadowOf(activity).getResultIntent().getIntExtra(Constants.INTENT_EXTRA_FIRMWARE_UPDATE_STATUS, -1);
	}
}
