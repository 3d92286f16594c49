package com.norlevex.ncu;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.util.Log;

import com.norlevex.ncl.Ncl;
import com.norlevex.ncl.NclCallback;
import com.norlevex.ncl.NclErrorCode;
import com.norlevex.ncl.NclEvent;
import com.norlevex.ncl.NclEventAgreement;
import com.norlevex.ncl.NclEventDetection;
import com.norlevex.ncl.NclEventDisconnection;
import com.norlevex.ncl.NclEventDiscovery;
import com.norlevex.ncl.NclEventError;
import com.norlevex.ncl.NclEventFind;
import com.norlevex.ncl.NclEventValidation;
import com.norlevex.ncl.NclId;
import com.norlevex.ncl.NclMode;
import com.norlevex.ncl.NclPrg;
import com.norlevex.ncl.NclProvision;
import com.norlevex.ncl.NclProvisionKey;
import com.norlevex.ncl.NclSk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This Nymi class is the bridge between your application and the NCL.
 * It keeps track of connected handles and dispatches all NCL callbacks on a single non-UI thread.
 *
 * The class provides a series of methods that enable developers to interact with NCL, and a BLE broadcast receiver
 * that follows BLE adapter state transitions.
 */
public class Nymi {

    /** Logging tag */
    protected final static String LOG_TAG = "Nymi Ncl";

    /** Use this flag to specify BLE status is OK */
    public final static int BLE_STATUS_OK = 0;

    /** Use this flag to specify BLE status is DISABLED */
    public final static int BLE_STATUS_DISABLED = 1;

    /** Use this flag to specify BLE status is DISABLED AIRPLANE MODE */
    public final static int BLE_STATUS_DISABLED_AIRPLANE_MODE = 2;

    /** Use this flag to specify BLE status is NO BLE */
    public final static int BLE_STATUS_NO_BLE = 3;

    /** Time to wait before closing a connection when a session ends. */
    protected final static int CLOSE_BLE_CONNECTION_DELAY_MILLIES = 500;

    /** Delay between disabling and enabling BLE. */
    protected final static int BLE_ENABLE_DISABLE_DELAY_MILLIES = 300;

    /** How long a connected handle is considered alive */
    protected final static long CONNECTION_TIME_TO_LIVE_MILLIES = 15 * 60 * 1000;

    protected static BluetoothManager bluetoothManager;
    protected static BluetoothAdapter adapter;
    protected static BluetoothDevice device;
    protected static ScheduledThreadPoolExecutor callbackExecutor;

    /**
     * Maps a handle to the time it connected, in ms from System.currentTimeMillis. Guarded by
     * locking on the map itself.
     */
    @SuppressLint("UseSparseArrays")
    protected static HashMap<Integer, Long> connectedHandles = new HashMap<Integer, Long>();

    protected static boolean useBle = true;
    protected static Nymi instance;

    /** The number of ECG data samples per event */
    public static final int NCL_ECG_SAMPLES_PER_EVENT = 5;

    /**
     * Incremented by error events and by disconnections with no current handle. Reset by most
     * other events and by enableBle and disableBle.
     */
    protected int errorCount = 0;

    protected boolean discovery = false;

    protected NclCallbacks nclCallbacks = new NclCallbacks();

    protected boolean nclInitialized = false;

    protected Context mContext;
    /**
     * Static, holds one of the BLE_STATUS_ values, and is shared by every instance.
     */
    protected static int originalBleStatus = 0;

    protected BleBroadcastReceiver bleBroadcastReceiver;

    protected String name;
    protected int handleToConnect;

    protected int nymiHandle = -1;

