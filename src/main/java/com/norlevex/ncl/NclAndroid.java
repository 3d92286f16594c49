package com.norlevex.ncl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Android Bluetooth LE binding for NCL. Every executor task takes the NCL global mutex before
 * calling native code. Only one connection is handled at a time, tracked by the single _state.
 */
public class NclAndroid {
    /** NCL error codes */
    private static final int NCL_ERROR_ANDROID_CONNECTION = 14;
    private static final int NCL_ERROR_BAD_PARTNER_KEY = 10;
    private static final int NCL_ERROR_BAD_VALUE = 9;
    private static final int NCL_ERROR_BUSY = 8;
    private static final int NCL_ERROR_CONNECTING_FAILED = 16;
    private static final int NCL_ERROR_ECODAEMON_MISSING = 3;
    private static final int NCL_ERROR_INVALID_HANDLE = 5;
    private static final int NCL_ERROR_LOW_BATTERY = 12;
    private static final int NCL_ERROR_MISMATCH = 6;
    private static final int NCL_ERROR_NCL_FAILED = 2;
    private static final int NCL_ERROR_NOT_INITED = 1;
    private static final int NCL_ERROR_NULL = 0;
    private static final int NCL_ERROR_NYMI_DEVICE_FAILED = 13;
    private static final int NCL_ERROR_OUT_OF_MEMORY = 11;
    private static final int NCL_ERROR_SERIAL_FAILED = 4;
    private static final int NCL_ERROR_TIMEOUT = 15;
    private static final int NCL_ERROR_WRONG_PLATFORM = 17;
    private static final int NCL_ERROR_WRONG_STATE = 7;

    /** Android context */
    private static Context _context;
    /** Bluetooth adapter */
    private static BluetoothAdapter _adapter;
    
    /** Map of Bluetooth addresses to NCL handles */
    private static HashMap<String,Integer> _addressToHandle;
    /** Map of NCL handles to Nymi state */
    private static HashMap<Integer,Nymi> _handleToNymi;
    
    /** True if the broadcast receiver is registered */
    private static boolean _registeredReceiver;
    /** Worker for all asynchronous operations */
    private static ScheduledThreadPoolExecutor _executor;
    /** NCL binding state */
    private static State _state;
    /** Keeps track of whether or not the binding has been initialized */
    private static boolean _inited = false;
    /** True if scanning should be performed */
    private static boolean _scanning = false;
    /** True if the scan shake is running or due to run */
    private static boolean _shaking = false;
    /** Time of the last advertisement received */
    private static long _lastAdvertisementReceived = 0;
    /** NCL scan shake period */
    private static int _scanShakePeriodMs;
    
    /**
     * Provides the Android context
     * @param context the Android context
     * @note must be called before initialization
     */
    public static void setContext(Context context) {
        // Kept across finish. nclSInit uses it for the feature check, the Bluetooth service and
        // the receiver.
        _context = context;
    }
    /**
     * Provides NCL with an adapter other than the default, if desired
     * @param adapter Bluetooth adapter
     * @note must be called before initialization
     */
    public static void setAdapter(BluetoothAdapter adapter) {
        _adapter = adapter;
    }
    
    /**
     * Informs NCL that initialization is complete
     */
    private static native void nclXInited();
    /**
     * Checks the state of NCL
     * @return true if NCL is not in a failed state, false otherwise
     */
    private static native boolean nclXCheckGood();
    /**
     * Locks the NCL global mutex
     */
    private static native void lockNclGMutex();
    /**
     * Unlocks the NCL global mutex
     */
    private static native void unlockNclGMutex();

    /**
     * Process an advertisement of a Nymi
     * @param address the Bluetooth address of the Nymi
     * @param rssi the RSSI of the advertisement
     * @param scanRecord the scan record of the advertisement
     * @return handle representing the Nymi, or negative number if this is not an NCL advertisement
     */
    private static native int advertisement(byte[] address, int rssi, byte[] scanRecord);
    /**
     * Called when the channel is connected
     * @param handle the handle of the Nymi
     */
    private static native void connected(int handle);
    /**
     * Notification of disconnection to NCL
     * @param handle the handle of the Nymi
     */
    private static native void disconnected(int handle);
    /**
     * Notifies NCL that a service/characteristic/descriptor was discovered
     * @param handle the handle of the Nymi
     * @param uuid the 16-byte UUID of the entity
     * @return bit 0x800000 set if the next step should be triggered;
     *   bits 15 through 0: the ID of the entity
     */
    private static native int foundEntity(int handle, byte[] uuid);
    /**
     * Notifies NCL that a value has been received
     * @param handle the handle of the Nymi
     * @param endpoint the entity ID the value belongs to
     * @param data the data that was received
     * @return true if the operation succeeded, false if it failed
     */
    private static native boolean nclXReceive(int handle, int endpoint, byte[] data);
    /**
     * Notifies NCL the current step in connecting has completed.
     * @param handle the handle of the Nymi
     * @sa foundEntity
     */
    private static native void nclXNext(int handle);
    /**
     * Reports that NCL has failed
     * @param ncl_error the error to report
     */
    private static native void nclXFailed(int ncl_error);
    /**
     * Reports a failure with a Nymi
     * @param handle the handle of the Nymi
     * @param ncl_error the error to report to the upper layer
     * @param fatal true for a fatal failure
     */
    private static native void nclXFailure(int handle, int ncl_error, boolean fatal);
    /**
     * Performs the callback into the JNI layer
     * @param event the serialized event in an NCL format
     */
    private static native void nclCallback(byte[] event);
    
