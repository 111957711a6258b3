/*
 * Runs the player's network work off the main thread and reports each outcome back on the main
 * thread: fetching app colors, turning a movie hash into a playable URL with subtitles, poster and
 * content id, and passing a license token to the com.intertrust.wasabi Runtime. Each package-level
 * entry point checks its inputs and, when they are missing, calls the listener's failure method
 * directly. Otherwise it packs the listener and inputs into a small data object and sends it to a
 * handler on a private HandlerThread. That handler runs the blocking HTTP tasks, fills the
 * object's output fields and posts the same object to a handler on the main looper, which calls
 * the listener. All state is static: initialize must run before buildBaseUrl, and both before the
 * request methods, since those read the handlers and URLs these two set.
 */
package de.evlator.player_library.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.intertrust.wasabi.ErrorCodeException;
import com.intertrust.wasabi.ErrorCodeExplanation;

import de.evlator.player_library.R;
import de.evlator.player_library.io.FileManager;
import de.evlator.player_library.net.http.HttpClient;
import de.evlator.player_library.net.http.TaskAppData;
import de.evlator.player_library.net.http.TaskGetPoster;
import de.evlator.player_library.net.http.TaskGetSubtitle;
import de.evlator.player_library.net.http.TaskRequestLicense;
import de.evlator.player_library.net.http.TaskRequestMovieMPD;
import de.evlator.player_library.net.http.TaskRequestToken;
import de.evlator.player_library.util.ColorHolder;
import de.evlator.player_library.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Only static members are used; the private constructor keeps the class from being instantiated.
 */
class MediaHandler {

    /**
     * Interface definition for a callback to be invoked when the movie token was requested.
     */
    public interface RequestMovieTokenListener {
        /**
         * Called on the main thread after the background request succeeds; subtitles is null when
         * no subtitle survived, and contentId and posterUrl stay null when they were not fetched
         * or could not be obtained.
         */
        void onRequestMovieTokenSuccess(final String url, final boolean isEncrypted, final SubTitleInfo[] subtitles, final String contentId, final String posterUrl, final String movieHash);
        /**
         * Called synchronously on the caller's thread when movieHash or the token URL is missing,
         * or later on the main thread when the token request fails.
         */
        void onRequestMovieTokenFailure(final String info, final String movieHash);
    }

    /**
     * Interface definition for a callback to be invoked when app's data was requested.
     */
    public interface GetAppDataListener {
        /**
         * Called on the main thread after the fetched colors have been stored in ColorHolder.
         */
        void onGetAppDataSuccess(final String info);
        /**
         * Called synchronously when the app data URL is not built yet, or on the main thread when
         * the request fails.
         */
        void onGetAppDataFailure(final String info);
    }

    /**
     * Interface definition for a callback to be invoked when license was checked.
     */
    public interface GetLicenseListener {
        /**
         * Called on the main thread once the Runtime has accepted the service token.
         */
        void onGetLicenseSuccess(final String info);
        /**
         * The info is a readable message from string resources; for Runtime errors it includes the
         * error code, explanation and recommendation.
         */
        void onGetLicenseFailure(final String info);
    }

    /**
     * Used both as the name of the background HandlerThread and as the log tag.
     */
    private static final String TAG = "MEDIA_HANDLER";

    /**
     * Holds the application context, so keeping it in a static field does not hold on to an
     * Activity.
     */
    private static Context sContext;
    /**
     * sUrlFmt is the scheme prefix read in initialize; the other three URLs stay null until
     * buildBaseUrl succeeds.
     */
    private static String sUrlBase;
    private static String sUrlFmt;
    private static String sUrlAppdata;
    private static String sUrlMovieToken;
    /**
     * Bound to a single HandlerThread, so queued requests run one at a time in the order they were
     * posted.
     */
    private static Handler sBackgroundHandler;
    private static Handler sForegroundHandler;
    private static final int FLAG_INITIALIZED = (1 << 0);
    /**
     * Only bit 0 is used; volatile so that a flag set on one thread is seen by readers on other
     * threads.
     */
    private static volatile int sFlags;

