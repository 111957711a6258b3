/*
 * Runs the app's server requests (app data, info flap data, translations, language switcher, an
 * environment check, an emergency call and a repeating pulse) on one background HandlerThread and
 * delivers their results on the main thread. Each public entry point wraps its listener in a small
 * holder object and posts it to the background handler. There a handle method makes a blocking
 * HttpClient call, fills the holder's out fields and posts a success or failure message to the
 * foreground handler, which calls the listener. Request URLs live in static fields, built from
 * string resources by setDefaultUrls or pointed at a resolved host by adjustUrls; both threads
 * share these fields and the developer and operator flags. initialize must run first, because the
 * request methods rely on the context and handlers it creates.
 */
package de.evlator.model.session;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import de.evlator.bahn_base.R;
import de.evlator.bahn_base.app.Tracker;
import de.evlator.data.BaseObject;
import de.evlator.data.FlapInfo;
import de.evlator.data.LanguageSet;
import de.evlator.data.MainMenu;
import de.evlator.data.Menu;
import de.evlator.data.MenuItemLanguage;
import de.evlator.player_library.io.FileManager;
import de.evlator.player_library.net.NetworkStatusTracker;
import de.evlator.player_library.net.http.HttpClient;
import de.evlator.player_library.net.http.HttpClientFileDownloadTask;
import de.evlator.player_library.util.Log;
import de.evlator.utils.Helper;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("StringConcatenationMissingWhitespace")
public class SessionHandler {


    static String TAG = "SessionHandler";


    /**
     * Gap between the end of one pulse and the next: 1000 * 60 = 60000 ms. It is the only value
     * assigned to sPulseInterval in this class, set once in initialize.
     */
    private static final long PULSE_INTERVAL_DEFAULT = 1000 * 60; // 60s


    /**
     * Holds the application context when one is available. It is kept statically and used by both
     * threads to read resources and to make HTTP calls.
     */
    private static Context sContext;
    /**
     * Bound to the main looper. Every success, failure and flap info update message goes through
     * it, so listeners and Session updates run on the main thread.
     */
    private static Handler sForegroundHandler;
    /**
     * Bound to the single SessionHandler thread, so requests run one at a time in the order they
     * were posted. A slow request delays the pulse and every later request.
     */
    private static Handler sBackgroundHandler;
    private static long sPulseInterval;
    /**
     * Set and cleared on the main thread by enablePulse and disablePulse. registerSessionPulse
     * checks it before each reschedule, so clearing it ends the loop once any pulse already in
     * flight has finished.
     */
    private static boolean sPulseEnabled;
    public static String sUrlFmt;
    private static String sUrlAppData;
    private static String sUrlInfoFlapData;
    private static String sUrlGetTranslations;
    private static String sUrlGetLanguageSwitcher;
    private static String sUrlEnvironmentCheck;
    public static String sUrlWrongEnvironment;
    /**
     * Starts from the isDeveloperVersion resource, then handleEnvironmentCheck overwrites it. It
     * becomes false when the check host resolves or the fallback fails, and true when the fallback
     * app data request succeeds. It decides whether requests carry isTest, force and theme.
     */
    public static boolean sIsDeveloperSystem;
    /**
     * Lower-cased developer operator name, sent as the theme query parameter when non-empty.
     * handleEnvironmentCheck nulls it on the resolved-host path, which drops theme from later
     * requests.
     */
    public static String sOperator;
    public static String sSupervisor;
    public static String sUrlNextConnections;
    public static String sUrlAnnouncerSound;
    public static String sUrlEmergencyCall;
    private static String sUrlStatus;
    /**
     * Host address last applied by adjustUrls, or null after setDefaultUrls. RestartCheckHelper
     * takes a snapshot of it to detect a host change.
     */
    private static String sIp;
    /**
     * Bit set holding FLAG_INITIALIZED. It is volatile, so the write made in initialize is visible
     * to other threads.
     */
    private static volatile int sFlags;
    /**
     * Written through the synchronized setLastAppDataMD5 and handed by RestartCheckHelper to
     * TaskAppDataMD5 as the value to compare against.
     */
    private static String sLastAppDataMD5;

    private static final int FLAG_INITIALIZED = 1;

    /**
     * Rebuilds every request URL from string resources and resets sIsDeveloperSystem, sSupervisor
     * and sOperator to their resource values. Each path resource fills the %s of
     * user_agent_url_format, except the announcer sound URL, which is taken whole. It reads
     * sContext, so it only works after initialize has set it. Nulling sIp makes the next
     * adjustUrls call rebuild even if the same address comes back.
     */
    public static void setDefaultUrls() {
        sIsDeveloperSystem = sContext.getResources().getBoolean(R.bool.isDeveloperVersion);
        sSupervisor = sContext.getString(R.string.user_agent_supervisor);
        sOperator = sContext.getString(R.string.user_agent_operator_dev).toLowerCase();
        sUrlFmt = sContext.getString(R.string.user_agent_url_format);
        sUrlAppData = String.format(Locale.ENGLISH, sUrlFmt, sContext.getString(R.string.user_agent_app_data));
        sUrlInfoFlapData = String.format(Locale.ENGLISH, sUrlFmt, sContext.getString(R.string.user_agent_info_flap_data));
        sUrlGetTranslations = String.format(Locale.ENGLISH, sUrlFmt, sContext.getString(R.string.user_agent_translations));
        sUrlGetLanguageSwitcher = String.format(Locale.ENGLISH, sUrlFmt, sContext.getString(R.string.user_agent_language_switcher));
        sUrlNextConnections = String.format(Locale.ENGLISH, sUrlFmt, sContext.getString(R.string.user_agent_next_connections));
        sUrlAnnouncerSound = sContext.getString(R.string.user_agent_announcer_sound);
        sUrlEmergencyCall = String.format(Locale.ENGLISH, sUrlFmt, sContext.getString(R.string.user_agent_emergency_call));
        sIp = null;
    }

    private static void adjustUrls(@NonNull String ip) {
        if (!ip.equals(sIp)) {
            sIp = ip;
            sUrlFmt = "http://" + ip + ":8080/%s";
            sUrlAppData = String.format(Locale.ENGLISH, sUrlFmt, sContext.getString(R.string.user_agent_app_data));
            sUrlInfoFlapData = String.format(Locale.ENGLISH, sUrlFmt, sContext.getString(R.string.user_agent_info_flap_data));
            sUrlGetTranslations = String.format(Locale.ENGLISH, sUrlFmt, sContext.getString(R.string.user_agent_translations));
            sUrlGetLanguageSwitcher = String.format(Locale.ENGLISH, sUrlFmt, sContext.getString(R.string.user_agent_language_switcher));
            sUrlNextConnections = String.format(Locale.ENGLISH, sUrlFmt, sContext.getString(R.string.user_agent_next_connections));
            sUrlAnnouncerSound = String.format(Locale.ENGLISH, sUrlFmt, sContext.getString(R.string.user_agent_announcer_sound));
            sUrlEmergencyCall = String.format(Locale.ENGLISH, sUrlFmt, sContext.getString(R.string.user_agent_emergency_call));
        }
    }

