package com.norlevex.nca;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;

import com.norlevex.band.Band;
import com.norlevex.utils.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UpdateFirmwareActivityTest {

	protected static final byte[] NEW_VERSION = {0x20, 0x16, 0x01, 0x01, 0x19, (byte) 0xdc, (byte) 0xaf};

	protected Application application;
	protected File folder;

	@Before
	public void setUp() throws Exception {
		application = AppTest.setUp();
		AppTest.enrol("Ann", "secret1");
		folder = new File(Environment.getExternalStorageDirectory(), Constants.FIRMWARE_DOWNLOAD_FOLDER);
		folder.mkdirs();
		// the band is looked for again soon after it restarts
		UpdateFirmwareFragment.RESTART_WAIT_TIME = 500;
	}

	@Test
	public void aDownloadedUpdateIsOfferedAndARefusedOneRetried() throws Exception {
		// a package whose BLE image is too short to carry the version the band takes from it
		download(new byte[] {1});
		NcaMainActivity main = Robolectric.buildActivity(NcaMainActivity.class).setup().get();
		// activated on demand, the band is offered the downloaded firmware
		shadowOf(main).clickMenuItem(R.id.authenticate);
		AppTest.activateFor(main, "secret1");
		UpdateFirmwareActivity update = started(main);
		assertEquals(UpdateFirmwareFragment.FOUND_UPDATE_VIEW_INDEX, update.fragment.viewFlipper.getDisplayedChild());
		// an image with no version in it is not sent to the band
		File image = new File(folder, "firmware.bin");
		FileUtil.writeTo(image, new byte[] {1});
		update.findViewById(R.id.updateNow).performClick();
		assertEquals(application.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(image.delete());
		// a click within a second of the last is taken for a double click
		Thread.sleep(Constants.DOUBLE_CLICK_TIME + 100);
		update.findViewById(R.id.updateNow).performClick();
		AppTest.waitFor(() -> update.fragment.viewFlipper.getDisplayedChild() == UpdateFirmwareFragment.UPDATE_FAILED_INDEX, 20);
		Thread.sleep(Constants.DOUBLE_CLICK_TIME + 100);
		update.findViewById(R.id.retryNow).performClick();

		byte[] ble = new byte[4096];
		System.arraycopy(NEW_VERSION, 0, ble, 0, NEW_VERSION.length);
		download(ble);
		finished(main, update);
		AppTest.activateFor(main, "secret1");
		// the retry updates at once
		UpdateFirmwareActivity retry = started(main);
		AppTest.waitFor(() -> retry.fragment.viewFlipper.getDisplayedChild() == UpdateFirmwareFragment.UPDATED_INDEX, 30);
		retry.findViewById(R.id.next).performClick();
		assertEquals(UpdateFirmwareActivity.STATUS_COMPLETED,
				shadowOf(retry).getResultIntent().getIntExtra(Constants.INTENT_EXTRA_FIRMWARE_UPDATE_STATUS, -1));
		assertArrayEquals(NEW_VERSION, Band.getFirmwareVersion());
		assertFalse(folder.exists());
	}

	/** A firmware.zip as the update page serves it: the version, then the two images. */
	protected void download(byte[] ble) throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, Constants.FIRMWARE_ZIP_FILE)));
		zip.putNextEntry(new ZipEntry("update/" + UpdateFirmwareController.VERSION_FILE_NAME));
		zip.write("2016010119dcaf".getBytes());
		zip.putNextEntry(new ZipEntry("update/" + UpdateFirmwareController.BLE_IMAGE_FILE_NAME));
		zip.write(ble);
		zip.putNextEntry(new ZipEntry("update/" + UpdateFirmwareController.MCU_IMAGE_FILE_NAME));
		zip.write(new byte[8192]);
		zip.close();
	}

	protected UpdateFirmwareActivity started(Activity main) {
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Constants.UPDATE_FIRMWARE_REQUEST_CODE, request.requestCode);
		return Robolectric.buildActivity(UpdateFirmwareActivity.class, request.intent).setup().get();
	}

	protected void finished(Activity main, UpdateFirmwareActivity update) {
		shadowOf(main).receiveResult(update.getIntent(), Activity.RESULT_OK, shadowOf(update).getResultIntent());
	}
}
