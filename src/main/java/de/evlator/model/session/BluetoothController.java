package de.evlator.model.session;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.widget.Toast;

import de.evlator.player_library.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This class is used to communicate with the bluetooth LE.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothController {

    /**
     * Debug tag.
     */
    private static final String TAG = "BluetoothController";

    /**
     * Scan time in ms.
     */
    private static final int SCAN_PERIOD = 10000;

    /**
     * GATT service uuid.
     */
    private static final String VSN_GATT_SERVICE_UUID = "fffffff0-00f7-4000-b000-000000000000";

    /**
     * Public flags, see the FLAG_* constants.
     */
    private static volatile int sFlags = 0;

    /**
     * Flag, that bluetooth is currently initialized.
     */
    private static final int FLAG_INITIALIZED = 0x01;

    /**
     * Flag, that the bluetooth receiver is enabled.
     */
    private static final int FLAG_RECEIVER_ENABLED = 0x02;

    /**
     * Flag, that the bluetooth adapter is enabled.
     */
    private static final int FLAG_ADAPTER_ENABLED = 0x04;

    /**
     * Flag, that BLE is currently available.
     */
    private static final int FLAG_BLE_AVAILABLE = 0x10;

    /**
     * Flag, that Bluetooth is currently available.
     */
    private static final int FLAG_BLUETOOTH_AVAILABLE = 0x20;
    /**
     * Connection and scan state bits share the sFlags word with the availability bits, each on its
     * own bit, so they are set and cleared independently.
     */
    private static final int FLAG_SCANNING = 0x40;
    private static final int FLAG_CONNECTING = 0x80;
    private static final int FLAG_DISCONNECTED = 0x100;
    private static final int FLAG_CONNECTED = 0x200;

    /**
     * Address of the last device a connection was created for.
     */
    private static String sConnectedBluetoothDeviceAddress;

    /**
     * Bluetooth adapter.
     */
    private static BluetoothAdapter sBluetoothAdapter;

    private static Handler sHandler;

    /**
     * Current GATT client, or null before the first connect and after disconnect; kept across
     * disconnects so connectWithDevice can reconnect to the same address.
     */
    private static BluetoothGatt sBluetoothGatt;

    /**
     * Observer surface for scan listener.
     */
    @NonNull
    private static List<IBluetoothLeObserver> sScanListener = new ArrayList<>();

    /**
     * One callback is shared by every connection; it keeps the connection bits in sFlags and logs
     * discovered services and characteristics.
     */
    private static final BluetoothGattCallback sGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Of the three connection bits, only CONNECTED remains set after this branch.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sFlags |= FLAG_CONNECTED;
                sFlags = sFlags & ~FLAG_CONNECTING;
                sFlags = sFlags & ~FLAG_DISCONNECTED;
                Log.e(TAG, "Connected to GATT server.");
                // Service discovery is requested only once the link is up; its result arrives in
                // onServicesDiscovered.
                Log.e(TAG, "Attempting to start service discovery:"
                        + gatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Only the flags change here; the GATT object is kept, so a later connect to the
                // same address can reuse it.
                sFlags = sFlags & ~FLAG_CONNECTED;
                sFlags = sFlags & ~FLAG_CONNECTING;
                sFlags = sFlags | FLAG_DISCONNECTED;
                Log.e(TAG, "Disconnected from GATT server.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Services are listed only on success; any other status is just logged.
            if (BluetoothGatt.GATT_SUCCESS == status) {
                Log.e(TAG, "onServicesDiscovered received(...), success");
                getSupportedGattServices();
                readGattInfos(gatt);
            } else {
                Log.w(TAG, "onServicesDiscovered received(...), status: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            // Failed reads are dropped without notice.
            if (BluetoothGatt.GATT_SUCCESS == status) {
                Log.w(TAG, "onCharacteristicRead(...), status: " + status);
                readCharacteristics(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            Log.w(TAG, "onCharacteristicChanged(...)");
            readCharacteristics(characteristic);
        }
    };

    /**
     * Only the characteristic's UUID is logged, its value is not read; a null characteristic is
     * ignored.
     */
    private static void readCharacteristics(BluetoothGattCharacteristic characteristic) {
        if (null != characteristic) {
            UUID uuid = characteristic.getUuid();
            Log.e(TAG, "uuid: " + uuid.toString());
        }
    }

    private static void readGattInfos(BluetoothGatt gatt) {
    }

    /**
     * Logs every service of the current GATT; does nothing while no GATT exists.
     */
    private static void getSupportedGattServices() {
        if (sBluetoothGatt != null) {
            Log.e(TAG, "vvvvvvvvvv SUPPORTED SERVICES vvvvvvvvvv");
            List<BluetoothGattService> supportedGattServices = sBluetoothGatt.getServices();
            for (BluetoothGattService bluetoothGattService : supportedGattServices) {
                Log.w(TAG, "Supported service | uuid: " + bluetoothGattService.getUuid().toString() + " type: " + bluetoothGattService.getType());
            }
            Log.e(TAG, "^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
        }
    }

    /**
     * Application context.
     */
    static Context sContext;

    /**
     * Start ble service.
     *
     * @param ctx the ctx
     */
    public static void startBLEService(@NonNull Context ctx) {
        // Same guard as the other entry points: initialize has to run first.
        if ((sFlags & FLAG_INITIALIZED) == 0) {
            throw new IllegalStateException("Need to call initialize first.");
        }

        // Starts BluetoothLeService as a started service; nothing here binds to it.
        Intent gattServiceIntent = new Intent(ctx, BluetoothLeService.class);
        ctx.startService(gattServiceIntent);
    }

    /**
     * Initialize the bluetooth controller.
     *
     * @param ctx the ctx
     */
    @MainThread
    public static synchronized void initialize(@NonNull Context ctx) {
        // Runs only once; later calls return without effect and keep the first context.
        if ((sFlags & FLAG_INITIALIZED) == 0) {
            // The application context is kept so no Activity is held; the given context is used
            // only when it has none.
            sContext = (null == ctx.getApplicationContext()) ? ctx : ctx.getApplicationContext();
            PackageManager packageManager = sContext.getPackageManager();

            // check if ble is available
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Log.w(TAG, "BLE AVAILABLE");
                sFlags |= FLAG_BLE_AVAILABLE;
            } else {
                Log.w(TAG, "NO BLE AVAILABLE");
            }

            // check if bluetooth is available
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
                Log.w(TAG, "BLUETOOTH AVAILABLE");
                sFlags |= FLAG_BLUETOOTH_AVAILABLE;
            } else {
                Log.w(TAG, "NO BLUETOOTH AVAILABLE");
            }

            // May be null when the system has no BluetoothManager; enableBluetoothAdapter tries
            // the lookup again.
            sBluetoothAdapter = getBluetoothAdapterIntern(ctx);
            sHandler = new Handler();

            // Set last, so an exception above leaves the controller uninitialized and initialize
            // can be called again.
            sFlags |= FLAG_INITIALIZED;
        }
    }

    /**
     * Gets the bluetooth adapter intern.
     *
     * @param ctx the ctx
     * @return the bluetooth adapter intern
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static BluetoothAdapter getBluetoothAdapterIntern(@NonNull Context ctx) {
        // Null when BLUETOOTH_SERVICE is not available.
        BluetoothManager bluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        return (bluetoothManager != null) ? bluetoothManager.getAdapter() : null;
    }

    /**
     * Add a listener for the scan surface.
     *
     * @param listener the listener
     */
    public static void addScanListener(@NonNull IBluetoothLeObserver listener) {
        // A listener already registered is not added twice, so it is notified once per event.
        if (!sScanListener.contains(listener))
            sScanListener.add(listener);
    }

    /**
     * Remove a listener for the scan surface.
     *
     * @param listener the listener
     */
    public static void removeScanListener(@NonNull IBluetoothLeObserver listener) {
        if (sScanListener.contains(listener))
            sScanListener.remove(listener);
    }

    /**
     * Check if ble is available.
     *
     * @return true, if is ble available
     */
    public static boolean isBLEAvailable() {
        if ((sFlags & FLAG_INITIALIZED) == 0) {
            throw new IllegalStateException("Need to call initialize first.");
        }
        return (sFlags & FLAG_BLE_AVAILABLE) != 0;
    }

    /**
     * Checks if bluetooth is enabled.
     *
     * @return true, if is bluetooth enabled
     */
    public static boolean isBluetoothEnabled() {
        // Returns false, not an exception, when no adapter was obtained or before initialize.
        return (null != sBluetoothAdapter) && sBluetoothAdapter.isEnabled();
    }

    /**
     * Obtains the bluetooth adapter if needed and checks whether it is enabled.
     *
     * @param ctx the ctx
     * @return true, if the bluetooth adapter is enabled
     */
    public synchronized static boolean enableBluetoothAdapter(@NonNull Context ctx) {
        // Only reports the adapter state and never turns it on; getEnableBluetoothIntent is what
        // asks the user to enable it.
        boolean enabled = false;
        if ((sFlags & FLAG_INITIALIZED) == 0)
            throw new IllegalStateException("Need to call initialize first.");

        // Without BLE a toast is shown on the given context and false is returned.
        if (!isBLEAvailable()) {
            Toast.makeText(ctx, "Bluetooth not supported!", Toast.LENGTH_LONG).show();
        } else {
            // obtain bluetooth adapter
            if (sBluetoothAdapter == null) {
                // Second attempt for the case that initialize could not obtain the adapter.
                sBluetoothAdapter = getBluetoothAdapterIntern(ctx);
                // not possible because of errors while initializing bluetooth
                if (sBluetoothAdapter == null) {
                    Log.w(TAG, "Unable to obtain a BluetoothAdapter");
                    return enabled;
                }
            }

            if (sBluetoothAdapter.isEnabled()) {
                enabled = true;
            }
        }
        return enabled;
    }

    /**
     * Returns the intent to start, to enable bluetooth in the settings.
     *
     * @return the enable bluetooth intent
     */
    public static Intent getEnableBluetoothIntent() {
        return new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    }

    /**
     * Disable the bluetooth adapter.
     *
     * @param ctx the ctx
     */
    public synchronized static void disableBluetoothAdapter(@NonNull Context ctx) {
        // The GATT link is dropped before the adapter is turned off.
        disconnect();

        if (sBluetoothAdapter != null && sBluetoothAdapter.isEnabled()) {
            sBluetoothAdapter.disable();
        }
    }

    /**
     * Checks that the controller has been initialized.
     *
     * @param ctx the ctx
     */
    public synchronized static void start(@NonNull Context ctx) {
        if ((sFlags & FLAG_INITIALIZED) == 0) {
            throw new IllegalStateException("Need to call initialize first.");
        }
    }

    /**
     * Stop using the bluetooth adapter and disconnect.
     *
     * @param ctx the ctx
     */
    public synchronized static void stop(@NonNull Context ctx) {
        disconnect();
    }

    /**
     * Scan devices.
     *
     * @param enable flag, if the devices should be scanned
     */
    public synchronized static void scanDevices(final boolean enable) {
        if ((sFlags & FLAG_INITIALIZED) == 0) {
            throw new IllegalStateException("Need to call initialize first.");
        }

        // Each enable posts its own stop and none is ever removed, so a stop fires 10 s
        // (SCAN_PERIOD 10000 ms) after every enable, whatever scan is running then.
        if (enable) {
            // after scanning time, stop scanning too
            sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sFlags = sFlags & ~FLAG_SCANNING;
                    sBluetoothAdapter.stopLeScan(sLeScanCallback);
                }
            }, SCAN_PERIOD);

            // connectWithDevice checks this bit to stop a running scan before connecting.
            sFlags |= FLAG_SCANNING;
            sBluetoothAdapter.startLeScan(sLeScanCallback);
        } else {
            sFlags = sFlags & ~FLAG_SCANNING;
            sBluetoothAdapter.stopLeScan(sLeScanCallback);
        }
    }

    /**
     * Does nothing without an adapter or GATT; because the GATT is closed and the reference
     * dropped, the next connectWithDevice creates a new GATT instead of reusing one.
     */
    public static void disconnect() {
        if (sBluetoothAdapter == null || sBluetoothGatt == null) {
            return;
        }

        sBluetoothGatt.disconnect();
        sBluetoothGatt.close();
        sBluetoothGatt = null;
    }

    public static boolean connectWithDevice(@NonNull Context ctx, @NonNull BluetoothDevice device) {
        if ((sFlags & FLAG_SCANNING) != 0) {
            scanDevices(false);
        }

        String address = device.getAddress();

        // existing gatt connection should be used for reconnect
        if (sConnectedBluetoothDeviceAddress != null && address.equals(sConnectedBluetoothDeviceAddress)
                && sBluetoothGatt != null) {
            Log.w(TAG, "Trying to use existing gatt for connection");
            // A false result fails the call without falling back to a new connection.
            if (sBluetoothGatt.connect()) {
                sFlags |= FLAG_CONNECTING;
            } else {
                return false;
            }
        } else {

            // look up the remote device by its address
            final BluetoothDevice bluetoothDevice = sBluetoothAdapter.getRemoteDevice(address);
            // This lookup only serves as an existence check; connectGatt is called on the passed
            // device.
            if (bluetoothDevice == null) {
                Log.w(TAG, "Device not found.  Unable to connect.");
                return false;
            }

            // Connect to GATT server, after releasing the GATT of another device
            disconnect();
            sBluetoothGatt = device.connectGatt(ctx, false, sGattCallback);

            Log.d(TAG, "Trying to create a new connection.");
            // Remembered so a later call for the same address reuses this GATT.
            sConnectedBluetoothDeviceAddress = address;
            sFlags |= FLAG_CONNECTING;
        }

        // True means an attempt was started, not that the link is up; that is reported in
        // onConnectionStateChange.
        return true;
    }

    /**
     * The call back from the le scan method.
     */
    private static BluetoothAdapter.LeScanCallback sLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Iterating backwards lets a listener remove itself during the callback
                    // without the next listener being skipped.
                    for (int i = sScanListener.size() - 1; i >= 0; i--)
                        sScanListener.get(i).onLeScan(device, rssi, scanRecord);
                }
            };

}