    private SessionHandler() {
        // Static utility class, not instantiable
    }

    /**
     * Once FLAG_INITIALIZED is set, later calls return without touching any state. It starts the
     * background thread, builds both handlers, stores the context and then fills the URLs.
     * setDefaultUrls must follow the sContext assignment because it reads resources through that
     * field. Session.initialize receives the caller's context rather than sContext.
     */
    @MainThread
    public static void initialize(@NonNull final Context context) {
        if ((sFlags & FLAG_INITIALIZED) == 0) {
            final HandlerThread thread = new HandlerThread("SessionHandler");
            thread.start();
            final Looper looper = thread.getLooper();

            // getLooper waits for the started thread to prepare its looper. It returns null only
            // if the thread is no longer alive, and then no background handler can be built.
            if (looper == null) {
                throw new RuntimeException("failed to create session handler");
            }

            sBackgroundHandler = new BackgroundHandler(looper);
            sForegroundHandler = new ForegroundHandler();
            // Keeps the application context when one exists, because the field is static and lives
            // longer than any single component.
            sContext = (context.getApplicationContext() != null) ? context.getApplicationContext() : context;
            sPulseInterval = PULSE_INTERVAL_DEFAULT;

            SessionHandler.setDefaultUrls();
            // These three URLs are set only here, not by setDefaultUrls or adjustUrls, so they
            // keep their resource values for the whole run.
            sUrlEnvironmentCheck = sContext.getString(R.string.user_agent_environment_check_url);
            sUrlWrongEnvironment = sContext.getString(R.string.user_agent_url_hint_wrong_environment);
            sUrlStatus = sContext.getString(R.string.user_agent_url_status);
            sFlags |= FLAG_INITIALIZED;

            Session.initialize(context);
        }
    }

    /**
     * Schedules one pulse sPulseInterval ms ahead, but only while the pulse is enabled and none is
     * already queued. The hasMessages check stops an enablePulse call and an arriving pulse result
     * from stacking two timers.
     */
    @MainThread
    private static void registerSessionPulse() {
        Log.d(TAG, "registerPulse(...)");

        if (sPulseEnabled && !sBackgroundHandler.hasMessages(MSG_PULSE)) {
            Log.d(TAG, ".registerPulse(...) -> " + sPulseInterval + " ms");
            sBackgroundHandler.sendEmptyMessageDelayed(MSG_PULSE, sPulseInterval);
        }
    }

    /**
     * Removes a queued pulse. A pulse already running on the background thread still finishes and
     * posts its result, which then finds sPulseEnabled false and does not reschedule.
     */
    @MainThread
    private static void unregisterSessionPulse() {
        if (sBackgroundHandler.hasMessages(MSG_PULSE)) {
            Log.d(TAG, ".unregisterSessionPulse(...)");
            sBackgroundHandler.removeMessages(MSG_PULSE);
        }
    }

    /**
     * Starts the repeating pulse. Calling it again while a pulse is queued adds nothing.
     */
    @MainThread
    public static void enablePulse() {
        Log.d(TAG, "enablePulse(...)");
        sPulseEnabled = true;
        registerSessionPulse();
    }

    @MainThread
    public static void disablePulse() {
        Log.d(TAG, "disablePulse(...)");
        sPulseEnabled = false;
        unregisterSessionPulse();
    }

    /**
     * Runs one pulse cycle: it fetches info flap data, hands the resulting FlapInfo to the main
     * thread and reports success or failure, and the result handler schedules the next cycle. The
     * loop therefore continues only through the foreground result, except when the network is
     * down.
     */
    @WorkerThread
    private static void handlePulse(final Message msg) {
        Log.d(TAG, "handlePulse(...)");

        // With no network the request is skipped, and the next pulse is queued directly from this
        // thread without checking sPulseEnabled. disablePulse still removes that queued message.
        if (!NetworkStatusTracker.isNetworkUp(sContext)) {
            Log.d(TAG, "Network down, delay pulse");
            sBackgroundHandler.sendEmptyMessageDelayed(MSG_PULSE, sPulseInterval);
        } else {
            // Every pulse message is sent empty, so data is null here. It is only passed on as the
            // obj of the result message, which the pulse result handlers ignore.
            final InfoFlapData data = (InfoFlapData) msg.obj;

            try {
                final HttpClient client = HttpClient.acquire(sContext);

                final TaskInfoFlapData task = new TaskInfoFlapData();

                // The empty-named parameter carries the current Unix time in seconds, so the query
                // changes every second. app=1 is always sent.
                final Uri.Builder uri =
                        Uri.parse(sUrlInfoFlapData).buildUpon()
                                .appendQueryParameter("", String.valueOf(System.currentTimeMillis() / 1000))
                                .appendQueryParameter("app", "1");

                // theme is added only on developer systems that have a non-empty operator.
                if (sIsDeveloperSystem) {
                    if (!TextUtils.isEmpty(sOperator)) {
                        uri.appendQueryParameter("theme", sOperator);
                    }
                }

                if (sContext.getResources().getBoolean(R.bool.doForce)) {
                    uri.appendQueryParameter("force", "1");
                }

                HttpClient.execute(sContext, uri.toString(), task, client, HttpClient.FLAG_TAKE_TIME);

                // The FlapInfo is posted before the success check, so even a failed request
                // applies whatever getFlapInfo returns. A null result clears the stored Session
                // value.
                final FlapInfo flapInfo = task.getFlapInfo();
                Message.obtain(sForegroundHandler, MSG_FLAP_INFO_UPDATE, flapInfo).sendToTarget();

                if (!task.getState().isFailure()) {
                    Message.obtain(sForegroundHandler, MSG_PULSE_SUCCESS, data).sendToTarget();
                } else {
                    Message.obtain(sForegroundHandler, MSG_PULSE_FAILED, data).sendToTarget();
                }
            } catch (Throwable t) {
                Log.e(TAG, t);
                Message.obtain(sForegroundHandler, MSG_PULSE_FAILED, data).sendToTarget();
            } finally {
                // release runs on every path through the try, matching the acquire at its start.
                HttpClient.release();
            }
        }
    }

