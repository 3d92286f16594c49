/*
 * Looks in external storage for a staged firmware update, decides whether it is newer than the
 * version the device reported, and sends it to a device through the shared Nca instance, turning
 * that instance's events into listener callbacks. Current, loader and candidate versions live in
 * static fields shared by every instance, so setFirmwareVersion must run first: checks return
 * false while firmwareVersion is null, and compareVersion reads it. shouldAskFirmwareUpdate and
 * checkFirmwareUpdate decide whether to offer an update, and startFirmwareUpdate starts sending
 * it. MyAadCallback then reports progress and completion, MyNclCallback handles disconnection and
 * errors, and their end paths call stopFirmwareUpdate, which unregisters both callbacks.
 */
package com.norlevex.nca;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.fci.preferences.SharedDBPreferences;
import com.norlevex.ncl.Ncl;
import com.norlevex.ncl.NclCallback;
import com.norlevex.ncl.NclEvent;
import com.norlevex.ncl.NclEventDisconnection;
import com.norlevex.ncl.NclEventError;
import com.norlevex.ncl.NclEventUpdateFirmwareProgress;
import com.norlevex.ncl.NclEventUpdatedFirmware;
import com.norlevex.ncu.AadCallback;
import com.norlevex.ncu.FirmwareImageUtil;
import com.norlevex.ncu.Nca;
import com.norlevex.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * This class handles the firmware updating callbacks. To register for these callbacks, 
 * create an instance of UpdateFirmwareController, implementing the UpdateFirmwareListener
 * callback interface. 
 * 
 */
public class UpdateFirmwareController {

	/**
	 * The code here only ever assigns UPDATEING, UPDATED, FAILED or null to the state field; the
	 * other values are never set in this class.
	 */
	public enum State {
		RETRIEVE_FIRMWARE_UPDATE, UPDATEING, UPDATED, 
		NO_DEVICE, FAILED, NO_BLE, BLE_DISABLED, AIRPLANE_MODE
	}
	
	/**
	 * Progress arrives as a whole percentage from 0 to 100. onFailure is sent when a disconnection
	 * or error interrupts an update that is running; onDisconnected is sent when the device drops
	 * while no update is running.
	 */
	public interface UpdateFirmwareListener {
		void onUpdateProgress(UpdateFirmwareController controller, int progress);
		void onUpdateCompleted(UpdateFirmwareController controller);
		void onDisconnected(UpdateFirmwareController controller);
		void onFailure(UpdateFirmwareController controller);
	}
	
	protected static final String VERSION_FILE_NAME = "version";
	protected static final String BLE_IMAGE_FILE_NAME = "nordic_image.bin";
	protected static final String MCU_IMAGE_FILE_NAME = "atmel_image.bin";
	
	protected static final String LOG_TAG = "Nymi NCA FirmwareUpgradeController";
	/**
	 * Markers searched for inside the reported firmware version; a match fixes the loader that
	 * every candidate version must also contain.
	 */
	protected static final String[] NYMI_LOADER_VERSIONS = {"19dcaf", "32f847", "387134"};
	/**
	 * Stays null when no marker matched, and compareVersion then accepts candidates for any
	 * loader.
	 */
	protected static String nymiLoaderVersion = null;
	
	/**
	 * Lowercased copy of the device's reported version, compared against candidates by
	 * compareVersion.
	 */
	protected static String firmwareVersion;
	
	/**
	 * Set by compareVersion to the last candidate it accepted, and cleared by cleanupUpdateFolder.
	 */
	protected static String newFirmwareVersion;
	
	/**
	 * Byte lengths of the two images being sent; firmwareSize is their sum and is the denominator
	 * for progress.
	 */
	protected long firmwareSize = 0;
	protected long bleSize = 0;
	protected long mcuSize = 0;	
	
	protected static final String LAST_FIRMWARE_UPDATE_CHECK_TIME = "lastFirmwareUpdateCheckTime";
	/**
	 * 1 * 60 * 1000 = 60000 ms, the minimum gap between two prompts from shouldAskFirmwareUpdate.
	 */
	protected static final long FIRMWARE_UPDATE_FREQUENCY = 1 * 60 * 1000L;
	protected static long lastFirmwareCheckTime = 0;
	protected static long lastFirmwareUpdateTime = 0;
	
