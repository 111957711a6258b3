package de.evlator.player_library.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.intertrust.wasabi.ErrorCodeException;
import com.intertrust.wasabi.media.PlaylistProxy;
import com.intertrust.wasabi.media.PlaylistProxyListener;

import de.evlator.player_library.R;
import de.evlator.player_library.io.FileManager;
import de.evlator.player_library.util.ErrorCode;
import de.evlator.player_library.util.Log;

import java.util.EnumSet;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Master api of this library handling logic and states of the completete app.
 * Uses the library Wasabi.
 *
 * Creates the player instances which being the actual definition of the relation
 * to this library.
 * Has all the basic handlers defined which are only working with this library an need to be defined.
 */
public class PlayerMaster {

    /**
     * TAG String for easily logging the occurring events from {@link PlayerMaster} on on.
     */
    private static final String TAG = "PlayerMaster";

    /**
    * Flags for states of master and runtimes
    */
    private static final int FLAG_MASTER_INITIALIZED        = 1 << 0;
    private static final int FLAG_RUNTIME_INITIALIZED       = 1 << 1;
    /**
     * Once set, the failure flag is never cleared, so the runtime is not retried in this process.
     */
    private static final int FLAG_RUNTIME_INITIALIZING_FAILED = 1 << 2;

    /**
    * Containing all needed flags
     */
    private static int sFlags = 0;

    /**
     * Minimum log level used by this library per default.
     */
    static {
        // Applied when the class is loaded, before any library method runs.
        Log.LOGLEVEL_MINIMUM = Log.WARN;
    }

    /**
     * File storage own stream position data
     */
    private static final String PIT_PREFERENCES = "pit_preferences";
    private static final String PIT_PROPERTY_STREAM_DATA = "pit_stream_data";
    /**
     * Serializes the read-modify-write of the JSON list in preferences across threads.
     */
    private static final ReentrantLock sLock = new ReentrantLock();

    /**
     *  Wasabi playlist proxy
     */
    private static PlaylistProxy sPlaylistProxy;

    /**
     * Initialize this whole library.
     *
     * Warning:
     * This method needs to be called before getting a {@link PlayerWidget} from {@link #getPlayerInstance(Activity, ViewGroup, boolean)}.
     */
    public static void initialize(@NonNull Context context)
    {
        // Idempotent. The media handling is prepared before the file storage.
        if ((sFlags & FLAG_MASTER_INITIALIZED) == 0x0) {

            //  Prepare media handling first
            MediaHandler.initialize(context);

            //  Setup file storage
            FileManager.prepareInstance(context);

            sFlags |= FLAG_MASTER_INITIALIZED;
        }
    }

    /**
     * Gets the player instance.
     *
     * @param activity the calling Activity
     * @param controlSystemUi should the root view use flags for keeping the status bar and
     *                        navigation bar visible
     * @param container the view container used as "place" in your layout for the player ui.
     * @return initialized {@link PlayerWidget}
     */
    public static PlayerWidget getPlayerInstance (  @NonNull    Activity activity       ,
                                                    @NonNull    ViewGroup container     ,
                                                    boolean controlSystemUi
    )
    {
        // Initialize the library if this has not been done yet
        if ((sFlags & FLAG_MASTER_INITIALIZED) == 0x0)
            PlayerMaster.initialize ( activity );

        // Every call returns a new widget, and no instance is shared.
        PlayerWidget playerWidget = new PlayerWidget();
        playerWidget.initialize (   activity            ,
                                    container           ,
                                    controlSystemUi
        );

        return playerWidget;
    }

    /**
     * Initialize the Wasabi runtime by a given {@link Context}
     *
     * @param context   calling context providing the internal Wasabi directory to store keys
     * @return  error message if something went wrong or <code>null</code>
     */
    @Nullable
    static String initRuntime (@NonNull Context context)
    {

        // The master needs to be initialized first.
        if ((sFlags & FLAG_MASTER_INITIALIZED) == 0x0) {
            // Code 1 is logged only, since it is not above 10000, and then the call fails with an
            // exception.
            MessageHandler.resolveErrorCode(context, TAG, ErrorCode.ERROR_CODE_I_0001, null);
            throw new IllegalStateException("PlayerMaster needs to be initialized first");
        }

        // Either an error occured before or we are successful initialized
        if ((sFlags & (FLAG_RUNTIME_INITIALIZED | FLAG_RUNTIME_INITIALIZING_FAILED)) != 0x0) {
            // If the previous initialization failed return an error message.
            // Otherwise the initialization was successful and we need no error.
            return (sFlags & FLAG_RUNTIME_INITIALIZED) != FLAG_RUNTIME_INITIALIZED ?
                    context.getString(R.string.pit_text_internal_error_previous_initializing_drm_runtime_failed)
                    : null;
        }

        try {
            // Set before initialize() so it applies to this runtime.
            com.intertrust.wasabi.Runtime.setProperty(com.intertrust.wasabi.Runtime.Property.ROOTED_OK, false);
            // The runtime's keys live in the app-private "wasabi" directory, which getDir()
            // creates if absent.
            com.intertrust.wasabi.Runtime.initialize(context.getDir("wasabi", Context.MODE_PRIVATE).getAbsolutePath());

            // Personalization runs only when the runtime reports it has not been done yet.
            if (!com.intertrust.wasabi.Runtime.isPersonalized()) {
                com.intertrust.wasabi.Runtime.personalize();
            }

        } catch (Throwable exception) {
            exception.printStackTrace();

            sFlags |= FLAG_RUNTIME_INITIALIZING_FAILED;
            // An exception without a message still gives an error message, never null (success).
            return TextUtils.isEmpty(exception.getMessage()) ? exception.toString() : exception.getMessage();
        }

        sFlags |= FLAG_RUNTIME_INITIALIZED;

        return null;
    }

