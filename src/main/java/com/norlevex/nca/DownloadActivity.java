/*
 * Shows a firmware web page and intercepts every link the page navigates to. A link ending in
 * .bin, or a .zip link whose lowercased URL names firmware, is queued with the system
 * DownloadManager into a fixed file under an external storage folder, after that folder is
 * cleared. Zip links are first checked against the bootloader and firmware versions from
 * UpdateFirmwareController. Tar and gz links produce a warning, and other links load in the
 * WebView. The latest activity and download id are kept in static fields so other code can read
 * the id and close the page.
 */
package com.norlevex.nca;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Web page that queues firmware downloads with the system download manager
 */
public class DownloadActivity extends WebActivity {

    protected static final String LOG_TAG = "Vexa Download";
    protected static final String FIRMWARE_BROWSE_URL ="https://portal.vexa.example/update";

    /**
     * Set in onCreate and cleared by finish or dismissDownloadActivity, so only the most recently
     * created activity is tracked.
     */
    protected static DownloadActivity instance = null;
    /**
     * Holds -1 until the first download is queued, and each new download overwrites it.
     */
    protected static long downloadId = -1;

    protected Pattern versionPattern;

    public DownloadActivity() {
        // Group 1 captures eight decimal digits that must be followed directly by six lowercase
        // hex characters.
        versionPattern = Pattern.compile("([0-9]{8})([0-9a-f]{6})");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    public static long getDownloadId() {
        return downloadId;
    }

    public static void dismissDownloadActivity() {
        if(instance != null) {
            instance.finish();
            instance = null;
        }
    }

    @Override
    public String getStartingUrl() {
        return FIRMWARE_BROWSE_URL;
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Find the download link
                String lowercaseUrl = url.toLowerCase(Locale.getDefault());

                // Unlike the zip check, this suffix test uses the URL as given, so a link ending
                // in ".BIN" is loaded in the WebView instead.
                if(url.endsWith(".bin")) {
                    // This is the firmware binary download link
                    Uri uri = Uri.parse(url);
                    DownloadManager.Request download = new DownloadManager.Request(uri);
                    // create update folder
                    File root = Environment.getExternalStorageDirectory();
                    File updateFolder = new File(root, Constants.FIRMWARE_DOWNLOAD_FOLDER);
                    // The folder is cleared first and its existence is checked again, because the
                    // cleanup may leave it missing.
                    if(updateFolder.exists()) {
                        UpdateFirmwareController.cleanupUpdateFolder();
                    }
                    if (!updateFolder.exists()) {
                        updateFolder.mkdirs();
                    }
                    File binFile = new File(updateFolder, Constants.FIRMWARE_BIN_FILE);
                    Log.d(LOG_TAG, "Downloading firmware to: " + binFile.getAbsolutePath());

                    download.setDescription("Downloading Vexa firmware ...");
                    download.setTitle("Vexa Firmware Download");
                    download.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // The destination file name never changes, so each .bin download targets the
                    // same file.
                    download.setDestinationUri(Uri.fromFile(binFile));

                    DownloadManager downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
                    // The id is stored so other code can find this download through getDownloadId.
                    downloadId = downloadManager.enqueue(download);
                } else if (lowercaseUrl.endsWith(".zip") && (lowercaseUrl.contains("firmware") || lowercaseUrl.contains("nymi-fw"))) {
                    String bootloaderName = UpdateFirmwareController.getBootLoaderVersion();
                    // indexOf returns -1 when the bootloader name is absent, so the link is
                    // refused unless the name appears after position 0; with no known bootloader
                    // name, this check is skipped.
                    if(bootloaderName != null && lowercaseUrl.indexOf(bootloaderName) <= 0) {
                        Toast.makeText(DownloadActivity.this, getString(R.string.invalid_bootloader, bootloaderName), Toast.LENGTH_LONG).show();
                    } else {
                        String currentFw = UpdateFirmwareController.getFirmwareVersion();
                        // More than eight characters are required so that substring(0, 8) below
                        // cannot fail.
                        if(currentFw != null && currentFw.length() > 8) {
                            Matcher m = versionPattern.matcher(url);
                            // Example: with current version "12345678ffffff" and a URL containing
                            // "12345678abcdef", both numbers are 12345678, so the link is refused;
                            // the offered version must be strictly larger.
                            if (m.find()) {
                                final String newFw = m.group(1);

                                try {
                                    long newFwVersion = Long.parseLong(newFw);
                                    long currentFwVersion = Long.parseLong(currentFw.substring(0, 8));

                                    if (newFwVersion <= currentFwVersion) {
                                        Toast.makeText(DownloadActivity.this, R.string.invalid_update_version, Toast.LENGTH_LONG).show();
                                        // Returning true consumes the navigation, so neither the
                                        // download nor a page load happens.
                                        return true;
                                    }
                                } catch (Exception ex) {
                                    // ignore and lets allow the download.
                                }
                            }
                        }

                        // This is the firmware zip file download link
                        Uri uri = Uri.parse(url);
                        DownloadManager.Request download = new DownloadManager.Request(uri);
                        // create update folder
                        File root = Environment.getExternalStorageDirectory();
                        File updateFolder = new File(root, Constants.FIRMWARE_DOWNLOAD_FOLDER);
                        if (updateFolder.exists()) {
                            UpdateFirmwareController.cleanupUpdateFolder();
                        }
                        if (!updateFolder.exists()) {
                            updateFolder.mkdirs();
                        }
                        File zipFile = new File(updateFolder, Constants.FIRMWARE_ZIP_FILE);

                        download.setDescription("Downloading Vexa firmware ...");
                        download.setTitle("Vexa Firmware Download");
                        download.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        download.setDestinationUri(Uri.fromFile(zipFile));

                        DownloadManager downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
                        downloadId = downloadManager.enqueue(download);
                    }
                } else if (url.endsWith(".tar") || url.endsWith(".gz")) {
                    // Packages in these formats are refused with a message and nothing is loaded.
                    Toast.makeText(DownloadActivity.this, R.string.invalid_update_package, Toast.LENGTH_LONG).show();
                } else {
                    // The URL is loaded explicitly because this method returns true, which stops
                    // the WebView from loading it by itself.
                    view.loadUrl(url);
                }

                return true;
            }
        };
    }

    @Override
    public void finish() {
        super.finish();
        // The field is cleared only if it still points to this activity, so a newer tracked
        // activity is not lost.
        if(instance == this) {
            instance = null;
        }
    }
}