    //------------------------------------------------------------------------------
    // OS Interface
    //------------------------------------------------------------------------------
    /**
     * Intent receiver to tell if Bluetooth adapter is turned on or off
     */
    private static final BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized(NclAndroid.class) {
                // ignore the intent if not yet initialized
                if(_inited && intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Ncl.nclLogInfo("BluetoothAdapter turning off");
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Ncl.nclLogInfo("BluetoothAdapter turning on");
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            Ncl.nclLogInfo("BluetoothAdapter turned off");
                            // nclXCheckGood keeps a later STATE_OFF from reporting the failure
                            // again once NCL has already failed.
                            lockNclGMutex();
                            // inform upper layer if it cares
                            if(nclXCheckGood()) {
                                Ncl.nclLogError("BluetoothAdapter turned off");
                                nclXFailed(NCL_ERROR_NCL_FAILED);
                            }
                            unlockNclGMutex();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Ncl.nclLogInfo("BluetoothAdapter turned on");
                            // finish initialization if NCL is waiting for the adapter
                            if(Ncl.nclXCheckIniting()) {
                                // Only while NCL is still initializing. Turning the adapter on
                                // again later sends no further init event.
                                inited();
                            }
                            break;
                        default:
                            Ncl.nclLogError("in NclAndroid, onReceive, bad state");
                    }
                }
            }
        }
    };
    /**
     * Callback for Bluetooth advertisements. This just transitions the processing
     *   to the ScheduledThreadPoolExecutor
     */
    private static final BluetoothAdapter.LeScanCallback _leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Advertisements that arrive after finish are dropped here, before anything is queued
            // on the executor.
            if(!_inited) {
                Ncl.nclLogDebug("in NclAndroid, onLeScan, dropping");
                return;
            }
            // schedule the advertisement to be processed
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    lockNclGMutex();
                    try {
                        // get the NCL handle for the advertisement
                        int handle = advertisement(device.getAddress().getBytes(), rssi, scanRecord);
                        // check if this is an NCL advertisement
                        if(handle >= 0) {
                            // store the last advertisement time
                            _lastAdvertisementReceived = System.currentTimeMillis();
                            // A negative handle means the advertisement is not from a Nymi. Only
                            // Nymi advertisements reset the scan shake timer.
                            addNymi(handle, device);
                        }
                    } finally {
                        unlockNclGMutex();
                    }
                }
            });
        }
    };
    /**
     * Callbacks for GATT events. Each event is processed on the executor
     */
    private static final BluetoothGattCallback _gattCallback = new BluetoothGattCallback() {
        /**
         * Called when connecting/disconnecting
         * @param gatt the Bluetooth GATT connection object
         * @param status GATT_SUCCESS if the operation succeeds; 133 is
         *   reported as a connection failure
         * @param newState the new connection state
         */
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            Ncl.nclLogInfo("in NclAndroid.java, onConnectionStateChange, status: "+
                Integer.toString(status)+", newState: "+Integer.toString(newState));
            _executor.execute(new Runnable() {
            @Override
            public void run() {
                lockNclGMutex();
                try {
                    // find the NCL handle from the Android address
                    final int handle = gattToHandle(gatt);
                    // Only addresses added by addNymi have a handle. Any other connection is
                    // closed here, since no Nymi exists to notify.
                    if (handle == -1) {
                        // no Nymi is associated with this connection
                        gatt.close();
                        Ncl.nclLogError("in NclAndroid.java, onConnectionStateChange, "+"no handle "+Integer.toString(handle));
                        return;
                    }
                    // setup for the next state
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // let NCL know the connection is established
                            connected(handle);
                        } else {
                            Ncl.nclLogError("in NclAndroid.java, onConnectionStateChange to connected, bad status "+
                                Integer.toString(status));
                            nclXFailure(handle, NCL_ERROR_ANDROID_CONNECTION, true);
                        }
                        
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        gatt.close();
                        // Clearing gatt tells the disconnect timeout and nclSDisconnect that this
                        // connection is gone.
                        _handleToNymi.get(handle).gatt = null;
                        // give the Bluetooth stack time to settle after closing
                        try {
                            // The mutex stays held through this 1 s pause, so every other NCL
                            // operation waits too.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Ncl.nclLogError("disconnect sleep interrupted: ", e);
                        }
                        // The state changes before NCL is told, so a scan or connect requested
                        // after the notification is accepted.
                        _state = State.DISCONNECTED;
                        disconnected(handle);
                        // this isn't really a failure since the user can initiate disconnection
                        // they are already notified by the disconnected event
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            Ncl.nclLogError("in NclAndroid.java, onConnectionStateChange to disconnected, bad status "+
                                Integer.toString(status));
                        }
                        // Only status 133 is reported as a failure, and only after the
                        // disconnection itself was reported. It is not fatal.
                        if (status == 133) {
                            nclXFailure(handle, NCL_ERROR_CONNECTING_FAILED, false);
                        }
                    } else {
                        Ncl.nclLogError("in NclAndroid.java, onConnectionStateChange, bad new state "+
                            Integer.toString(newState));
                    }
                } finally {
                    unlockNclGMutex();
                }
            }});
        }
        /**
         * Called when services are discovered
         * @param gatt the Bluetooth GATT connection object
         * @param status GATT_SUCCESS if the operation succeeds
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if(status==BluetoothGatt.GATT_SUCCESS) {
                Ncl.nclLogInfo("in NclAndroid.java, onServicesDiscovered");
            } else {
                Ncl.nclLogError("in NclAndroid.java, onServicesDiscovered, bad status: "+Integer.toString(status));
            }
            _executor.execute(new Runnable() {
            @Override
            public void run() {
                lockNclGMutex();
                try {
                    final int handle = gattToHandle(gatt);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // report every service; move to the next step when triggered
                        for(BluetoothGattService service: gatt.getServices()) {
                            int ret = foundEntity(handle, uuidBytes(service.getUuid()));
                            // trigger bit set
                            if((ret&0x800000)!=0) {
                                // This is the only place the binding reaches CONNECTED, which
                                // nclSDisconnect requires unless it is called for a timeout.
                                _state = State.CONNECTED;
                                nclXNext(handle);
                            }
                        }
                    } else {
                        // disconnect
                        gatt.close();
                        // Failed discovery ends the connection here and tells NCL directly, the
                        // same way a disconnection would.
                        _handleToNymi.get(handle).gatt = null;
                        _state = State.DISCONNECTED;
                        disconnected(handle);
                    }
                } finally {
                    unlockNclGMutex();
                }
            }});
        }
        /**
         * Callback indicating the result of a descriptor read
         * @param gatt the Bluetooth GATT connection object
         * @param descriptor the descriptor which was read
         * @param status GATT_SUCCESS if the operation succeeds
         */
        @Override
        public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
            _executor.execute(new Runnable() {
            @Override
            public void run() {
                lockNclGMutex();
                try {
                    // find the NCL handle from the Android address
                    final int handle = gattToHandle(gatt);
                    Nymi nymi = _handleToNymi.get(handle);
                    // The descriptor must have been registered by
                    // nclSFindCharacteristicsAndDescriptors, because its UUID is the only way back
                    // to the entity ID.
                    int entity = nymi.uuidHashToEntity.get(descriptor.getUuid());
                    // notify NCL
                    nclXReceive(handle, entity, descriptor.getValue());
                } finally {
                    unlockNclGMutex();
                }
            }});
        }
        /**
         * Callback indicating the result of a descriptor write.
         * Moves NCL to the next step
         * @param gatt the Bluetooth GATT connection object
         * @param descriptor the descriptor which was written
         * @param status GATT_SUCCESS if the operation succeeds
         */
        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
            _executor.execute(new Runnable() {
            @Override
            public void run() {
                lockNclGMutex();
                try {
                    // NCL advances for any status.
                    nclXNext(gattToHandle(gatt));
                } finally {
                    unlockNclGMutex();
                }
            }});
        }
        /**
         * Callback indicating characteristic value change,
         *   for example due to enabling of notification
         * @param gatt the Bluetooth GATT connection object
         * @param characteristic the characteristic that changed
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // This check only logs. Every characteristic is processed the same way below.
            if(uuidBytes(characteristic.getUuid())[2]==3) {
                Ncl.nclLogInfo("NSDK-784 a");
            }
            // Read now: the characteristic object is reused for the next notification.
            final byte[] value = characteristic.getValue();
            _executor.execute(new Runnable() {
            @Override
            public void run() {
                lockNclGMutex();
                try {
                    // find the NCL handle from the Android address
                    final int handle = gattToHandle(gatt);
                    Nymi nymi = _handleToNymi.get(handle);
                    // The characteristic must have been registered by
                    // nclSFindCharacteristicsAndDescriptors, because its UUID is the only way back
                    // to the entity ID.
                    int entity = nymi.uuidHashToEntity.get(characteristic.getUuid());
                    // notify NCL
                    nclXReceive(handle, entity, value);
                } finally {
                    unlockNclGMutex();
                }
            }});
        }
        /**
         * Callback indicating the result of a write.
         * Writes the next packet if any data is left
         * @param gatt the Bluetooth GATT connection object
         * @param characteristic the characteristic that was written
         */
        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            _executor.execute(new Runnable() {
            @Override
            public void run() {
                lockNclGMutex();
                try {
                    final int handle = gattToHandle(gatt);
                    Nymi nymi = _handleToNymi.get(handle);
                    if(nymi.buffer!=null) {
                        // write more if more data left to write
                        if(populateCharacteristic(nymi, characteristic)) {
                            gatt.writeCharacteristic(characteristic);
                            // The early return skips nclXNext until the buffer is drained. The
                            // finally block still releases the mutex.
                            return;
                        }
                    }
                    // otherwise the write is done
                    nclXNext(handle);
                } finally {
                    unlockNclGMutex();
                }
            }});
        }
        /**
         * Reads the RSSI
         * @param gatt the Bluetooth GATT connection object
         * @param rssi read RSSI (negative dBm)
         * @param status GATT_SUCCESS if the operation succeeds
         */
        @Override
        public void  onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, int status) {
            _executor.execute(new Runnable() {
            @Override
            public void run() {
                NclEventRssi event = new NclEventRssi();
                lockNclGMutex();
                try {
                    event.handle = gattToHandle(gatt);
                } finally {
                    unlockNclGMutex();
                }
                // The mutex is held only for the lookup. The event is sent after it is released.
                if(event.handle==-1) {
                    Ncl.nclLogError("in NclAndroid.java, onReadRemoteRssi, no handle");
                    return;
                }
                event.rssi = rssi;
                sendEvent(event,NclEventType.NCL_EVENT_RSSI.i());
            }});
        }
    };
    /**
     * Implements scan shake: if no advertisements have been received within
     *   the shake period, the scan is stopped and started again.
     */
    private static final Runnable _scanShake = new Runnable() {
        @Override
        public void run() {
            lockNclGMutex();
            // A period of 0 skips the restart but keeps rescheduling every 100 ms while scanning.
            // For example, with a 500 ms period and the last advertisement at 1000 ms, a run at
            // 1600 ms restarts the scan and a run at 1400 ms does not.
            if(_scanShakePeriodMs!=0 && _scanning) {
                // only restart if no advertisement was received within the period
                if(_lastAdvertisementReceived+_scanShakePeriodMs<System.currentTimeMillis()) {
                    // The mutex is released for the 100 ms pause so callers outside the executor
                    // are not blocked by it. _scanning is read again afterwards because it may
                    // have changed.
                    stopScan();
                    // wait before starting a scan again
                    unlockNclGMutex();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Ncl.nclLogError("scan shake sleep interrupted: ", e);
                    }
                    lockNclGMutex();
                    // other threads may have requested to stop the scan, so check again if scanning is desired
                    if (_scanning) {
                        startScan();
                    }
                }
            }
            // Rescheduling only while scanning keeps a single shake chain alive. When scanning is
            // off, the scan is stopped here and _shaking is cleared; nclSConnect waits for that,
            // and nclSStopScan relies on it.
            if(_scanning) {
                // schedule another scan shake
                scheduleScanShake();
            } else {
                stopScan();
                _shaking = false;
            }
            unlockNclGMutex();
        }
    };

    /** State of binding connection */
    private enum State {DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
    }

    /** State of active Nymi */
    private static class Nymi {
        /**
         * chars and descs are keyed by the entity IDs from foundEntity, and uuidHashToEntity maps
         * back from UUID. bufferIndex is the next byte of buffer to send.
         */
        public BluetoothDevice device;
        public BluetoothGatt gatt;
        HashMap<Integer,BluetoothGattCharacteristic> chars;
        HashMap<Integer,BluetoothGattDescriptor> descs;
        HashMap<UUID,Integer> uuidHashToEntity;
        // data left to write in packets, or null if none
        byte [] buffer;
        int bufferIndex;
    }

    /** Descriptor UUID for subscription configuration */
    private static final UUID CHAR_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    //------------------------------------------------------------------------------
    // Asynchronous implementation
    //------------------------------------------------------------------------------
    /**
     * Initializes the Android binding
     * @return true if initialization succeeded or the adapter is being enabled
     */
    private static boolean nclSInit() {
        // _inited is set first so the receiver acts on STATE_ON and finishes initialization when
        // the adapter starts off. All maps and flags are reset on each init.
        _inited = true;
        _handleToNymi = new HashMap<>();
        _addressToHandle = new HashMap<>();
        _registeredReceiver = false;
        // One worker thread runs every callback task, the shake and the disconnect timeout, one at
        // a time.
        _executor = new ScheduledThreadPoolExecutor(1);
        _state = State.DISCONNECTED;
        // The default is 500 ms; scanShake can change it.
        _scanShakePeriodMs = 500;
        // Use this check to determine whether BLE is supported on the
        //   hardware. If not, reject.
        if(!_context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        // Initializes Bluetooth adapter.
        if(_adapter==null) {
            // An adapter given to setAdapter is used as is. It is not reset here or in nclSFinish,
            // so it carries across later inits.
            BluetoothManager bluetoothManager = (BluetoothManager) _context.getSystemService(Context.BLUETOOTH_SERVICE);
            if(bluetoothManager==null) {
                return false;
            }
            _adapter = bluetoothManager.getAdapter();
            // checks if Bluetooth is supported on the device; if not, reject
            if(_adapter==null) {
                return false;
            }
        }
        // register to get adapter state changes
        _context.registerReceiver(_broadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        _registeredReceiver = true;
        // check for state
        if(_adapter.isEnabled()) {
            Ncl.nclLogInfo("BLE already enabled");
            inited();
            return true;
        } else {
            // not enabled; the broadcast receiver completes initialization
            return _adapter.enable();
        }
    }
    /**
     * Cleans up asynchronous operations
     * @return true on success
     */
    private static boolean nclSFinish() {
        if(_state!=State.DISCONNECTED) {
            Ncl.nclLogError("in NclAndroid.java, finish, bad NCL Android state");
            return false;
        }
        // The scan is stopped while _inited is still true. Clearing _inited afterwards makes the
        // scan callback drop advertisements and the receiver ignore adapter changes.
        nclSStopScan();
        // signal that the next call into c++ is illegal
        Log.i("nsdk-782","j nclSFinish 1");
        _inited = false;
        // wait for terminate
        _executor.shutdown();
        Log.i("nsdk-782","j nclSFinish 2");
        try {
            // shutdown still runs queued tasks and already scheduled delays, such as a pending
            // shake or disconnect timeout, so this wait can last up to 10 s.
            if (!_executor.awaitTermination(10, TimeUnit.SECONDS)) {
                Ncl.nclLogError("Couldn't shutdown executor!");
            }
        } catch (InterruptedException e) {
            Ncl.nclLogError("Executor shutdown interrupted: ", e);
        }
        Log.i("nsdk-782","j nclSFinish 3");
        _executor = null;
        // clean up broadcast receiver
        if(_registeredReceiver) {
            Log.i("nsdk-782","j nclSFinish 4");
            _context.unregisterReceiver(_broadcastReceiver);
        }
        Log.i("nsdk-782","j nclSFinish 5");
        // clean up connections and NCL state
        for(Nymi nymi: _handleToNymi.values()) {
            // Gatt objects are closed only after the executor has stopped, so no executor task
            // uses them afterwards.
            if(nymi.gatt!=null) {
                nymi.gatt.close();
            }
        }
        Log.i("nsdk-782","j nclSFinish 6");
        _handleToNymi.clear();
        _addressToHandle.clear();
        Log.i("nsdk-782","j nclSFinish 7");
        return true;
    }
    /**
     * Starts scanning
     * @return true on success
     */
    private static boolean nclSStartScan() {
        Ncl.nclLogInfo("in NclAndroid.java, nclSStartScan");
        if(!_scanning) {
            // a running shake restarts the scan by itself
            if(_shaking) {
                // nclSStopScan left the radio scan running because a shake was pending, so setting
                // the flag back is enough. Starting another shake here would create a second chain
                // of reschedules.
                _scanning = true;
            } else {
                if (startScan()) {
                    _scanning = true;
                    scheduleScanShake();
                } else {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Stops scanning
     */
    private static void nclSStopScan() {
        Ncl.nclLogInfo("in NclAndroid.java, nclSStopScan");
        if(_state!=State.DISCONNECTED) {
            Ncl.nclLogInfo("in NclAndroid.java, nclSStopScan, bad NCL Android state");
            return;
        }
        // the scan shake stops the scan itself when it sees this
        _scanning = false;
        // While a shake is pending, the radio scan is left running and the shake stops it on its
        // next run. The scan is stopped here only when no shake is pending.
        if(!_shaking) {
            Ncl.nclLogInfo("in NclAndroid.java, nclSStopScan, nclStopScan called "+
                "when it didn't need to be, or something weird happened");
            stopScan();
        }
    }
    /**
     * Connects to a Nymi, rejecting if not disconnected. Stops scanning
     *   and waits for the scan shake to finish before connecting
     * @param handle handle of the Nymi found during the scan
     * @return true if the connection was started
     */
    private static boolean nclSConnect(int handle) {
        // The caller must hold the NCL global mutex. This method releases it during each 100 ms
        // sleep so the pending scan shake can run, stop the scan and clear _shaking.
        Ncl.nclLogInfo("in NclAndroid.java, nclSConnect, handle: "+Integer.toString(handle));
        if(_state!=State.DISCONNECTED) {
            Ncl.nclLogInfo("in NclAndroid.java, nclSConnect, handle: "+Integer.toString(handle)+
                ", bad NCL Android state");
            return false;
        }
        // find the Nymi
        Nymi nymi = _handleToNymi.get(handle);
        if(nymi==null) {
            Ncl.nclLogError("in NclAndroid.java, nclSConnect, "+"bad handle "+Integer.toString(handle));
            return false;
        }
        // nclSStopScan is called while the state is still DISCONNECTED, because it does nothing in
        // any other state. The state then moves to CONNECTING before the mutex is first released,
        // so scans, stops and other connects are refused while this waits.
        nclSStopScan();
        // only 1 connection attempt at once
        _state = State.CONNECTING;
        // wait for shakes to finish completely
        while(_shaking) {
            // Released so the scan shake, which takes the same mutex, can finish. Without this the
            // loop would never end.
            unlockNclGMutex();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Ncl.nclLogError("1st connect sleep interrupted: ",e);
            }
            lockNclGMutex();
        }
        // wait a little more after the shakes stop
        unlockNclGMutex();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Ncl.nclLogError("2nd connect sleep interrupted: ",e);
        }
        lockNclGMutex();
        // this initiates the connection to the peripheral
        setNymiGatt(handle, nymi.device.connectGatt(_context, false, _gattCallback));
        return true;
    }
    /**
     * Finds services asynchronously
     * @param handle handle of the Nymi
     */
    private static void nclSFindServices(int handle) {
        Nymi nymi = _handleToNymi.get(handle);
        if(nymi==null) {
            Ncl.nclLogError("in NclAndroid.java, nclSFindServices, "+"bad handle "+Integer.toString(handle));
            return;
        }
        nymi.gatt.discoverServices();
    }
    /**
     * Reports the characteristics and descriptors of all services to NCL
     * @param handle handle of the Nymi
     * @param uuids UUIDs of the services
     */
    private static void nclSFindCharacteristicsAndDescriptors(int handle, byte[] uuids) {
        Nymi nymi = _handleToNymi.get(handle);
        // Requires a gatt whose services were discovered. nclXNext may be called several times in
        // one pass, once for each entity that carries the trigger bit.
        for(BluetoothGattService service: nymi.gatt.getServices()) {
            for(BluetoothGattCharacteristic characteristic: service.getCharacteristics()) {
                int ret = foundEntity(handle, uuidBytes(characteristic.getUuid()));
                // The low 16 bits are the entity ID and bit 0x800000 asks for the next step. For
                // example, 0x800007 stores entity 7 and calls nclXNext. Reads and writes find the
                // object by this ID.
                nymi.chars.put(ret&0xffff, characteristic);
                // Callbacks find the ID by UUID. A UUID reported twice keeps only its last entity
                // ID.
                nymi.uuidHashToEntity.put(characteristic.getUuid(), ret&0xffff);
                if((ret&0x800000)!=0) {
                    nclXNext(handle);
                }
                // go through descriptors too
                for(BluetoothGattDescriptor descriptor: characteristic.getDescriptors()) {
                    ret = foundEntity(handle, uuidBytes(descriptor.getUuid()));
                    nymi.descs.put(ret&0xffff, descriptor);
                    nymi.uuidHashToEntity.put(descriptor.getUuid(), ret&0xffff);
                    if((ret&0x800000)!=0) {
                        nclXNext(handle);
                    }
                }
            }
        }
    }
    /**
     * Closes the connection to a Nymi
     * @param handle handle of the Nymi
     * @param timeout true if called by a timeout
     * @return true on success
     */
    private static boolean nclSDisconnect(int handle, boolean timeout) {
        Ncl.nclLogInfo("in NclAndroid.java, nclSDisconnect, handle: "+Integer.toString(handle));
        // A timeout may disconnect from any state, for example while still CONNECTING. Other
        // callers need CONNECTED.
        if(_state!=State.CONNECTED && !timeout) {
            Ncl.nclLogInfo("in NclAndroid.java, nclSDisconnect, handle: "+Integer.toString(handle)+
                ", bad NCL Android state");
            return false;
        }
        final Nymi nymi = _handleToNymi.get(handle);
        final BluetoothGatt gatt = nymi.gatt;
        // No gatt means the connection is already closed, so nothing is disabled and no timeout is
        // scheduled.
        if(gatt==null) {
            Ncl.nclLogInfo("in NclAndroid.java, nclSDisconnect, handle: "+Integer.toString(handle)+
                " - gatt was null");
            return false;
        }
        _state = State.DISCONNECTING;
        // disable all characteristic notifications
        for(BluetoothGattCharacteristic c: nymi.chars.values()) {
            // This only stops delivery on the Android side; no descriptor is written to the Nymi.
            gatt.setCharacteristicNotification(c, false);
        }
        // schedule a timeout, in case it doesn't close the connection
        _executor.schedule(new Runnable() {
            @Override
            public void run() {
                lockNclGMutex();
                Ncl.nclLogInfo("in NclAndroid.java, disconnection timeout");
                Nymi nymi = _handleToNymi.get(handle);
                if(nymi!=null) {
                    // The gatt captured when the timeout was scheduled is compared with the
                    // current one. The disconnect callback sets it to null, and a later connection
                    // replaces it. In either case this timeout must not close anything or report a
                    // second disconnection.
                    if(gatt == _handleToNymi.get(handle).gatt) {
                        gatt.close();
                        nymi.gatt = null;
                        _state = State.DISCONNECTED;
                        disconnected(handle);
                    } else {
                        Ncl.nclLogInfo("in NclAndroid.java, disconnection timeout, Nymi already disconnected");
                    }
                } else {
                    Ncl.nclLogInfo("in NclAndroid.java, disconnection timeout, Nymi has been removed");
                }
                unlockNclGMutex();
            }
        }, 5, TimeUnit.SECONDS);
        // The timeout was scheduled before this call, so it is always in place. If no disconnect
        // callback arrives within 5 s, it closes the gatt and reports the disconnection itself.
        gatt.disconnect();
        return true;
    }
    /**
     * Initiates a read
     * @param handle handle of the Nymi
     * @param entity ID of the descriptor
     */
    private static void nclSRead(int handle, int entity) {
        Nymi nymi = _handleToNymi.get(handle);
        nymi.gatt.readDescriptor(nymi.descs.get(entity));
    }
    /**
     * Initiates a write
     * @param handle the handle of the Nymi
     * @param entity ID of the characteristic
     * @param buffer data to write
     * @param response true for write-with-response, false to write in packets
     *   without response
     */
    private static void nclSWrite(int handle, int entity, byte[] buffer, boolean response) {
        Nymi nymi = _handleToNymi.get(handle);
        BluetoothGattCharacteristic characteristic = nymi.chars.get(entity);
        if(response) {
            // write the whole buffer at once
            nymi.buffer = null;
            // buffer is cleared so onCharacteristicWrite completes the step after this single
            // write.
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            characteristic.setValue(buffer);
        } else {
            // write the buffer packet by packet; the rest is sent from onCharacteristicWrite
            nymi.buffer = buffer;
            // The first packet is set here and written below. Each write callback then sends the
            // next packet.
            nymi.bufferIndex = 0;
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            populateCharacteristic(nymi,characteristic);
        }
        nymi.gatt.writeCharacteristic(characteristic);
    }
    /**
     * Shortcut to set characteristic to notify
     * @param handle handle of the Nymi
     * @param entity ID of the characteristic
     */
    private static void nclSNotify(int handle, int entity) {
        subscribe(handle, entity, true, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }
    /**
     * Shortcut to set characteristic to indicate
     * @param handle handle of the Nymi
     * @param entity ID of the characteristic
     */
    private static void nclSIndicate(int handle, int entity) {
        subscribe(handle, entity, true, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }
    /**
     * Shortcut to unsubscribe from characteristic
     * @param handle handle of the Nymi
     * @param entity ID of the characteristic
     */
    private static void nclSUnsubscribe(int handle, int entity) {
        subscribe(handle, entity, false, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }
    /**
     * Reads the RSSI. Result is reported via an RSSI event
     * @param handle the handle of the Nymi
     */
    private static void nclSGetRssi(int handle) {
        _handleToNymi.get(handle).gatt.readRemoteRssi();
    }
    
    /**
     * Sends an event to NCL
     * @param event the event in a Java wrapper
     * @param eventType the type of event as in C
     */
    private static void sendEvent(NclEvent event, int eventType) {
        // serialize the event
        byte [] serialEvent = new byte[Ncl.eventSize()];
        // Byte 0 holds the event type and the event itself is serialized from byte 1. The buffer
        // is always Ncl.eventSize() bytes, whatever the event type.
        serialEvent[0] = (byte)eventType;
        event.serialize(1,serialEvent,1);
        // make the event callback into NCL
        nclCallback(serialEvent);
    }
    /**
     * Notifies NCL that the binding has been initialized
     */
    private static void inited() {
        // mark initialized
        nclXInited();
        NclEventInit event = new NclEventInit();
        sendEvent(event, NclEventType.NCL_EVENT_INIT.i());
    }
    /**
     * Associates a Bluetooth device with an NCL handle
     */
    private static void addNymi(int handle, BluetoothDevice device) {
        // find if there's the same handle already; no need to re-add it
        int h;
        Set<Integer> handles = _handleToNymi.keySet();
        for(Iterator<Integer> it = handles.iterator(); it.hasNext();) {
            h = it.next();
            // same handle and same address
            if(h==handle && _handleToNymi.get(h).device.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        // add the Nymi and associate with its handle
        Ncl.nclLogInfo("in NclAndroid.java, addNymi, associating handle "+
            Integer.toString(handle)+" with address "+device.getAddress());
        Nymi nymi = new Nymi();
        nymi.device = device;
        nymi.gatt = null;// added when a connection is made
        nymi.chars = new HashMap<>();
        nymi.descs = new HashMap<>();
        nymi.uuidHashToEntity = new HashMap<>();
        _handleToNymi.put(handle, nymi);
        _addressToHandle.put(nymi.device.getAddress(), handle);
    }
    /**
     * Associates a gatt connection instance with a handle
     */
    private static void setNymiGatt(int handle, BluetoothGatt gatt) {
        Ncl.nclLogInfo("in NclAndroid.java, setNymiGatt, associating handle "+
            Integer.toString(handle)+" with gatt");
        Nymi nymi = _handleToNymi.get(handle);
        if(nymi==null) {
            Ncl.nclLogError("in NclAndroid.java, setNymiGatt, "+"bad handle "+Integer.toString(handle));
            return;
        }
        nymi.gatt = gatt;
    }
    /**
     * Returns the handle representing a gatt connection, or -1 if none
     */
    private static int gattToHandle(BluetoothGatt gatt) {
        // Lookup is by device address, so any gatt object for a known device maps to its handle.
        Integer integer = _addressToHandle.get(gatt.getDevice().getAddress());
        return integer==null?-1:(int)integer;
    }
    /**
     * Returns the gatt associated with a handle
     */
    protected static BluetoothGatt handleToGatt(int handle) {
        BluetoothGatt gatt;
        // Returns null both for an unknown handle and for a Nymi that is not connected.
        Nymi nymi = _handleToNymi.get(handle);
        if(nymi==null) {
            Ncl.nclLogError("in NclAndroid.java, handleToGatt, "+"bad handle "+Integer.toString(handle));
            gatt = null;
        } else {
            gatt = nymi.gatt;
        }
        return gatt;
    }
    
    /**
     * Converts a UUID to a big-endian byte array
     * @param uuid the UUID to convert
     * @return buffer sized for a UUID
     */
    private static byte[] uuidBytes(UUID uuid) {
        byte[] buffer = new byte[16];
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.order(ByteOrder.BIG_ENDIAN);
        // For example, 00002902-0000-1000-8000-00805f9b34fb becomes 00 00 29 02 00 00 10 00 80 00
        // 00 80 5f 9b 34 fb, most significant byte first.
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }
    /**
     * Sets the reactions of a characteristic to indication/notification
     * @param handle the handle of the Nymi
     * @param entity the characteristic ID
     * @param enable whether to enable notifications for the characteristic
     * @param subscription the value to set in the descriptor to enable the
     *   subscription type desired, or the disable value
     */
    private static void subscribe(int handle, int entity, boolean enable, byte[] subscription) {
        final Nymi nymi = _handleToNymi.get(handle);
        BluetoothGattCharacteristic characteristic = nymi.chars.get(entity);
        // Both steps are needed: setCharacteristicNotification only enables delivery on this side,
        // and the descriptor write tells the Nymi. Completion arrives in onDescriptorWrite, which
        // advances NCL.
        nymi.gatt.setCharacteristicNotification(characteristic, enable);
        // write the client characteristic configuration descriptor
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHAR_CONFIG_UUID);
        // The characteristic must carry the 0x2902 client characteristic configuration descriptor.
        descriptor.setValue(subscription);
        nymi.gatt.writeDescriptor(descriptor);
    }

    /**
     * Puts the next packet of the pending buffer into the characteristic
     * @return true if a packet was set, false if nothing is left to write
     */
    private static boolean populateCharacteristic(Nymi nymi, BluetoothGattCharacteristic chara) {
        // maximum packet size
        int packetSizeGuess = 20;
        if(nymi.buffer==null || nymi.bufferIndex==nymi.buffer.length) {
            // nothing to write
            return false;
        }
        // An index past the end is refused rather than copied.
        if(nymi.bufferIndex>nymi.buffer.length) {
            Ncl.nclLogError("in NclAndroid, populateCharacteristic, bad bufferIndex");
            return false;
        }
        int maxSize = nymi.buffer.length-nymi.bufferIndex;
        if(maxSize<packetSizeGuess) {
            packetSizeGuess = maxSize;
        }
        // Packets are at most 20 bytes. For example, a 45-byte buffer goes out as bytes 0-19,
        // 20-39 and 40-44; the next call then returns false and the write completes.
        chara.setValue(Arrays.copyOfRange(nymi.buffer,nymi.bufferIndex,nymi.bufferIndex+packetSizeGuess));
        nymi.bufferIndex += packetSizeGuess;
        return true;
    }
    
    /**
     * Schedules a shake
     */
    private static void scheduleScanShake() {
        // _shaking is set before the task is scheduled, so nclSStartScan never starts a second
        // chain. Only _scanShake clears it.
        Ncl.nclLogInfo("in NclAndroid.java, scheduling scan shake");
        // mark that a shake is pending
        _shaking = true;
        int delay = _scanShakePeriodMs;
        // a period of 0 disables restarting, but the shake still runs every 100ms
        if(delay==0) {
            delay = 100;
        }
        _executor.schedule(_scanShake, delay, TimeUnit.MILLISECONDS);
    }
    /**
     * Starts the scan
     * @return true if started successfully
     */
    private static boolean startScan() {
        Ncl.nclLogInfo("in NclAndroid.java, startScan");
        if(_state!=State.DISCONNECTED) {
            Ncl.nclLogInfo("in NclAndroid.java, startScan, bad NCL Android state");
            return false;
        }
        if(!_adapter.startLeScan(_leScanCallback)) {
            Ncl.nclLogError("in NclAndroid.java, startScan, failed to start scan");
            return false;
        }
        return true;
    }
    /**
     * Stops the scan
     */
    private static void stopScan() {
        Ncl.nclLogInfo("in NclAndroid.java, stopScan");
        _adapter.stopLeScan(_leScanCallback);
    }
    
    // sets the scan shake period; 0 disables restarting the scan
    private static void scanShake(int periodMs) {
        _scanShakePeriodMs = periodMs;
    }
}
