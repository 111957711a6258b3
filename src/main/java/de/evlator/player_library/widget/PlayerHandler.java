package de.evlator.player_library.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.evlator.player_library.R;
import de.evlator.player_library.util.ErrorCode;

/**
 * Completely handles all important logic regarding the playing of media for the {@link PlayerWidget}.
 *
 * This handler needs to be hooked to the widgets life cycle and handles all necessary requirements
 * to build up fully defined stream data
 * (but does not play it as this is done by the widget itself).
 * The widget does not need to bother whether the media is encoded or not or how the media is retrieved at all.
 */
final class PlayerHandler implements Handler.Callback, MediaHandler.GetAppDataListener, MediaHandler.RequestMovieTokenListener {

    /**
     * Message id referencing the update of this handler.
     * Used just if this handler is not being called from the main thread.
     */
    private static final int        MSG_UPDATE = 0;

    /**
     * State references for initializing, resuming and finishing this handler
     */
    private enum State {
        /**init state for new {@link PlayerHandler}*/
        NONE,
        /**int state when not used*/
        NOT_SET,
        /**progress surrounded state when asynchronous actions are running*/
        RUNNING,
        /**int state when error occurs*/
        ERROR,
        /**int state when action is completed*/
        DONE
    }

    /**
     * Hook application context
     */
    private Context                         aContext;

    /**
     * Listener handle made locally effectively just to populate it in this instance
     */
    @SuppressWarnings("all")
    private final PlayerWidget              aPlayerWidget;

    /**
     * Handler pushing the update calls to the main thread
     */
    private Handler                         aHandler;

    /**
     * States being set up asynchronously with this handler
     */
    private          State                  aStateAppData;
    private          State                  aStateMovieToken;
    private          State                  aStateInitRuntime;

    /*
    * Members general playing media
    */
    private String                  aMediaString;
    private boolean                 aDirectPlay, aForceHls;
    private StreamData              aStreamData;

    /**
     * All steps start at NONE. aContext and aHandler stay null until hook(), which must run before
     * any update().
     */
    PlayerHandler(@NonNull PlayerWidget player) {

        this.aStateAppData	= State.NONE;
        this.aStateMovieToken	= State.NONE;
        this.aStateInitRuntime	= State.NONE;

        this.aPlayerWidget	= player;
    }

    boolean setVideoHash(@Nullable String hashString) {

        // TextUtils.equals treats two nulls as equal, so setting the same hash again changes
        // nothing and returns false.
        final boolean apply	= !TextUtils.equals(hashString, this.aMediaString);

        if (apply) {
            //	media data are being changed completely so we need to cancel previous job
            this.aMediaString	= hashString;
            // Resetting only the token step forces a new token request on the next update(). The
            // runtime state is kept.
            this.aStateMovieToken	= State.NONE;

            this.aStreamData    = null;
            this.aForceHls      = false;
            this.aDirectPlay    = false;
        }

        return apply;
    }

    /*
   * Preparing the handler needs to be done each time a media definition has been received
   */
    boolean setMediaData(@Nullable String mediaData, boolean forceHls, boolean directPlay) {

        boolean     apply;

        // With neither flag, the value is treated as a hash, and setVideoHash() clears both flags.
        if (!forceHls && !directPlay)
            return this.setVideoHash(mediaData);

        // A change of either flag or of the string counts as new media.
        apply = (    this.aDirectPlay != directPlay )
                ||  (    aForceHls    != forceHls    )
                ||  !TextUtils.equals( mediaData, this.aMediaString );

        if ( apply )
        {
            //	media data are being changed completely so we need to cancel previous job
            this.aDirectPlay    = directPlay;
            this.aForceHls      = forceHls;
            this.aMediaString	= mediaData;
            this.aStateMovieToken	= State.NONE;

            this.aStreamData    = null;
        }

        return apply;
    }

    /*
    * Make us be aware of the Android life cycle so we can handle specific and important
    * operations when we live as long as the widgets life cycle.
    */
    void hook (Context context) {

        if (null==this.aHandler) {
            // The handler is bound to the main looper and created only once, so later hooks reuse
            // it.
            this.aHandler	= new Handler(context.getMainLooper(), this);
        }

        // Only the application context is kept, so this handler does not hold on to an Activity.
        this.aContext	= context.getApplicationContext();

        this.update();
    }