    /**
     * This is the main entry point to initialize a communication or a session with a Nymi device.
     * Only one instance of the Nymi is maintained.
     * If the existing instance is of a different class, it will be destroyed and
     * another instance will be created.
     * 
     * @param context context
     * @param name
     *            a name to identify your application during provisioning
     * @param callback
     *            that the library will call upon an event
     * @return the {@link Nymi} object
     * @throws NymiInitializationException
     * 		   if Bluetooth or the NCL cannot be initialized
     */
    public synchronized static Nymi startNclSession(Context context, String name, NclCallback callback) {
        // Drops handles left from an earlier session before the instance is reused or replaced.
        // Entries younger than the time to live are disconnected through the current instance; all
        // entries are then removed.
        clearConnectedHandle(false);

        if (instance == null) {
            Nymi n = new Nymi();
            n.startSession(context, name, callback);

            instance = n;
        } else {
            // A subclass instance is discarded and a plain Nymi is built. The recursion runs once,
            // because instance is then null.
            if (!instance.getClass().equals(Nymi.class)) {
                instance.removeAllCallbacks();

                instance = null;

                return startNclSession(context, name, callback);
            } else {
                // The caller's callback replaces all previous ones. NCL is reinitialized only if
                // it was finished, for example after BLE was turned off.
                instance.removeAllCallbacks();

                if (callback != null) {
                    instance.addCallback(callback);
                }

                if (instance.nclInitialized == false) {
                    instance.startSession(context, name, callback);
                }
            }
        }

        return instance;
    }

    public static Nymi getInstance() {
        return instance;
    }

    public static byte[] getProvisionKeyBytes(NclProvision provision) {
        return getProvisionKeyBytes(provision.getKey());
    }

    public static byte[] getProvisionKeyBytes(NclProvisionKey key) {
        byte[] bytes = new byte[key.length()];

        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = key.get(i);
        }

