/*
 * Shared values for the app: intent extra keys, activity request codes, pending task codes,
 * firmware download folder and file names, link targets, and ECG drawing parameters. Classes such
 * as DownloadActivity and CreateRecoveryPasswordFragment read them directly.
 */
package com.norlevex.nca;

public class Constants {

	/**
	 * Follows BuildConfig.DEBUG, which is false, so saving samples is off in this build.
	 */
	public static final boolean SAVE_SAMPLE_TO_FILE = BuildConfig.DEBUG;
	/**
	 * Minimum gap in milliseconds between accepted clicks; CreateRecoveryPasswordFragment compares
	 * it with differences of System.currentTimeMillis.
	 */
	public static final long DOUBLE_CLICK_TIME = 1000;

	/**
	 * Keys for values passed between activities in intents; the sending and receiving side must
	 * use the same strings.
	 */
	protected static String INTENT_EXTRA_NYMI_HANDLE = "NymiHandle";
	protected static String INTENT_EXTRA_NYMI_PROVISION_ID = "provisionId";
	protected static String INTENT_EXTRA_NYMI_PROVISION_KEY = "provisionKey";
	protected static String INTENT_EXTRA_AUTHENTICATED = "Authenticated";
	protected static String INTENT_EXTRA_FIRMWARE_UPDATE_STATUS = "FirmwareUpdateStatus";
	protected static String INTENT_EXTRA_ENHANCE_PROFILE_STATUS = "EnhanceProfileStatus";
	protected static String INTENT_EXTRA_FIRMWARE_UPDATE_IMMEDIATELY = "UpdateImmediately";
	protected static String INTENT_EXTRA_PENDING_TASK = "PendingTask";
	protected static boolean DISCONNECT_IMMEDIATELY = true;
	protected static long CONNECTION_TTL = 10000;

	/**
	 * The four request codes are distinct so that a returned result can be told apart by its code.
	 */
	public static final int UPDATE_FIRMWARE_REQUEST_CODE = 1517;
	public static final int ENROL_NYMI_REQUEST_CODE = 1515;
	public static final int AUTH_REQUEST_CODE = 1516;
	public static final int ENHANCE_PROFILE_REQUEST_CODE = 1518;
	
	public static final String NCA_SHARED_PREFERENCES = "NCA";
	public static final String FIRMWARE_DOWNLOAD_FOLDER = "nymi";
	public static final String FIRMWARE_ZIP_FILE = "firmware.zip";
	public static final String FIRMWARE_BIN_FILE = "firmware.bin";
	public static final String FIRMWARE_UNZIP_FOLDER = "firmware";

	public static final String NYMI_SUPPORT_URL = "http://support.vexa.example";
	public static final String NYMI_APPS_URL = "https://portal.vexa.example/#apps";
	public static final String NYMI_FEEDBACK_EMAIL_URL = "mailto:feedback@vexa.example";

	/**
	 * Values carried under the pending task extra: 0 means nothing is pending, and each of 1 to 8
	 * names one task.
	 */
	public static final int PENDING_TASK_NONE = 0;
	public static final int PENDING_TASK_UPDATE_FIRMWARE = 1;
	public static final int PENDING_TASK_REMOVE_PROFILE = 2;
	public static final int PENDING_TASK_MANAGE_NEAS = 3;
	public static final int PENDING_TASK_REMOVE_NEAS = 4;
	public static final int PENDING_TASK_ENHANCE_PROFILE = 5;
	public static final int PENDING_TASK_DOWNLOAD_FIRMWARE = 6;
	public static final int PENDING_TASK_RESET_PASSWORD = 7;
	public static final int PENDING_TASK_LAUNCH_TASK = 8;

	public static final int ECG_RENDERING_FILTER_WIDTH = 80;
	public static final float ECG_RENDERING_FREQUENCE_FACTOR = 1.5f;
	/**
	 * Each color is four floats in the 0 to 1 range, and the last component is 1.0 in all three
	 * colors.
	 */
	public static final float[] ECG_LINE_COLOR = {0.137f, 0.742f, 0.773f, 1.0f};
	public static final float[] ECG_NOISY_LINE_COLOR = {0.937f, 0.0f, 0.0f, 1.0f};
	public static final float[] ECG_BACKGROUND_COLOR = {1.0f, 1.0f, 1.0f, 1.0f};

	public static final long[] ATTENTION_VIBRAT_PATTERN = {500, 500};
}