    void unhook () {

        // Drops a pending MSG_UPDATE but keeps all step states.
        if (null!=this.aHandler) this.aHandler.removeCallbacksAndMessages(null);
    }

    /*
    * A manual update of our actions is needed when something changed from the application
    * to make sure all requirements are being accounted and handled in the required order
    */
    private void update () {

        // Off the main thread, calls are coalesced into a single pending MSG_UPDATE and replayed
        // on the main thread through handleMessage().
        if ( Thread.currentThread() !=  this.aContext.getMainLooper().getThread() ) {

            if ( !this.aHandler.hasMessages( MSG_UPDATE ) ) this.aHandler.sendEmptyMessage( MSG_UPDATE );
            return;
        }

        // App data is always fetched first, and update() resumes from the callback. Success and
        // failure both set DONE, so a failed fetch does not block playback.
        if (State.NONE==this.aStateAppData) {

            this.aStateAppData	= State.RUNNING;
            MediaHandler.getAppData( this );
            return;
        } else if (State.RUNNING==this.aStateAppData) {

            // The app data callback calls update() again.
            return;
        } else if (this.aDirectPlay || this.aForceHls) {

            // Direct-play and forced-HLS use aMediaString itself as an unencrypted URL, with no
            // movie token. An empty string gives null stream data, which is still handed to the
            // widget.
            this.aPlayerWidget.setStreamData( this.aStreamData =
                    createStreamData( this.aContext, this.aMediaString,
                            false, null, null, null, null, this.aForceHls
                    )
            );

            if ( null != this.aStreamData ) {

                if (  this.aPlayerWidget.handleStart() && this.aPlayerWidget.isResumed()
                        && !this.aPlayerWidget.hasResumedHandled()
                        )   this.aPlayerWidget.handleResume() ;
            }

            return;
        }

        //	an detailed video url is needed to be requested
        if ( State.NONE == this.aStateMovieToken ) {

            // An empty hash cannot be requested and is reported as 10103.
            if ( !TextUtils.isEmpty( this.aMediaString ) ) {

                this.aStateMovieToken	= State.RUNNING;
                MediaHandler.requestMovieToken( aMediaString, this );
            } else {
                fireErrorCaught(
                        ErrorCode.ERROR_CODE_E_0103 ,
                        null
                );
            }

            return;
        }

        if (    ( State.DONE == this.aStateMovieToken )
            &&  ( State.ERROR != this.aStateInitRuntime )
           ) {

            // NOT_SET is re-checked on every pass, so the runtime is still initialized once
            // encrypted stream data appears.
            if ( ( State.NONE == this.aStateInitRuntime ) || ( State.NOT_SET == this.aStateInitRuntime ) )   {

                final String        error;

                if ( ( null != this.aStreamData ) && this.aStreamData.isEncrypted ) {

                    this.aStateInitRuntime	= State.RUNNING;

                    //	Initializing the Wasabi runtime if the stream is encrypted.
                    if (!TextUtils.isEmpty(error = PlayerMaster.initRuntime(this.aContext))) {
                        this.aStateInitRuntime = State.ERROR;
                        fireErrorCaught(
                                ErrorCode.ERROR_CODE_E_0008 ,
                                error
                        );
                        return;
                    } else {
                        this.aStateInitRuntime = State.DONE;
                    }

                } else this.aStateInitRuntime	= State.NOT_SET;
            }

            // RUNNING is never seen here because initRuntime() returns synchronously.
            if ( ( State.DONE == this.aStateInitRuntime ) || ( State.NOT_SET == this.aStateInitRuntime ) ) {

                this.aPlayerWidget.setStreamData( this.aStreamData );

                if ( ( null != this.aStreamData ) && ( null != this.aStreamData.posterPath ) )
                    this.aPlayerWidget.setCurtainFromPath( this.aStreamData.posterPath );

                // Resume is handled only once, and only when the widget has started, is resumed
                // and has not handled it yet.
                if  (   ( null != this.aStreamData )    &&
                        this.aPlayerWidget.handleStart()    &&
                        this.aPlayerWidget.isResumed()      &&
                        !this.aPlayerWidget.hasResumedHandled()
                    ) this.aPlayerWidget.handleResume() ;
            }
        }
    }