        return bytes;
    }

    public static byte[] getProvisionIdBytes(NclProvision provision) {
        return getProvisionIdBytes(provision.getId());
    }

    public static byte[] getProvisionIdBytes(NclId id) {
        byte[] bytes = new byte[id.length()];

        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = id.get(i);
        }

        return bytes;
    }

    public static void setProvisionKeyBytes(NclProvision provision, byte[] keyBytes) {
        NclProvisionKey key = new NclProvisionKey();

        // Only indices up to keyBytes.length - 1 are set. The rest keep the values of a new
        // NclProvisionKey.
        for (int i = 0; i < keyBytes.length; i++) {
            key.set(i, keyBytes[i]);
        }

        provision.setKey(key);
    }

    public static void setProvisionIdBytes(NclProvision provision, byte[] idBytes) {
        NclId id = new NclId();

        for (int i = 0; i < idBytes.length; i++) {
            id.set(i, idBytes[i]);
        }

        provision.setId(id);
    }

    public static byte[] getKeyBytes(NclSk key) {
        byte[] bytes = new byte[key.length()];

        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = key.get(i);
        }

        return bytes;
    }

    public static void setKeyBytes(NclSk key, byte[] keyBytes) {
        // Writes into the given key in place. No new key is created and the key is not set on any
        // provision.
        for (int i = 0; i < keyBytes.length; i++) {
            key.set(i, keyBytes[i]);
        }
    }

    public static byte[] getPrgBytes(NclPrg prg) {
        byte[] bytes = new byte[prg.length()];

        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = prg.get(i);
        }

        return bytes;
    }

    public static BluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }

    public static BluetoothAdapter getAdapter() {
        return adapter;
    }

    /**
     * This will return the nymi handle that is physically connected to the phone
     * 
     * @return return the handle for the connected nymi. Will return -1 if there is no nymi currently connected
     */
    public int getConnectedNymiHandle() {
        // Set to -1 by endSession, disableBle and disconnections. Holds the last connected handle
        // otherwise.
        return this.nymiHandle;
    }

    /**
     * Enables or disables discovery; the setting is reapplied when BLE is turned back on.
     * 
     * @param discovery discovery
     * @return the result of <code>Ncl.setDiscovery</code>
     */
    public boolean setDiscovery(boolean discovery) {
        // Stored before the call so the BLE STATE_ON receiver can reapply it.
        this.discovery = discovery;
        return Ncl.setDiscovery(discovery);
    }

    protected void startSession(Context context, String name, NclCallback callback) {

        Log.e(LOG_TAG, "Start session ...");

        // The application context is kept because it and the registered receiver outlive any one
        // caller.
        mContext = context.getApplicationContext();
        this.name = name;
        // Registered before the Bluetooth checks, so adapter state changes are followed even if
        // init later fails.
        registerBleBroadcastReceiver(mContext);

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);

            if (bluetoothManager == null) {
                Log.e(LOG_TAG, "Cannot get BluetoothManager!");

                throw new NymiInitializationException("BLE manager initialization failed!");
            }
        }

        if (adapter == null) {
            adapter = bluetoothManager.getAdapter();
        }

        if (adapter == null) {
            Log.e(LOG_TAG, "Cannot get BluetoothAdapter!");

            throw new NymiInitializationException("BLE adapter initialization failed!");
        }

        if (callbackExecutor == null) {
            // A single thread, so NCL callbacks, recovery and reinitialization run one at a time,
            // in order, off the UI thread.
            callbackExecutor = new ScheduledThreadPoolExecutor(1);
        }

        if (!nclInitialized) {
            // The adapter must be given to NCL before init, so this is repeated before the retry.
            Ncl.setAdapter(adapter);

            Log.e(LOG_TAG, "Initialize NCL ...");
            // One retry: a failed init is finished and attempted once more. A second failure
            // throws and leaves nclInitialized false.
            if (Ncl.init(nclCallbacks, null, name, NclMode.NCL_MODE_DEFAULT, mContext)) {
                // Recorded after every successful init, including the one triggered by BLE turning
                // back on. restoreBLEState returns the adapter to this state when a session ends.
                originalBleStatus = getBleStatus();
            } else {
                try {
                    Ncl.finish();

                    nclInitialized = false;
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Exception removing behavior", e);
                }

                Ncl.setAdapter(adapter);
                if (!Ncl.init(nclCallbacks, null, name, NclMode.NCL_MODE_DEFAULT, mContext)) {
                    try {
                        Ncl.finish();

                        nclInitialized = false;
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Exception finishing NCL", e);
                    }

                    throw new NymiInitializationException("Ncl initialization failed!");
                } else {
                    originalBleStatus = getBleStatus();
                }
            }

            nclInitialized = true;
        }

        if (callback != null) {
            addCallback(callback);
        }
    }

    public void registerBleBroadcastReceiver(Context context) {
        if (bleBroadcastReceiver == null) {
            bleBroadcastReceiver = new BleBroadcastReceiver();
        } else {
            try {
                Log.d(LOG_TAG, "Unegister BLE broadcast receiver...");
                // Unregistering first keeps the receiver registered only once. It throws when the
                // receiver is not registered, which is ignored.
                context.unregisterReceiver(bleBroadcastReceiver);
            } catch (Throwable e) {
            }
        }

        Log.d(LOG_TAG, "Register BLE broadcast receiver...");
        context.registerReceiver(bleBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void endSession(int handle) {
        endSession(handle, false);
    }

    /**
     * This method will stop scanning any nymis if there is and perform a disconnect directly with the nymi handle that is connected
     * 
     * @param handle the handle to terminate
     * @param cleanup true to finish with NCL
     */
    public void endSession(int handle, boolean cleanup) {
        Log.d(LOG_TAG, "End NCL session ...");
        try {
            // Scanning is stopped first so no new connection starts while the session is torn
            // down.
            Ncl.stopScan();
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Exception stoping scan", e);
        }

        if (handle >= 0) {
            Log.d(LOG_TAG, "Disconnecting Nymi: " + handle);
            try {
                this.disconnect(handle);
            } catch (Throwable e) {
                Log.e(LOG_TAG, "Failed to disconnect after unlock!", e);
            }
        }

        this.handleToConnect = -1;
        this.nymiHandle = -1;

        // Callbacks are removed after the disconnect, so events raised from here on reach no
        // listener.
        clearConnectedHandle(true);

        removeAllCallbacks();

        synchronized (this) {
            try {
                // Gives the BLE stack up to 500 ms to close the link before NCL handles are
                // cleared. This uses wait, which releases this object's monitor while pausing.
                this.wait(CLOSE_BLE_CONNECTION_DELAY_MILLIES);
            } catch (InterruptedException e) {
            }
        }

        try {
            Ncl.clearHandles();
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Failed to clear scanned nymis after unlock!", e);
        }

        if (cleanup) {
            // Only with cleanup=true is NCL finished. Otherwise it stays initialized for the next
            // startNclSession.
            Ncl.finish();

            nclInitialized = false;
        }

        // Puts BLE back to the state recorded when NCL was initialized.
        restoreBLEState();
    }

    public void removeAllCallbacks() {
        synchronized (this.nclCallbacks) {
            this.nclCallbacks.clear();
            Log.d(LOG_TAG, "Removed all callbacks.");
        }
    }

    public boolean addCallback(NclCallback callback) {
        synchronized (this.nclCallbacks) {
            boolean added = false;
            // Duplicates, by equals, are not added, and false is returned.
            if (!this.nclCallbacks.contains(callback)) {
                this.nclCallbacks.add(callback);
                added = true;

                Log.d(LOG_TAG, "Added, callbacks: " + this.nclCallbacks.size() + ", " + callback);
            }

            return added;
        }
    }

    public boolean removeCallback(NclCallback callback) {
        synchronized (this.nclCallbacks) {
            boolean removed = this.nclCallbacks.remove(callback);
            Log.d(LOG_TAG, "Removed, callbacks: " + this.nclCallbacks.size() + ", " + removed + ", " + callback);

            return removed;
        }
    }

    public boolean hasCallback(NclCallback callback) {
        synchronized (this.nclCallbacks) {
            return this.nclCallbacks.contains(callback);
        }
    }

    /**
     * Start discovery.
     *
     * @return the result of <code>Ncl.startDiscovery</code>
     */
    public boolean startDiscovery() {
        return Ncl.startDiscovery();
    }

    /**
     * This will start finding a nymi that has the provision provided.
     * 
     * @param provision provision
     * @return the result of <code>Ncl.startFinding</code>
     */
    public boolean startFinding(NclProvision provision) {
        return Ncl.startFinding(new NclProvision[] { provision }, false);
    }

    /**
     * This will start finding nymis that have one of the provisions provided.
     * 
     * @param provisions provisions to find
     * @param detect detect
     * @return the result of <code>Ncl.startFinding</code>
     */
    public boolean startFinding(NclProvision[] provisions, boolean detect) {
        return Ncl.startFinding(provisions, detect);
    }

    /**
     * It will stop both the discovery or the finding if any are currently running.
     * 
     * @return the result of <code>Ncl.stopScan</code>
     */
    public boolean stopScan() {
        return Ncl.stopScan();
    }

    /**
     * Given a nymi handle, it will perform an agreement protocol with it. This is independent of the internal <code>nymiHandle</code> that is being kept track of.
     * 
     * @param handle nymi handle
     * @return the result of <code>Ncl.agree</code>
     */
    public boolean agree(int handle) {
        // Remembered until a connection event for it arrives, when processConnection resets it to
        // -1.
        this.handleToConnect = handle;

        return Ncl.agree(handle);
    }

    /**
     * Given a nymi handle, it will perform a provision. This is independent of the internal <code>nymiHandle</code> that is being kept track of.
     *
     * @param handle nymi handle
     *
     * @return the result of <code>Ncl.provision</code>
     */
    public boolean provision(int handle) {
        return Ncl.provision(handle);
    }

    /**
     * Given a nymi handle, it will perform a validation. This is independent of the internal <code>nymiHandle</code> that is being kept track of. After a
     * validation event the <code>nymiHandle</code> will be updated.
     *
     * @param handle nymi handle
     *
     * @return the result of <code>Ncl.validate</code>
     */
    public boolean validate(int handle) {
        this.handleToConnect = handle;

        return Ncl.validate(handle);
    }

    /**
     * This will perform a disconnect with the given handle. If the handle matches the current <code>nymiHandle</code>,
     * the <code>nymiHandle</code> is set to -1.
     * It will also disconnect the GATT connection of the handle directly.
     * 
     * @param handle nymi handle
     *
     * @return the result of <code>Ncl.disconnect</code>, or false on failure
     */
    public boolean disconnect(int handle) {
        if (handle >= 0) {
            try {
                // The GATT is looked up before Ncl.disconnect, while the handle still maps to it.
                BluetoothGatt gatt = Ncl.handleToGatt(handle);

                synchronized (connectedHandles) {
                    connectedHandles.remove(handle);
                }

                if (this.nymiHandle == handle) {
                    this.nymiHandle = -1;
                }

                if (gatt != null) {
                    gatt.disconnect();
                }

                Log.d(LOG_TAG, "Diconnect Nymi: " + handle);

                // Any exception gives false, like a negative handle.
                return Ncl.disconnect(handle);
            } catch (Throwable e) {
            }
        }

        return false;
    }

    public boolean isConnected(int handle) {
        if (handle >= 0) {
            synchronized (connectedHandles) {
                Long time = connectedHandles.get(handle);
                // 15 * 60 * 1000 = 900000 ms. An entry older than that counts as disconnected even
                // if still in the map.
                if (time != null && (System.currentTimeMillis() - time < CONNECTION_TIME_TO_LIVE_MILLIES)) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean notify(int handle, boolean good) {
        return Ncl.notify(handle, good);
    }

    /**
     * This will initiate the ECG stream from the Nymi.
     * 
     * @param handle nymi handle
     * @return the result of <code>Ncl.startEcgStream</code>
     */
    public boolean startEcgStream(int handle) {
        return Ncl.startEcgStream(handle);
    }

    public boolean stopEcgStream(int handle) {
        return Ncl.stopEcgStream(handle);
    }

    public boolean prg(int handle) {
        return Ncl.prg(handle);
    }

    public boolean getFirmwareVersion(int handle) {
        return Ncl.getFirmwareVersion(handle);
    }

    protected boolean checkBle() {
        return adapter != null;
    }

    protected boolean isAirplaneModeOn() {
        return Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public int getBleStatus() {
        // The checks run in order: no adapter, then airplane mode, then adapter off. Airplane mode
        // is reported even when the adapter is on.
        return !checkBle() ? BLE_STATUS_NO_BLE
                : (isAirplaneModeOn() ? BLE_STATUS_DISABLED_AIRPLANE_MODE : (!adapter.isEnabled() ? BLE_STATUS_DISABLED : BLE_STATUS_OK));
    }

    /**
     * Enable Ble and wait for the adapter to turn on.
     *
     * @return The ble status
     * */
    public int enableBle() {
        synchronized (this) {
            // Acts only from BLE_STATUS_DISABLED. Airplane mode or no adapter return the status
            // unchanged.
            if (getBleStatus() == BLE_STATUS_DISABLED) {
                Log.d(LOG_TAG, "BLE disabled, enable it ...");

                if (!adapter.isEnabled()) {
                    errorCount = 0;

                    // Re-registered before enabling so the STATE_ON broadcast is received.
                    registerBleBroadcastReceiver(mContext);
                    adapter.enable();

                    long waited = 0;
                    do {
                        try {
                            // Polls every 200 ms for at most 3000 ms, 15 polls. An interrupted
                            // wait is not counted, which lengthens the loop. Waiting releases the
                            // monitor, so other code synchronized on this can run meanwhile.
                            this.wait(200);

                            waited += 200;
                        } catch (InterruptedException e) {
                        }
                    } while (!adapter.isEnabled() && waited < 3000);

                    try {
                        // Extra 500 ms after the adapter reports enabled, or after the timeout.
                        this.wait(500);
                    } catch (InterruptedException e) {
                    }
                }
            }

            return getBleStatus();
        }
    }

    /**
     * Disable Ble and wait for the adapter to turn off.
     *
     * @return The ble status
     * */
    public int disableBle() {
        synchronized (this) {
            if (getBleStatus() == BLE_STATUS_OK) {
                Log.d(LOG_TAG, "BLE enabled, disable it ...");

                if (adapter.isEnabled()) {
                    errorCount = 0;

                    // Cleared before disabling, since every link drops with the adapter.
                    nymiHandle = -1;

                    adapter.disable();

                    long waited = 0;
                    do {
                        try {
                            this.wait(200);

                            waited += 200;
                        } catch (InterruptedException e) {
                        }
                    } while (adapter.isEnabled() && waited < 3000);
                }
            }

            return getBleStatus();
        }
    }

    protected static void clearConnectedHandle(boolean closeHandles) {
        synchronized (connectedHandles) {
            // Iterate over a copy: disconnect() removes entries from the map
            for (Map.Entry<Integer, Long> connection : new ArrayList<Map.Entry<Integer, Long>>(connectedHandles.entrySet())) {
                // disconnect also locks connectedHandles. The lock is reentrant, so the same
                // thread does not block here.
                if (System.currentTimeMillis() - connection.getValue() < CONNECTION_TIME_TO_LIVE_MILLIES) {
                    try {
                        instance.disconnect(connection.getKey());
                    } catch (Exception e) {
                        Log.d(LOG_TAG, "Error closing handle: " + connection.getKey());
                    }
                }
            }

            connectedHandles.clear();
        }
    }

    protected void restoreBLEState() {
        // Only BLE_STATUS_DISABLED and BLE_STATUS_OK are restored. Airplane mode and no-BLE leave
        // the adapter as it is.
        if (originalBleStatus == BLE_STATUS_DISABLED) {
            Log.d(LOG_TAG, "Restore BLE state, disable BLE");
            disableBle();
        } else if (originalBleStatus == BLE_STATUS_OK) {
            Log.d(LOG_TAG, "Restore BLE state, enable BLE");
            enableBle();
        }
    }

    /**
     * Updates the tracked handles after a connection or disconnection of the given handle.
     * A connected handle is disconnected again when there are no callbacks.
     */
    protected void processConnection(int handle, boolean connected, int nCallbacks) {
        if (handle >= 0) {
            if (connected) {
                this.handleToConnect = -1;
                this.nymiHandle = handle;

                // A handle connected while there are no callbacks is disconnected again instead of
                // being tracked.
                if (nCallbacks > 0) {
                    synchronized (connectedHandles) {
                        connectedHandles.put(handle, System.currentTimeMillis());
                    }
                } else {
                    disconnect(handle);
                }
            } else {
                // A disconnection while no handle is current counts as an error.
                if (this.nymiHandle < 0) {
                    errorCount++;
                }

                if (this.nymiHandle == handle) {
                    this.nymiHandle = -1;
                }

                synchronized (connectedHandles) {
                    connectedHandles.remove(handle);
                }
            }
        }
    }

    protected class BleBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    Log.d(LOG_TAG, "BLE turned off");

                    // NCL is finished here so that startSession initializes it again when BLE
                    // comes back on.
                    if (nclInitialized) {
                        Ncl.finish();

                        nclInitialized = false;
                    }
                    break;

                case BluetoothAdapter.STATE_ON:
                    Log.d(LOG_TAG, "BLE turned on");

                    // Reinitialization runs on the callback thread after a 50 ms delay, in order
                    // with event dispatch. The null callback keeps the registered callbacks. The
                    // stored discovery flag is reapplied because NCL was finished at STATE_OFF.
                    callbackExecutor.schedule(new Runnable() {

                        @Override
                        public void run() {
                            startSession(mContext, name, null);

                            Ncl.setDiscovery(discovery);
                        }

                    }, 50, TimeUnit.MILLISECONDS);
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * The list is both the callback registry and the lock guarding it. It is the object passed to
     * Ncl.init.
     */
    class NclCallbacks extends ArrayList<NclCallback> implements NclCallback {
        private static final long serialVersionUID = 1L;

        @Override
        public void call(final NclEvent event, final Object userData) {
            Log.d(LOG_TAG, "Dispatching event: " + event.getClass().toString() + ", callbacks: " + this.size());

            // Error events increment the count. Scan-type events (discovery, detection, find)
            // leave it unchanged. Any other event resets it to 0.
            if (event instanceof NclEventError) {
                errorCount++;
            } else if (!(event instanceof NclEventDiscovery || event instanceof NclEventDetection || event instanceof NclEventFind)) {
                Log.d(LOG_TAG, "Clear error count... ");

                errorCount = 0;
            }

            final ArrayList<NclCallback> snapshot = new ArrayList<NclCallback>();
            int handle = -1;
            boolean connect = false;

            if (event instanceof NclEventValidation) {
                handle = ((NclEventValidation) event).handle;
                connect = true;
            } else if (event instanceof NclEventAgreement) {
                handle = ((NclEventAgreement) event).handle;
                connect = true;
            } else if (event instanceof NclEventDisconnection) {
                handle = ((NclEventDisconnection) event).handle;
                connect = false;
            }

            // Uses the same lock as addCallback, removeCallback and removeAllCallbacks, so the
            // handle bookkeeping and the snapshot see one consistent list.
            synchronized (this) {
                if (handle >= 0) {
                    if (connect) {
                        nymiHandle = handle;

                        if (this.size() > 0) { // Has callbacks
                            synchronized (connectedHandles) {
                                connectedHandles.put(handle, System.currentTimeMillis());
                            }
                        } else {
                            Nymi.this.disconnect(handle);

                            // A connection with no listeners is dropped at once and the event is
                            // not dispatched.
                            return;
                        }
                    } else {
                        // A disconnection arriving while no handle is current is counted as an
                        // error.
                        if (nymiHandle < 0) {
                            errorCount++;
                        }

                        if (nymiHandle == handle) {
                            nymiHandle = -1;
                        }

                        synchronized (connectedHandles) {
                            connectedHandles.remove(handle);
                        }
                    }
                }

                // Callbacks are copied under the lock, so adding or removing a callback later does
                // not change who receives this event.
                snapshot.addAll(this);

                // Two stages on the single executor thread. The first does any connection-error
                // recovery. The second is queued afterwards, so callbacks run only after recovery
                // and after any task queued meanwhile, such as the startSession scheduled by the
                // STATE_ON receiver.
                callbackExecutor.execute(new Runnable() {

                    @Override
                    public void run() {

                        if (event instanceof NclEventError
                                && ((NclEventError) event).code == NclErrorCode.NCL_ERROR_ANDROID_CONNECTION) {
                            Log.i(LOG_TAG, "Connection error, end NCL...");

                            Ncl.finish();
                            nclInitialized = false;

                            Log.i(LOG_TAG, "Connection error, restart BLE...");

                            // Disabling first makes enableBle act, since it only turns BLE on from
                            // BLE_STATUS_DISABLED. Both calls block this single executor thread,
                            // up to about 3 s and 3.5 s, so no other callback runs until they
                            // return.
                            disableBle();

                            errorCount = 0;

                            enableBle();

                            // In airplane mode neither call acts on an adapter that is on, so no
                            // STATE_ON follows: NCL is started again here, as STATE_ON does.
                            if (getBleStatus() == BLE_STATUS_DISABLED_AIRPLANE_MODE && adapter.isEnabled()) {
                                startSession(mContext, name, null);

                                Ncl.setDiscovery(discovery);
                            }
                        }

                        callbackExecutor.execute(new Runnable() {

                            @Override
                            public void run() {

                                for (NclCallback c : snapshot) {
                                    // Null entries are skipped. A throwing callback is logged so
                                    // the remaining callbacks still receive the event.
                                    if (c != null) {
                                        try {
                                            c.call(event, userData);
                                        } catch (Throwable t) {
                                            Log.e(LOG_TAG, "Error invoking callback!", t);
                                        }
                                    }
                                }

                            }

                        });

                    }

                });
            }
        }
    }

}