	/**
	 * Stays -1 until the first progress event is handled.
	 */
	protected int progress = -1;
	protected Context context;
	/**
	 * Set by startFirmwareUpdate and reset to -1 when that device disconnects.
	 */
	protected int nymiHandle;
	protected Nca nca;
	protected AadCallback aadCallback;
	protected NclCallback nclCallback;
	protected UpdateFirmwareListener listener;
	protected State state;
	
	/**
	 * Creates a new firmware update controller.
	 * @param context - The Context in which the controller should run.
	 * @param listener - The listener that will receive the firmware update callbacks.
	 */
	public UpdateFirmwareController(Context context, UpdateFirmwareListener listener)
	{
	    this.context = context;
	    this.listener = listener;
	    // Both callbacks are registered at once and stay registered until stopFirmwareUpdate.
	    // Progress and error events are ignored unless the state is UPDATEING.
	    this.nca = Nca.getInstance();
	    this.nclCallback = new UpdateFirmwareController.MyNclCallback();
	    this.aadCallback = new UpdateFirmwareController.MyAadCallback();
	    nca.addCallback(this.nclCallback);
	    nca.addCallback(this.aadCallback);
	}

    /**
     * Turns the first 7 bytes into 14 lowercase hex digits, two per byte. For example, 0x14 0x05
     * 0x0A ... gives "14050a...". Arrays shorter than 7 bytes give "".
     */
    public static String parseVersion(byte[] version) {
    	StringBuilder sb = new StringBuilder();
		if(version.length >= 7)
		{
	    	for(int i = 0; i < 7; i++) {
				String hex = Integer.toHexString(0xFF & version[i]);
				if(hex.length() == 0)
				    sb.append("00");
				else if(hex.length() == 1) {
				    sb.append("0");
				    sb.append(hex);
				} else if(hex.length() == 2)
				    sb.append(hex);
				else
				    sb.append(hex.substring(hex.length()-2, hex.length()));
	    	}
		}
		return sb.toString();
    }
    
    /**
     * Every marker is tested and the last match wins. indexOf > 0 means a marker that sits at
     * position 0 does not count.
     */
    public static void setFirmwareVersion(String version) {
    	UpdateFirmwareController.firmwareVersion = version.toLowerCase(Locale.getDefault());
    	
    	for(String loaderVersion : NYMI_LOADER_VERSIONS) {
    		if(UpdateFirmwareController.firmwareVersion.indexOf(loaderVersion) > 0) {
    			UpdateFirmwareController.nymiLoaderVersion = loaderVersion;
    		}
    	}    	
    }
    
    public static String getFirmwareVersion() {
    	return UpdateFirmwareController.firmwareVersion;
    }
    
    public static String getBootLoaderVersion() {
    	return UpdateFirmwareController.nymiLoaderVersion;
    }
    
    /**
     * Clears the candidate version and hands the whole download folder to FileUtil.delete, so
     * neither a staged image nor an unzipped update is offered again.
     */
    public static void cleanupUpdateFolder() {
    	newFirmwareVersion = null;
    	File sdCard = Environment.getExternalStorageDirectory();
        File folder = new File(sdCard, Constants.FIRMWARE_DOWNLOAD_FOLDER);
        FileUtil.delete(folder);
    }
    
