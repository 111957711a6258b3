package de.evlator.bahn_base.app;

import android.app.Activity;
import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import de.evlator.bahn_base.R;
import de.evlator.graphics.BitmapCache;
import de.evlator.player_library.io.FileManager;
import de.evlator.model.session.BluetoothControllerSimple;
import de.evlator.model.session.DJ;
import de.evlator.model.session.IVAlrtButtonBLeObserver;
import de.evlator.model.session.Session;
import de.evlator.model.session.SessionHandler;
import de.evlator.net.WifiStatusTracker;
import de.evlator.player_library.net.http.HttpClient;
import de.evlator.player_library.util.Log;
import de.evlator.ui.dialog.AlarmSendConfirmDialog;
import de.evlator.utils.Helper;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

/**
 * Holds app-wide static state, counts started activities, and reacts to Bluetooth alarm button
 * presses and to emergency call results.
 */
public class Application extends android.app.Application implements IVAlrtButtonBLeObserver, SessionHandler.EmergencyCallListener {

	//
	// Constants
	//

	private final static String PROP_LANGUAGE = "prop_language";

	// per application
	private final static String PREF = "preferences_application";

	//
	// STATIC VARIABLES
	//

	// is there a restart request pending on resume? This allows to trigger exit on the first resume() called
	private static boolean sRestartRequestedOnResume = false;

	// the application instance
	private static Application sInstance;

	// the last connected Wifi SSID
	private static String sLastConnectedWifiSSID = null;

	// system language check
	private static boolean sSystemLanguageChanged;

	// keep track of activity visibility
	private static int sActivityCount = 0;

	// indicate whether a restart on resume was requested
	private static boolean sRestartRequestedOnResumePending = false;

	// splash screen indicator
	private static boolean sSplashFired = false;

	// bitmap cache
	private static BitmapCache sBitmapCache;

	//
	// unstatic variables
	//

	// the activity instance
	private android.app.Activity aActivity;

	/**
	 * Null until onCreate has run.
	 */
	public static Application getInstance ()
	{
		return sInstance;
	}

