package de.evlator.model.session;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.evlator.player_library.util.Log;
import de.evlator.utils.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Controls the binding to the bluetooth LE service.
 */
public class BluetoothControllerSimple {

    private static final boolean SHOW_DEBUG = false;

    /**
     * Debug tag.
     */
    private static final String TAG = "BluetoothControllerSimple";

    /**
     * Settings, to store the last device id.
     */
    private static final String PROP_BLUETOOTH_LAST_DEVICE_ADDRESS = "prop_last_device_address";

    /**
     * Preferences object.
     */
    private static final String PREFERENCES_BLUETOOTH = "preferences_bluetooth";

    /**
     * Public flags, see the FLAG_* constants.
     */
    private static volatile int sFlags = 0;

    /**
     * Flag, that bluetooth is currently initialized.
     */
    private static final int FLAG_INITIALIZED = 0x01;

    /**
     * Flag, that service is connected.
     */
    private static final int FLAG_SERVICE_CONNECTED = 0x08;

    /**
     * Flag, that service is started.
     */
    private static final int FLAG_SERVICE_STARTED = 0x04;

    /**
     * Flag, that BLE is currently available.
     */
    private static final int FLAG_BLE_AVAILABLE = 0x10;

    /**
     * Flag, that Bluetooth is currently available.
     */
    private static final int FLAG_BLUETOOTH_AVAILABLE = 0x20;

    /**
     * Set in onServiceConnected, cleared on service loss and in reset; while null, most methods
     * return false or do nothing.
     */
    private static BluetoothLeService sBluetoothLeService;

    /**
     * Application context.
     */
    static Context sContext;

    /**
     * Flag, that a scan waits for the service to be connected.
     */
    private static boolean sPendingScan = false;

    /**
     * Observer surface for scan listener.
     */
    @NonNull
    private static List<IBluetoothLeObserver> sScanListener = new ArrayList<>();