    /**
     * The single bin image is preferred, and its version is read from inside the image and
     * hex-encoded. Otherwise a zip is unpacked into a folder that must hold a version file and
     * both images. Obsolete files are deleted so they are not offered again. A true result also
     * leaves the candidate in newFirmwareVersion.
     */
    public static boolean checkFirmwareUpdate(Context context) {
    	if(firmwareVersion != null) {
            File sdCard = Environment.getExternalStorageDirectory();
            File folder = new File(sdCard, Constants.FIRMWARE_DOWNLOAD_FOLDER);
            File imageFile = new File(folder, Constants.FIRMWARE_BIN_FILE);
            if(imageFile.exists()) {
            	Log.d(LOG_TAG, "Firmware image available: "+imageFile.getAbsolutePath());
            	try {
					byte[] image = FileUtil.readFile(imageFile);
					byte[] version = FirmwareImageUtil.instance().getFirmwareImageVersion(image);
					if(version != null) {
						boolean newVersion = compareVersion(UpdateFirmwareController.parseVersion(version));
						if(!newVersion) {
							imageFile.delete();
							Log.d(LOG_TAG, "Obsolete firmware image: "+UpdateFirmwareController.parseVersion(version));
						}
						return newVersion;
					} else {
						// Arrays.copyOf pads with zeros when the image is shorter than 20 bytes.
						Log.d(LOG_TAG, "Firmware image has no version: "+Arrays.toString(Arrays.copyOf(image, 20)));
					}
				} catch (IOException e) {
					Log.e(LOG_TAG, "Unable to check firmware version!", e);
				} 
            } else {
            	Log.d(LOG_TAG, "Firmware image is not available: "+imageFile.getAbsolutePath());
            	File firmwareFile = new File(folder, Constants.FIRMWARE_ZIP_FILE);
            	File firmwareFolder = new File(folder, Constants.FIRMWARE_UNZIP_FOLDER);
            	if(firmwareFile.exists()) {
            		Log.d(LOG_TAG, "Firmware zip file available");
                	try {
                		if(!firmwareFolder.exists())
                			firmwareFolder.mkdirs();
                    	FileUtil.unzip(firmwareFile, firmwareFolder, true);
    				} catch (IOException e) {
    					Log.e(LOG_TAG, "Failed to process firmware update!", e);
    				} finally {
    					// The zip is deleted whether or not unzipping succeeded, so it is
    					// processed only once.
    					firmwareFile.delete();
    				}
            	}
            	if(firmwareFolder.exists()) {
            		File versionFile = new File(firmwareFolder, UpdateFirmwareController.VERSION_FILE_NAME);
                    File bleFile = new File(firmwareFolder, UpdateFirmwareController.BLE_IMAGE_FILE_NAME);
                    File mcuFile = new File(firmwareFolder, UpdateFirmwareController.MCU_IMAGE_FILE_NAME);
                    if(versionFile.exists() && bleFile.exists() && mcuFile.exists()) {
                    	try {
        					byte[] version = FileUtil.readFile(versionFile);
        					// Unlike the bin path, the version file's raw bytes are used as text,
        					// not hex-encoded.
        					boolean newVersion = compareVersion(version);
        					if(!newVersion) {
        						// Only the images are removed and the version file stays, so later
        						// checks find the folder but fail the three-file test and return
        						// false.
        						bleFile.delete();
        						mcuFile.delete();
        						Log.d(LOG_TAG, "Obsolete firmware image: "+new String(version));
        					}
        					return newVersion;
        				} catch (IOException e) {
        					Log.e(LOG_TAG, "Failed to process firmware update!", e);
        				} 
                    }
            	}
            }
    	}
    	
    	return false;
    }

    protected static boolean compareVersion(byte[] imageVersion) {
		String version = new String(imageVersion).toLowerCase(Locale.getDefault());
    	return compareVersion(version);
    }
    
    /**
     * A candidate must contain the known loader marker after position 0. A current version that
     * starts with "14" and a candidate that starts with "0" counts as newer. Otherwise the first 8
     * characters of each are compared as decimal numbers, for example 20150301 > 20150215 gives
     * true. Both strings need at least 8 characters for substring.
     */
    protected static boolean compareVersion(String version) {
    	if((nymiLoaderVersion == null) || (version.indexOf(nymiLoaderVersion) > 0)) {
    		Log.d(LOG_TAG, "Check version: "+version+"->"+firmwareVersion+", loader: "+nymiLoaderVersion);
    		if(firmwareVersion.startsWith("14") && 
    			version.startsWith("0")) {
    			newFirmwareVersion = version;
    			return true;
    		}
    		
			try {
				long newVersion = Long.parseLong(version.substring(0,8));
    			long currentVersion = Long.parseLong(firmwareVersion.substring(0,8));
    			if(newVersion > currentVersion) {
    				newFirmwareVersion = version;
    				return true;
    			}
			} catch (NumberFormatException e) {
    			newFirmwareVersion = version;
    			return true;
			}				 
    	}
    	return false;
    }

