package de.evlator.player_library.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactoryImpl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PitExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import de.evlator.player_library.R;
import de.evlator.player_library.util.DebugFlags;
import de.evlator.player_library.util.ErrorCode;
import de.evlator.player_library.util.EventLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives one player view and its ExoPlayer through start, resume, pause and stop. The visibility
 * states from SpyFrameLayout drive these steps. A license check for encrypted streams comes
 * between start and resume. The bits in aFlags record how far that sequence has got.
 */
public class PlayerWidget implements View.OnClickListener, Player.EventListener, MediaHandler.GetLicenseListener, SpyFrameLayout.IVisibilityStateListener {

	/* package */ static final int TYPE_TEXT = 1;
	/* package */ static final int TYPE_AUDIO = 2;
	/* package */ static final int TYPE_VIDEO = 3;

	private static final String TAG = "PlayerWidget";

	private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

	/**
	 * Single-bit flags combined in aFlags, so each constant must stay a distinct power of two.
	 */
	private static final int FLAG_INITIALIZED = 1;
	private static final int FLAG_PLAYER_WIDGET_STARTED = 2;
	/**
	 * Set only when no license check is needed or a license callback has arrived. handleResume()
	 * does nothing until this bit is present.
	 */
	private static final int FLAG_PLAYER_WIDGET_START_HANDLED = 4;
	private static final int FLAG_PLAYER_WIDGET_RESUMED = 8;
	private static final int FLAG_PLAYER_WIDGET_RESUME_HANDLED = 16;
	private static final int FLAG_PLAYER_WIDGET_STATE_ERROR = 32;
	private static final int FLAG_PLAYER_WIDGET_LICENSE_OK = 64;

	private Context aContext;

	private Button aRetryButton;

	private View aViewPlayerStateProgress;

	private PitExoPlayerView aExoPlayerView;
	private boolean aUseRetryButton;

	private DataSource.Factory aMediaDataSourceFactory;
	private SimpleExoPlayer aPlayer;
	private DefaultTrackSelector aTrackSelector;
	private PitTrackSelectionHelper aTrackSelectionHelper;
	private EventLogger aEventLogger;

	private boolean aShouldAutoPlay;
	private boolean aInErrorState;
	private TrackGroupArray aLastSeenTrackGroupArray;

	private PlayerHandler aPlayerHandler;
	private Handler aMainHandler;

	private boolean aPlayerNeedsPrepare;
	private int aResumeWindow;
	private long aResumePosition;
	private String aEncodedUrl;

	/**
	 * Last value passed to onVisibilityStateChanged(), one of SpyFrameLayout's VIS_STATE_*.
	 * VIS_STATE_VISIBLE is treated as the fully resumed state.
	 */
	private int aVisibilityState = SpyFrameLayout.VIS_STATE_UNSET;

	private int aFlags;

	private IMediaPlayerEventListener aMediaPlayerEventListener;
	private boolean aEnableMediaCloseButton;

	private StreamData aStreamData;

	/**
	 * -1 means no playback state has been reported yet. It holds the last ExoPlayer state so
	 * updateResumePosition() can skip saving after playback ended.
	 */
	private int aCurrentPlaybackState = -1;

	PlayerWidget() {
	}

	/**
	 * Runs only once until destroyAndClear() resets the flags. FLAG_INITIALIZED is set as the last
	 * step, so a thrown exception leaves the widget uninitialized.
	 */
	void initialize(@NonNull final Activity parent, @NonNull final ViewGroup parentViewGroup, final boolean controlSystemUi) {
		if ((aFlags & FLAG_INITIALIZED) == 0) {
			aContext = parent;
			// get view and inflate layout into parent layout:
			final View layout = LayoutInflater.from(parent)
					.inflate(R.layout.pit_player_layout, parentViewGroup);
			// create helper objects:
			aPlayerHandler = new PlayerHandler(this);
			// initialize data:
			aShouldAutoPlay = true;
			// aStreamData is still null on first initialization, so this only resets the fields
			// and writes nothing to storage.
			clearResumePosition();
			aMediaDataSourceFactory = buildDataSourceFactory(true);
			aMainHandler = new Handler();
			// getting views:
			aRetryButton = layout.findViewById(R.id.pit_button_retry);
			if (aRetryButton != null) {
				aRetryButton.setOnClickListener(this);
			}
			aUseRetryButton = true;
			aExoPlayerView = layout.findViewById(R.id.pit_player_view);
			aExoPlayerView.setControlSystemUi(controlSystemUi);
			aExoPlayerView.requestFocus();
			// set media player close event listener and flag for showing the close button:
			aExoPlayerView.setMediaPlayerEventListener(aEnableMediaCloseButton ? aMediaPlayerEventListener : null, aEnableMediaCloseButton);
			// set click listener on root layout to swallow clicks on this layer:
			final View rootLayout = layout.findViewById(R.id.pit_root_layout);
			// The root layout is a click target only to absorb clicks. onClick() ignores it
			// because its id matches neither control.
			rootLayout.setOnClickListener(this);
			// set visibility state listener:
			if (rootLayout instanceof SpyFrameLayout) {
				((SpyFrameLayout) rootLayout).setVisibilityStateListener(this);
			} else {
				MessageHandler.resolveErrorCode(aContext, TAG, ErrorCode.ERROR_CODE_I_0002, null);
				throw new IllegalStateException("Missing parent layout to watch over visibility changes");
			}
			aViewPlayerStateProgress = rootLayout.findViewById(R.id.pit_player_state_progress);
			aFlags |= FLAG_INITIALIZED;
		}
	}