    /**
     *  Error reporting helper
     */
    private void fireErrorCaught (  int  errorId        ,
                                    @Nullable String    internalErrorMessage
    )
    {
        // States need to be reset here to prevent working on errors somewhere in the chain
        this.aStateAppData     = State.NONE;
        // Resetting every step means the next update() starts over from the app data request. It
        // also overwrites ERROR values set just before this call.
        this.aStateMovieToken  = State.NONE;
        this.aStateInitRuntime = State.NONE;

        this.aPlayerWidget.onPlayerHandlerError ( errorId , internalErrorMessage );
    }

    /**
     * Helper method for deriving {@link StreamData} from the defining media attributes
     */
    @Nullable
    private StreamData createStreamData(
            @NonNull Context context,
                     String aUrl,
                     boolean isEncrypted,
            SubTitleInfo[] aSubtitles,
                     String aContentId,
                     String aPoster,
                     String aMovieHash,
                     boolean aForceHls
    ) {
        // Returns null for an empty URL. Otherwise the saved resume position is looked up by the
        // URL.
        StreamData streamData = new StreamData();

        if (! TextUtils.isEmpty(aUrl)) {
            streamData.streamUrl = aUrl;
            streamData.resumePosition = PlayerMaster.getResumePositionFromStream(context, streamData.streamUrl);
            streamData.isEncrypted = isEncrypted;

            if (null != aSubtitles && aSubtitles.length > 0)
                streamData.subtitles = aSubtitles;

            if (!TextUtils.isEmpty(aContentId))
                streamData.contentId = aContentId;

            if (!TextUtils.isEmpty(aPoster))
                streamData.posterPath = aPoster;

            if (!TextUtils.isEmpty(aMovieHash))
                streamData.movieHash = aMovieHash;

            streamData.forceHls = aForceHls;
        } else streamData = null;

        return streamData;
    }

    @Override
    public boolean handleMessage(Message msg) {

        int whatCode = msg.what;

        switch (whatCode) {
            case MSG_UPDATE:
                update();
                return true;
        }

        // Returning false lets the Handler process message ids other than MSG_UPDATE itself.
        return false;
    }

    @SuppressWarnings("all")
    @Override
    public void onGetAppDataSuccess(String message) {
        this.aStateAppData	= State.DONE;
        this.update();
    }

    @SuppressWarnings("all")
    @Override
    public void onGetAppDataFailure(String message) {
        this.aStateAppData	= State.DONE;
        this.update();
    }

    @Override
    public void onRequestMovieTokenSuccess(String movieUrl, boolean isEncrypted, SubTitleInfo[] subtitles, String contentId, String posterPath, String movieHash) {

        // Responses for a hash that is no longer current are ignored, so a late reply cannot
        // overwrite data for newer media.
        if ( TextUtils.equals( this.aMediaString, movieHash ) ) {

            this.aStateMovieToken	= State.DONE;

            // An empty URL is reported as 10102, and fireErrorCaught() then resets the DONE state.
            if (!TextUtils.isEmpty(movieUrl)) {
                this.aStreamData    = createStreamData( this.aContext, movieUrl, isEncrypted, subtitles, contentId, posterPath, movieHash, false );
                this.update();
            } else
                this.fireErrorCaught(
                                        ErrorCode.ERROR_CODE_E_0102  ,
                                this.aContext.getString(R.string.pit_text_internal_error_invalid_video_url)
                );
        }
    }

    @Override
    public void onRequestMovieTokenFailure(String message, String movieHash) {

        if ( TextUtils.equals( this.aMediaString, movieHash ) ) {
            this.aStateMovieToken = State.ERROR;

            this.fireErrorCaught(
                    ErrorCode.ERROR_CODE_E_0102  ,
                    message
            );
        }
    }
}