    /**
     * Offers an update at most once per minute. The time is stored only when true is returned, so
     * calls within 60000 ms of the last prompt return false even though an update exists. commit
     * writes the time synchronously.
     */
    public static boolean shouldAskFirmwareUpdate(Context context) {
    	if(UpdateFirmwareController.checkFirmwareUpdate(context)) {
	        SharedDBPreferences prefs = SharedDBPreferences.getSharedPreferences(context, Constants.NCA_SHARED_PREFERENCES);
	        long lastFirmwareUpdateTime = prefs.getLong(LAST_FIRMWARE_UPDATE_CHECK_TIME, 0);
	        if(System.currentTimeMillis() - lastFirmwareUpdateTime >= FIRMWARE_UPDATE_FREQUENCY) {
	        	SharedPreferences.Editor ed = prefs.edit();
	        	ed.putLong(LAST_FIRMWARE_UPDATE_CHECK_TIME, System.currentTimeMillis());
	        	ed.commit();
	        	return true; 
	        }
    	}
    	return false;
    }
    
    public static String getNewFirmwareVersion() {
    	return UpdateFirmwareController.newFirmwareVersion;
    }
    
    /**
     * Follows the same order as checkFirmwareUpdate. The bin path checks the version again before
     * sending, while the zip path sends the two images without reading the version file. Returns
     * true only once sending has started and the state is UPDATEING.
     */
    public boolean startFirmwareUpdate(int nymiHandle)
    {
    	this.nymiHandle = nymiHandle;
        File sdCard = Environment.getExternalStorageDirectory();
        File folder = new File(sdCard, Constants.FIRMWARE_DOWNLOAD_FOLDER);
        File imageFile = new File(folder, Constants.FIRMWARE_BIN_FILE);
        if(imageFile.exists()) {
        	try {
				byte[] image = FileUtil.readFile(imageFile);
				byte[] version = FirmwareImageUtil.instance().getFirmwareImageVersion(image);
				if(version != null && compareVersion(UpdateFirmwareController.parseVersion(version))) {
					Log.d(LOG_TAG, "Updating firmware...");
					Object[] array = this.nca.updateFirmware(nymiHandle, image); 
					if(array != null) {
						this.state = State.UPDATEING;
						// The result's first two elements are cast to byte arrays and taken as the
						// BLE and MCU images that will be sent.
						this.bleSize = ((byte[])array[0]).length;
						this.mcuSize = ((byte[])array[1]).length;
						this.firmwareSize = this.bleSize + this.mcuSize;
						return true;
					}
				} else if(version != null) {
					imageFile.delete();
					Log.d(LOG_TAG, "Obsolete firmware image: "+UpdateFirmwareController.parseVersion(version));
				}
			} catch (IOException e) {
				Log.e(LOG_TAG, "Unable to upgrade firmware!", e);
			}
        } else {
        	File firmwareFolder = new File(folder, Constants.FIRMWARE_UNZIP_FOLDER);
        	if(firmwareFolder.exists()) {
                File bleFile = new File(firmwareFolder, UpdateFirmwareController.BLE_IMAGE_FILE_NAME);
                File mcuFile = new File(firmwareFolder, UpdateFirmwareController.MCU_IMAGE_FILE_NAME);
                if(bleFile.exists() && mcuFile.exists()) {
                	try {
    					byte[] bleImage = FileUtil.readFile(bleFile);
    					byte[] mcuImage = FileUtil.readFile(mcuFile);
    					// The sizes are set before the call, so they change even if
    					// upgradeFirmware returns false.
    					this.bleSize = bleImage.length;
    					this.mcuSize = mcuImage.length;
    					this.firmwareSize = this.bleSize + this.mcuSize;
    					Log.d(LOG_TAG, "Updating firmware...");
    					if(this.nca.upgradeFirmware(nymiHandle, bleImage, mcuImage)) {
    						this.state = State.UPDATEING;
    						return true;
    					}
    				} catch (IOException e) {
    					Log.e(LOG_TAG, "Unable to upgrade firmware!", e);
    				}
                } else {
                	Log.d(LOG_TAG, "No firmware to update...");                	
                }            	
        	}        	
        }
    	return false;
    }
        