    /**
     * Start ble service.
     *
     * @param ctx the ctx
     */
    private static void startBLEService(@NonNull Context ctx) {
        // No bind is requested while a service instance is already held.
        if ((sFlags & FLAG_SERVICE_STARTED) == 0 && sBluetoothLeService == null) {
            Intent gattServiceIntent = new Intent(ctx, BluetoothLeService.class);

            try {
                // BIND_AUTO_CREATE creates the service if needed and the result arrives in
                // sServiceConnection; a SecurityException is only printed, leaving nothing bound.
                ctx.bindService(gattServiceIntent, sServiceConnection, Context.BIND_AUTO_CREATE);
            } catch (java.lang.SecurityException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Stop BLE Service.
     *
     * @param ctx the context.
     */
    public synchronized static void stopBLEService(@NonNull Context ctx) {
        // unbindService throws IllegalArgumentException for a connection that is not bound (a
        // second reset, or a bind that failed); there is nothing to release then.
        sFlags &= ~FLAG_SERVICE_STARTED;
        try {
            ctx.unbindService(sServiceConnection);
        } catch (IllegalArgumentException ex) {
            // not bound
        }
    }

    /**
     * Initialize the bluetooth controller.
     *
     * @param ctx the ctx
     */
    @MainThread
    public static synchronized void initialize(@NonNull Context ctx) {
        // Runs only once until reset clears FLAG_INITIALIZED.
        if ((sFlags & FLAG_INITIALIZED) == 0) {
            sContext = (null == ctx.getApplicationContext()) ? ctx : ctx.getApplicationContext();

            PackageManager packageManager = sContext.getPackageManager();

            // check if ble is available
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                sFlags |= FLAG_BLE_AVAILABLE;
            }

            // check if bluetooth is available
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
                sFlags |= FLAG_BLUETOOTH_AVAILABLE;
            }

            // Only the bind is requested here; the service is usable after onServiceConnected, so
            // right after initialize most calls still see no service.
            startBLEService(ctx);

            sFlags |= FLAG_INITIALIZED;
        }
    }

    /**
     * Reset the bluetooth controller to its defaults and unbind the BLE Service.
     *
     * @param ctx the context.
     */
    public static synchronized void reset(@NonNull Context ctx) {
        // Clears every bit so a following initialize repeats the full setup, including a new bind.
        sFlags &= ~FLAG_BLE_AVAILABLE;
        sFlags &= ~FLAG_BLUETOOTH_AVAILABLE;
        stopBLEService(ctx);
        // Cleared here because unbinding does not trigger onServiceDisconnected.
        sBluetoothLeService = null;
        sFlags &= ~FLAG_SERVICE_STARTED;
        sFlags &= ~FLAG_SERVICE_CONNECTED;
        sFlags &= ~FLAG_INITIALIZED;
    }

    /**
     * Read last device address from prefs.
     *
     * @param ctx the context.
     * @return the last device address from prefs.
     */
    @Nullable
    private static String readLastDeviceAddressFromPrefs(@Nullable Context ctx) {
        // Reads through sContext and ignores ctx, so initialize must have run; returns null when
        // nothing is stored.
        return sContext.getSharedPreferences(PREFERENCES_BLUETOOTH, Context.MODE_PRIVATE).getString(PROP_BLUETOOTH_LAST_DEVICE_ADDRESS, null);
    }

    /**
     * Write a last device address to prefs.
     *
     * @param ctx     the context.
     * @param address the address to write to the prefs.
     */
    static void writeLastDeviceAddressToPrefs(@Nullable Context ctx, @Nullable String address) {
        SharedPreferences sp = sContext.getSharedPreferences(PREFERENCES_BLUETOOTH, Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();

        // An address rejected by Helper.ensureValidString removes the stored key, so the next
        // service connect does not auto-connect.
        if (Helper.ensureValidString(address)) {
            spe.putString(PROP_BLUETOOTH_LAST_DEVICE_ADDRESS, address);
        } else {
            spe.remove(PROP_BLUETOOTH_LAST_DEVICE_ADDRESS);
        }

        // apply writes in the background; the in-memory value is visible to the next read at once.
        spe.apply();
    }

    /**
     * Check if bluetooth is available.
     *
     * @return true, if is bluetooth available
     */
    public static boolean isBluetoothAvailable() {
        if ((sFlags & FLAG_INITIALIZED) == 0) {
            throw new IllegalStateException("Need to call initialize first.");
        }
        // True if either classic Bluetooth or BLE is present.
        return ((sFlags & FLAG_BLUETOOTH_AVAILABLE) != 0) || ((sFlags & FLAG_BLE_AVAILABLE) != 0);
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
        // False until the service is bound and its reference set.
        return (null != sBluetoothLeService) && sBluetoothLeService.isBluetoothEnabled();
    }

    /**
     * Enable bluetooth adapter.
     *
     * @param ctx the ctx
     * @return the result of the service, false if the service is not connected
     */
    public synchronized static boolean enableBluetoothAdapter(@NonNull Context ctx) {
        if ((sFlags & FLAG_INITIALIZED) == 0)
            throw new IllegalStateException("Need to call initialize first.");

        // False while no service is bound.
        return (null != sBluetoothLeService) && sBluetoothLeService.enableBluetoothAdapter(ctx);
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
     * Scan for devices.
     *
     * @param enable the enable
     */
    public synchronized static void scanDevices(boolean enable, @Nullable BluetoothLeService.BleScanListener scanListener) {
        if ((sFlags & FLAG_INITIALIZED) == 0) {
            throw new IllegalStateException("Need to call initialize first.");
        }

        // Without a service a scan is only remembered and one bind requested, and a stop forgets
        // it; scanListener is not kept, and the pending scan later runs with no listener.
        if (null == sBluetoothLeService) {
            if (!enable) {
                sPendingScan = false;
            } else if (!sPendingScan) {
                sPendingScan = true;
                startBLEService(sContext);
            }
        } else {
            sBluetoothLeService.scanDevices(enable, true, scanListener);
        }
    }

    public static void disconnectFromDevice() {
        if ((sFlags & FLAG_INITIALIZED) == 0) {
            throw new IllegalStateException("Need to call initialize first.");
        }

        if (null != sBluetoothLeService) {
            sBluetoothLeService.disconnect();
        }
    }

    public static boolean connectWithLastDevice(@NonNull Context ctx) {
        if ((sFlags & FLAG_INITIALIZED) == 0) {
            throw new IllegalStateException("Need to call initialize first.");
        }

        // The chain stops at the first failure: no bound service or no stored address gives false
        // without a connect.
        String address = readLastDeviceAddressFromPrefs(ctx);

        return (null != sBluetoothLeService)
                && Helper.ensureValidString(address)
                && sBluetoothLeService.connectWithAddress(ctx, address);
    }

    public static boolean connectWithDevice(@NonNull Context ctx, @NonNull BluetoothDevice device) {
        if ((sFlags & FLAG_INITIALIZED) == 0) {
            throw new IllegalStateException("Need to call initialize first.");
        }

        if (null == sBluetoothLeService) {
            return false;
        }

        return sBluetoothLeService.connectWithDevice(ctx, device);
    }

    @Nullable
    public static BluetoothDevice getCurrentConnectedDevice() {
        return null != sBluetoothLeService ? sBluetoothLeService.getCurrentConnectedDevice() : null;
    }

    /**
     * Add a listener for the scan surface.
     *
     * @param listener the listener
     */
    public static void addScanListener(@NonNull IBluetoothLeObserver listener) {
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
     * Iterating backwards lets a listener remove itself during the callback without the next
     * listener being skipped.
     */
    static void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        for (int i = sScanListener.size() - 1; i >= 0; i--)
            sScanListener.get(i).onLeScan(device, rssi, scanRecord);
    }

    static void onConnectionStateChanged(BluetoothDevice device, boolean connected) {
        for (int i = sScanListener.size() - 1; i >= 0; i--)
            sScanListener.get(i).onConnectionStateChanged(device, connected);
    }

    static void onButtonPressDetected() {
        for (int i = sScanListener.size() - 1; i >= 0; i--) {
            // Only listeners implementing IVAlrtButtonBLeObserver receive button presses; the
            // others are skipped.
            if (sScanListener.get(i) instanceof IVAlrtButtonBLeObserver) {
                ((IVAlrtButtonBLeObserver) sScanListener.get(i)).onButtonPressDetected();
            }
        }
    }

    private static final ServiceConnection sServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast requires the binder to be BluetoothLeService's LocalBinder; this connection
            // is only used to bind that service.
            sBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            if (!sBluetoothLeService.initialize(sContext)) {
                Log.e(TAG, "Unable to initialize BluetoothService");
                sFlags &= ~FLAG_SERVICE_STARTED;
                sFlags &= ~FLAG_SERVICE_CONNECTED;
            } else {
                sFlags |= FLAG_SERVICE_CONNECTED;

                // try to connect with last connected device, if available
                String address = readLastDeviceAddressFromPrefs(sContext);

                // A stored address takes precedence: the device is connected and a pending scan
                // stays pending.
                if (Helper.ensureValidString(address)) {
                    // Automatically connects to the device upon successful start-up initialization.
                    sBluetoothLeService.connectWithAddress(sContext, address);
                } else if (sPendingScan) {
                    // do pending scan
                    sPendingScan = false;
                    // A pending scan always runs enabled and without a listener.
                    sBluetoothLeService.scanDevices(true, true, null);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only called when the bound service is lost unexpectedly, not on unbind; reset clears
            // the same state itself.
            sBluetoothLeService = null;
            sFlags &= ~FLAG_SERVICE_STARTED;
            sFlags &= ~FLAG_SERVICE_CONNECTED;
        }
    };
}
