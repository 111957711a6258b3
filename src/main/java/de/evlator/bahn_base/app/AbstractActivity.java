/*
 * Base activity that restarts the app through SplashActivity when the Wi-Fi network changes.
 * Subclasses must implement checkSplashFired, which runs right after super.onCreate. onStart
 * registers the activity with NetworkStatusTracker and onDestroy removes it, so network callbacks
 * arrive only between them. When the SSID changes and Application reports an activity count of
 * zero, the restart is deferred through an Application flag that onResume checks; otherwise it
 * happens at once. A required restart reported by SessionHandler also ends in restartApp.
 */
package de.evlator.bahn_base.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import de.evlator.model.session.SessionHandler;
import de.evlator.player_library.net.INetworkListener;
import de.evlator.player_library.net.NetworkStatusTracker;
import de.evlator.player_library.util.Log;
import de.evlator.ui.dialog.NetworkDownDialog;

/**
 * Absrakte Klasse, von der alle <i>productive</i> Activities in dieser Applikation ableiten <strong>sollten</strong>.
 * Umsetzung des Verhaltens der App wenn die Verbindung, also das WLAN verloren wurde (onNetworkDown:) / wieder
 * gefunden wurde (onNetworkUp:).
 */
public abstract class AbstractActivity extends AppCompatActivity implements
        INetworkListener,
        SessionHandler.RestartCheckListener {

    public static int REQUEST_CODE_MAX = 2;
    public static final int REQUEST_CODE_ENABLE_BLUETOOTH = 1;
    public static final int REQUEST_CODE_PERMISSION_ACCESS_FINE_LOCATION = 2;

    protected abstract void checkSplashFired();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkSplashFired();
    }

    @Override
    protected void onStart() {
        // The session check runs before super.onStart, and only when Application's activity count
        // is zero and this is not SplashActivity. A required restart comes back through
        // onRestartRequired.
        if (Application.getActivityCount() == 0 && !(this instanceof SplashActivity)) {
            SessionHandler.doRestartRequiredCheck(this); // nicht bei der Start-Activity
        }
        super.onStart();

        NetworkStatusTracker.addListener(this, this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        NetworkStatusTracker.removeListener(this, this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Application.isRestartOnResumeRequested()) {
            restartApp();
        }
    }

    /**
     * Verbindung wurde wieder hergestellt
     */
    @Override
    public void onNetworkUp() {
        Log.v(this, "onNetworkUp(...)");
        // A true result restarts the app, now or later; false leaves this activity as it is.
        boolean wlanChanged = Application.refreshWifiSSID(this);
        if (wlanChanged) { // nur falls das WLAN geändert wurde
            if (Application.getActivityCount() == 0) {
                // With an activity count of zero the restart is deferred: the next onResume sees
                // the flag and calls restartApp.
                Application.setRequestRestartOnResume(true);
            } else {
                restartApp();
            }
        }
    }

    /**
     * Verbindung wurde verloren, d.h. WLAN nicht verbunden.
     */
    @Override
    public void onNetworkDown() {

        Log.v(this, "onNetworkDown(...)");
    }

    public void handleNetworkDown() {

        NetworkDownDialog alertDialog = new NetworkDownDialog.Builder(this)
                .setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button closes the dialog only when the network is up again;
                        // otherwise the dialog stays open.
                        if (NetworkStatusTracker.isNetworkUp(AbstractActivity.this)) { // nochmal prüfen
                            dialog.cancel();
                            restartActivity();
                        }
                    }
                })
                .create();
        alertDialog.show();
    }

    public void restartActivity() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    public void restartApp() {
        // The flag is cleared first so the next onResume does not restart the app a second time.
        Application.setRequestRestartOnResume(false);

        Intent intent = new Intent(this, SplashActivity.class);
        finish();
        startActivity(intent);
    }

    /**
     * {@link SessionHandler.RestartCheckListener#onRestartRequired()}
     */
    @Override
    public void onRestartRequired() {
        restartApp();
    }

}