    public void stopFirmwareUpdate()
    {
    	Log.d(LOG_TAG, "Stopping firmware update ...");
    	// This also overwrites UPDATED or FAILED, which the callbacks set just before calling
    	// here, so getState returns null after any finished update. The null checks make repeat
    	// calls harmless, but a stopped controller receives no further events.
    	this.state = null;
    		
	    if (this.nclCallback != null)
	    {
	    	this.nca.removeCallback(this.nclCallback);
	    	this.nclCallback = null;
	    }
	    
	    if (this.aadCallback != null)
	    {
	    	this.nca.removeCallback(this.aadCallback);
	    	this.aadCallback = null;
	    }
	        
	    Nca.getInstance().enableBle();
    }
    
    /**
     * Reacts only to a disconnection of the handle being updated, and to errors while an update is
     * running; other events are just logged.
     */
    class MyNclCallback implements NclCallback {
        @Override
        public void call(NclEvent event, Object userData) {
            Log.d(LOG_TAG, toString()+": "+event.getClass().getName());
            if (event instanceof NclEventDisconnection)
            {
            	if(((NclEventDisconnection)event).handle == nymiHandle) {
            		Log.d(LOG_TAG, "NCL disconnected!");
	            	nymiHandle = -1;            
	                // When an update was running, the listener sees onFailure before the state
	                // becomes FAILED.
	                if(state == State.UPDATEING) {
	                	if(listener != null)
	                        listener.onFailure(UpdateFirmwareController.this);
	                	state = State.FAILED;
	                }
	                else {
	                	state = null;
	                	if(listener != null)
	                		listener.onDisconnected(UpdateFirmwareController.this);
	                }
	                
	                stopFirmwareUpdate();
            	}
            }
            else if (event instanceof NclEventError) 
            {
            	Log.e(LOG_TAG, "NCL failed: "+((NclEventError)event).code + ", " + Ncl.getErrorCode());
            	if(state == State.UPDATEING) {
                    state = State.FAILED;
                    if(listener != null) {
                    	listener.onFailure(UpdateFirmwareController.this);
                    }

                    stopFirmwareUpdate();
            	}
            }  
        }
    } 
    
    /**
     * MCU events count on from the end of the BLE image. For example, with bleSize 100000, mcuSize
     * 50000 and MCU index 30000, the offset is 130000 and 130000 * 100 / 150000 = 86 after integer
     * division.
     */
    class MyAadCallback implements AadCallback {
        @Override
        public void call(NclEvent event, Object userData) {
           if (event instanceof NclEventUpdateFirmwareProgress)
           {
        	   Log.d(LOG_TAG, "Update firmware progress: "+state);
        	   if(state == State.UPDATEING) {
	               if(listener != null) {
	            	   int offset = ((NclEventUpdateFirmwareProgress)event).index;
	            	   // MCU progress is counted after the whole BLE image
	            	   if(!((NclEventUpdateFirmwareProgress)event).sendingBle)
	            		   offset += bleSize;	            	   
	            	   progress = (int) (offset * 100/firmwareSize);
	            	   listener.onUpdateProgress(UpdateFirmwareController.this, progress);
	               }
        	   }
           }
           else if(event instanceof NclEventUpdatedFirmware){
               Log.d(LOG_TAG, "Update firmware completed: "+state);
        	   if(state == State.UPDATEING) {
	               state = State.UPDATED;
	               progress = 100;
	        	   // Deleting the downloads before notifying means the installed update is not
	        	   // offered again.
	        	   cleanupUpdateFolder();
	               if(listener != null)
	            	   listener.onUpdateCompleted(UpdateFirmwareController.this);
        	   }
               // Runs on any completion event, even when no update was recorded as running.
               stopFirmwareUpdate();
           }
        }
    }    
    
    /**
     * Null before startFirmwareUpdate succeeds and after stopFirmwareUpdate.
     */
    public State getState()
    {
    	return this.state;
    }

    /**
     * -1 after the device being updated has disconnected.
     */
    public int getNymiHandle(){
    	return this.nymiHandle;
    }
}
