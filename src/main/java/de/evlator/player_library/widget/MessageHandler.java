package de.evlator.player_library.widget;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;
import android.widget.Toast;

import de.evlator.player_library.R;
import de.evlator.player_library.util.ErrorCode;
import de.evlator.player_library.util.Log;

/**
 * Helper class for error handling.
 * It resolves error codes to human readable messages and logs both.
 * Only resolved error (aka codes from ErrorCode) can be logged.
 */
class MessageHandler {

    /**
     * TAG string used for logging of caught internal errors
     */
    private final static String TAG = "MessageHandler";

    /**
     * Flag defining whether the internal error handler has been initialized or not
     */
    private final static int FLAG_INITIALIZED = 1 << 0;

    /**
     * Integer containing all needed flags
     */
    private static int sFlags = 0;

    /**
     * SparseArray effectively needed to resolve calls for error code to the defined internal error codes.
     * This will be refreshed just once in {@link #initialize()} after initializing this class.
     */
    @NonNull
    private static SparseArrayCompat<ErrorCode> sResolvedErrorCodes = new SparseArrayCompat<>();

    /**
     * Initializer for this class
     */
    private static void initialize()
    {
        // Runs createErrorCodes() at most once while FLAG_INITIALIZED stays set. It is called
        // lazily from resolveErrorCode(), not at class load.
        if (    (sFlags & FLAG_INITIALIZED) == 0x0 )
        {
            createErrorCodes();

            sFlags |= FLAG_INITIALIZED;
        }
    }

    /**
     * Create error code set containing error codes and their message resources
     */
    private static void createErrorCodes()
    {
        // Handles no error code found
        createErrorCode (   ErrorCode.ERROR_CODE_I_0000 ,
                R.string.pit_text_internal_error_no_error_code_found
        );

        // Handle initalizing
        createErrorCode (   ErrorCode.ERROR_CODE_I_0001 ,
                R.string.pit_text_internal_error_missing_initializing
        );
        createErrorCode (   ErrorCode.ERROR_CODE_I_0002 ,
                R.string.pit_text_internal_error_missing_life_cycle_parent_layout
        );
        createErrorCode (   ErrorCode.ERROR_CODE_I_0003 ,
                R.string.pit_text_internal_error_missing_permission_read_external_storage
        );
        createErrorCode (   ErrorCode.ERROR_CODE_I_0004 ,
                R.string.pit_text_external_error_encoding_media_url_failed
        );

        // Playing content
        createErrorCode (   ErrorCode.ERROR_CODE_E_0001 ,
                R.string.pit_text_external_error_no_data_found
        );
        createErrorCode (   ErrorCode.ERROR_CODE_E_0002 ,
                R.string.pit_text_external_error_no_parameters_found
        );
        createErrorCode (   ErrorCode.ERROR_CODE_E_0003 ,
                R.string.pit_text_external_error_preparing_media_player
        );
        createErrorCode (   ErrorCode.ERROR_CODE_E_0004 ,
                R.string.pit_text_external_error_playing_media
        );
        createErrorCode (   ErrorCode.ERROR_CODE_E_0005 ,
                R.string.pit_text_external_error_playing_video
        );
        createErrorCode (   ErrorCode.ERROR_CODE_E_0006 ,
                R.string.pit_text_external_error_playing_audio
        );
        createErrorCode (   ErrorCode.ERROR_CODE_E_0007 ,
                R.string.pit_text_external_error_generic_player_error
        );
        createErrorCode (   ErrorCode.ERROR_CODE_E_0008 ,
                R.string.pit_text_external_error_generic_player_error
        );

        createErrorCode (   ErrorCode.ERROR_CODE_E_0009 ,
                R.string.pit_text_external_error_generic_player_error
        );
        createErrorCode (   ErrorCode.ERROR_CODE_E_0010 ,
                R.string.pit_text_external_error_encoding_media_url_failed
        );

        // Request movie token from server
        createErrorCode (   ErrorCode.ERROR_CODE_E_0101 ,
                R.string.pit_text_external_error_receiving_license_failed
        );
        createErrorCode (   ErrorCode.ERROR_CODE_E_0102 ,
                R.string.pit_text_external_error_request_movie_token_failed
        );
        createErrorCode (   ErrorCode.ERROR_CODE_E_0103 ,
                R.string.pit_text_external_error_no_media_hash_found
        );
    }

    /**
     * Add error code to this classes custom list
     *
     * @param errorCode     int containing the error who shall be defined
     * @param errorStringId int containing the resource id from strings.xml
     */
    private static void createErrorCode (   int errorCode,
                                            int errorStringId
    )
    {
        // Negative codes and resource id 0 are dropped silently, because 0 is never a valid
        // Android resource id.
        if (errorCode < 0 || errorStringId == 0)
            // invalid error codes caught
            return;

        // A later call with the same code replaces the earlier entry. Several codes (10007 to
        // 10009) share one message resource.
        sResolvedErrorCodes.put(    errorCode,
                                    new ErrorCode(  errorCode,
                                                    errorStringId
                                    )
        );
    }

