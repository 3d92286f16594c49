/*
 * Drives DownloadActivity's WebView client with firmware links and checks which ones are queued
 * with the platform DownloadManager and which are refused with a toast. setUp resets app state
 * through AppTest and fixes the band firmware version that the link checks compare against. It
 * then builds the activity and takes the client from Robolectric's WebView shadow, so each test
 * calls shouldOverrideUrlLoading directly and loads no real page.
 */
package com.norlevex.nca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

	protected DownloadActivity activity;
	protected WebView webView;
	protected WebViewClient client;

	@Before
	public void setUp() {
		AppTest.setUp();
		// as validating the band leaves it
		UpdateFirmwareController.setFirmwareVersion("2015090119dcaf");
		activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		webView = (WebView) activity.findViewById(R.id.webview);
		// The client is read from the shadow rather than created, so the tests exercise the same
		// instance the activity installed on its WebView.
		client = shadowOf(webView).getWebViewClient();
	}

	@Test
	public void queuesAFirmwareLinkIntoExternalStorage() {
		assertEquals(DownloadActivity.FIRMWARE_BROWSE_URL, shadowOf(webView).getLastLoadedUrl());
		// A zip link with a higher version than the one set in setUp returns true: the activity
		// handles the link itself instead of letting the WebView navigate to it.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://portal.vexa.example/update/firmware-2016010119dcaf.zip"));
		ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, downloads.getRequestCount());
		// The expected destination is the zip file name inside the firmware folder on external
		// storage. The request is looked up by the id DownloadActivity holds statically, so that
		// id must come from this download.
		File zip = new File(new File(Environment.getExternalStorageDirectory(), Constants.FIRMWARE_DOWNLOAD_FOLDER), Constants.FIRMWARE_ZIP_FILE);
		assertEquals(Uri.fromFile(zip), shadowOf(downloads.getRequest(DownloadActivity.getDownloadId())).getDestination());

		// the launcher closes the page once the firmware is downloaded
		NcaMainActivity main = Robolectric.buildActivity(NcaMainActivity.class).setup().get();
		// The completion broadcast is sent from the launcher's context and carries the id that was
		// just queued.
		main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, DownloadActivity.getDownloadId()));
		// Broadcasts are delivered through the main looper, so it is idled before checking that
		// the page is finishing and that the toast shows.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.firmware_downloaded), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusesOlderFirmwareAnotherLoaderAndArchives() {
		// Three links are refused in turn, and each leaves its own toast. The first has a lower
		// version than the one set in setUp. The second ends in a suffix other than the band's
		// "19dcaf". The third is not a zip.
		client.shouldOverrideUrlLoading(webView, "https://portal.vexa.example/update/firmware-2015010119dcaf.zip");
		assertEquals(activity.getString(R.string.invalid_update_version), ShadowToast.getTextOfLatestToast());
		client.shouldOverrideUrlLoading(webView, "https://portal.vexa.example/update/firmware-201601013871345.zip");
		assertEquals(activity.getString(R.string.invalid_bootloader, "19dcaf"), ShadowToast.getTextOfLatestToast());
		client.shouldOverrideUrlLoading(webView, "https://portal.vexa.example/update/firmware.tar");
		assertEquals(activity.getString(R.string.invalid_update_package), ShadowToast.getTextOfLatestToast());
		// None of the refused links reaches the download manager.
		assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());

		// A link that is not a firmware file ends up loaded in the WebView as an ordinary page.
		client.shouldOverrideUrlLoading(webView, "https://portal.vexa.example/notes");
		assertEquals("https://portal.vexa.example/notes", shadowOf(webView).getLastLoadedUrl());
	}
}