	/**
	 * sInstance is set before super.onCreate and before any other setup, so static accessors
	 * already work during initialization.
	 */
	@Override
	public void onCreate ()
	{
		// reduce logging by default
		Log.LOGLEVEL_MINIMUM = Log.WARN;

		// remember the application to be able to provide static access to this instance
		sInstance = this;

		// reset splash screen indicator
		sSplashFired = false;

		// set check for first resume() after this callback to trigger exit of the activity if requested
		sRestartRequestedOnResume = true;

		// call super implementation
		super.onCreate();

		// initialize the crashlytics framework (if desired)
		if ( getResources().getBoolean(R.bool.use_crashlytics) )
		{
			// Any failure here, such as manifest meta data with no entries, is swallowed and
			// Crashlytics stays off.
			try {
				// first of all, get the meta data from the manifest
				final PackageManager pkgManager = getPackageManager();
				final ApplicationInfo appInfo = pkgManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				final Bundle bundle = appInfo.metaData;

				// now, check for the required key and activate crashlytics only if key not null and of reasonable length
				final String key = bundle.getString("io.fabric.ApiKey");
				// A key that is missing or only whitespace leaves Crashlytics disabled.
				if ( (key != null) && (TextUtils.getTrimmedLength(key) > 0) )
					Fabric.with(this, new Crashlytics());
			} catch ( Throwable err ) {}
		}

		// initialize the tracker
		Tracker.initialize(this);

		// update or create language preferences
		setLanguageIfNeeded(this, Locale.getDefault().getLanguage(), false, true);

		// init wifi status detection and gather current SSID
		sLastConnectedWifiSSID = WifiStatusTracker.getWifiSSID(this);

		// prepare http client resources
		HttpClient.prepare(this, true);

		// prepare the file manager
		FileManager.prepareInstance(this);

		// The cache is tied to the main looper.
		sBitmapCache = BitmapCache.getInstance(getResources(), getMainLooper());

		// initialize session handler
		SessionHandler.initialize(this);


		// does this release have a bluetooth button available and is the feature enabled via preferences?
		final SharedPreferences alarmPreferences = getSharedPreferences(AlarmButtonFragment.PREFERENCES_ALARM, Context.MODE_PRIVATE);
		// Defaults to false, so the Bluetooth button stays off until the preference has been saved
		// as on.
		final boolean isAlarmOn = alarmPreferences.getBoolean(AlarmButtonFragment.PROP_ALARM_ON, false);
		if(getResources().getBoolean(R.bool.useBluetoothAlarmButton) && isAlarmOn) {
			initBluetoothController();
		}

		// init DJ
		DJ.initialize(this);

		// register activity lifecycle callbacks if supported
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			// Below API 14 no callbacks are registered, so sActivityCount and aActivity are never
			// updated.
			registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
				@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
				@Override public void onActivityStarted(Activity activity) {
					onActivityStart(activity);
				}
				@Override public void onActivityResumed(Activity activity) {}
				@Override public void onActivityPaused(Activity activity) {}
				@Override public void onActivityStopped(Activity activity) {
					onActivityStop(activity);
				}
				@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
				@Override public void onActivityDestroyed(Activity activity) {}
			} );
		}
	}

	/**
	 * Must be paired with endBluetoothController, which also removes this listener.
	 */
	public void initBluetoothController() {
		BluetoothControllerSimple.initialize(this);
		BluetoothControllerSimple.addScanListener(this);
	}

	public void endBluetoothController() {
		BluetoothControllerSimple.reset(this);
		BluetoothControllerSimple.removeScanListener(this);
	}


	/**
	 * Counts down started activities. When the count reaches 0, the app is treated as closed
	 * unless the stop is part of an activity relaunch. A stop at count 0 is only logged, so the
	 * count never goes negative.
	 */
	private void onActivityStop (final Activity activity)
	{
		// reduce activity count
		if ( sActivityCount == 0 ) {
			Log.w(this, ".onActivityStop() - activity count was zero already!");
		} else if ( --sActivityCount == 0 ) {
			// clear the activity instance provided for popups
			aActivity = null;

			// skip when the activity is only being relaunched
			if ( !isActivityRelaunch() ) {
				// turn a pending restart request into a restart on next resume
				if ( sRestartRequestedOnResumePending ) {
					// reset pending flag
					sRestartRequestedOnResumePending = false;

					// enqueue the restart
					setRequestRestartOnResume(true);
				}

				Tracker.trackScreen("app-close", null);
			}
		}

	    Log.v("Application", "onActivityStop(...), actCount: " + sActivityCount + " act: " + ((aActivity != null) ? aActivity.toString() : "NULL") );
	}

	/**
	 * The post-increment means "app-open" is tracked only on the 0-to-1 transition.
	 */
	private void onActivityStart (final Activity activity)
	{
		// increase activity count
		if ( sActivityCount++ == 0 ) {
			Tracker.trackScreen("app-open", null);
		}

	    // bind the new activity instance
	    aActivity = activity;

	    Log.v("Application", "onActivityStart(...), actCount: " + sActivityCount + " act: " + ((aActivity != null) ? aActivity.toString() : "NULL") );
	}

	/**
	 * Compares last known WiFi SSID with current WiFi SSID.
	 * @param context	to access the WiFi state through
	 * @return true: SSID has changed or new one is connected, false: other wise
	 * NOTE: WiFi SSID is available only when WiFi is connected
	 */
	public static boolean refreshWifiSSID (final @NonNull Context context)
	{
		// return code
		boolean bWifiSSIDChanged = false;

		// time to re-check
		@Nullable String	wifiSSID = WifiStatusTracker.getWifiSSID(context);

		// check for valid SSID and if different from current one, update our static variable
		if ( (wifiSSID != null) && (!wifiSSID.equals(sLastConnectedWifiSSID)) )
		{
			// A null SSID (no Wi-Fi connection) keeps the last known one, so reconnecting to the
			// same network reports no change.
			sLastConnectedWifiSSID = wifiSSID;

			bWifiSSIDChanged = true;
		}

		return bWifiSSIDChanged;
	}

	/**
	 * get the language for the user
	 * @param ctx: the context instance
	 * @return the language stored in prefs or the system language as default
	 */
	public static @NonNull String getLanguage (final @NonNull Context ctx) {
		// Used only when no language has been stored yet.
		final String defLanguage = Locale.getDefault().getLanguage();
		final SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		return sp.getString(PROP_LANGUAGE, defLanguage);
	}

	/**
	 * Check and set language to preferences if language changed
	 * @param ctx: application context
	 * @param language with current language
	 * @param recreate: should the activity be recreated?
	 * @param creation: call from onCreate method
	 */
	public static @Nullable void setLanguageIfNeeded (final @NonNull Context ctx, final @NonNull String language, boolean recreate, boolean creation)
	{
		// get shared preferences
		final SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		if (sp != null) {
			try {
				// check for nullable language
				String oldLanguage = sp.getString(PROP_LANGUAGE, null);
				// compare languages: if null or different -> set new language to preferences
				if (oldLanguage == null || !oldLanguage.equalsIgnoreCase(language)) {
					// During onCreate, a language is written only when none is stored, so a saved
					// choice survives a change of the system locale. Otherwise it always
					// overwrites. The comparison ignores case, so "DE" against "de" writes
					// nothing.
					if ( (creation && oldLanguage == null) || !creation) {
						sp.edit().putString(PROP_LANGUAGE, language).apply();
					}
					// restart the main activity if requested
					if (recreate && ctx instanceof MainActivity) {
						((MainActivity) ctx).restartActivity();
					}
				}
			}
			catch (Throwable t) {
				Log.e(Application.class, t);
			}
		}
	}

	/**
	 * Get system language change trigger value
	 * @return true if changed
	 */
	public static boolean hasSystemLanguageChanged() {
		return sSystemLanguageChanged;
	}

	/**
	 * set system language change trigger value
	 * @param hasChanged to set
	 */
	public static void setSystemLanguageHasChanged(boolean hasChanged) {
		sSystemLanguageChanged = hasChanged;
	}

	/**
	 * Null if called before onCreate, despite the annotation.
	 */
	public static @NonNull BitmapCache getBitmapCache ()
	{
		return sBitmapCache;
	}

	/**
	 * The button press starts the emergency call with this application as the result listener.
	 */
	@Override
	public void onButtonPressDetected()
	{
		// prepare emergency call with response callback into this application
		SessionHandler.doEmergencyCall(this);
	}

	@Override
	public void onEmergencyCallSuccess() {
		// A dialog needs the started activity. aActivity is null once the last activity stopped,
		// so the result falls back to a notification and a toast.
		if (aActivity != null) {
			AlarmSendConfirmDialog.Builder sendConfirmBuilder = new AlarmSendConfirmDialog.Builder(this.aActivity);
			sendConfirmBuilder.setSuccessStatus(true);
			AlarmSendConfirmDialog sendConfirmDialog = sendConfirmBuilder.create();
			sendConfirmDialog.show();
		}
		else {
			fireEmergencyCallNotification(true);
			Toast.makeText(this, Session.getLocalizedString(this, "PIT_ALARMCALL_SUCCESS"), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onEmergencyCallFailed(@Nullable String error) {
		if (aActivity != null) {
			AlarmSendConfirmDialog.Builder sendConfirmBuilder = new AlarmSendConfirmDialog.Builder(this.aActivity);
			sendConfirmBuilder.setSuccessStatus(false);
			AlarmSendConfirmDialog sendConfirmDialog = sendConfirmBuilder.create();
			sendConfirmDialog.show();
		}
		else {
			fireEmergencyCallNotification(false);
			Toast.makeText(this, Session.getLocalizedString(this, "PIT_ALARMCALL_FAILURE"), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Scan and connection-state events are ignored; only button presses are acted on.
	 */
	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

	}

	@Override
	public void onConnectionStateChanged(BluetoothDevice gatt, boolean isConnected) {

	}

	/**
	 * The fixed id 1 makes each emergency call notification replace the previous one.
	 * AlarmReceiver ids start at 2, so the two do not collide.
	 */
	private void fireEmergencyCallNotification(boolean isSuccess) {
		final String ticker = Session.getLocalizedString(this, "PIT_NOTRUF");
		// get message string from session, fallback to app resources

		final String message =
		Helper.selectNotEmpty(Session.getLocalizedString(this, isSuccess ? "PIT_ALARMCALL_SUCCESS" : "PIT_ALARMCALL_FAILURE"),
								getString(isSuccess ? R.string.textNotificationEmergencyCallSuccess : R.string.textNotificationEmergencyCallFailed));

		// get notification manager
		final NotificationManagerCompat mgr = NotificationManagerCompat.from(this);
		// prepare notification
		final NotificationCompat.Builder notificationBuilder =
		new NotificationCompat.Builder(this).
			setSmallIcon(R.drawable.ic_stat_notify_emergency_call).
			setTicker(ticker).
			setColor(ContextCompat.getColor(this, R.color.notificationBackgroundColor)).
			setContentTitle(getString(R.string.app_name)).
			setContentText(message).
			setCategory(NotificationCompat.CATEGORY_ALARM).
			setAutoCancel(true).
			setDefaults(0);
		// fire notification
		int dflt = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND;
		// Starts with lights, vibration and sound and drops lights, then vibration, then sound after
		// each failed notify.
		while (true) {
			try {
				// use default notification flags
				mgr.notify(1, notificationBuilder.setDefaults(dflt).build());
				break;
			} catch (Throwable err) {
				err.printStackTrace();
				// disable some bits
				if (dflt == 0) {
					break;
				} else if ((dflt & Notification.DEFAULT_LIGHTS) != 0) {
					dflt &= ~Notification.DEFAULT_LIGHTS;
				} else if ((dflt & Notification.DEFAULT_VIBRATE) != 0) {
					dflt &= ~Notification.DEFAULT_VIBRATE;
				} else if ((dflt & Notification.DEFAULT_SOUND) != 0) {
					dflt &= ~Notification.DEFAULT_SOUND;
				}
			}
		} // while
	}

	/**
	 * False when the login flag was never stored.
	 */
	public static boolean isLoggedIn(@NonNull Context ctx) {
		SharedPreferences loginPreference = ctx.getSharedPreferences(LoginFragment.PREFERENCES_LOGIN, Context.MODE_PRIVATE);

		return loginPreference.getBoolean(LoginFragment.PROP_HAS_LOGIN, false);
	}

	/**
	 * Set restart request pending for restart on further application start
	 *
	 * @param requestPending: flag if restart on resume is pending
	 */
	public static void setRestartRequestedOnResumePending(boolean requestPending) {
		// set the restart pending state
		sRestartRequestedOnResumePending = requestPending;
	}

	/**
	 * Set restart request. If requested it will be handled with next resume.
	 *
	 * @param request: set or reset the flag for restart on next resume
	 */
	public static void setRequestRestartOnResume(boolean request) {
		// in a restart case, mark the splash screen as not fired yet
		if ( request )
		{
			// A restart makes the splash screen eligible to show again.
			sSplashFired = false;
		}

		// enqueue the restart
		sRestartRequestedOnResume = request;
	}

	public static boolean isRestartOnResumeRequested() {
		return sRestartRequestedOnResume;
	}

	public static int getActivityCount() {
		return sActivityCount;
	}

	public @NonNull android.content.Intent getMainActivityIntent (final @NonNull Context ctx)
	{
		// Derived applications must override this; the base version always throws.
		throw new RuntimeException("Method needs to be implemented in derived class");
	}

	public static boolean wasSplashFired ()
	{
		return sSplashFired;
	}

	public static void setSplashFired (final boolean bFired)
	{
		// set only on change
		if ( sSplashFired != bFired ) {
			sSplashFired = bFired;
		}
	}

	/**
	 * Detects a relaunch, such as after a configuration change, by looking for
	 * ActivityThread.handleRelaunchActivity on the current stack. This only works when called
	 * synchronously from a lifecycle callback.
	 */
	@MainThread
	private static boolean isActivityRelaunch ()
	{
		// get current stack on main thread
		final StackTraceElement[] stackTrace = java.lang.Thread.currentThread().getStackTrace();

		// null check
		if ( (stackTrace == null) || (stackTrace.length == 0) ) {
			return false;
		}

		// search stacktrace for ActivityThread.handleRelaunchActivity function call
		for ( final StackTraceElement element : stackTrace ) {
			if ( "android.app.ActivityThread".equals(element.getClassName())
					&& "handleRelaunchActivity".equals(element.getMethodName()) ) {
				return true;
			}
		}

		return false;
	}
}