    /**
     * Encodes a given url through the Wasabi playlist proxy
     *
     * @param context calling context used for error reporting
     * @param mpdUrl  url of the DASH media to encode
     * @return form the given parameters a encoded url string. Otherwise returns <code>null</code>
     */
    @Nullable
    static String encodeUrl(@NonNull Context context, String mpdUrl) {

        String encodedUrl = null;

        if ((sFlags & FLAG_MASTER_INITIALIZED) == 0x0) {
            MessageHandler.resolveErrorCode ( context, TAG, ErrorCode.ERROR_CODE_I_0001, null );
            throw new IllegalStateException("PlayerMaster needs to be initialized first");
        }
        // A failed or missing runtime reports 10008 or 10009, both shown to the user, and returns
        // null.
        if ((sFlags & FLAG_RUNTIME_INITIALIZING_FAILED) != 0x0) {
            MessageHandler.resolveErrorCode(context, TAG, ErrorCode.ERROR_CODE_E_0008,
                    context.getString(R.string.pit_text_internal_error_initialize_drm_runtime_failed)
                    );
        } else if ((sFlags & FLAG_RUNTIME_INITIALIZED) == 0x0) {
            MessageHandler.resolveErrorCode(context, TAG, ErrorCode.ERROR_CODE_E_0009,
                    context.getString(R.string.pit_text_internal_error_drm_runtime_not_initialized)
                    );
        } else {

            // The proxy is created lazily and reused. If creation or start fails it stays null,
            // and the next call tries again.
            if (null == sPlaylistProxy) {

                PlaylistProxyListener proxyListener = new PlaylistProxyListener() {
                    @Override
                    public void onErrorNotification(int errorId, String message) {

                        // Produces e.g. "NotificationId: 5 msg: ...", reported as code 4, which is
                        // logged and not shown to the user.
                        String errorMessage = "NotificationId: " + String.valueOf(errorId)
                                + " msg: " + message;

                        MessageHandler.resolveErrorCode(context,
                                TAG,
                                ErrorCode.ERROR_CODE_I_0004,
                                errorMessage
                        );
                    }
                };

                try {

                    sPlaylistProxy = new PlaylistProxy(EnumSet.noneOf(PlaylistProxy.Flags.class),
                            proxyListener, null);
                    sPlaylistProxy.start();

                } catch (ErrorCodeException e) {

                    String errorMessage = "Can not create player proxy. Failed with: " + e.getMessage();

                    MessageHandler.resolveErrorCode(context, TAG,
                            ErrorCode.ERROR_CODE_E_0010,
                            errorMessage
                    );
                    e.printStackTrace();
                    sPlaylistProxy = null;
                    return encodedUrl;

                }
            }

            try {
                // The URL is always treated as DASH.
                encodedUrl = sPlaylistProxy.makeUrl(mpdUrl, PlaylistProxy.MediaSourceType.DASH,
                        new PlaylistProxy.MediaSourceParams());

            } catch (ErrorCodeException e) {

                String errorMessage = "Can not encode url: " + mpdUrl + ".\nFailed with: " + e.getMessage();

                MessageHandler.resolveErrorCode( context, TAG,
                        ErrorCode.ERROR_CODE_E_0010,
                        errorMessage );
                e.printStackTrace();

            }
        }
        return encodedUrl;
    }