    /**
     * Both pulse results do the same thing, queueing the next pulse, so the cycle goes on whether
     * or not the request succeeded.
     */
    @MainThread
    private static void handlePulseSuccess(@SuppressWarnings({"unused", "RedundantSuppression"}) final Message msg) {
        Log.d(TAG, ".handlePulseSuccess(...)");
        registerSessionPulse();
    }

    @MainThread
    private static void handlePulseFailed(@SuppressWarnings({"unused", "RedundantSuppression"}) final Message msg) {
        Log.d(TAG, ".handlePulseFailed(...)");
        registerSessionPulse();
    }

    /**
     * Starts the environment check on the background thread. The listener may be null; then the
     * check only changes the shared URL and flag state.
     */
    @MainThread
    public static void doEnvironmentCheck(@Nullable final EnvironmentCheckListener listener) {
        Log.d(TAG, "doEnvironmentCheck(...)");

        final EnvironmentData data = new EnvironmentData();
        data.inListener = listener;

        Message.obtain(sBackgroundHandler, MSG_ENVIRONMENT_CHECK, data).sendToTarget();
    }

    /**
     * Decides which server the app talks to. It first resolves the environment check host. If that
     * works, every URL moves to the resolved address, the operator and developer flag are cleared,
     * and success carries the address. If resolution throws, the URLs return to resource defaults
     * and an app data request decides: success marks the system as developer and reports success
     * with a null address.
     */
    @WorkerThread
    private static void handleEnvironmentCheck(final Message msg) {
        Log.d(TAG, "handleEnvironmentCheck(...)");

        final EnvironmentData data = (EnvironmentData) msg.obj;

        try {
            // getByName expects a host name or literal address. Any value it cannot resolve
            // throws, which sends the check to the fallback below.
            final InetAddress inetAddress = InetAddress.getByName(sUrlEnvironmentCheck);
            data.outIp = inetAddress.getHostAddress();

            adjustUrls(data.outIp);

            // Cleared after adjustUrls, so later requests to the resolved host carry no theme
            // parameter and no isTest or force fields.
            sOperator = null;
            sIsDeveloperSystem = false;

            Message.obtain(sForegroundHandler, MSG_ENVIRONMENT_CHECK_SUCCESS, data).sendToTarget();
        } catch (Throwable t) {
            Log.e(TAG, t);

            // Restores the resource URLs, operator, supervisor and isDeveloperVersion flag, and
            // nulls sIp, before the fallback request reads them.
            setDefaultUrls();

            try {
                final HttpClient client = HttpClient.acquire(sContext);
                final TaskAppData task = new TaskAppData();

                // On developer systems the body holds supervisor (when non-empty), isTest and an
                // optional force. Otherwise it holds only supervisor, and no body is sent at all
                // when supervisor is empty.
                JSONObject obj = null;
                if (sIsDeveloperSystem) {
                    obj = new JSONObject();
                    try {
                        if (!TextUtils.isEmpty(sSupervisor)) {
                            obj.put("supervisor", sSupervisor);
                        }
                        obj.put("isTest", true);
                        if (sContext.getResources().getBoolean(R.bool.doForce)) {
                            obj.put("force", 1);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "ERROR creating request data");
                    }
                } else if (!TextUtils.isEmpty(sSupervisor)) {
                    obj = new JSONObject().put("supervisor", sSupervisor);
                }

                Uri uri = Uri.parse(sUrlAppData);

                if (!TextUtils.isEmpty(sOperator)) {
                    uri = uri.buildUpon().appendQueryParameter("theme", sOperator).build();
                }

                HttpClient.execute(sContext, uri.toString(), ((obj != null) ? Helper.toMap("data", obj.toString()) : null), task, client, HttpClient.FLAG_TAKE_TIME);

                // Success needs a task that did not fail plus either the developer flag from the
                // resource or at least one language in the reply. A non-developer build whose
                // reply has no languages is reported as failed.
                if (!task.getState().isFailure() && (sIsDeveloperSystem || task.hasLanguages())) {
                    // The developer operator and the fallback announcer URL replace the values
                    // setDefaultUrls just set.
                    sOperator = sContext.getString(R.string.user_agent_operator_dev).toLowerCase();
                    sUrlAnnouncerSound = sContext.getString(R.string.user_agent_announcer_sound_fallback);
                    sIsDeveloperSystem = true;
                    Message.obtain(sForegroundHandler, MSG_ENVIRONMENT_CHECK_SUCCESS, data).sendToTarget();
                } else {
                    sIsDeveloperSystem = false;
                    Message.obtain(sForegroundHandler, MSG_ENVIRONMENT_CHECK_FAILED, data).sendToTarget();
                }
            } catch (Throwable t1) {
                Log.e(TAG, t1);
                sIsDeveloperSystem = false;
                Message.obtain(sForegroundHandler, MSG_ENVIRONMENT_CHECK_FAILED, data).sendToTarget();
            }

        }
    }

    /**
     * Dispatched by ForegroundHandler, so it runs on the main looper. outIp is null when success
     * came from the fallback path.
     */
    @WorkerThread
    private static void handleEnvironmentCheckSuccess(final Message msg) {
        Log.d(TAG, "handleEnvironmentCheckSuccess(...)");

        final EnvironmentData data = (EnvironmentData) msg.obj;

        if (data.inListener != null) {
            data.inListener.onEnvironmentCheckSuccess(data.outIp);
        }
    }

    /**
     * handleEnvironmentCheck never assigns outMessage, so the listener always gets null here.
     */
    @WorkerThread
    private static void handleEnvironmentCheckFailed(final Message msg) {
        Log.d(TAG, "handleEnvironmentCheckFailed(...)");

        final EnvironmentData data = (EnvironmentData) msg.obj;

        if (data.inListener != null) {
            data.inListener.onEnvironmentCheckFailed(data.outMessage);
        }
    }

    public static boolean isCurrentMainHost(String url) {
        final String fmt = sUrlFmt;
        return (fmt != null) && (url != null) && (fmt.length() > 2) && (url.length() > 0) && url.startsWith(fmt.substring(0, fmt.length() - 2));
    }

    /**
     * Builds the app data URL, adding theme when sOperator is non-empty. handleAppData and the
     * restart check both use it, so they ask for the same resource.
     */
    private static String buildAppDataUrl() {
        Uri uri = Uri.parse(sUrlAppData);

        if (!TextUtils.isEmpty(sOperator)) {
            uri = uri.buildUpon().appendQueryParameter("theme", sOperator).build();
        }
        return uri.toString();
    }