	/**
	 * Three routes. A URI whose scheme does not start with the media scheme, with a recognized
	 * content type, is played directly. A media scheme ending in ".hlsOnly" or ".direct" is
	 * rewritten to http and played directly. Any other URI must carry the video hash as its first
	 * path segment. Whenever the handler reports changed data, the player is reset before hook()
	 * fetches.
	 */
	public void setupWithUri(final Uri pUri) {
		if ((aFlags & FLAG_INITIALIZED) == 0) {
			MessageHandler.resolveErrorCode(aContext, TAG, ErrorCode.ERROR_CODE_I_0001, null);
			throw new IllegalStateException("PlayerWidget must be initialized first");
		}
		// hide retry button:
		if (aRetryButton != null) {
			aRetryButton.setVisibility(View.GONE);
		}
		// parse uri:
		if (pUri == null || TextUtils.isEmpty(pUri.toString())) {
			onErrorOccurred(ErrorCode.ERROR_CODE_E_0001, null);
			showProgress(false);
		} else {
			// report missing storage permission for local files:
			if (Util.isLocalFileUri(pUri) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (aContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
				MessageHandler.resolveErrorCode(aContext, TAG, ErrorCode.ERROR_CODE_I_0003, null);
			}
			final String scheme = pUri.getScheme();
			final String usedScheme = aContext.getString(R.string.pit_media_scheme);
			// check if this is a media scheme uri (also with the ".hlsOnly" or ".direct" suffix):
			if ((scheme == null || !scheme.startsWith(usedScheme)) && hasDefaultSupportedForMediaFileExtension(pUri)) {
				if (aPlayerHandler.setMediaData(pUri.toString(), false, true)) {
					handleResetPlayer();
				}
				aPlayerHandler.hook(aContext);
			} else {
				// check leading path segment:
				final String host = pUri.getAuthority();
				// Only the suffix is checked, so any media scheme ending this way takes this route
				// and is replaced by "http".
				final boolean hlsOnly = scheme.endsWith(".hlsOnly");
				final boolean directOnly = scheme.endsWith(".direct");
				if (hlsOnly || directOnly) {
					if (aPlayerHandler.setMediaData(pUri.buildUpon().scheme("http").toString(), hlsOnly, directOnly)) {
						handleResetPlayer();
					}
				} else {
					final List<String> params = pUri.getPathSegments();
					if (params == null || params.size() <= 0) {
						onErrorOccurred(ErrorCode.ERROR_CODE_E_0002, null);
						showProgress(false);
						return;
					}
					// set media data locator and clear old data:
					if (aPlayerHandler.setVideoHash(params.get(0))) {
						handleResetPlayer();
					}
				}
				if (host != null) {
					// set base path (if possible):
					MediaHandler.buildBaseUrl(host);
				}
				// make handler fetch streaming data:
				aPlayerHandler.hook(aContext);
			}
		}
	}

	/**
	 * Assigning FLAG_INITIALIZED drops every other bit, including license OK and error. A new
	 * source must therefore pass the license check again.
	 */
	private void handleResetPlayer() {
		// release all allocated resources:
		aFlags = FLAG_INITIALIZED;
		releasePlayer();
		// reset playback data:
		aShouldAutoPlay = true;
		clearResumePosition();
		// reset handler and listener:
		aPlayerHandler.unhook();
	}

	private void handlePause() {
		// remove resume flags:
		aFlags &= ~(FLAG_PLAYER_WIDGET_RESUME_HANDLED | FLAG_PLAYER_WIDGET_RESUMED);
		// stop player:
		if (aPlayer != null) {
			aPlayer.setPlayWhenReady(false);
		}
	}

	/**
	 * Releasing the player saves position and autoplay state first, so a later start continues
	 * where this one stopped.
	 */
	private void handleStop() {
		// remove start and resume flags (a stopped widget is not resumed either):
		aFlags &= ~(FLAG_PLAYER_WIDGET_START_HANDLED | FLAG_PLAYER_WIDGET_STARTED | FLAG_PLAYER_WIDGET_RESUME_HANDLED | FLAG_PLAYER_WIDGET_RESUMED);
		// release allocated resources:
		releasePlayer();
	}

	/**
	 * Clearing every flag, including FLAG_INITIALIZED, lets initialize() inflate the layout again.
	 */
	public void destroyAndClear() {
		// remove all flags which are regarding the state/views:
		aFlags = 0;
		// release all allocated resources:
		releasePlayer();
	}

	/**
	 * Returns true only when a resume may follow right away. It returns false when stream data is
	 * missing or a license check is pending, in which case the license callback calls
	 * handleResume() later if the widget is resumed by then. If the widget is already started it
	 * returns true, and handleResume() then checks START_HANDLED itself.
	 */
	boolean handleStart() {
		boolean result = true;
		if ((aFlags & FLAG_PLAYER_WIDGET_STARTED) != FLAG_PLAYER_WIDGET_STARTED) {
			aFlags |= FLAG_PLAYER_WIDGET_STARTED;
			// check if stream data is already loaded:
			if (aStreamData != null) {
				// check if we are encrypted:
				if (aStreamData.isEncrypted && !isInErrorState()) {
					// check license; the result is delivered to the license listener callbacks:
					MediaHandler.checkLicense(aStreamData.contentId, aStreamData.movieHash, this);
					result = false;
				} else {
					// no license check needed, so mark start as handled:
					aFlags |= FLAG_PLAYER_WIDGET_START_HANDLED;
				}
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * The RESUMED bit is set even when start is not handled yet. That lets a later license success
	 * proceed straight to playback.
	 */
	void handleResume() {
		aFlags |= FLAG_PLAYER_WIDGET_RESUMED;
		if ((aFlags & FLAG_PLAYER_WIDGET_START_HANDLED) == FLAG_PLAYER_WIDGET_START_HANDLED) {
			if (aStreamData != null) {
				// show progress until playback starts (if media source still has to be prepared):
				showProgress(true);
				// prepare or start player depending on encryption and load state of license:
				prepareOrStartPlayerIfNeeded();
				// mark resume handled:
				aFlags |= FLAG_PLAYER_WIDGET_RESUME_HANDLED;
			}
		}
	}

	private void handlePlayerStart() {
		if (handleStart()) {
			handleResume();
		}
	}

	/**
	 * For encrypted streams nothing happens until the license bit is set. An existing player is
	 * only unpaused, not prepared again.
	 */
	private void prepareOrStartPlayerIfNeeded() {
		// check if we need the license but it's not fetched yet:
		final boolean isEncrypted = aStreamData != null && aStreamData.isEncrypted;
		if (!isEncrypted || isLicenseOK()) {
			// check if player was already prepared:
			if (aPlayer == null) {
				preparePlayer();
			} else {
				aPlayer.setPlayWhenReady(true);
			}
		}
	}

	/**
	 * Also used by the retry button and after a behind-live-window error. In those cases aPlayer
	 * may still exist with aPlayerNeedsPrepare set, so only the media source is prepared again.
	 */
	private void preparePlayer() {
		final String streamUrl = aStreamData != null ? aStreamData.streamUrl : null;
		if (!TextUtils.isEmpty(streamUrl)) {
			if (aPlayer == null) {
				// check if we are encrypted:
				if (aStreamData.isEncrypted) {
					aEncodedUrl = PlayerMaster.encodeUrl(aContext, streamUrl);
					// A failed encoding leaves aEncodedUrl null. The empty check below then
					// returns before a player is built.
					if (aEncodedUrl == null) {
						aFlags |= FLAG_PLAYER_WIDGET_STATE_ERROR;
						onErrorOccurred(-1, null);
					}
				} else {
					aEncodedUrl = streamUrl;
				}
				if (TextUtils.isEmpty(aEncodedUrl)) {
					// nothing to play:
					return;
				}

				aTrackSelector = new DefaultTrackSelector();
				aTrackSelectionHelper = new PitTrackSelectionHelper(aTrackSelector, null);
				aLastSeenTrackGroupArray = null;
				final DefaultRenderersFactory factory = new RenderersFactoryImpl(aContext, null, 0);
				aPlayer = ExoPlayerFactory.newSimpleInstance(factory, aTrackSelector);
				aPlayer.addListener(this);

				if (DebugFlags.DEBUG) {
					aEventLogger = new EventLogger(aTrackSelector);
					aPlayer.addListener(aEventLogger);
					aPlayer.addMetadataOutput(aEventLogger);
					aPlayer.setAudioDebugListener(aEventLogger);
					aPlayer.setVideoDebugListener(aEventLogger);
				}

				aExoPlayerView.setPlayer(aPlayer);
				aPlayerNeedsPrepare = true;
			}

			// get the last saved (if not available, set to default values) resume position in milliseconds:
			aResumePosition = aStreamData != null && aStreamData.resumePosition != C.TIME_UNSET ? aStreamData.resumePosition : 0;
			// get the last saved (if not available, set to default values) resume window index:
			aResumeWindow = aStreamData != null ? aStreamData.resumeWindow : C.INDEX_UNSET;
			// set resume info if possible:
			boolean haveResumePosition = aResumeWindow != C.INDEX_UNSET;
			if (haveResumePosition) {
				// set playback position to last saved playback point:
				aPlayer.seekTo(aResumeWindow, aResumePosition);
			} else if (aResumePosition > 0) {
				// no window known, so only seek to the last seen position:
				aPlayer.seekTo(aResumePosition);
				haveResumePosition = true;
			}

			// resetPosition is the inverse of haveResumePosition. Otherwise prepare() would
			// discard the seek made above.
			if (aPlayerNeedsPrepare) {
				final MediaSource mediaSource = getMediaSource();
				// Each subtitle file becomes its own single-sample source, merged with the main
				// source, which stays at index 0. The language string serves as both track id and
				// language.
				if (aStreamData.subtitles != null && aStreamData.subtitles.length > 0) {
					final ArrayList<MediaSource> mediaSources = new ArrayList<>();
					mediaSources.add(mediaSource);
					for (final SubTitleInfo info : aStreamData.subtitles) {
						final Uri uriSubTitle = Uri.parse(info.aFilePath);
						final Format formatSubTitle = Format.createTextSampleFormat(info.aLanguage, "text/srt", Format.NO_VALUE, info.aLanguage);
						final SingleSampleMediaSource subTitleSource = new SingleSampleMediaSource(uriSubTitle, aMediaDataSourceFactory, formatSubTitle, C.TIME_UNSET);
						mediaSources.add(subTitleSource);
					}
					aPlayer.prepare(new MergingMediaSource(mediaSources.toArray(new MediaSource[mediaSources.size()])), !haveResumePosition, false);
				} else {
					aPlayer.prepare(mediaSource, !haveResumePosition, false);
				}
				aPlayerNeedsPrepare = false;
			}

			aPlayer.setPlayWhenReady(aShouldAutoPlay);
			aInErrorState = false;
			updateButtonVisibilities();
		}
	}

	void setStreamData(@Nullable final StreamData pStreamData) {
		if (!StreamData.equals(aStreamData, pStreamData)) {
			handleStop();
			aStreamData = pStreamData;
		}
	}

	void setCurtainFromPath(final String pCurtainPath) {
		if (aExoPlayerView != null) {
			aExoPlayerView.setCurtainFromPath(pCurtainPath);
		}
	}

	/**
	 * The retry button prepares again using the saved resume position. The audio and subtitle
	 * controls open the selection dialog with the renderer index taken from the view tag. The tag
	 * must be an Integer.
	 */
	@Override
	public void onClick(final View pView) {
		if ((pView == aRetryButton) && (aRetryButton != null) && aUseRetryButton) {
			preparePlayer();
		} else if (pView != null) {
			if ((aTrackSelectionHelper != null) && (aContext instanceof Activity)) {
				final MappingTrackSelector.MappedTrackInfo mappedTrackInfo = aTrackSelector.getCurrentMappedTrackInfo();
                if(mappedTrackInfo!=null) {
                    if (pView.getId() == R.id.pit_audio_control) {
                        aTrackSelectionHelper.showSelectionDialog((Activity) aContext, null, aTrackSelector.getCurrentMappedTrackInfo(), (Integer) pView.getTag(), TYPE_AUDIO);
                    } else if (pView.getId() == R.id.pit_subTitle_control) {
                        aTrackSelectionHelper.showSelectionDialog((Activity) aContext, null, aTrackSelector.getCurrentMappedTrackInfo(), (Integer) pView.getTag(), TYPE_TEXT);
                    }
                }
			}
		}
	}

	/**
	 * True for every content type ExoPlayer can infer, including TYPE_OTHER for plain files.
	 */
	private boolean hasDefaultSupportedForMediaFileExtension(final Uri pUri) {
		if (pUri != null) {
			final int type = Util.inferContentType(pUri);
			switch (type) {
				case C.TYPE_DASH:
				case C.TYPE_SS:
				case C.TYPE_HLS:
				case C.TYPE_OTHER:
					return true;
			}
		}

		return false;
	}

	@Nullable
	private MediaSource getMediaSource() {
		MediaSource source = null;
		if (!TextUtils.isEmpty(aEncodedUrl)) {
			final Uri uriMedia = Uri.parse(aEncodedUrl);
			final int type = Util.inferContentType(uriMedia);
			switch (type) {
				case C.TYPE_DASH:
					// The manifest loader gets a factory without the bandwidth meter. Chunk
					// loading uses aMediaDataSourceFactory, which has the meter, so only segment
					// downloads feed bandwidth estimates.
					source = new DashMediaSource(uriMedia, buildDataSourceFactory(false),
							new DefaultDashChunkSource.Factory(aMediaDataSourceFactory), aMainHandler, aEventLogger);
					break;
				case C.TYPE_SS:
					source = new SsMediaSource(uriMedia, buildDataSourceFactory(false),
							new DefaultSsChunkSource.Factory(aMediaDataSourceFactory), aMainHandler, aEventLogger);
					break;
				case C.TYPE_HLS:
					source = new HlsMediaSource(uriMedia, aMediaDataSourceFactory, aMainHandler, aEventLogger);
					break;
				case C.TYPE_OTHER:
					source = new ExtractorMediaSource(uriMedia, aMediaDataSourceFactory, new DefaultExtractorsFactory(),
							aMainHandler, aEventLogger);
					break;
				// Unrecognized types fall back to HLS for encrypted or HLS-forced streams, and to
				// the extractor source otherwise.
				default: {
					source = aStreamData != null && (aStreamData.isEncrypted || aStreamData.forceHls)
							? new HlsMediaSource(Uri.parse(aEncodedUrl), aMediaDataSourceFactory, aMainHandler, aEventLogger)
							: new ExtractorMediaSource(Uri.parse(aEncodedUrl), aMediaDataSourceFactory, new DefaultExtractorsFactory(), aMainHandler, aEventLogger);
					break;
				}
			}
		} else {
			onErrorOccurred(ErrorCode.ERROR_CODE_E_0003, null);
		}

		return source;
	}

	/**
	 * Order matters: playWhenReady and position must be read before release(), while aPlayer is
	 * still valid. aPlayerNeedsPrepare is set so a new player gets prepared.
	 */
	private void releasePlayer() {
		if (aPlayer != null) {
			aShouldAutoPlay = aPlayer.getPlayWhenReady();
			updateResumePosition();
			aPlayer.release();
			aPlayer = null;
			aTrackSelector = null;
			aTrackSelectionHelper = null;
			aEventLogger = null;
			aPlayerNeedsPrepare = true;
		}
	}

	private void updateResumePosition() {
		aResumeWindow = aPlayer.getCurrentWindowIndex();
		// Clamped because getContentPosition() may be negative. For example, -200 is stored as 0.
		aResumePosition = Math.max(0, aPlayer.getContentPosition());
		// save current settings to stream info if needed and save the stream info to the shared preferences:
		if (aStreamData != null) {
			aStreamData.resumeWindow = aResumeWindow;
			aStreamData.resumePosition = aResumePosition;
			// don't record stream data back if playback has already ended:
			if (aCurrentPlaybackState != Player.STATE_ENDED) {
				PlayerMaster.saveStreamInfo(aContext, aStreamData);
			}
		}
	}

	private void clearResumePosition() {
		// clear zero point in window:
		aResumeWindow = C.INDEX_UNSET;
		// clear time position:
		aResumePosition = C.TIME_UNSET;
		// clear stream info if needed and save to shared preferences:
		if (aStreamData != null) {
			aStreamData.resumeWindow = C.INDEX_UNSET;
			aStreamData.resumePosition = C.TIME_UNSET;
			// clear data in shared preferences:
			PlayerMaster.clearStreamInfo(aContext, aStreamData);
		}
	}

	/**
	 * The static meter is shared by every widget instance, so bandwidth estimates carry over
	 * between them.
	 */
	private DataSource.Factory buildDataSourceFactory(final boolean pUseBandwidthMeter) {
		return PlayerMaster.buildDataSourceFactory(aContext, pUseBandwidthMeter ? BANDWIDTH_METER : null);
	}

	private void showProgress(final boolean pShow) {
		if (aViewPlayerStateProgress != null) {
			aViewPlayerStateProgress.setVisibility(pShow ? View.VISIBLE : View.GONE);
		}
	}

	// *********************************************** ExoPlayer callbacks: ***********************************************

	@Override
	public void onLoadingChanged(final boolean isLoading) {
	}

	@Override
	public void onPlayerStateChanged(final boolean pPlayWhenReady, final int pPlaybackState) {
        // While the error bit is set, buffering no longer shows the progress view.
        if (!isInErrorState() && pPlaybackState == Player.STATE_BUFFERING) {
			showProgress(true);
		} else {
			showProgress(false);
		}
		// clear playback data if we have already finished playback:
		if (pPlaybackState == Player.STATE_ENDED && aStreamData != null) {
			PlayerMaster.clearStreamInfo(aContext, aStreamData);
		}
		updateButtonVisibilities();
		// Stored last so the ended check above and in updateResumePosition() sees the state of
		// this callback.
		aCurrentPlaybackState = pPlaybackState;
	}

	@Override
	public void onRepeatModeChanged(final int repeatMode) {
	}

	@Override
	public void onPositionDiscontinuity() {
        // In error state, moving the position updates the saved point, so a retry starts from
        // there.
        if (aInErrorState) {
            // update the resume position so that a retry resumes playback from the new position:
            updateResumePosition();
        }
	}

	@Override
	public void onPlaybackParametersChanged(final PlaybackParameters playbackParameters) {
	}

	@Override
	public void onTimelineChanged(final Timeline timeline, final Object manifest) {
	}

    @Override
	public void onPlayerError(final ExoPlaybackException e) {
		String messageFurther = null;
		if (e.type == ExoPlaybackException.TYPE_RENDERER) {
			final Exception cause = e.getRendererException();
			if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
				// Special case for decoder initialization failures.
				final MediaCodecRenderer.DecoderInitializationException decoderInitializationException = (MediaCodecRenderer.DecoderInitializationException) cause;
				if (decoderInitializationException.decoderName == null) {
					if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
						messageFurther = aContext.getString(R.string.error_querying_decoders);
					} else if (decoderInitializationException.secureDecoderRequired) {
						messageFurther = aContext.getString(R.string.error_no_secure_decoder,
								decoderInitializationException.mimeType);
					} else {
						messageFurther = aContext.getString(R.string.error_no_decoder,
								decoderInitializationException.mimeType);
					}
				} else {
					messageFurther = aContext.getString(R.string.error_instantiating_decoder,
							decoderInitializationException.decoderName);
				}
			}
		}
		onErrorOccurred(ErrorCode.ERROR_CODE_E_0004, messageFurther);

        // aPlayerNeedsPrepare forces a new prepare, because a failed player cannot just be
        // unpaused. A stream that fell behind the live window restarts at once with no resume
        // position. Any other error saves the position and shows the retry button.
        aInErrorState = true;
		aPlayerNeedsPrepare = true;
        if (isBehindLiveWindow(e)) {
            clearResumePosition();
            preparePlayer();
        } else {
            updateResumePosition();
            updateButtonVisibilities();
        }
	}

	@Override
	public void onTracksChanged(final TrackGroupArray trackGroups, final TrackSelectionArray trackSelections) {
		updateButtonVisibilities();
		// Identity comparison: unsupported-track errors are reported once per new TrackGroupArray,
		// not on every selection change.
		if (trackGroups != aLastSeenTrackGroupArray) {
			final MappingTrackSelector.MappedTrackInfo mappedTrackInfo = aTrackSelector.getCurrentMappedTrackInfo();
			if (mappedTrackInfo != null) {
				if (mappedTrackInfo.getTrackTypeRendererSupport(TYPE_AUDIO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
					onErrorOccurred(ErrorCode.ERROR_CODE_E_0005, null);
				}
				if (mappedTrackInfo.getTrackTypeRendererSupport(TYPE_TEXT) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
					onErrorOccurred(ErrorCode.ERROR_CODE_E_0006, null);
				}
			}
			aLastSeenTrackGroupArray = trackGroups;
		}
		if ((aTrackSelectionHelper != null) && (aPlayer != null)) {
			// set default translations:
			aTrackSelectionHelper.setDefaultSelectionOnMediaStart(aTrackSelector.getCurrentMappedTrackInfo(), trackSelections);
		}
	}

	// *********************************************** PlayerHandler: *****************************************************

	void onPlayerHandlerError(final int pErrorCode, @Nullable final String pMessageFurther) {
		// save error state:
		aFlags |= FLAG_PLAYER_WIDGET_STATE_ERROR;
		// finally handle error outside of the PlayerHandler:
		onErrorOccurred(pErrorCode, pMessageFurther);
	}

	// *********************************************** GetLicenseListener: ************************************************

	@Override
	public void onGetLicenseSuccess(final String pResultMessage) {
		// save success state:
		aFlags |= FLAG_PLAYER_WIDGET_LICENSE_OK | FLAG_PLAYER_WIDGET_START_HANDLED;
		// start or resume player if we are resumed (otherwise the next resume does):
		if (isResumed()) {
			handleResume();
		}
	}

	@Override
	public void onGetLicenseFailure(final String pErrorMessage) {
		// save error state:
		aFlags |= FLAG_PLAYER_WIDGET_START_HANDLED | FLAG_PLAYER_WIDGET_STATE_ERROR;
		// START_HANDLED is set even on failure, so a later resume is not blocked. The error bit
		// then stops handleStart() from checking the license again.
		onErrorOccurred(ErrorCode.ERROR_CODE_E_0101, pErrorMessage);
	}

	// ********************************************************************************************************************

	private void updateButtonVisibilities() {
		if (aRetryButton != null) {
			aRetryButton.setVisibility(aInErrorState && aUseRetryButton ? View.VISIBLE : View.GONE);
		}
		if ((aPlayer == null) || (aContext == null)) {
			return;
		}

		final MappingTrackSelector.MappedTrackInfo mappedTrackInfo = aTrackSelector.getCurrentMappedTrackInfo();
		if (mappedTrackInfo == null) {
			return;
		}

		int indexAudio = -1;
		int indexText = -1;
		// When several renderers share a type, the last one decides. A later audio renderer with a
		// single group resets indexAudio to -1.
		for (int i = 0; i < mappedTrackInfo.length; i++) {
			final TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
			if (trackGroups.length != 0) {
				switch (aPlayer.getRendererType(i)) {
					case C.TRACK_TYPE_AUDIO:
						// The audio control appears only when there is more than one audio group
						// to choose between.
						if (trackGroups.length > 1) {
							indexAudio = i;
						} else {
							indexAudio = -1;
						}
						break;

					case C.TRACK_TYPE_TEXT:
						if (getSupportedTextTrackCount(trackGroups) > 0) {
							indexText = i;
						} else {
							indexText = -1;
						}
						break;

					default:
						break;
				}
			}
		}

		if (aExoPlayerView != null) {
            aExoPlayerView.setAudioControlsAvailable(indexAudio > -1, PlayerWidget.this, indexAudio);
            aExoPlayerView.setSubTitleControlsAvailable(indexText > -1, PlayerWidget.this, indexText);
        }
	}

	/**
	 * Counts groups whose first format is not CEA-608. Only format 0 of each group is checked, and
	 * empty groups are skipped.
	 */
	private int getSupportedTextTrackCount(@NonNull final TrackGroupArray tga) {
		int textTracksCount = 0;
		for (int tgi = 0; tgi < tga.length; tgi++) {
			final TrackGroup tg = tga.get(tgi);
			if (tg != null) {
				final int tc = tg.length;
				if (tc > 0) {
					final Format format = tg.getFormat(0);
					if (format != null && !TextUtils.equals(MimeTypes.APPLICATION_CEA608, format.sampleMimeType)) {
						textTracksCount++;
					}
				}
			}
		}
		return textTracksCount;
	}

	/**
	 * Walks the whole cause chain, because the BehindLiveWindowException may be wrapped.
	 */
	private static boolean isBehindLiveWindow(final ExoPlaybackException e) {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

	// *********************************************** State getters & usage: *********************************************

	boolean isResumed() {
		// VIS_STATE_VISIBLE counts as resumed even when handleResume() has not run.
		if (aVisibilityState == SpyFrameLayout.VIS_STATE_VISIBLE) {
			aFlags |= FLAG_PLAYER_WIDGET_RESUMED;
		}
		return (aFlags & FLAG_PLAYER_WIDGET_RESUMED) == FLAG_PLAYER_WIDGET_RESUMED;
	}

	boolean hasResumedHandled() {
		 return (aFlags & FLAG_PLAYER_WIDGET_RESUME_HANDLED) == FLAG_PLAYER_WIDGET_RESUME_HANDLED;
	}

	private boolean isInErrorState() {
		return (aFlags & FLAG_PLAYER_WIDGET_STATE_ERROR) == FLAG_PLAYER_WIDGET_STATE_ERROR;
	}

	private boolean isLicenseOK() {
		return (aFlags & FLAG_PLAYER_WIDGET_LICENSE_OK) == FLAG_PLAYER_WIDGET_LICENSE_OK;
	}

	// *********************************************** SpyFrameLayout.IVisibilityStateListener:

	@Override
	public void onVisibilityStateChanged(final int pVisibilityState) {
		// Repeated states are ignored. Unknown states throw, and VIS_STATE_UNSET only records the
		// state.
		if (aVisibilityState != pVisibilityState) {
			switch (pVisibilityState) {
				case SpyFrameLayout.VIS_STATE_UNSET:
					break;
				case SpyFrameLayout.VIS_STATE_ATTACHED:
					handleStart();
					break;
				case SpyFrameLayout.VIS_STATE_DETACHED:
				case SpyFrameLayout.VIS_STATE_GONE:
					handleStop();
					break;
				case SpyFrameLayout.VIS_STATE_INVISIBLE:
					// pause if coming from the resumed state, otherwise start:
					if (aVisibilityState == SpyFrameLayout.VIS_STATE_VISIBLE) {
						handlePause();
					} else {
						handleStart();
					}
					break;
				case SpyFrameLayout.VIS_STATE_VISIBLE:
					handlePlayerStart();
					break;
				default:
					throw new IllegalStateException("Unknown state '" + pVisibilityState + "'");
			}
			aVisibilityState = pVisibilityState;
		}
	}

	/**
	 * Sets a close button click event listener to the player view that is used to close the media player
	 * and handle the event inside the appropriate listener object. In theory, every object can listen to
	 * the close button event and can then decide what to do if it occurs.
	 *
	 * @param pMediaPlayerEventListener
	 *            the listener to receive the event
	 * @param pEnableMediaCloseButton
	 *            whether the close button is shown
	 */
	public void setMediaPlayerEventListener(final IMediaPlayerEventListener pMediaPlayerEventListener, final boolean pEnableMediaCloseButton) {
		// save for first access before widget is initialized (will be set on that stage again):
		aMediaPlayerEventListener = pMediaPlayerEventListener;
		// Kept so initialize() can apply them to a view that is inflated later.
		aEnableMediaCloseButton = pEnableMediaCloseButton;
		if (aExoPlayerView != null) {
			aExoPlayerView.setMediaPlayerEventListener(pMediaPlayerEventListener, pEnableMediaCloseButton);
		}
	}

	/**
	 * Sets the state of the retry button to be used if the player has thrown an error.
	 *
	 * @param pUseRetryButton
	 *            the state of the retry button, which is used if the player cannot resolve a media source
	 *            URI or has thrown an error while trying to play the media source
	 */
	public void setUseRetryButton(final boolean pUseRetryButton) {
		// Uses the same visibility rule as updateButtonVisibilities().
		if (aUseRetryButton != pUseRetryButton) {
			aUseRetryButton = pUseRetryButton;
			if (aRetryButton != null) {
				aRetryButton.setVisibility(aInErrorState && aUseRetryButton ? View.VISIBLE : View.GONE);
			}
		}
	}

	private void onErrorOccurred(final int pErrorCode, @Nullable final String pMessageFurther) {
		// handle the error code announcing it to the user as a message, if code is valid:
		if (pErrorCode > 0) {
			MessageHandler.resolveErrorCode(aContext, TAG, pErrorCode, pMessageFurther);
		}
		// notify receiver about error occurrence:
		if (aMediaPlayerEventListener != null) {
			aMediaPlayerEventListener.onErrorOccurred();
		}
	}

}