    static long getResumePositionFromStream( @NonNull Context context , @NonNull String streamUrl) {
        // Stays C.TIME_UNSET when the key is missing or empty, the JSON cannot be parsed, or no
        // entry matches the URL.
        long resumePosition = C.TIME_UNSET;

        try {
            sLock.lock();

            SharedPreferences prefs = context.getSharedPreferences(PIT_PREFERENCES, Context.MODE_PRIVATE);

            if (prefs.contains(PIT_PROPERTY_STREAM_DATA)) {

                String strStreamData = prefs.getString(PIT_PROPERTY_STREAM_DATA, null);
                if (!TextUtils.isEmpty(strStreamData)) {

                    JSONArray streamDataArray = null;
                    try {
                        streamDataArray = new JSONArray(strStreamData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (streamDataArray != null) {

                        int i = 0;
                        int len = streamDataArray.length();
                        // The first entry with an equal URL wins. Malformed entries are skipped.
                        while (i < len) {

                            try {
                                StreamData streamData = StreamData.fromJSONString(streamDataArray.getJSONObject(i).toString());

                                if ((streamData != null) && TextUtils.equals(streamData.streamUrl, streamUrl)) {

                                    resumePosition = streamData.resumePosition;

                                    break;
                                }
                            } catch (Throwable ignore) {
                                ignore.printStackTrace();
                            }
                            i++;
                        }
                    }
                }
            }
        } finally {
            sLock.unlock();
        }

        return resumePosition;
    }

    @SuppressLint("ApplySharedPref")
    static void saveStreamInfo(@NonNull Context context, @NonNull StreamData streamData) {
        try {
            sLock.lock();

            // The list is rebuilt, keeping entries for other URLs and appending the new one last,
            // so at most one entry per URL remains. Unreadable entries are dropped.
            JSONArray newStreamDataArray = new JSONArray();

            SharedPreferences prefs = context.getSharedPreferences(PIT_PREFERENCES, Context.MODE_PRIVATE);
            if (prefs.contains(PIT_PROPERTY_STREAM_DATA)) {

                String strStreamDataArray = prefs.getString(PIT_PROPERTY_STREAM_DATA, null);
                if (!TextUtils.isEmpty(strStreamDataArray)) {

                    JSONArray streamDataArray = null;
                    try {
                        streamDataArray = new JSONArray(strStreamDataArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (streamDataArray != null) {
                        int i = 0;
                        int len = streamDataArray.length();
                        while (i < len) {

                            try {
                                StreamData otherStreamData = StreamData
                                        .fromJSONString(streamDataArray.getJSONObject(i).toString());

                                if ((otherStreamData != null) && !TextUtils.equals(otherStreamData.streamUrl, streamData.streamUrl)) {

                                    try {
                                        newStreamDataArray.put(streamDataArray.getJSONObject(i));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Throwable ignore) {
                                ignore.printStackTrace();
                            }
                            i++;
                        }
                    }
                }
            }

            try {
                newStreamDataArray.put(streamData.toJSONObject());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // commit() writes synchronously while the lock is held. An empty list removes the key
            // instead of storing "[]".
            if (newStreamDataArray.length() > 0)
                prefs.edit().putString(PIT_PROPERTY_STREAM_DATA, newStreamDataArray.toString()).commit();
            else
                prefs.edit().remove(PIT_PROPERTY_STREAM_DATA).commit();
        } finally {
            sLock.unlock();
        }
    }

    @SuppressLint("ApplySharedPref")
    static void clearStreamInfo(@NonNull Context context, @NonNull StreamData streamData) {
        try {
            sLock.lock();

            SharedPreferences prefs = context.getSharedPreferences(PIT_PREFERENCES, Context.MODE_PRIVATE);
            if (prefs.contains(PIT_PROPERTY_STREAM_DATA)) {

                String strStreamDataArray = prefs.getString(PIT_PROPERTY_STREAM_DATA, null);
                if (!TextUtils.isEmpty(strStreamDataArray)) {

                    JSONArray streamDataArray = null;
                    JSONArray newStreamDataArray = new JSONArray();
                    try {
                        streamDataArray = new JSONArray(strStreamDataArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (streamDataArray != null) {
                        int i = 0;
                        int len = streamDataArray.length();
                        while (i < len) {

                            try {
                                StreamData otherStreamData = StreamData
                                        .fromJSONStringNoThrow(streamDataArray.getJSONObject(i).toString());

                                if ((otherStreamData != null) && !TextUtils.equals(otherStreamData.streamUrl, streamData.streamUrl)) {

                                    try {
                                        newStreamDataArray.put(streamDataArray.getJSONObject(i));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Throwable ignore) {
                                ignore.printStackTrace();
                            }
                            i++;
                        }

                        if (newStreamDataArray.length() > 0)
                            prefs.edit().putString(PIT_PROPERTY_STREAM_DATA, newStreamDataArray.toString()).commit();
                        else
                            prefs.edit().remove(PIT_PROPERTY_STREAM_DATA).commit();
                    } else prefs.edit().remove(PIT_PROPERTY_STREAM_DATA).commit();
                }
            }
        } finally {
            sLock.unlock();
        }
    }

    static DataSource.Factory buildDataSourceFactory(@NonNull Context context, @Nullable DefaultBandwidthMeter bandwidthMeter) {
        // The default factory wraps the HTTP factory for network URIs and handles local sources
        // itself. The bandwidth meter may be null.
        return new DefaultDataSourceFactory(context, bandwidthMeter, buildHttpDataSourceFactory(context, bandwidthMeter));
    }

    private static HttpDataSource.Factory buildHttpDataSourceFactory(@NonNull Context context, @Nullable DefaultBandwidthMeter bandwidthMeter) {
        // Util.getUserAgent() builds the agent from "PIT_Player" plus the app and ExoPlayer
        // version.
        return new DefaultHttpDataSourceFactory(Util.getUserAgent(context, "PIT_Player"), bandwidthMeter);
    }
}