    /**
     * Each group has one request code, handled only by BackgroundHandler, and two result codes,
     * handled only by ForegroundHandler; a code sent to the other handler reaches its default case
     * and is dropped.
     */
    private static final int MSG_REQUEST_MOVIE_TOKEN = 1;
    private static final int MSG_REQUEST_MOVIE_TOKEN_SUCCESS = 2;
    private static final int MSG_REQUEST_MOVIE_TOKEN_FAILURE = 3;

    private static final int MSG_GET_APP_DATA = 4;
    private static final int MSG_GET_APP_DATA_SUCCESS = 5;
    private static final int MSG_GET_APP_DATA_FAILURE = 6;

    private static final int MSG_GET_LICENSE = 7;
    private static final int MSG_GET_LICENSE_SUCCESS = 8;
    private static final int MSG_GET_LICENSE_FAILED = 9;

    /**
     * Runs on the main looper, so every listener callback that follows a background request
     * happens on the main thread.
     */
    private static class ForegroundHandler extends Handler {
        ForegroundHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_REQUEST_MOVIE_TOKEN_SUCCESS:
                    // Handle success
                    handleRequestMovieTokenSuccess(msg);
                    break;
                case MSG_REQUEST_MOVIE_TOKEN_FAILURE:
                    // Handle failure
                    handleRequestMovieTokenFailure(msg);
                    break;
                case MSG_GET_APP_DATA_SUCCESS:
                    // Handle success of getting data
                    handleGetAppDataSuccess(msg);
                    break;
                case MSG_GET_APP_DATA_FAILURE:
                    // Handle failure of getting data
                    handleGetAppDataFailure(msg);
                    break;
                case MSG_GET_LICENSE_SUCCESS:
                    // Handle success of getting license
                    handleGetLicenseSuccess(msg);
                    break;
                case MSG_GET_LICENSE_FAILED:
                    // Handle failure of getting license
                    handleGetLicenseFailed(msg);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs on the thread created in initialize; all blocking HTTP calls in the handle methods
     * below happen here.
     */
    private static class BackgroundHandler extends Handler {
        BackgroundHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_REQUEST_MOVIE_TOKEN:
                    // Handle request movie token
                    handleRequestMovieToken(msg);
                    break;
                case MSG_GET_APP_DATA:
                    // Handle get app data
                    handleGetAppData(msg);
                    break;
                case MSG_GET_LICENSE:
                    // Handle get license
                    handleGetLicense(msg);
                default:
                    break;
            }
        }
    }

    private MediaHandler() {}

    /**
     * Initializes this class
     * @param context context
     */
    static void initialize(final Context context) {
        // Once the flag is set, later calls return without change, keeping the first context and
        // handlers.
        if ((sFlags & FLAG_INITIALIZED) == 0) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();

            // getLooper blocks until the started thread has prepared its looper, and returns null
            // only if that thread is no longer alive.
            Looper looper = thread.getLooper();

            if(looper == null) {
                throw new RuntimeException("Failed to create media handler");
            }

            sBackgroundHandler = new BackgroundHandler(looper);
            sForegroundHandler = new ForegroundHandler(context.getMainLooper());

            sContext = context.getApplicationContext();
            sUrlFmt = context.getString(R.string.pit_url_base_scheme);

            // Set last, after every field it guards has been assigned.
            sFlags |= FLAG_INITIALIZED;
        }
    }

    /**
     * Downloads each subtitle synchronously on the calling thread with the given client. Entries
     * without an id or whose id is not a plain file name, whose download fails, or whose path
     * cannot be resolved are removed from the passed list, so the caller's list is changed.
     * Returns null rather than an empty array when input is null or empty, or when nothing is
     * left.
     */
    private static SubTitleInfo[] processSubTitles(HttpClient httpClient, ArrayList<SubTitleInfo> subtitle) {
        SubTitleInfo[] result = null;
        if (subtitle != null && subtitle.size() != 0 && httpClient != null) {
            // One task instance serves every entry; its file field is replaced before each
            // execute.
            final TaskGetSubtitle subtitleTask = new TaskGetSubtitle();

            final Iterator<SubTitleInfo> iterator = subtitle.iterator();
            while (iterator.hasNext()) {
                final SubTitleInfo subTitleInfo = iterator.next();
                File aFile;
                // For a URL whose query contains id=en.vtt, the subtitle is saved as en.vtt in the
                // subtitle storage directory.
                String subName = Uri.parse(subTitleInfo.aUrl).getQueryParameter("id");

                if (subName != null && !isPlainFileName(subName)) {
                    Log.e(TAG, "Invalid subtitle file name: " + subTitleInfo.aUrl);
                    iterator.remove();
                    continue;
                }

                try {
                    // A null subName makes the File constructor throw NullPointerException, which
                    // is how entries without an id are dropped here.
                    aFile = new File(FileManager.getSubtitleStorageDir(sContext), subName);
                } catch (final NullPointerException e) {
                    Log.e(TAG, "Cannot create file for subtitle");
                    iterator.remove();
                    continue;
                }

                subtitleTask.file = aFile;
                // Blocks until the download finishes, using the client session the caller
                // acquired.
                HttpClient.execute(sContext, subTitleInfo.aUrl, null, subtitleTask, httpClient, HttpClient.FLAG_TAKE_TIME);

                if (!subtitleTask.getState().isFailure()) {
                    try {
                        // The canonical path is what the listener later receives in aFilePath.
                        subTitleInfo.aFilePath = aFile.getCanonicalPath();
                    } catch (final IOException e) {
                        e.printStackTrace();
                        iterator.remove();
                    }
                } else {
                    Log.e(TAG, "Download subtitle failed: " + subTitleInfo.aUrl);
                    iterator.remove();
                }
            }

            //Subtitle list is filtered now. Move list to array.
            if (subtitle.size() > 0) {
                result = subtitle.toArray(new SubTitleInfo[subtitle.size()]);
            }
        }
        return result;
    }

    /**
     * Accepts a single name component only: en.vtt passes, while an empty string, .., a/b and a\b
     * fail. The final getName comparison rejects any name that File would still split into a
     * parent and a child.
     */
    private static boolean isPlainFileName(final String name) {
        return !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && new File(name).getName().equals(name);
    }

    /**
     * Reads sUrlFmt and sContext, so initialize must have run first. With scheme prefix F, base B
     * and app data resource suffix A, the app data URL becomes FBA. A null or empty base leaves
     * all three URLs unchanged and returns false.
     */
    static boolean buildBaseUrl(final String urlBase) {
        if (urlBase != null && !urlBase.isEmpty()) {
            sUrlBase = String.format("%s%s", sUrlFmt, urlBase);
            sUrlAppdata = String.format("%s%s%s", sUrlFmt, urlBase, sContext.getString(R.string.pit_url_get_app_data));
            sUrlMovieToken = String.format("%s%s%s", sUrlFmt, urlBase, sContext.getString(R.string.pit_url_request_movie_token));

            return true;
        }

        return false;
    }

    /**
     * Requests movie url.
     *
     * @param movieHash Hash of the movie.
     * @param listener The call back that is to be invoked if movie's movie token is successfully requested.
     */
    static void requestMovieToken(final String movieHash, final RequestMovieTokenListener listener) {
        // Both failures are reported synchronously on the caller's thread, before anything is
        // queued.
        if (TextUtils.isEmpty(movieHash) || TextUtils.isEmpty(sUrlMovieToken)) {
            if (listener != null) {
                listener.onRequestMovieTokenFailure("Missing data to request movie token", movieHash);
            }
        }else {
            RequestMovieTokenData data = new RequestMovieTokenData();
            data.inListener = listener;
            data.inMovieHash = movieHash;

            // Queued for the background thread; this method returns at once.
            Message.obtain(sBackgroundHandler, MSG_REQUEST_MOVIE_TOKEN, data).sendToTarget();
        }
    }

    /**
     * Runs on the background thread. The token request, every subtitle download, the poster and
     * the MPD all share one client session, so the success message is sent only after all of them
     * have finished.
     */
    private static void handleRequestMovieToken(final Message msg) {
        RequestMovieTokenData data = (RequestMovieTokenData) msg.obj;
        try {
            HttpClient httpClient = HttpClient.acquire(sContext);
            TaskRequestToken requestTokenTask = new TaskRequestToken();

            Uri.Builder builder = Uri.parse(sUrlMovieToken).buildUpon();
            builder.appendQueryParameter("token", data.inMovieHash);

            HttpClient.execute(sContext, builder.toString(), null, requestTokenTask, httpClient, HttpClient.FLAG_TAKE_TIME);

            // With a null listener nothing is posted, so the result of the request is discarded.
            if (requestTokenTask.getState().isFailure()) {
                if (data.inListener != null) {
                    Message.obtain(sForegroundHandler, MSG_REQUEST_MOVIE_TOKEN_FAILURE, data).sendToTarget();
                }
            } else {
                if (data.inListener != null) {
                    data.outMovieUrl = requestTokenTask.videoUrl;
                    data.isEncrypted = requestTokenTask.isEncrypted;

                    //Retrieve SubTitle
                    data.subtitles = processSubTitles(httpClient, requestTokenTask.subtitles);

                    //Retrieve Poster
                    if (requestTokenTask.posterUrl != null && !requestTokenTask.posterUrl.isEmpty()) {
                        // Left null when the poster id is not a plain name or the download fails.
                        data.outPosterUrl = getPoster(httpClient, requestTokenTask.posterUrl);
                    }

                    //Get content id from the MPD if the movie is encrypted
                    if (data.isEncrypted && data.outMovieUrl.endsWith(".mpd")) {
                        data.outContentId = getContentIdFromMPD(httpClient, data.outMovieUrl);
                    }

                    Message.obtain(sForegroundHandler, MSG_REQUEST_MOVIE_TOKEN_SUCCESS, data).sendToTarget();
                }
            }
        }finally {
            // Runs on every exit path, pairing the acquire above.
            HttpClient.release();
        }
    }

    private static void handleRequestMovieTokenFailure(final Message msg) {
        RequestMovieTokenData data = (RequestMovieTokenData) msg.obj;
        if (data.inListener != null) {
            data.inListener.onRequestMovieTokenFailure("Error while getting movie token!", data.inMovieHash);
        }
    }

    private static void handleRequestMovieTokenSuccess(final Message msg) {
        RequestMovieTokenData data = (RequestMovieTokenData) msg.obj;
        if (data.inListener != null) {
            data.inListener.onRequestMovieTokenSuccess(data.outMovieUrl, data.isEncrypted, data.subtitles, data.outContentId, data.outPosterUrl, data.inMovieHash);
        }
    }

    /**
     * Get app's data
     * @param listener The call back that is to be invoked when the app's data was requested.
     */
    static void getAppData(final GetAppDataListener listener) {
        // Only the URL is checked, since buildBaseUrl sets it; a missing URL is reported
        // synchronously.
        if (sUrlAppdata==null || sUrlAppdata.isEmpty()) {
            if (listener!=null) {
                listener.onGetAppDataFailure("Missing data to request app data.");
            }
        } else {
            GetAppDataData data = new GetAppDataData();
            data.inListener = listener;

            // Posted even with a null listener, because the success path still stores the colors.
            Message.obtain(sBackgroundHandler, MSG_GET_APP_DATA, data).sendToTarget();
        }
    }

    private static void handleGetAppData(final Message msg) {
        GetAppDataData data = (GetAppDataData) msg.obj;

        try {
            HttpClient httpClient = HttpClient.acquire(sContext);
            TaskAppData appDataTask = new TaskAppData();

            HttpClient.execute(sContext, sUrlAppdata, null, appDataTask, httpClient, HttpClient.FLAG_TAKE_TIME);
            if (appDataTask.getState().isFailure()) {
                Message.obtain(sForegroundHandler, MSG_GET_APP_DATA_FAILURE, data).sendToTarget();
            } else {//Success!
                // The values are copied into the data object because the main-thread handler sees
                // only that object, not the task.
                data.outBackgroundColor = appDataTask.backgroundColor;
                data.outIconTint = appDataTask.iconTint;

                Message.obtain(sForegroundHandler, MSG_GET_APP_DATA_SUCCESS, data).sendToTarget();
            }
        }finally {
            HttpClient.release();
        }
    }

    private static void handleGetAppDataSuccess(final Message msg) {
        GetAppDataData data = (GetAppDataData) msg.obj;
        // Colors are stored first, so they are already in place when the listener is told of
        // success.
        ColorHolder.setBackground(sContext, data.outBackgroundColor);
        ColorHolder.setIconTint(sContext, data.outIconTint);
        if (data.inListener != null) {
            data.inListener.onGetAppDataSuccess("Get App data success");
        }
    }

    private static void handleGetAppDataFailure(final Message msg) {
        GetAppDataData data = (GetAppDataData) msg.obj;
        if(data.inListener != null) {
            data.inListener.onGetAppDataFailure("Get App data failed");
        }
    }

    //Aux. Method
    private static String getContentIdFromMPD(final HttpClient httpClient, final String url) {
        // Returns null when the URL does not end in .mpd, the request fails or any exception is
        // thrown; checkLicense then reports a null content id as missing.
        String contentId = null;
        if (url != null && url.endsWith(".mpd")) {
            try {
                final TaskRequestMovieMPD requestMovieMPDTask = new TaskRequestMovieMPD();

                HttpClient.execute(sContext, url, null, requestMovieMPDTask, httpClient, HttpClient.FLAG_TAKE_TIME);

                if (!requestMovieMPDTask.getState().isFailure()) {
                    contentId = requestMovieMPDTask.aContentId;
                }

            } catch (final Exception e) {
                Log.e(TAG, "Error reading mpd file");
                e.printStackTrace();
            }
        }
        return contentId;
    }

    /**
     * Returns the path of the poster if it is already cached; otherwise it downloads the poster
     * into the image cache and returns that path, or null on any failure.
     */
    private static String getPoster(final HttpClient httpClient, final String posterUrl) {
        String posterPath = null;
        if (posterUrl != null && !posterUrl.isEmpty()) {

            final String imageId = Uri.parse(posterUrl).getQueryParameter("id");
            if (imageId != null && !isPlainFileName(imageId)) {
                Log.e(TAG, "Invalid poster file name: " + posterUrl);
                return posterPath;
            }
            final File fileImage;
            try {
                // The canonical form is used so that the existence check and the download target
                // refer to the same file.
                fileImage = new File(FileManager.getImageCacheRoot(imageId)).getCanonicalFile();
            } catch (final IOException e) {
                Log.e(TAG, e);
                return posterPath;
            }

            if (fileImage.exists()) {
                posterPath = fileImage.getAbsolutePath();
            } else {//try to download the poster
                try {
                    final File imageCacheRoot = new File(FileManager.getImageCacheRoot());
                    // isDirectory covers the case where mkdirs returns false because the directory
                    // appeared after the exists check.
                    if (imageCacheRoot.exists() || imageCacheRoot.mkdirs() || imageCacheRoot.isDirectory()) {
                        final TaskGetPoster posterTask = new TaskGetPoster();
                        posterTask.filePath = fileImage.getAbsolutePath();
                        HttpClient.execute(sContext, posterUrl, null, posterTask, httpClient, HttpClient.FLAG_TAKE_TIME);

                        // Both checks must pass, so a task that reports success without writing
                        // the file still leaves posterPath null.
                        if (!posterTask.getState().isFailure() && fileImage.exists()) {
                            posterPath = fileImage.getAbsolutePath();
                        }
                    } else {
                        Log.e(TAG, "Cannot create directory for poster");
                    }
                } catch (final Exception e) {
                    Log.e(TAG, "Error downloading poster");
                    e.printStackTrace();
                }
            }
        }
        return posterPath;
    }

    /**
     * Verify license using contentId
     * @param contentId contentId
     * @param movieHash Hash
     * @param listener Listener
     */
    static void checkLicense(final String contentId, final String movieHash, final GetLicenseListener listener) {
        // An empty contentId is reported synchronously with a resource message; otherwise the
        // request is queued.
        if (contentId == null || contentId.isEmpty()) {
            if (listener != null) {
                listener.onGetLicenseFailure(sContext.getString(R.string.pit_text_internal_error_missing_content_id));
            }
        } else {
            GetLicenseData data = new GetLicenseData();
            data.inListener = listener;
            data.inMovieHash = movieHash;

            Message.obtain(sBackgroundHandler, MSG_GET_LICENSE, data).sendToTarget();
        }
    }

    /**
     * Runs on the background thread: it fetches a service token from the license URL, then passes
     * it to the Runtime. Both kinds of failure send MSG_GET_LICENSE_FAILED with outMessage set.
     */
    private static void handleGetLicense(Message msg) {
        GetLicenseData data = (GetLicenseData) msg.obj;

        try {
            HttpClient httpClient = HttpClient.acquire(sContext);
            //If Success, we can interface with SDK to finish license acquisition
            TaskRequestLicense requestLicenseTask = new TaskRequestLicense();

            final StringBuilder builder = new StringBuilder(MediaHandler.sUrlBase);
            builder.append(sContext.getString(R.string.pit_url_get_license));
            // The value is URI-encoded, so characters such as spaces or & cannot break the query.
            builder.append("?contentId=").append(Uri.encode(data.inMovieHash));

            HttpClient.execute(sContext, builder.toString(), null, requestLicenseTask, httpClient, HttpClient.FLAG_TAKE_TIME);

            if (requestLicenseTask.getState().isFailure()) {//Request failed
                data.outMessage = sContext.getString(R.string.pit_text_internal_error_request_license_failed);
                Message.obtain(MediaHandler.sForegroundHandler, MediaHandler.MSG_GET_LICENSE_FAILED, data).sendToTarget();
            } else {//Success in request token. Now let SDK use it.
                try {
                    // Success is posted only if this call returns without throwing.
                    com.intertrust.wasabi.Runtime.processServiceToken(requestLicenseTask.aData);
                } catch (ErrorCodeException e) {
                    // Every missing part gets a placeholder, so the formatted resource always
                    // receives all four values.
                    String what = TextUtils.isEmpty(e.getMessage())?"No Message":e.getMessage();
                    int code = e.getErrorCode();


                    String explanation = "No Explanation";
                    String recommendation = "No Recommendation";

                    ErrorCodeExplanation errorCodeExplanation = e.getExplanation();

                    if (errorCodeExplanation != null) {
                        if (!TextUtils.isEmpty(errorCodeExplanation.getText())) {
                            explanation = errorCodeExplanation.getText();
                        }
                        if (!TextUtils.isEmpty(errorCodeExplanation.getRecommendationText())) {
                            recommendation = errorCodeExplanation.getRecommendationText();
                        }
                    }


                    data.outMessage = sContext.getString(R.string.pit_text_internal_error_process_license_failed, what, code, explanation, recommendation);
                    Message.obtain(MediaHandler.sForegroundHandler, MediaHandler.MSG_GET_LICENSE_FAILED, data).sendToTarget();

                    // The early return still goes through finally, so the client is released.
                    return;
                }

                Message.obtain(MediaHandler.sForegroundHandler, MediaHandler.MSG_GET_LICENSE_SUCCESS, data).sendToTarget();
            }
        }finally {
            HttpClient.release();
        }
    }

    private static void handleGetLicenseSuccess(Message msg) {
        GetLicenseData data = (GetLicenseData) msg.obj;
        if(data.inListener != null) {
            data.inListener.onGetLicenseSuccess("License done");
        }
    }

    private static void handleGetLicenseFailed(Message msg) {
        GetLicenseData data = (GetLicenseData) msg.obj;
        if (data.inListener != null) {
            // Falls back to a generic resource message when the background thread left outMessage
            // empty.
            String message = TextUtils.isEmpty(data.outMessage)?sContext.getString(R.string.pit_text_internal_error_unknown_error_checking_license):data.outMessage;
            data.inListener.onGetLicenseFailure(message);
        }
    }

    /**
     * Carries the caller's inputs to the background thread and the results back. The same instance
     * travels in both messages, and the outputs are written before the result message is sent.
     */
    private static class RequestMovieTokenData {
        String inMovieHash;
        RequestMovieTokenListener inListener;

        String outMovieUrl;
        String outContentId;
        String outPosterUrl;
        boolean isEncrypted;
        SubTitleInfo[] subtitles;
    }

    /**
     * Colors are copied from the finished task on the background thread and read on the main
     * thread.
     */
    private static class GetAppDataData {
        GetAppDataListener inListener;
        int outBackgroundColor;
        int outIconTint;
    }

    private static class GetLicenseData {
        GetLicenseListener inListener;

        String inMovieHash;

        /**
         * Filled only on failure paths; it stays null when the license succeeds.
         */
        String outMessage;
    }
}