    /**
     * Builds the app data form body: a single field named data holding a JSON string. Unlike the
     * environment fallback body, supervisor is always put and the body is always sent, while
     * isTest and force are added only on developer systems. A JSONException is logged and the
     * partly filled object is still sent.
     */
    private static Map<String, String> buildAppDataUrlData() {
        final JSONObject obj = new JSONObject();

        try {
            obj.put("supervisor", sSupervisor);

            if (sIsDeveloperSystem) {
                obj.put("isTest", true);
                if (sContext.getResources().getBoolean(R.bool.doForce)) {
                    obj.put("force", 1);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "ERROR creating request data");
        }
        return Helper.toMap("data", obj.toString());
    }

    /**
     * Queues an app data request; callback may be null. The result updates Session fields before
     * the listener hears of it.
     */
    @MainThread
    public static void getAppData(final AppDataListener callback) {
        Log.d(TAG, "getAppData(...)");

        final AppData data = new AppData();
        data.inListener = callback;

        Message.obtain(sBackgroundHandler, MSG_APP_DATA, data).sendToTarget();
    }

    /**
     * Fetches app data, copies its settings into Session and the Tracker, and downloads any
     * missing icons it references before reporting success. The downloads share the acquired
     * client and block this thread, so the listener fires only after all of them have been tried.
     * Failure is reported when the task fails, with the task's message, or when an exception
     * escapes, with a null message.
     */
    @WorkerThread
    private static void handleAppData(final Message msg) {
        Log.d(TAG, "handleAppData(...)");

        final AppData data = (AppData) msg.obj;

        try {
            final HttpClient client = HttpClient.acquire(sContext);
            final TaskAppData task = new TaskAppData();
            // Maps each local icon file to the URL it is fetched from. Because the File is the
            // key, two paths that map to the same file are downloaded only once.
            final Map<File, String> _iconDownload = new HashMap<File, String>();

            HttpClient.execute(sContext, buildAppDataUrl(), buildAppDataUrlData(), task, client, HttpClient.FLAG_TAKE_TIME);

            if (!task.getState().isFailure()) {
                Tracker.setTrackerSettings(task.getPiwikUrl(), task.getPiwikSiteId());
                Session.sShowEmergencyCall = task.getEmergencyCall();
                Session.sLanguageSets = task.getLanguageSets();
                Session.sOperator = task.getOperator();
                Session.sINetUrl = task.getINETUrl();
                Session.sAdditionalHeader = task.getAdditionalHeader();

                // When the modification stamp changes, cached icons are cleared through
                // FileManager before the existence checks below run.
                if (Session.sLastModified != task.getModified()) {
                    FileManager.clearIcons();

                    Session.sLastModified = task.getModified();
                }

                // An icon is queued only when FileManager returns a file for the path and that
                // file is not already a regular file on disk. Its URL is the path placed into the
                // current host format.
                if (task.getOperator() != null) {
                    final String path = task.getOperator().getImagePath();
                    if (Helper.ensureValidString(path)) {
                        final File iconFile = FileManager.getIconFile(path);
                        final boolean exists = (iconFile != null) && (iconFile.isFile()) && (iconFile.exists());

                        if (!exists && (iconFile != null)) {
                            if (!_iconDownload.containsValue(path)) {
                                _iconDownload.put(iconFile, String.format(Locale.ENGLISH, sUrlFmt, path));
                            }
                        }
                    }
                }

                {
                    // The additional header value is treated as an icon path in the same way as
                    // the operator image.
                    final String path = task.getAdditionalHeader();
                    if (Helper.ensureValidString(path)) {
                        final File iconFile = FileManager.getIconFile(path);
                        final boolean exists = (iconFile != null) && (iconFile.isFile()) && (iconFile.exists());

                        if (!exists && (iconFile != null)) {
                            if (!_iconDownload.containsValue(path)) {
                                _iconDownload.put(iconFile, String.format(Locale.ENGLISH, sUrlFmt, path));
                            }
                        }
                    }
                }

                // The preventNavigationIconDownload resource skips menu icons for every language
                // set, but the operator and header icons above are still fetched. The footer,
                // header and main menu entries of each set's menu are checked the same way.
                if (!sContext.getResources().getBoolean(R.bool.preventNavigationIconDownload) && (Session.sLanguageSets.size() > 0)) {
                    for (LanguageSet ls : Session.sLanguageSets) {
                        final Menu menu = ls.getMenu();

                        if (menu != null) {
                            {
                                final ArrayList<BaseObject> l = menu.getFooter();

                                if (l.size() > 0) {
                                    for (BaseObject o : l) {
                                        final String path = o.getImagePath();

                                        if (Helper.ensureValidString(path)) {
                                            final File iconFile = FileManager.getIconFile(path);
                                            final boolean exists = (iconFile != null) && (iconFile.isFile()) && (iconFile.exists());

                                            if (!exists && (iconFile != null)) {
                                                if (!_iconDownload.containsValue(path)) {
                                                    _iconDownload.put(iconFile, String.format(Locale.ENGLISH, sUrlFmt, path));
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            {
                                final ArrayList<BaseObject> l = menu.getHeader();

                                if (l.size() > 0) {
                                    for (BaseObject o : l) {
                                        final String path = o.getImagePath();

                                        if (Helper.ensureValidString(path)) {
                                            final File iconFile = FileManager.getIconFile(path);
                                            final boolean exists = (iconFile != null) && (iconFile.isFile()) && (iconFile.exists());

                                            if (!exists && (iconFile != null)) {
                                                if (!_iconDownload.containsValue(path)) {
                                                    _iconDownload.put(iconFile, String.format(Locale.ENGLISH, sUrlFmt, path));
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            {
                                final ArrayList<MainMenu> l = menu.getMainMenus();

                                if (l.size() > 0) {
                                    for (BaseObject o : l) {
                                        final String path = o.getImagePath();

                                        if (Helper.ensureValidString(path)) {
                                            final File iconFile = FileManager.getIconFile(path);
                                            final boolean exists = (iconFile != null) && (iconFile.isFile()) && (iconFile.exists());

                                            if (!exists && (iconFile != null)) {
                                                if (!_iconDownload.containsValue(path)) {
                                                    _iconDownload.put(iconFile, String.format(Locale.ENGLISH, sUrlFmt, path));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Each download has its own try, so a failing icon is logged and the rest
                // continue. Failed downloads never turn the request into a failure.
                if (_iconDownload.size() > 0) {
                    Log.i(TAG, "start download icons, count: " + _iconDownload.size());
                    for (Map.Entry<File, String> stringFileEntry : _iconDownload.entrySet()) {
                        Log.i(TAG, "Try load Image: " + stringFileEntry.getValue());

                        final HttpClientFileDownloadTask fdt = new HttpClientFileDownloadTask(stringFileEntry.getKey());
                        try {
                            HttpClient.execute(sContext, stringFileEntry.getValue(), fdt, client, HttpClient.FLAG_TAKE_TIME);

                            if (fdt.getState().isFailure()) {
                                Log.i(TAG, "Image loading failed: " + stringFileEntry.getValue());
                            } else {
                                Log.i(TAG, "Image loaded: " + stringFileEntry.getValue());
                            }
                        } catch (Throwable t) {
                            Log.i(TAG, "Image loading failed: " + t);
                        }
                    }
                    Log.i(TAG, "finish download icons");
                }

                // Returning inside the try still runs the finally release before the method exits,
                // and it skips the failure message at the end.
                Message.obtain(sForegroundHandler, MSG_APP_DATA_SUCCESS, data).sendToTarget();
                return;
            } else {
                // Only this path sets outMessage; an exception leaves it null.
                data.outMessage = task.getMessage();
            }
        } catch (Throwable t) {
            Log.e(TAG, "handleAppData(...), error: " + t);
        } finally {
            HttpClient.release();
        }

        // Reached after a failed task or a caught exception, once the client has been released.
        Message.obtain(sForegroundHandler, MSG_APP_DATA_FAILED, data).sendToTarget();
    }

    @MainThread
    private static void handleAppDataSuccess(final Message msg) {
        Log.d(TAG, "handleAppDataSuccess(...)");

        final AppData data = (AppData) msg.obj;

        if (data.inListener != null) {
            data.inListener.onAppDataSuccess();
        }
    }

    @MainThread
    private static void handleAppDataFailed(final Message msg) {
        Log.d(TAG, "handleAppDataFailed(...)");

        final AppData data = (AppData) msg.obj;

        if (data.inListener != null) {
            data.inListener.onAppDataFailed(data.outMessage);
        }
    }

    /**
     * Sends a one-off info flap request that is separate from the pulse. Unlike the pulse, it
     * leaves Session.sFlapInfo untouched when the request fails.
     */
    @MainThread
    public static void getInfoFlapData(@Nullable final InfoFlapDataListener callback) {
        Log.d(TAG, "getInfoFlapData(...)");

        final InfoFlapData data = new InfoFlapData();
        data.inListener = callback;

        Message.obtain(sBackgroundHandler, MSG_INFO_FLAP_DATA, data).sendToTarget();
    }

    /**
     * Uses the same query as handlePulse, but stores the FlapInfo in data and applies it only on
     * success.
     */
    @WorkerThread
    private static void handleInfoFlapData(final Message msg) {
        Log.d(TAG, "handleInfoFlapData(...)");

        final InfoFlapData data = (InfoFlapData) msg.obj;

        try {
            final HttpClient client = HttpClient.acquire(sContext);
            final TaskInfoFlapData task = new TaskInfoFlapData();

            final Uri.Builder uri =
                    Uri.parse(sUrlInfoFlapData).buildUpon()
                            .appendQueryParameter("", String.valueOf(System.currentTimeMillis() / 1000))
                            .appendQueryParameter("app", "1");

            if (sIsDeveloperSystem) {
                if (!TextUtils.isEmpty(sOperator)) {
                    uri.appendQueryParameter("theme", sOperator);
                }
            }

            if (sContext.getResources().getBoolean(R.bool.doForce)) {
                uri.appendQueryParameter("force", "1");
            }

            HttpClient.execute(sContext, uri.toString(), task, client, HttpClient.FLAG_TAKE_TIME);

            if (!task.getState().isFailure()) {
                data.outFlapInfo = task.getFlapInfo();

                Message.obtain(sForegroundHandler, MSG_INFO_FLAP_DATA_SUCCESS, data).sendToTarget();
                return;
            } else {
                data.outMessage = task.getMessage();
            }
        } catch (Throwable t) {
            Log.e(TAG, t);
        } finally {
            HttpClient.release();
        }

        Message.obtain(sForegroundHandler, MSG_INFO_FLAP_DATA_FAILED, data).sendToTarget();
    }

    @MainThread
    private static void handleInfoFlapDataSuccess(final Message msg) {
        Log.d(TAG, "handleInfoFlapDataSuccess(...)");

        final InfoFlapData data = (InfoFlapData) msg.obj;

        // True when exactly one of the old and new values is null, or both are set and not equal;
        // when both are null nothing changes. The order of the tests keeps equals from being
        // called on a null sFlapInfo. Observers are notified only on a real change, while the
        // listener is called either way.
        if (((Session.sFlapInfo != null) || (data.outFlapInfo != null)) &&
                (((Session.sFlapInfo == null) && (data.outFlapInfo != null)) || ((Session.sFlapInfo != null) && (data.outFlapInfo == null)) || !Session.sFlapInfo.equals(data.outFlapInfo))) {
            Session.sFlapInfo = data.outFlapInfo;
            Session.sFlapInfoObservable.notifyChanged();
        }

        if (data.inListener != null) {
            data.inListener.onInfoFlapDataSuccess();
        }
    }

    @MainThread
    private static void handleInfoFlapDataFailed(final Message msg) {
        Log.d(TAG, "handleInfoFlapDataFailed(...)");

        final InfoFlapData data = (InfoFlapData) msg.obj;

        if (data.inListener != null) {
            data.inListener.onInfoFlapDataFailed(data.outMessage);
        }
    }

    /**
     * Queues a translations request. TaskTranslations handles the reply; this class only relays
     * success or failure.
     */
    @MainThread
    public static void getTranslations(@Nullable final TranslationListener callback) {
        Log.d(TAG, "getTranslations(...)");

        final TranslationData data = new TranslationData();
        data.inListener = callback;

        Message.obtain(sBackgroundHandler, MSG_GET_TRANSLATIONS, data).sendToTarget();
    }

    @WorkerThread
    private static void handleGetTranslations(final Message msg) {
        Log.d(TAG, "handleGetTranslations(...)");

        final TranslationData data = (TranslationData) msg.obj;

        try {
            final HttpClient client = HttpClient.acquire(sContext);
            final TaskTranslations task = new TaskTranslations();

            // A body is sent only on developer systems, holding isTest and an optional force;
            // otherwise the form data is null. This request has no supervisor field.
            JSONObject obj = null;
            if (sIsDeveloperSystem) {
                try {
                    obj = new JSONObject();
                    obj.put("isTest", true);
                    if (sContext.getResources().getBoolean(R.bool.doForce)) {
                        obj.put("force", 1);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "ERROR creating request data");
                }
            }

            Uri uri = Uri.parse(sUrlGetTranslations);
            if (!TextUtils.isEmpty(sOperator)) {
                uri = uri.buildUpon().appendQueryParameter("theme", sOperator).build();
            }

            HttpClient.execute(sContext, uri.toString(), ((obj != null) ? Helper.toMap("data", obj.toString()) : null), task, client, HttpClient.FLAG_TAKE_TIME);

            if (!task.getState().isFailure()) {
                Message.obtain(sForegroundHandler, MSG_GET_TRANSLATIONS_SUCCESS, data).sendToTarget();
                return;
            } else {
                data.outMessage = task.getMessage();
            }
        } catch (Throwable t) {
            Log.e(TAG, t);
        } finally {
            HttpClient.release();
        }

        Message.obtain(sForegroundHandler, MSG_GET_TRANSLATIONS_FAILED, data).sendToTarget();
    }

    @MainThread
    private static void handleGetTranslationsSuccess(final Message msg) {
        Log.d(TAG, "handleGetTranslationsSuccess(...)");

        final TranslationData data = (TranslationData) msg.obj;

        if (data.inListener != null) {
            data.inListener.onGetTranslationsSuccess();
        }
    }

    @MainThread
    private static void handleGetTranslationsFailed(final Message msg) {
        Log.d(TAG, "handleGetTranslationsFailed(...)");

        final TranslationData data = (TranslationData) msg.obj;

        if (data.inListener != null) {
            data.inListener.onGetTranslationsFailed(data.outMessage);
        }
    }

    @MainThread
    public static void getLanguageSwitcher(@Nullable final LanguageSwitcherListener callback) {
        Log.d(TAG, "getLanguageSwitcher(...)");

        final LanguageSwitcherData data = new LanguageSwitcherData();
        data.inListener = callback;

        Message.obtain(sBackgroundHandler, MSG_LANGUAGE_SWITCHER, data).sendToTarget();
    }

    /**
     * Fetches the language switcher entry, stores its image base in Session.sImagePath, gives each
     * language set its own copy of the menu entry and downloads missing language images. Unlike in
     * handleAppData, the downloads are not wrapped one by one. An exception from any of them
     * reaches the outer catch and the request is reported as failed, while the Session changes
     * already made remain.
     */
    @WorkerThread
    private static void handleGetLanguageSwitcher(final Message msg) {
        Log.d(TAG, "handleGetLanguageSwitcher(...)");

        final LanguageSwitcherData data = (LanguageSwitcherData) msg.obj;

        try {
            final HttpClient client = HttpClient.acquire(sContext);
            final TaskLanguageSwitcher task = new TaskLanguageSwitcher();

            JSONObject obj = null;
            if (sIsDeveloperSystem) {
                try {
                    obj = new JSONObject();
                    obj.put("isTest", true);
                    if (sContext.getResources().getBoolean(R.bool.doForce)) {
                        obj.put("force", 1);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "ERROR creating request data");
                }
            }

            Uri uri = Uri.parse(sUrlGetLanguageSwitcher);
            if (!TextUtils.isEmpty(sOperator)) {
                uri = uri.buildUpon().appendQueryParameter("theme", sOperator).build();
            }

            HttpClient.execute(sContext, uri.toString(), ((obj != null) ? Helper.toMap("data", obj.toString()) : null), task, client, HttpClient.FLAG_TAKE_TIME);

            if (!task.getState().isFailure()) {
                final String imagePath = task.getImagePath();

                Session.sImagePath = imagePath;

                final MainMenu mm = task.getMenuEntry();

                if (mm != null) {
                    // Each set gets a deep clone, so the sets never share one MainMenu instance. A
                    // null clone leaves that set's language data as it was.
                    for (LanguageSet ls : Session.sLanguageSets) {
                        final MainMenu newMM = (MainMenu) Helper.deepClone(mm);
                        if (newMM != null) {
                            ls.setLanguageData(newMM);
                        }
                    }

                    // Images are fetched only when the reply has an image base. Each
                    // MenuItemLanguage child may need an INACTIVE and an ACTIVE image. Each is
                    // queued when its cache is missing and a target file exists, and its URL is
                    // the base followed by the image name.
                    if (imagePath != null) {
                        final Map<File, String> _imgDownload = new HashMap<>();

                        if (mm.getChildren().size() > 0) {
                            for (BaseObject item : mm.getChildren()) {
                                if (item instanceof MenuItemLanguage) {
                                    final MenuItemLanguage mtl = (MenuItemLanguage) item;
                                    File image;

                                    if (!mtl.hasImageCache(MenuItemLanguage.Type.INACTIVE)) {
                                        image = mtl.getImageFile(MenuItemLanguage.Type.INACTIVE);
                                        if (image != null) {
                                            _imgDownload.put(image, imagePath + mtl.getImageName(MenuItemLanguage.Type.INACTIVE));
                                        }
                                    }

                                    if (!mtl.hasImageCache(MenuItemLanguage.Type.ACTIVE)) {
                                        image = mtl.getImageFile(MenuItemLanguage.Type.ACTIVE);
                                        if (image != null) {
                                            _imgDownload.put(image, imagePath + mtl.getImageName(MenuItemLanguage.Type.ACTIVE));
                                        }
                                    }
                                }
                            }
                        }

                        if (_imgDownload.size() > 0) {
                            Log.i(TAG, "start download icons, count: " + _imgDownload.size());
                            for (Map.Entry<File, String> stringFileEntry : _imgDownload.entrySet()) {
                                Log.i(TAG, "Try load Image: " + stringFileEntry.getValue());

                                final HttpClientFileDownloadTask fdt = new HttpClientFileDownloadTask(stringFileEntry.getKey());
                                HttpClient.execute(sContext, stringFileEntry.getValue(), fdt, client, HttpClient.FLAG_TAKE_TIME);

                                if (fdt.getState().isFailure()) {
                                    Log.i(TAG, "Image loading failed: " + stringFileEntry.getValue());
                                } else {
                                    Log.i(TAG, "Image loaded: " + stringFileEntry.getValue());
                                }
                            }
                            Log.i(TAG, "finish download icons");
                        }
                    }
                }

                Message.obtain(sForegroundHandler, MSG_LANGUAGE_SWITCHER_SUCCESS, data).sendToTarget();
                return;
            } else {
                data.outMessage = task.getMessage();
            }
        } catch (Throwable t) {
            Log.e(TAG, "handleGetLanguageSwitcher(...), error: " + t);
        } finally {
            HttpClient.release();
        }

        Message.obtain(sForegroundHandler, MSG_LANGUAGE_SWITCHER_FAILED, data).sendToTarget();
    }


    @MainThread
    private static void handleGetLanguageSwitcherSuccess(final Message msg) {
        Log.d(TAG, "handleGetLanguageSwitcherSuccess(...)");

        final LanguageSwitcherData data = (LanguageSwitcherData) msg.obj;

        if (data.inListener != null) {
            data.inListener.onLanguageSwitcherSuccess();
        }
    }

    @MainThread
    private static void handleGetLanguageSwitcherFailed(final Message msg) {
        Log.d(TAG, "handleGetLanguageSwitcherFailed(...)");

        final LanguageSwitcherData data = (LanguageSwitcherData) msg.obj;

        if (data.inListener != null) {
            data.inListener.onLanguageSwitcherFailed(data.outMessage);
        }
    }

    /**
     * Applies the pulse's FlapInfo. The identity check skips the same instance, including the case
     * where both are null. Otherwise a null on either side or an unequal value replaces
     * Session.sFlapInfo and notifies observers.
     */
    @MainThread
    private static void handleFlapInfoUpdate(final Message msg) {
        Log.d(TAG, "handleFlapInfoUpdate(...)");

        final FlapInfo newFlapInfo = (FlapInfo) msg.obj;
        final FlapInfo oldFlapInfo = Session.sFlapInfo;

        if (oldFlapInfo != newFlapInfo) {
            if ((newFlapInfo == null) || (oldFlapInfo == null) || !newFlapInfo.equals(oldFlapInfo)) {
                Session.sFlapInfo = newFlapInfo;
                Session.sFlapInfoObservable.notifyChanged();
            }
        }
    }

    /**
     * Runs an environment check and compares its outcome with the host that was in use when this
     * call was made. The listener has one method, onRestartRequired, so nothing is reported when
     * no restart is needed.
     */
    @MainThread
    public static void doRestartRequiredCheck(@NonNull final RestartCheckListener listener) {
        new RestartCheckHelper(listener).trigger();
    }

    /**
     * Queues the emergency call request; listener may be null.
     */
    @MainThread
    public static void doEmergencyCall(@Nullable final EmergencyCallListener listener) {
        Log.d(TAG, "doEmergencyCall(...)");

        final EmergencyCallData data = new EmergencyCallData();
        data.inListener = listener;

        Message.obtain(sBackgroundHandler, MSG_EMERGENCY_CALL, data).sendToTarget();
    }

    @WorkerThread
    private static void handleEmergencyCall(final Message msg) {
        Log.d(TAG, "handleEmergencyCall(...)");

        final EmergencyCallData data = (EmergencyCallData) msg.obj;

        // Success only when TaskECall reads the server's confirmation; no reply or another one fails.
        try {
            final HttpClient client = HttpClient.acquire(sContext);
            final TaskECall task = new TaskECall();

            HttpClient.execute(sContext, sUrlEmergencyCall, task, client, HttpClient.FLAG_TAKE_TIME);

            Message.obtain(sForegroundHandler, task.isSuccess() ? MSG_EMERGENCY_CALL_SUCCESS : MSG_EMERGENCY_CALL_FAILED, data).sendToTarget();
        } catch (Throwable e) {
            Log.e(TAG, "Emergency Call failed");
            Message.obtain(sForegroundHandler, MSG_EMERGENCY_CALL_FAILED, data).sendToTarget();
        } finally {
            HttpClient.release();
        }
    }

    /**
     * Run by ForegroundHandler on the main looper, like the other result handlers.
     */
    private static void handleEmergencyCallSuccess(final Message msg) {
        final EmergencyCallData data = (EmergencyCallData) msg.obj;

        if (data.inListener != null) {
            data.inListener.onEmergencyCallSuccess();
        }
    }

    /**
     * The failure message is always null, because EmergencyCallData has no message field.
     */
    private static void handleEmergencyCallFailed(final Message msg) {
        final EmergencyCallData data = (EmergencyCallData) msg.obj;

        if (data.inListener != null) {
            data.inListener.onEmergencyCallFailed(null);
        }
    }

    /**
     * Notified by the restart check when the server in use no longer matches the one captured at
     * its start, or through TaskAppDataMD5.
     */
    @SuppressWarnings("unused")
    public interface RestartCheckListener {
        @MainThread
        void onRestartRequired();
    }

    /**
     * Both callbacks arrive through ForegroundHandler, on the main looper.
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    public interface EnvironmentCheckListener {
        void onEnvironmentCheckSuccess(@Nullable String ip);

        void onEnvironmentCheckFailed(@Nullable String message);
    }

    /**
     * onAppDataSuccess arrives after Session has been updated and every queued icon download has
     * been tried.
     */
    @SuppressWarnings("unused")
    public interface AppDataListener {
        void onAppDataSuccess();

        void onAppDataFailed(@Nullable String message);
    }

    @SuppressWarnings("unused")
    public interface InfoFlapDataListener {
        void onInfoFlapDataSuccess();

        void onInfoFlapDataFailed(@Nullable String message);
    }

    @SuppressWarnings("unused")
    public interface TranslationListener {
        void onGetTranslationsSuccess();

        void onGetTranslationsFailed(@Nullable String message);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public interface LanguageSwitcherListener {
        void onLanguageSwitcherSuccess();

        void onLanguageSwitcherFailed(@Nullable String message);
    }

    /**
     * Routes request codes to their worker methods on the SessionHandler thread. Codes without a
     * case are ignored.
     */
    private static class BackgroundHandler extends Handler {


        private BackgroundHandler(@NonNull final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull final Message msg) {
            switch (msg.what) {
                case MSG_PULSE :
                    handlePulse(msg);
                    break;

                case MSG_APP_DATA :
                    handleAppData(msg);
                    break;

                case MSG_INFO_FLAP_DATA :
                    handleInfoFlapData(msg);
                    break;

                case MSG_GET_TRANSLATIONS :
                    handleGetTranslations(msg);
                    break;

                case MSG_LANGUAGE_SWITCHER :
                    handleGetLanguageSwitcher(msg);
                    break;

                case MSG_ENVIRONMENT_CHECK:
                    handleEnvironmentCheck(msg);
                    break;

                case SessionHandler.MSG_EMERGENCY_CALL:
                    handleEmergencyCall(msg);
                    break;
            }
        }


    }

    /**
     * Routes result codes to their main-thread handlers, which update Session or call listeners.
     */
    private static class ForegroundHandler extends Handler {


        /**
         * Bound to the main looper, whichever thread constructs it.
         */
        ForegroundHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(@NonNull final Message msg) {
            switch (msg.what) {
                case MSG_PULSE_SUCCESS :
                    handlePulseSuccess(msg);
                    break;

                case MSG_PULSE_FAILED :
                    handlePulseFailed(msg);
                    break;

                case MSG_APP_DATA_SUCCESS :
                    handleAppDataSuccess(msg);
                    break;

                case MSG_APP_DATA_FAILED :
                    handleAppDataFailed(msg);
                    break;

                case MSG_INFO_FLAP_DATA_SUCCESS :
                    handleInfoFlapDataSuccess(msg);
                    break;

                case MSG_INFO_FLAP_DATA_FAILED :
                    handleInfoFlapDataFailed(msg);
                    break;

                case MSG_GET_TRANSLATIONS_SUCCESS :
                    handleGetTranslationsSuccess(msg);
                    break;

                case MSG_GET_TRANSLATIONS_FAILED :
                    handleGetTranslationsFailed(msg);
                    break;

                case SessionHandler.MSG_LANGUAGE_SWITCHER_SUCCESS :
                    handleGetLanguageSwitcherSuccess(msg);
                    break;

                case SessionHandler.MSG_LANGUAGE_SWITCHER_FAILED :
                    handleGetLanguageSwitcherFailed(msg);
                    break;

                case MSG_ENVIRONMENT_CHECK_SUCCESS :
                    handleEnvironmentCheckSuccess(msg);
                    break;

                case SessionHandler.MSG_ENVIRONMENT_CHECK_FAILED:
                    handleEnvironmentCheckFailed(msg);
                    break;

                case MSG_FLAP_INFO_UPDATE :
                    handleFlapInfoUpdate(msg);
                    break;

                case MSG_EMERGENCY_CALL_SUCCESS:
                    handleEmergencyCallSuccess(msg);
                    break;

                case MSG_EMERGENCY_CALL_FAILED:
                    handleEmergencyCallFailed(msg);
                    break;
            }
        }

    }

    /**
     * Request codes go to the background handler and result codes to the foreground handler; all
     * 22 values are distinct. Each request code has a _SUCCESS and a _FAILED partner, and
     * MSG_FLAP_INFO_UPDATE is an extra result sent only by handlePulse.
     */
    private static final int MSG_PULSE = 1;
    private static final int MSG_PULSE_SUCCESS = 2;
    private static final int MSG_PULSE_FAILED = 3;

    private static final int MSG_APP_DATA = 4;
    private static final int MSG_APP_DATA_SUCCESS = 5;
    private static final int MSG_APP_DATA_FAILED = 6;
    private static final int MSG_INFO_FLAP_DATA = 7;
    private static final int MSG_INFO_FLAP_DATA_SUCCESS = 8;
    private static final int MSG_INFO_FLAP_DATA_FAILED = 9;
    private static final int MSG_GET_TRANSLATIONS = 10;
    private static final int MSG_GET_TRANSLATIONS_SUCCESS = 11;
    private static final int MSG_GET_TRANSLATIONS_FAILED = 12;
    private static final int MSG_LANGUAGE_SWITCHER = 13;
    private static final int MSG_LANGUAGE_SWITCHER_SUCCESS = 14;
    private static final int MSG_LANGUAGE_SWITCHER_FAILED = 15;
    private static final int MSG_ENVIRONMENT_CHECK = 16;
    private static final int MSG_ENVIRONMENT_CHECK_SUCCESS = 17;
    private static final int MSG_ENVIRONMENT_CHECK_FAILED = 18;
    private static final int MSG_EMERGENCY_CALL = 19;
    private static final int MSG_EMERGENCY_CALL_SUCCESS = 20;
    private static final int MSG_EMERGENCY_CALL_FAILED = 21;
    private static final int MSG_FLAP_INFO_UPDATE = 22;

    /**
     * Turns an environment check into a restart decision. An empty result after a previous address
     * means the host was lost, and a different address means it moved. The same address leads to
     * an app data MD5 comparison against sLastAppDataMD5. Example: a captured null with a null
     * result from the fallback path does nothing.
     */
    private static class RestartCheckHelper implements EnvironmentCheckListener {


        private final RestartCheckListener aListener;
        private String aLastIp;

        RestartCheckHelper(final RestartCheckListener listener) {
            aListener = listener;
            // Captured before the check runs, because a successful check calls adjustUrls, which
            // overwrites sIp.
            aLastIp = sIp;
        }

        void trigger() {
            doEnvironmentCheck(this);
        }

        @Override
        public void onEnvironmentCheckSuccess(@Nullable final String ip) {
            if (TextUtils.isEmpty(ip)) {
                if (aLastIp != null) {
                    aListener.onRestartRequired();
                }
            } else if (!TextUtils.equals(aLastIp, ip)) {
                aListener.onRestartRequired();
            } else {
                // Uses the same URL and body as handleAppData, sent with FLAG_FORK and no acquired
                // client. TaskAppDataMD5 receives the listener and the last stored MD5.
                HttpClient.execute(sContext, buildAppDataUrl(), buildAppDataUrlData(), new TaskAppDataMD5(aListener, sLastAppDataMD5), null, HttpClient.FLAG_FORK | HttpClient.FLAG_TAKE_TIME);
            }
        }

        @Override
        public void onEnvironmentCheckFailed(@Nullable final String message) {
            // A failed check matters only if a resolved host was in use; with no previous address
            // nothing is reported.
            if (aLastIp != null) {
                aListener.onRestartRequired();
            }
        }

    }

    /**
     * Holder carried as Message.obj. The caller sets the in field on the main thread, the worker
     * fills the out fields, and the foreground handler reads both.
     */
    private static class EnvironmentData {


        private EnvironmentCheckListener inListener;
        private String outIp;
        private String outMessage;

    }

    private static class AppData {


        private AppDataListener inListener;
        private String outMessage;

    }

    public interface EmergencyCallListener {
        void onEmergencyCallSuccess();

        void onEmergencyCallFailed(@Nullable String message);
    }


    /**
     * outFlapInfo is set only when the request succeeds, and handleInfoFlapDataSuccess reads it.
     */
    private static class InfoFlapData {


        private InfoFlapDataListener inListener;
        private String outMessage;
        private FlapInfo outFlapInfo;

    }

    private static class TranslationData {


        private TranslationListener inListener;
        private String outMessage;

    }

    private static class LanguageSwitcherData {


        private LanguageSwitcherListener inListener;
        private String outMessage;

    }

    private static class EmergencyCallData {


        EmergencyCallListener inListener;

    }

    /**
     * Synchronized setter for the MD5 that RestartCheckHelper compares against. It is
     * package-private, for callers in this package.
     */
    static synchronized void setLastAppDataMD5(String lastAppDataMD5) {
        sLastAppDataMD5 = lastAppDataMD5;
    }

    /**
     * Returns the main-looper handler for package code that needs to post to the main thread. It
     * is null until initialize has run.
     */
    static Handler getForegroundHandler() {
        return sForegroundHandler;
    }

}