    /**
     * Handles and resolves a given internal error code.
     * To check out for valid error codes see {@link #createErrorCodes()}
     *
     * @param context               current context to decide where to show up this message to
     * @param tag                   object or String tag used for log Output
     * @param errorCode             integer UI error containing error identifier
     * @param internalErrorMessage  if object no null this error message will be printed as addition to callbacks
     */
    static void resolveErrorCode (  @NonNull                Context context,
                                    @NonNull                Object tag,
                                                            int errorCode,
                                    @Nullable               String internalErrorMessage
    )
    {
        if ((sFlags & FLAG_INITIALIZED) == 0x0)
            initialize();

        // Unregistered codes fall back to entry 0. Code 0 is always registered with a non-zero
        // string resource, so logErrorCode() never receives null.
        ErrorCode resolvedErrorCode = sResolvedErrorCodes.get(errorCode);

        if ( resolvedErrorCode == null )
            resolvedErrorCode = sResolvedErrorCodes.get( ErrorCode.ERROR_CODE_I_0000 );

        logErrorCode( context , tag , resolvedErrorCode , internalErrorMessage );
    }

    /**
     * LogOut of the UI error given as argument
     *
     * @param context               context who caused the UI error
     * @param tag                   tag Object used for log output
     * @param errorCode             UI error containing error identifier and message resource
     * @param internalErrorMessage  if object no null this error message will be printed as addition to callbacks
     */
    private static void logErrorCode (  @NonNull                Context context,
                                        @NonNull                Object tag,
                                        @NonNull                ErrorCode errorCode,
                                        @Nullable               String internalErrorMessage
    )
    {
        String errorText;
        switch ( errorCode.getErrorCode() )
        {
            // The message for code 1 takes one format argument, the caller's tag rendered by
            // parseTag().
            case    ErrorCode.ERROR_CODE_I_0001:
                    errorText = context.getString( errorCode.getErrorStringResId() , parseTag( tag ) );
                    break;
            default:
                    errorText = context.getString( errorCode.getErrorStringResId() );
                    break;
        }

        // Only codes above 10000 are shown to the user as a Toast. 10000 itself and the codes 0 to
        // 4 only go to the log.
        if ( errorCode.getErrorCode() > ErrorCode.ERROR_CODE_EXTERNALS_ABOVE )
        {
            // A external error occured. Inform the user about.
            showExternalError   ( context , TAG , errorText );
        }

        // The internal detail is appended after the Toast was shown, so the user only sees the
        // resource text. The log gets both, e.g. "text\ninternal".
        if ( !TextUtils.isEmpty( internalErrorMessage ) )
            errorText = errorText + "\n" + internalErrorMessage;

        // Logged under the caller's tag.
        logInternalError ( context , tag , errorText );
    }

    private static void logInternalError (   @NonNull  Context context,
                                             @NonNull  Object messageTag,
                                             @NonNull  String errorMessage
    )
    {
        Log.e(  messageTag,
                errorMessage
        );
    }

    private static void showExternalError (   @NonNull  Context context,
                                              @NonNull  Object messageTag,
                                              @NonNull  String errorMessage
    )
    {
        showMessage(    context,
                        errorMessage
        );
    }

    /*
     * Shows a message given by its string resource id
     */
    private static void showMessage(    @NonNull    Context context  ,
                                                    int stringResId
    )
    {
        try
        {
            showMessage(    context  ,
                            context.getString( stringResId )
            );
        }
        catch ( Throwable t )
        {
            // handle potential exception while showing the message
            t.printStackTrace();
        }
    }

    private static void showMessage( final @NonNull Context context, final String message)
    {
        // Off the main thread, the Toast is posted to the UI thread only when the context is an
        // Activity. The re-entrant call from run() then passes this check on the main thread. Any
        // other context falls through to the Toast directly.
        if (context.getMainLooper().getThread() != Thread.currentThread() && context instanceof Activity)
        {
            ((Activity) context).runOnUiThread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showMessage( context, message );
                    }
                }
            );
        }
        else if (!TextUtils.isEmpty(message))
        {
            try
            {
                // Any Throwable from building or showing the Toast is printed and swallowed, so
                // error reporting never throws back to the caller.
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
            catch ( Throwable t )
            {
                // handle potential exception while showing the message
                t.printStackTrace();
            }
        }
    }

    @NonNull
    private static String parseTag (@Nullable  Object tag) {
        // String tags pass unchanged and a Class gives its simple name. Any other object gives its
        // class name plus identity hash, e.g. "PlayerWidget[12345678]", and null gives "UNKNOWN
        // OBJECT".
        return (tag instanceof String) ? (String) tag
                : (null!=tag) ? (tag instanceof Class) ? ((Class<?>) tag).getSimpleName()
                : tag.getClass().getSimpleName() + "[" + System.identityHashCode(tag) + "]"
                : ("UNKNOWN OBJECT");
    }
}
