/*
 * Runs as a foreground service that holds at most one GATT connection to a vbttn BLE button,
 * forwarding scan results, connection changes and button presses to BluetoothControllerSimple.
 * Bound clients get the instance through LocalBinder. They call initialize once, then may scan
 * with scanDevices and connect with connectWithDevice or connectWithAddress. State lives in the
 * aFlags bit set, which public methods, the GATT callback and the handler-thread scan stop all
 * read and change. After services are discovered, three configuration steps run strictly in order:
 * verification write, detection-config write, then notification enable. Each completion callback
 * triggers the next step.
 */
package de.evlator.model.session;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import de.evlator.bahn_base.R;
import de.evlator.bahn_base.app.MainActivity;
import de.evlator.player_library.util.Log;
import de.evlator.utils.Helper;

import java.util.List;
import java.util.UUID;

/**
 * A Service that connects to a vbttn BLE device, handles the verification and the communication
 * with it and reports button presses.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothLeService extends Service {

    /**
     * Log tag taken from the class's simple name, so it follows a rename of the class.
     */
    private static final String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * The colons only separate byte pairs. setVerificationKey strips them before passing the rest
     * to Helper.hexStringToByteArray, and the resulting bytes become the verification
     * characteristic's value.
     */
    private static final String VBTTN_VERIFICATION_KEY = "80:BE:F5:AC:FF";

    /**
     * Obtained in initialize and fetched again lazily in enableBluetoothAdapter. It stays null
     * when no BluetoothManager is available, and initialize then returns false.
     */
    private BluetoothAdapter aBluetoothAdapter;

    /**
     * Set by connectWithAddress to the address it was last asked to connect to.
     */
    private String aConnectedBluetoothDeviceAddress;

    /**
     * The single GATT client connection. Every GATT callback compares its gatt argument with this
     * field and drops events from any other instance. close resets it to null.
     */
    private BluetoothGatt aBluetoothGatt;

    /**
     * Handler on the background HandlerThread made in initialize. It only ever carries the delayed
     * scan stop, so removeCallbacksAndMessages(null) clears exactly that pending stop.
     */
    private Handler aHandler;

    /**
     * Bit set of FLAG_* values holding initialization, capabilities, scan, connection and vbttn
     * configuration state. It is changed both by public methods and by GATT and handler callbacks.
     */
    private int aFlags;

    /**
     * Context from the latest initialize call. disconnect and the GATT callback use it to rebuild
     * the notification, so initialize must have run before those paths.
     */
    private Context mContext;

    /**
     * Fetched in initialize and used to swap the foreground notification text as the connection
     * state changes.
     */
    private NotificationManager mNotificationManager;

    /**
     * Extra key put on the intent that tapping the notification sends to MainActivity. The value
     * on the next line is paired with it.
     */
    public static final String INTENT_EXTRA_NAME = "alarmButton";
    public static final String INTENT_EXTRA_OPEN_ALARM_FRAGMENT = "openAlarmFragment";

    private static final boolean SHOW_DEBUG = false;

    /**
     * Shared by startForeground and every later notify call, so each state update replaces the
     * same ongoing notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 100;

    // ============================================================================
    // Foreground notification
    // ============================================================================

    /*
     * Returns the Notification for this Service
     */
    @NonNull
    private Notification getNotification(@NonNull final Context ctx, String state) {

        // Tapping the notification starts MainActivity with INTENT_EXTRA_NAME set to
        // INTENT_EXTRA_OPEN_ALARM_FRAGMENT.
        final Intent notificationIntent = new Intent(ctx, MainActivity.class);
        notificationIntent.putExtra(INTENT_EXTRA_NAME, INTENT_EXTRA_OPEN_ALARM_FRAGMENT);
        // The state argument becomes the content text. setDefaults(0) switches off default sound,
        // vibration and lights, so repeated state updates stay silent.
        final NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentIntent(PendingIntent.getActivity(ctx, -1, notificationIntent, 0))
                .setContentTitle("Alarm Funktion")
                .setContentText(state)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setDefaults(0);

        final Notification note = notBuilder.build();
        // FLAG_NO_CLEAR keeps the notification from being removed by a clear-all from the user.
        note.flags |= Notification.FLAG_NO_CLEAR;
        return note;
    }

    // ============================================================================
    // LOCAL BINDER
    // ============================================================================

    private final IBinder aBinder = new LocalBinder();

    /**
     * Returned from onBind. getService is package-private, so only code in
     * de.evlator.model.session can reach the service instance, and calls on it run in the caller's
     * process.
     */
    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(final Intent intent) {
        // Every bind receives the same binder instance, created once with the service.
        return aBinder;
    }

    /**
     * Unbinding releases any GATT connection through close. That resets the connection flags and
     * reports a disconnect to BluetoothControllerSimple, but unlike disconnect it does not update
     * the notification or clear the stored device address.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        // Try to release
        close();
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The intent and
        // flags are ignored, because setup happens only through initialize.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        // Nothing beyond the superclass here; setup is left to initialize, which needs a caller
        // Context.
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // ============================================================================
    // Flags
    // ============================================================================

    /*
     * Common
     */
    private static final int FLAG_INITIALIZED = 0x1;
    /**
     * The flags are distinct single bits, so any mix of them fits in aFlags. This one is set only
     * when a scan starts without a time limit, and connectWithDevice uses it to stop only timed
     * scans.
     */
    private static final int FLAG_SCAN_TIME_INFINITE = 0x2;
    /**
     * Set in initialize from the PackageManager feature check; isBLEAvailable reads it.
     */
    private static final int FLAG_BLE_AVAILABLE = 0x4;
    /**
     * Set in initialize when the device reports the plain Bluetooth feature.
     */
    private static final int FLAG_BLUETOOTH_AVAILABLE = 0x8;
    /**
     * Set while a scan runs and cleared by the timed stop or by scanDevices(false, ...). Because
     * it is set, a second start request is ignored.
     */
    private static final int FLAG_SCANNING = 0x10;
    /**
     * Set in connectWithAddress once connectGatt has been called, and cleared by a connected
     * callback or by close.
     */
    private static final int FLAG_CONNECTING = 0x20;
    /**
     * Set by close and cleared when the GATT callback reports STATE_CONNECTED.
     */
    private static final int FLAG_DISCONNECTED = 0x40;
    /**
     * Set only by the STATE_CONNECTED branch of the GATT callback and cleared by close.
     */
    private static final int FLAG_CONNECTED = 0x80;
    /**
     * Its value 0x800 is the bit just above the three vbttn step flags (0x100 to 0x400), so the
     * groups do not overlap.
     */
    private static final int FLAG_CONFIG_VBTTN_FAILED = 0x800;

    /*
     * vbttn specific flags
     */
    private static final int FLAG_SET_VERIFICATION_DONE = 0x100;
    /**
     * The step flags are set in order by completion callbacks. handleGattServerConnectedVBTTN runs
     * the first step whose flag is still clear, and close clears all three so a new connection
     * starts again at verification.
     */
    private static final int FLAG_SET_DETECTION_CONFIG_DONE = 0x200;
    /**
     * Set in handleDescriptorWrite once the descriptor write on the notify characteristic
     * succeeds; no step follows it.
     */
    private static final int FLAG_SET_DETECTION_NOTIFICATION_DONE = 0x400;

    // ============================================================================
    // INITIALIZATION
    // ============================================================================

    /*
     * Scan duration
     */
    private static final int SCAN_PERIOD = 2000;

    /*
     * The callback that receives the results of every BLE scan
     */
    private static BluetoothAdapter.LeScanCallback sLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                // Static, so the same instance goes to startLeScan and stopLeScan, which identify
                // a scan by its callback object.
                @Override
                public void onLeScan(
                        final BluetoothDevice device,
                        final int rssi,
                        final byte[] scanRecord
                ) {
                    // Every result is forwarded unfiltered, on whatever thread the adapter
                    // delivers it.
                    BluetoothControllerSimple.onLeScan(device, rssi, scanRecord);
                }
            };

    /*
     * If not already done initialize this service.
     */
    @SuppressWarnings("UnusedReturnValue")
    @MainThread
    public synchronized boolean initialize(@NonNull final Context ctx) {
        // Context and notification manager are refreshed on every call, including repeats. The
        // block below runs only once, guarded by FLAG_INITIALIZED.
        mContext = ctx;
        // Uses the service's own getSystemService rather than the passed Context.
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if ((aFlags & FLAG_INITIALIZED) == 0) {
            final PackageManager pm = ctx.getPackageManager();
            // Check if the device supports BLE
            if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Log.w(TAG, "BLE AVAILABLE");
                aFlags |= FLAG_BLE_AVAILABLE;
            } else {
                Log.w(TAG, "NO BLE AVAILABLE");
            }
            if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
                Log.w(TAG, "BLUETOOTH AVAILABLE");
                aFlags |= FLAG_BLUETOOTH_AVAILABLE;
            } else {
                Log.w(TAG, "NO BLUETOOTH AVAILABLE");
            }
            // Get the bluetooth adapter
            aBluetoothAdapter = getBluetoothAdapterIntern(ctx);
            // Create a handler thread
            final HandlerThread handlerThread = new HandlerThread("BluetoothService-Thread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // The thread must be started before getLooper, which only returns a looper once the
            // thread is running.
            handlerThread.start();
            // Binds the handler to the background looper, so the delayed scan stop and its
            // onScanStop call run off the main thread.
            aHandler = new Handler(handlerThread.getLooper());
            // Set only after the handler exists, so scanDevices, which checks this flag, always
            // finds aHandler ready.
            aFlags |= FLAG_INITIALIZED;
            // startForeground runs once, on the first initialization, with the notification in its
            // inactive state.
            startForeground(NOTIFICATION_ID, getNotification(ctx, "Service inaktiv"));
        }
        // On repeated calls this still reports only whether an adapter is present. A false result
        // does not undo the initialization.
        return aBluetoothAdapter != null;
    }

    /*
     * Try to get the bluetooth adapter
     */
    private BluetoothAdapter getBluetoothAdapterIntern(@NonNull final Context ctx) {
        // getSystemService can return null here, in which case the adapter becomes null too.
        final BluetoothManager bluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    // ============================================================================
    // BLUETOOTH-ADAPTER
    // ============================================================================

    /*
     * Check if bluetooth is enabled
     */
    public boolean isBluetoothEnabled() {
        // Returns false, without throwing, before initialize or when no adapter was obtained.
        return aBluetoothAdapter != null && aBluetoothAdapter.isEnabled();
    }

    /*
     * Check if BLE is supported and, if an adapter can be obtained, whether it is enabled
     */
    public synchronized boolean enableBluetoothAdapter(@NonNull final Context ctx) {
        if ((aFlags & FLAG_INITIALIZED) == 0) {
            throw new IllegalStateException("Need to call initialize first.");
        }
        // Shows a Toast with ctx, so the caller must be on a thread with a Looper, such as the
        // main thread.
        if (!isBLEAvailable()) {
            Toast.makeText(ctx, "Bluetooth LE not supported!", Toast.LENGTH_LONG).show();
            return false;
        }
        // If initialize could not get an adapter, it is tried again here, and a successful result
        // is kept for later calls.
        if (aBluetoothAdapter == null) {
            aBluetoothAdapter = getBluetoothAdapterIntern(ctx);
            if (aBluetoothAdapter == null) {
                Log.w(TAG, "Unable to obtain a BluetoothAdapter");
                return false;
            }
        }

        // This method never switches the adapter on. While the adapter is off it returns false and
        // the caller has to enable it.
        return aBluetoothAdapter.isEnabled();
    }

    /*
     * To disable the bluetooth adapter from this app
     */
    public synchronized void disableBluetoothAdapter(@NonNull final Context ctx) {
        // Just to be sure:
        disconnect();
        // Disable the adapter
        if (aBluetoothAdapter != null) {
            // disconnect above runs first, so the GATT connection is closed before the adapter is
            // turned off. disable only starts an asynchronous shutdown.
            if (aBluetoothAdapter.isEnabled()) {
                aBluetoothAdapter.disable();
            }
        }
    }

    // ============================================================================
    // BLUETOOTH-LE
    // ============================================================================

    /*
     * Check if the bluetooth adapter supports le
     */
    private boolean isBLEAvailable() {
        // Throws rather than returning false, so a call before initialize fails loudly.
        if ((aFlags & FLAG_INITIALIZED) == 0) {
            throw new IllegalStateException("Need to call initialize first.");
        }
        return (aFlags & FLAG_BLE_AVAILABLE) != 0;
    }

    /*
     * Start or stop a bluetooth le scan, optionally limited to SCAN_PERIOD.
     */
    public synchronized void scanDevices(
            final boolean enable,
            final boolean usePeriodScan,
            @Nullable final BleScanListener listener
    ) {
        // Every branch below uses aHandler and aBluetoothAdapter, so initialization is a
        // precondition.
        if ((aFlags & FLAG_INITIALIZED) == 0) {
            throw new IllegalStateException("Need to call initialize first.");
        }
        if (enable) {
            // A start request while already scanning is ignored entirely, including its listener
            // and its period mode.
            if ((aFlags & FLAG_SCANNING) == 0) {
                if (usePeriodScan) {
                    aFlags &= ~FLAG_SCAN_TIME_INFINITE;
                    // A delayed stop still queued from a scan stopped by hand would end this one.
                    aHandler.removeCallbacksAndMessages(null);
                    // After SCAN_PERIOD (2000 ms) the handler thread clears FLAG_SCANNING, stops
                    // the scan with the shared static callback and calls onScanStop on the
                    // listener captured from this call.
                    aHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            aFlags &= ~FLAG_SCANNING;
                            aBluetoothAdapter.stopLeScan(sLeScanCallback);
                            if (listener != null) {
                                listener.onScanStop();
                            }
                        }
                    }, SCAN_PERIOD);
                } else {
                    // For an unlimited scan, any queued timed stop is removed, so this scan ends
                    // only through scanDevices(false, ...).
                    aFlags |= FLAG_SCAN_TIME_INFINITE;
                    aHandler.removeCallbacksAndMessages(null);
                }
                // The flag and onScanStart come before startLeScan, so the listener hears of the
                // start synchronously on the calling thread.
                aFlags |= FLAG_SCANNING;
                if (listener != null) {
                    listener.onScanStart();
                }
                aBluetoothAdapter.startLeScan(sLeScanCallback);
            }
        } else {
            // A manual stop neither calls onScanStop nor removes a queued timed stop. That queued
            // task still runs later, clearing the flag, calling stopLeScan and firing its
            // listener, unless a new scan removes it first.
            aFlags &= ~FLAG_SCANNING;
            aBluetoothAdapter.stopLeScan(sLeScanCallback);
        }
    }

    /**
     * onScanStart is called synchronously from scanDevices. onScanStop is called only by the timed
     * stop, on the handler thread.
     */
    public interface BleScanListener {
        void onScanStart();

        void onScanStop();
    }

    /*
     * Call this to disconnect and close the bluetooth gatt
     * server. It is safe to call this if we have not connected or if the
     * server is already disconnected.
     */
    public void disconnect() {
        // Does nothing without both an adapter and a GATT, so calling it with no connection has no
        // effect.
        if (aBluetoothAdapter != null && aBluetoothGatt != null) {
            // close runs right after the disconnect request and sets aBluetoothGatt to null. The
            // later STATE_DISCONNECTED callback then fails the identity check and is dropped, so
            // this method posts the inactive notification itself.
            aBluetoothGatt.disconnect();
            close();
            // Clears the persisted last device address by passing null for both context and
            // address.
            BluetoothControllerSimple.writeLastDeviceAddressToPrefs(null, null);
            // Relies on initialize having set mNotificationManager and mContext.
            mNotificationManager.notify(NOTIFICATION_ID, getNotification(mContext, "Service inaktiv"));
        }
    }

    /*
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    private void close() {
        // All connection and configuration flags are reset here in one place, leaving only
        // DISCONNECTED set among the connection states.
        aFlags &= ~FLAG_CONNECTED;
        aFlags &= ~FLAG_CONNECTING;
        aFlags |= FLAG_DISCONNECTED;
        aFlags &= ~FLAG_SET_DETECTION_CONFIG_DONE;
        aFlags &= ~FLAG_SET_DETECTION_NOTIFICATION_DONE;
        aFlags &= ~FLAG_SET_VERIFICATION_DONE;

        // Once closed and set to null, any further callback from the old GATT fails the identity
        // checks in aGattCallback.
        if (aBluetoothGatt != null) {
            aBluetoothGatt.close();
            aBluetoothGatt = null;
        }
        // Reports a disconnect with a null device on every close, even after the GATT callback has
        // already reported one with the device.
        BluetoothControllerSimple.onConnectionStateChanged(null, false);
    }

    // ============================================================================
    // CONNECT
    // ============================================================================

    /*
     * Connect to the GATT server hosted on the BLE device. The GATT API will return the connection
     * result through the {@code GattCallback} callback
     */
    public boolean connectWithAddress(
            @NonNull final Context ctx,
            @Nullable final String address) {
        // If Helper.ensureValidString rejects the address, this returns false without touching the
        // current connection.
        if (Helper.ensureValidString(address)) {
            // Any existing connection is torn down first, so at most one GATT is ever held, which
            // the callbacks' identity checks depend on.
            disconnect();

            // Needs a non-null aBluetoothAdapter. On Android, getRemoteDevice throws
            // IllegalArgumentException for a malformed address.
            final BluetoothDevice d = aBluetoothAdapter.getRemoteDevice(address);
            if (d == null) {
                Log.w(TAG, "Device not found. Unable to connect.");
                return false;
            }
            // We want to directly connect to the device, so we are setting the autoConnect parameter to false.
            aBluetoothGatt = d.connectGatt(ctx, false, aGattCallback);
            Log.d(TAG, "Trying to create a new connection.");
            // The address is recorded and persisted as soon as the connection attempt starts; the
            // outcome arrives later in aGattCallback.
            aConnectedBluetoothDeviceAddress = address;
            BluetoothControllerSimple.writeLastDeviceAddressToPrefs(ctx, address);
            aFlags |= FLAG_CONNECTING;
            // True means only that a connection attempt was started, not that the device is
            // connected.
            return true;
        }

        return false;
    }

    /*
     * Connect to the GATT server hosted on the BLE device. The GATT API will return the connection
     * result through the {@code GattCallback} callback
     */
    public boolean connectWithDevice(
            @NonNull final Context ctx,
            @NonNull final BluetoothDevice device) {

        if ((aFlags & FLAG_INITIALIZED) == 0) {
            throw new IllegalStateException("Need to call initialize first.");
        }

        // Only a timed scan is stopped before connecting; an unlimited scan keeps running while
        // the connection is set up.
        if ((aFlags & FLAG_SCAN_TIME_INFINITE) == 0 && (aFlags & FLAG_SCANNING) != 0) {
            scanDevices(false, false, null);
        }

        return connectWithAddress(ctx, device.getAddress());
    }

    // ============================================================================
    // GATT
    // ============================================================================

    private final BluetoothGattCallback aGattCallback = new BluetoothGattCallback() {
        // Android delivers these GATT callbacks on a binder thread, not the main thread, so they
        // change aFlags alongside the public methods.
        @Override
        public void onConnectionStateChange(
                final BluetoothGatt gatt,
                final int status,
                final int newState
        ) {
            // The following code depends on that we never connect to multiple GATT servers
            // So check if we are talking to the right one:
            if (aBluetoothGatt != gatt) {
                Log.e(TAG, "Error! Wrong GATT Server! The GATT server for which we get the state change is not the GATT server we are connected to!");
                return;
            }

            // The device is read before close(), which sets aBluetoothGatt to null.
            final BluetoothDevice device = aBluetoothGatt.getDevice();

            // On connect, the flags, notification and controller are updated, then service
            // discovery starts. The configuration chain continues from onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                aFlags |= FLAG_CONNECTED;
                aFlags &= ~FLAG_CONNECTING;
                aFlags &= ~FLAG_DISCONNECTED;
                mNotificationManager.notify(NOTIFICATION_ID, getNotification(mContext, "Service aktiv"));
                BluetoothControllerSimple.onConnectionStateChanged(device, true);
                // Attempts to discover services after successful connection.
                aBluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The notification and controller are updated before close, because close sets
                // aBluetoothGatt to null. Intermediate states such as connecting or disconnecting
                // are ignored.
                mNotificationManager.notify(NOTIFICATION_ID, getNotification(mContext, "Service inaktiv"));
                BluetoothControllerSimple.onConnectionStateChanged(device, false);
                close();
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            if (aBluetoothGatt != gatt) {
                Log.e(TAG, "Error, onServicesDiscovered(...) callback from wrong gatt server");
                return;
            }
            // If discovery fails, the connection stays open but configuration never starts.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handleGattServerConnectedVBTTN();
            }
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt,
                                         final BluetoothGattCharacteristic characteristic,
                                         final int status) {
            // Only successful reads from the current GATT are passed on.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (aBluetoothGatt != gatt) {
                    Log.e(TAG, "Error, onCharacteristicRead(...) callback from wrong gatt server");
                    return;
                }
                handleCharacteristicRead(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic) {
            // Notifications carry no status, so every change from the current GATT reaches
            // handleCharacteristicChanged.
            if (aBluetoothGatt != gatt) {
                Log.e(TAG, "Error, onCharacteristicChanged(...) callback received from wrong gatt server");
                return;
            }
            handleCharacteristicChanged(characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            // Only successful writes advance the configuration. A failed write ends the chain with
            // its step flag still clear.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (aBluetoothGatt != gatt) {
                    Log.e(TAG, "Error, onCharacteristicWrite(...) callback received from wrong gatt server");
                    return;
                }
                handleCharacteristicWrite(characteristic);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (aBluetoothGatt != gatt) {
                    Log.e(TAG, "Error, onDescriptorRead(...) callback received from wrong gatt server");
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A successful descriptor write from the current GATT may complete the last
            // configuration step.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (aBluetoothGatt != gatt) {
                    Log.e(TAG, "Error, onDescriptorWrite(...) callback received from wrong gatt server");
                    return;
                }
                handleDescriptorWrite(descriptor);
            }
        }
    };

    // ============================================================================
    // GATT-Handling
    // ============================================================================

    /*
     * vbttn specific GATT Service UUID
     */
    private static final String VSN_GATT_SERVICE_UUID = "fffffff0-00f7-4000-b000-000000000000";

    /*
     * vbttn specific characteristics
     */
    private static final String VBTTN_CHARACTERISTIC_DETECTION_CONFIG_UUID = "FFFFFFF2-00F7-4000-B000-000000000000";
    private static final String VBTTN_CHARACTERISTIC_DETECTION_NOTIFY_UUID = "FFFFFFF4-00F7-4000-B000-000000000000";
    private static final String VBTTN_CHARACTERISTIC_VERIFICATION_UUID = "FFFFFFF5-00F7-4000-B000-000000000000";

    /*
     * DEFAULT GATT-Descriptor
     * For set notification on characteristic change
     */
    private static final String DEFAULT_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    /*
     * This is what happens if the ble gatt server is there and all services are discovered
     * On success this method will handle a vbttn connection, one configuration step per call
     */
    private void handleGattServerConnectedVBTTN() {
        // Runs after discovery and again after each successful configuration write, issuing one
        // GATT operation per call because Android's BluetoothGatt does not queue requests. With no
        // step flags set it writes the verification key; after 0x100 is set, the detection config;
        // after 0x200, the notification descriptor; after 0x400, nothing.
        if (aBluetoothGatt != null) {
            final List<BluetoothGattService> serviceList = aBluetoothGatt.getServices();
            if (serviceList != null) {
                for (final BluetoothGattService s : serviceList) {
                    // Compared case-insensitively, because UUID.toString yields lowercase while
                    // the characteristic constants are uppercase.
                    if (s.getUuid().toString().equalsIgnoreCase(VSN_GATT_SERVICE_UUID)) {
                        /*
                         * The verification is the first step, followed by the detection
                         * configuration and the detection notification
                         */
                        if ((aFlags & FLAG_SET_VERIFICATION_DONE) == 0) {
                            setVerificationKey(s);
                        } else if ((aFlags & FLAG_SET_DETECTION_CONFIG_DONE) == 0) {
                            setDetectionConfiguration(s);
                        } else if ((aFlags & FLAG_SET_DETECTION_NOTIFICATION_DONE) == 0) {
                            setDetectionNotification(s);
                        }
                        // Returns at the first matching service, so only one step runs per call.
                        return;
                    }
                }
            }
        }
    }


    /*
     * Send initial verification key to the BLE device so it knows it can talk to us
     */
    private boolean setVerificationKey(@NonNull final BluetoothGattService vsnService) {
        if (aBluetoothGatt != null) {
            final BluetoothGattCharacteristic chara =
                    getCharacteristicWithUUID(vsnService, VBTTN_CHARACTERISTIC_VERIFICATION_UUID);
            if (chara != null) {
                final int charaProp = chara.getProperties();
                // Requires PROPERTY_WRITE. Otherwise it logs and returns false, and the connection
                // stays up with configuration stalled.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                    // Colons are removed before conversion, so the bytes written come from the hex
                    // pairs alone.
                    final byte[] ba = Helper.hexStringToByteArray(VBTTN_VERIFICATION_KEY.replaceAll(":", ""));
                    chara.setValue(ba);

                    // True means the write was queued. Its completion reaches
                    // handleCharacteristicWrite, which sets FLAG_SET_VERIFICATION_DONE and starts
                    // the next step.
                    if (aBluetoothGatt.writeCharacteristic(chara)) {
                        return true;
                    } else {
                        Log.e(TAG, "Initializing Characteristic write operation for set verification key failed");
                    }
                } else {
                    Log.e(TAG, "Characteristic for verification not writeable");
                }
            } else {
                Log.e(TAG, "No characteristic with uuid: " + VBTTN_CHARACTERISTIC_VERIFICATION_UUID + " (Verification) found on service with uuid: " + vsnService.getUuid().toString());
            }
        } else {
            Log.e(TAG, "No Gatt server available");
        }
        return false;
    }

    /*
     * Send the configuration to the BLE device.
     */
    private boolean setDetectionConfiguration(@NonNull final BluetoothGattService vsnService) {
        if (aBluetoothGatt != null) {
            final BluetoothGattCharacteristic chara = getCharacteristicWithUUID(vsnService,
                    VBTTN_CHARACTERISTIC_DETECTION_CONFIG_UUID);
            if (chara != null) {
                final int charaProp = chara.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                    // A single byte of value 1 is written as the detection configuration;
                    // handleCharacteristicWrite then sets FLAG_SET_DETECTION_CONFIG_DONE.
                    final byte[] data = {1};
                    chara.setValue(data);
                    if (aBluetoothGatt.writeCharacteristic(chara)) {
                        return true;
                    } else {
                        Log.e(TAG, "Initializing Characteristic write operation for detection configuration failed");
                    }
                } else {
                    Log.e(TAG, "Characteristic for detection configuration not writeable");
                }
            } else {
                Log.e(TAG, "No characteristic with uuid: " + VBTTN_CHARACTERISTIC_DETECTION_CONFIG_UUID + " (Detection Configuration) found on service with uuid: " + vsnService.getUuid().toString());
            }
        } else {
            Log.e(TAG, "No Gatt server available");
        }
        return false;
    }

    /*
     * Send the configuration that we need notification to the BLE device
     */
    private boolean setDetectionNotification(@NonNull final BluetoothGattService vsnService) {
        if (aBluetoothGatt != null) {
            final BluetoothGattCharacteristic chara =
                    getCharacteristicWithUUID(vsnService, VBTTN_CHARACTERISTIC_DETECTION_NOTIFY_UUID);
            if (chara != null) {
                final int charaProp = chara.getProperties();
                // The notify characteristic must advertise PROPERTY_NOTIFY; a write property is
                // not needed here.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    // Enable notifications on the device via the default descriptor, then
                    // call setCharacteristicNotification to be notified locally about changes (button pushes)
                    final BluetoothGattDescriptor descriptor = chara.getDescriptor(UUID.fromString(DEFAULT_DESCRIPTOR_UUID));
                    // The value is written to the standard Client Characteristic Configuration
                    // descriptor, which tells the device to send notifications.
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // The remote descriptor write is issued first. setCharacteristicNotification
                    // only changes local routing and runs only if that write was queued, because
                    // && short-circuits.
                    if (aBluetoothGatt.writeDescriptor(descriptor) &&
                            aBluetoothGatt.setCharacteristicNotification(chara, true)) {
                        return true;
                    } else {
                        Log.e(TAG, "Initializing set notification operation failed");
                    }
                } else {
                    Log.e(TAG, "Characteristic for detection notification do not support notification");
                }
            } else {
                Log.e(TAG, "No characteristic with uuid: " + VBTTN_CHARACTERISTIC_DETECTION_NOTIFY_UUID + " (Detection Notification) found on service with uuid: " + vsnService.getUuid().toString());
            }
        } else {
            Log.e(TAG, "No Gatt server available");
        }
        return false;
    }

    /*
     * Get a characteristic on the service with the given uuid. Null if no characteristic with that
     * uuid is found
     */
    private BluetoothGattCharacteristic getCharacteristicWithUUID(
            @NonNull final BluetoothGattService vsnService,
            @Nullable final String uuid) {
        // A null or invalid uuid is logged and yields null. If several characteristics share a
        // UUID, the first one in list order wins.
        if (Helper.ensureValidString(uuid)) {
            final List<BluetoothGattCharacteristic> gattCharacteristics = vsnService.getCharacteristics();
            if (gattCharacteristics != null) {
                for (final BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                    if (characteristic.getUuid().toString().equalsIgnoreCase(uuid)) {
                        return characteristic;
                    }
                }
            } else {
                Log.e(TAG, "No Characteristics for service: " + vsnService.getUuid().toString());
            }
        } else {
            Log.e(TAG, "Invalid uuid");
        }
        return null;
    }


    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    private boolean requestCharacteristicRead(@NonNull final BluetoothGattCharacteristic characteristic) {
        // Returns false when there is no adapter or no GATT; otherwise it returns whether the read
        // could be queued.
        if (aBluetoothAdapter == null || aBluetoothGatt == null) {
            Log.e(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        return aBluetoothGatt.readCharacteristic(characteristic);
    }

    private void handleCharacteristicChanged(final BluetoothGattCharacteristic chara) {
        // Only the notify characteristic is handled. Its first byte is read at offset 0 as an
        // unsigned 8-bit value.
        if (chara != null && chara.getUuid().toString().equalsIgnoreCase(VBTTN_CHARACTERISTIC_DETECTION_NOTIFY_UUID)) {
            final int keyValue = chara.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            // For example, a notification whose first byte is 0x01 yields 1 and reports a button
            // press. Values 0, 3, 4 and 5 are accepted without action, and any other value is
            // logged as unknown.
            switch (keyValue) {
                case 0:
                    break;
                case 1:
                    BluetoothControllerSimple.onButtonPressDetected();
                    break;
                case 3:
                    break;
                case 4:
                    break;
                case 5:
                    break;
                default:
                    Log.w(TAG, "Unknown value for characteristic change found on characteristic: " + chara.getUuid().toString());
                    break;
            }
        }
    }

    private void handleCharacteristicRead(final BluetoothGattCharacteristic chara) {
    }

    private void handleCharacteristicWrite(final BluetoothGattCharacteristic chara) {
        // Each recognised write sets its step flag and then calls handleGattServerConnectedVBTTN
        // again. The verification write thus triggers the detection-config write, which in turn
        // triggers the notification setup.
        if (chara != null) {
            if (chara.getUuid().toString().equalsIgnoreCase(VBTTN_CHARACTERISTIC_VERIFICATION_UUID)) {
                aFlags |= FLAG_SET_VERIFICATION_DONE;
                handleGattServerConnectedVBTTN();
            } else if (chara.getUuid().toString().equalsIgnoreCase(VBTTN_CHARACTERISTIC_DETECTION_CONFIG_UUID)) {
                aFlags |= FLAG_SET_DETECTION_CONFIG_DONE;
                handleGattServerConnectedVBTTN();
            } else {
                Log.w(TAG, "handleCharacteristicWrite(...), Unknown characteristic found, uuid: " + chara.getUuid().toString());
            }
        }
    }

    private void handleDescriptorWrite(final BluetoothGattDescriptor descriptor) {
        // Only a descriptor whose owning characteristic is the notify characteristic completes the
        // last step; other descriptor writes are ignored.
        if (descriptor != null && descriptor.getCharacteristic() != null && descriptor.getCharacteristic().getUuid().toString().equalsIgnoreCase(VBTTN_CHARACTERISTIC_DETECTION_NOTIFY_UUID)) {
            aFlags |= FLAG_SET_DETECTION_NOTIFICATION_DONE;
        }
    }

    @Nullable
    public BluetoothDevice getCurrentConnectedDevice() {
        // Returns the GATT's device from the moment connectGatt is called, so it can be non-null
        // while the connection is still being made.
        if (aBluetoothGatt != null) {
            return aBluetoothGatt.getDevice();
        }
        return null;
    }
}
