/*
 * Runs a screen with an on/off switch for an alarm feature and, while it is on, a Bluetooth LE
 * device list and connection indicator. The switch state is kept in the private SharedPreferences
 * file under PROP_ALARM_ON and drives a fade overlay, the enable-Bluetooth prompt and the start or
 * end of the application's Bluetooth controller. onViewCreated binds the views and listeners.
 * onStart and onStop register and remove this fragment with BluetoothStatusTracker and
 * BluetoothControllerSimple, whose callbacks may arrive on other threads and are posted to the
 * view before touching widgets. refresh() recomputes the status bar and the connected-device
 * indicator from the controller's current state.
 */
package de.evlator.bahn_base.app;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;

import de.evlator.bahn_base.R;
import de.evlator.model.BLEDeviceAdapter;
import de.evlator.model.session.BluetoothControllerSimple;
import de.evlator.model.session.BluetoothLeService;
import de.evlator.model.session.IBluetoothLeObserver;
import de.evlator.net.BluetoothStatusTracker;
import de.evlator.net.IBluetoothListener;
import de.evlator.player_library.util.Log;
import de.evlator.ui.FadeFrameLayout;
import de.evlator.ui.Switch;
import de.evlator.ui.TextView;
import de.evlator.ui.dialog.YesNoDialog;
import de.evlator.utils.Helper;

public class AlarmButtonFragment extends AbstractFragment implements IBluetoothLeObserver, IBluetoothListener
{
    public static final String TAG = "FRAGMENT_ALARM_BUTTON";
    public static final String PREFERENCES_ALARM = "preferences_alarm";
    public static final String PROP_ALARM_ON = "prop_alarm_on";
    /**
     * Runtime permission requested before a scan on Android M and later; the grant comes back
     * through onRequestPermissionsResult.
     */
    public static final String PERMISSION_ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    /**
     * Substring a scanned device name must contain to be listed; addDevice drops every other
     * device.
     */
    public static final String VALART_NAME_CHECK = "V.ALRT";

    private static final String[] sLocalizedStringIDs = new String[] {
            "PIT_BLUETOOTH_DISCONNECT",
            "PIT_BLUETOOTH_DISABLED",
            "PIT_BLUETOOTH_ACTIVATE",
            "PIT_BLUETOOTH_AVAILABLE_DEVICES",
            "PIT_BLUETOOTH_SEARCH_FOR_DEVICES"
    };
    /**
     * Kept in the same order as sLocalizedStringIDs, so entry by entry each view lines up with its
     * text key; index 4 is the empty view, which onViewCreated also makes tappable to start a
     * scan.
     */
    private static final int[] sViewIds = new int[] {
            R.id.btn_indicator_disconnect_btn,
            R.id.bluetooth_status_text,
            R.id.bluetooth_status_btn,
            R.id.bluetooth_available_devices,
            R.id.empty_view
    };
    private View aBluetoothStatus;
    private View aConnectionIndicatorBtnDisconnect;
    private TextView aConnectionIndicatorTextName;
    private TextView aConnectionIndicatorTextAddress;
    private ImageView aConnectionIndicatorImage;
    private ListView aBLEDeviceList;
    private BLEDeviceAdapter aBLEDeviceAdapter;
    private View aScanInProgressView;
    /**
     * Limits the enable-Bluetooth dialog to one showing per switched-on period, even though
     * onResume calls checkAndEnableBluetooth on every resume; switching the alarm off resets it.
     */
    private boolean aPermissionActivateBluetoothAlreadyFired = false;

    public static AlarmButtonFragment newInstance()
    {
        return new AlarmButtonFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_alarm_button, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View layout, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(layout, savedInstanceState);

        // The same preferences file is read again in onResume; a missing key counts as alarm off.
        final SharedPreferences sp = getActivity().getSharedPreferences(PREFERENCES_ALARM, Context.MODE_PRIVATE);

        final FadeFrameLayout fadeFrameLayout = layout.findViewById(R.id.alarm_toggle_blend);
        final Switch switchBtn = layout.findViewById(R.id.alarm_btn_switch);

        if (sp.getBoolean(PROP_ALARM_ON, false))
        {
            fadeFrameLayout.hide();
            // the alarm may already be switched on through the shared preferences
            switchBtn.setChecked(true);
        }
        else
        {
            fadeFrameLayout.show();
            switchBtn.setChecked(false);
        }

        // The listener is attached only after the initial setChecked, so restoring the stored
        // state neither starts the controller nor shows the dialog.
        switchBtn.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public <T extends View & Checkable> void onCheckedChanged(T buttonView, boolean isChecked)
            {
                final SharedPreferences.Editor edit = sp.edit();
                final android.app.Application app = getActivity().getApplication();
                // Switching on stores the flag, starts the controller when the application is this
                // app's Application subclass, and then offers to enable Bluetooth.
                if (isChecked)
                {
                    fadeFrameLayout.hide();
                    edit.putBoolean(PROP_ALARM_ON, true);
                    if (app instanceof Application)
                        ((Application) app).initBluetoothController();

                    checkAndEnableBluetooth();
                }
                else
                {
                    fadeFrameLayout.show();
                    clearDevices();
                    // Removing the key has the same effect as storing false, because every read
                    // defaults to false.
                    edit.remove(PROP_ALARM_ON);
                    aPermissionActivateBluetoothAlreadyFired = false;
                    if (app instanceof Application)
                        ((Application) app).endBluetoothController();
                }
                // apply() writes in the background; refresh() then updates the status bar and
                // indicator at once.
                edit.apply();
                refresh();
            }
        });

        aConnectionIndicatorImage = layout.findViewById(R.id.btn_indicator_image);
        aConnectionIndicatorTextName = layout.findViewById(R.id.btn_indicator_text_name);
        aConnectionIndicatorTextAddress = layout.findViewById(R.id.btn_indicator_text_address);
        aConnectionIndicatorBtnDisconnect = layout.findViewById(R.id.btn_indicator_disconnect_btn);
        if (aConnectionIndicatorBtnDisconnect != null)
        {
            aConnectionIndicatorBtnDisconnect.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The indicator is not changed here; it follows the controller's later
                    // onConnectionStateChanged callback.
                    BluetoothControllerSimple.disconnectFromDevice();
                }
            }));
        }

        aBluetoothStatus = layout.findViewById(R.id.bluetooth_status);
        if (aBluetoothStatus != null)
        {
            View v = aBluetoothStatus.findViewById(R.id.bluetooth_status_btn);
            if (v != null)
            {
                v.setOnClickListener((new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // onActivityResult matches the same request code before reconnecting to
                        // the last device.
                        startActivityForResult(BluetoothControllerSimple.getEnableBluetoothIntent(), AbstractActivity.REQUEST_CODE_ENABLE_BLUETOOTH);
                    }
                }));
            }
        }

        aBLEDeviceList = layout.findViewById(R.id.device_container);
        if (aBLEDeviceList != null)
        {
            // The adapter is stored in a field as well, because addDevice and clearDevices feed
            // the same instance that the list shows.
            aBLEDeviceList.setAdapter(aBLEDeviceAdapter = new BLEDeviceAdapter());
            aBLEDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // A tap connects to the device in that row; a null item is ignored.
                    if (aBLEDeviceAdapter != null && aBLEDeviceAdapter.getItem(position) != null)
                    {
                        BluetoothControllerSimple.connectWithDevice(getActivity(), aBLEDeviceAdapter.getItem(position));
                    }
                }
            });
        }

        View v = layout.findViewById(sViewIds[4]);
        if (v != null)
        {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    onBluetoothScanClicked();
                }
            });
        }

        aScanInProgressView = layout.findViewById(R.id.progress_bar);

        fillLocalizedTexts(sViewIds, sLocalizedStringIDs);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // On each resume with the alarm stored as on, the enable prompt is offered again (still
        // only once per on-period), and the screen is refreshed because Bluetooth may have changed
        // while paused.
        final SharedPreferences sp = getActivity().getSharedPreferences(PREFERENCES_ALARM, Context.MODE_PRIVATE);
        boolean alarmState = sp.getBoolean(PROP_ALARM_ON, false);
        if (alarmState)
        {
            checkAndEnableBluetooth();
        }
        refresh();
    }

    private void checkAndEnableBluetooth()
    {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        final Switch switchBtn = getView() != null ? (Switch) getView().findViewById(R.id.alarm_btn_switch) : null;
        // The dialog appears only when there is no adapter or it is off, it has not been shown in
        // this on-period, and BLE is available. The flag is set right after showing, whatever the
        // answer.
        if ((bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) && !aPermissionActivateBluetoothAlreadyFired && BluetoothControllerSimple.isBLEAvailable())
        {
            YesNoDialog.Builder builder = new YesNoDialog.Builder(getActivity());
            builder.setMessage(getLocalizedString("PIT_BLUETOOTH_DISABLED_LONG")).setTitle("Information");
            builder.setPositiveButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int i)
                {
                    try
                    {
                        startActivityForResult(BluetoothControllerSimple.getEnableBluetoothIntent(), AbstractActivity.REQUEST_CODE_ENABLE_BLUETOOTH);
                    }
                    catch (Throwable t)
                    {
                        // Failing to start the system enable activity is only logged; the dialog
                        // has already closed.
                        Log.e(AlarmButtonFragment.this, t.getMessage(), t);
                    }
                }
            });
            builder.setNegativeButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining unchecks the switch, which runs the switch listener's off branch:
                    // the list is cleared, the key removed, the flag reset and the controller
                    // ended.
                    if (switchBtn != null) {
                        switchBtn.setChecked(false);
                    }
                }
            });
            builder.create().show();
            aPermissionActivateBluetoothAlreadyFired = true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful answer to the enable request reconnects the last device; every result
        // still refreshes the status bar.
        if (requestCode == AbstractActivity.REQUEST_CODE_ENABLE_BLUETOOTH && resultCode == Activity.RESULT_OK) {
            BluetoothControllerSimple.connectWithLastDevice(getActivity());
        }
        refresh();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The location request code is the one used in onBluetoothScanClicked; an empty
        // grantResults, as from a cancelled request, counts as denied.
        if (requestCode == AbstractActivity.REQUEST_CODE_PERMISSION_ACCESS_FINE_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            onBluetoothScanClicked();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registered only between onStart and onStop, so no status or scan callbacks reach a
        // stopped fragment; onStop removes both listeners before calling super.
        BluetoothStatusTracker.addListener(getContext(), this);
        BluetoothControllerSimple.addScanListener(this);
    }

    @Override
    public void onStop()
    {
        BluetoothStatusTracker.removeListener(getContext(), this);
        BluetoothControllerSimple.removeScanListener(this);
        super.onStop();
    }

    private void refresh()
    {
        // The status bar, which holds the enable button, is visible only while Bluetooth is off;
        // the visibility left in place is the one set from BluetoothStatusTracker, because that
        // call runs last.
        if (aBluetoothStatus != null)
        {
            aBluetoothStatus.setVisibility(BluetoothControllerSimple.isBluetoothEnabled() ? View.GONE : View.VISIBLE);
            aBluetoothStatus.setVisibility(BluetoothStatusTracker.isBluetoothEnabled(getContext(), true) ? View.GONE : View.VISIBLE);
        }

        // A null device from the controller shows the not-connected state.
        setCurrentConnectedDevice(BluetoothControllerSimple.getCurrentConnectedDevice());
    }

    private void showEmptyView(boolean visible)
    {
        // Does nothing once the fragment's view is gone, so late scan callbacks are harmless.
        View v = getView();
        if (v != null)
        {
            v = v.findViewById(R.id.empty_view);
            if (v != null)
            {
                v.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void backPressed()
    {
        getActivity().onBackPressed();
    }

    private void onBluetoothScanClicked()
    {
        // Old results are cleared before any permission check, so a scan always starts from an
        // empty list.
        clearDevices();

        refresh();

        // Below Android M the location permission is granted at install, so the scan starts
        // without asking.
        if (getActivity().checkCallingOrSelfPermission(PERMISSION_ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            // This listener only switches between the progress bar and the empty view. onScanStop
            // may arrive off the main thread, and then it posts the change to the view; found
            // devices arrive separately through onLeScan.
            BluetoothControllerSimple.scanDevices(true, new BluetoothLeService.BleScanListener(){

                @Override public void onScanStart()
                {
                    showEmptyView(false);
                    if (aScanInProgressView != null)
                        aScanInProgressView.setVisibility(View.VISIBLE);
                }

                @Override public void onScanStop()
                {
                    if (Thread.currentThread() != Looper.getMainLooper().getThread())
                    {
                        View v = getView();
                        if (v != null)
                            v.post(new Runnable() { @Override public void run() {
                                showEmptyView(true);
                                if (aScanInProgressView != null)
                                    aScanInProgressView.setVisibility(View.GONE);
                            }});
                    }
                    else
                    {
                        showEmptyView(true);
                        if (aScanInProgressView != null)
                            aScanInProgressView.setVisibility(View.GONE);
                    }
                }
            });

        }
        else
        {
            // When the system asks for a rationale, an explanation is shown first and the request
            // is made only on confirm. Otherwise the permission is requested directly. A grant
            // reruns this method from onRequestPermissionsResult.
            if (shouldShowRequestPermissionRationale(PERMISSION_ACCESS_FINE_LOCATION))
            {
                final YesNoDialog.Builder builder = new YesNoDialog.Builder(getActivity());
                builder.setTitle("Information");
                builder.setMessage("Die Erlaubnis zum Verwenden Ihres Standortes wird für die Suche nach " +
                                "Bluetooth-Geräten benötigt");
                builder.setPositiveButton(new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(DialogInterface dialog, int which) {
                                                   requestPermissions(new String[]{PERMISSION_ACCESS_FINE_LOCATION},
                                                       AbstractActivity.REQUEST_CODE_PERMISSION_ACCESS_FINE_LOCATION);
                                               }}
                                           );
                builder.setNegativeButton(new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   // DO NOTHING
                               }}
                        );
                builder.create().show();
            }
            else
            {
                requestPermissions(new String[]{PERMISSION_ACCESS_FINE_LOCATION}, AbstractActivity.REQUEST_CODE_PERMISSION_ACCESS_FINE_LOCATION);
            }

        }
    }

    /**
     * Called when bluetooth is enabled
     */
    @Override public void onBluetoothEnabled()
    {
        refresh();
    }

    /**
     * Called when bluetooth is disabled
     */
    @Override public void onBluetoothDisabled()
    {
        // The list is cleared when Bluetooth goes off, and refresh shows the status bar again.
        clearDevices();
        refresh();
    }

    /**
     * A null device means not connected: the name shows the localized not-connected text, the
     * address and the disconnect button are hidden, and the image gets level 0. A device shows its
     * name and address, the image gets level 2, and the disconnect button appears.
     */
    private void setCurrentConnectedDevice(@Nullable BluetoothDevice aCurrentDevice)
    {
        if (aConnectionIndicatorTextName != null)
            aConnectionIndicatorTextName.setText(aCurrentDevice != null ? aCurrentDevice.getName() : getLocalizedString("PIT_BLUETOOTH_NOT_CONNECTED"));
        if (aConnectionIndicatorTextAddress != null)
        {
            aConnectionIndicatorTextAddress.setText(aCurrentDevice != null ? aCurrentDevice.getAddress() : null);
            aConnectionIndicatorTextAddress.setVisibility(aCurrentDevice != null ? View.VISIBLE : View.GONE);
        }
        if (aConnectionIndicatorImage != null)
            aConnectionIndicatorImage.setImageLevel(aCurrentDevice != null ? 2 : 0);

        if (aConnectionIndicatorBtnDisconnect != null)
            aConnectionIndicatorBtnDisconnect.setVisibility(aCurrentDevice != null ? View.VISIBLE : View.GONE);
    }

    @Override public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        // rssi and scanRecord are not used. Off the main thread the result is posted to the view;
        // if the view is already gone, the device is dropped.
        if (Thread.currentThread() != getActivity().getMainLooper().getThread())
        {
            View v = getView();
            if (v != null)
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        addDevice(device);
                    }
                });
        }
        else
        {
            addDevice(device);
        }
    }

    private void addDevice(final BluetoothDevice device)
    {
        // Filter example: a device with a null or invalid name, or a name without "V.ALRT", is
        // dropped before reaching the adapter. The thread is checked again here, so this method
        // can be called from any thread.
        if (device != null && Helper.ensureValidString(device.getName()) && device.getName().contains(VALART_NAME_CHECK)) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                if (aBLEDeviceAdapter != null)
                    aBLEDeviceAdapter.addDevice(device);
            } else {
                View v1 = getView();
                if (v1 != null)
                    v1.post(new Runnable() {
                        @Override
                        public void run() {
                            if (aBLEDeviceAdapter != null)
                                aBLEDeviceAdapter.addDevice(device);
                        }
                    });
            }
        }
    }

    private void clearDevices() {
        // Assumes onViewCreated created the adapter, which happens only when the layout has the
        // device list.
        aBLEDeviceAdapter.clearDevices();
    }

    @Override public void onConnectionStateChanged(final BluetoothDevice device, final boolean connected)
    {
        // Off the main thread, the method reposts itself to the view, so the second run takes the
        // else branch. A disconnect passes null and resets the indicator.
        if (Thread.currentThread() != Looper.getMainLooper().getThread())
        {
            View view = getView();
            if (view != null)
                view.post(new Runnable() {
                    @Override public void run() {
                        onConnectionStateChanged(device, connected);
                    }
                });
        }
        else
        {
            setCurrentConnectedDevice(connected ? device : null);
        }
    }
}
