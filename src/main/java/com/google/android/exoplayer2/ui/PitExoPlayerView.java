/*
 * Connects a SimpleExoPlayer to a poster curtain, a subtitle text view and a small controller,
 * whose children are looked up by id once inflation finishes. One inner ComponentListener receives
 * player state and cue callbacks, button clicks, seek bar drags, system bar changes and colour
 * changes, and sends each to the matching update method. Two posted runnables handle timing: one
 * hides the controller after the timeout, and one refreshes the position and seek bar every half
 * second. Each is armed only while the controller is visible and the player is playing. The view
 * must be inflated before setPlayer or setCurtainFromPath is called, because those use the
 * looked-up children without null checks.
 */
package com.google.android.exoplayer2.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import de.evlator.player_library.R;
import de.evlator.player_library.ui.ScaleFitImageView;
import de.evlator.player_library.ui.util.GraphicUtils;
import de.evlator.player_library.ui.util.SystemUiHiderBase;
import de.evlator.player_library.util.ColorHolder;
import de.evlator.player_library.util.Log;
import de.evlator.player_library.widget.IMediaPlayerEventListener;

import java.util.List;
import java.util.Locale;

/**
 * The player's view: the video area with the poster curtain (shown until playback is ready), the subtitle text, the
 * controller (play/pause, seek bar, times), the close button and the audio and subtitle buttons. Its children come
 * from layout pit_player_layout. A touch shows or hides the controller; while playing it hides itself after
 * {@link #CONTROLLER_SHOW_TIMEOUT_MS}. With {@link #setControlSystemUi(boolean)} the system bars show and hide with
 * the controller. The controller's colours follow ColorHolder (the app data's colours).
 */
public class PitExoPlayerView extends FrameLayout {

	private static final String TAG = "PitExoPlayerView";

	private static final int CONTROLLER_SHOW_TIMEOUT_MS = 5000;
	/**
	 * The period at which updateProgress reposts itself while the controller is showing and
	 * playback is running.
	 */
	private static final int PROGRESS_UPDATE_INTERVAL_MS = 500;
	/**
	 * Sets the seek bar resolution: progress is the position scaled to 0..1000, so 30 s of a 120 s
	 * video gives 250.
	 */
	private static final int PROGRESS_BAR_MAX = 1000;
	/**
	 * The line break between the cues of one position (SrtDecoder joins a cue's lines the same way).
	 */
	private static final String CUE_LINE_BREAK = "<br />";

	/**
	 * One object serves every callback interface, so registration and removal with the player, its
	 * text output and ColorHolder must all use this same instance.
	 */
	private final ComponentListener aComponentListener = new ComponentListener();

	/**
	 * Kept in a field so that removeCallbacks cancels the same instance that postDelayed queued.
	 */
	private final Runnable aHideAction = new Runnable() {
		@Override
		public void run() {
			hideController();
		}
	};

	/**
	 * Calls updateProgress, which posts this runnable again, and that creates the periodic refresh
	 * loop.
	 */
	private final Runnable aUpdateProgressAction = new Runnable() {
		@Override
		public void run() {
			updateProgress();
		}
	};

	private ScaleFitImageView aCurtain;
	private TextView aSubtitleView;
	private View aController;
	private ImageButton aPlayPauseButton;
	private TextView aPositionView;
	private SeekBar aSeekBar;
	private TextView aDurationView;
	private ImageButton aCloseButton;
	private View aAudioButton;
	private View aSubTitleButton;

	/**
	 * Null while no player is attached; every method that reads it checks for null first.
	 */
	private SimpleExoPlayer aPlayer;
	private IMediaPlayerEventListener aMediaPlayerEventListener;
	private boolean aShowCloseButton;
	private SystemUiHiderBase aSystemUiHider;
	/**
	 * Starts as true, matching the controller that updateControllerVisibility shows right after
	 * inflation.
	 */
	private boolean aControllerVisible = true;
	/**
	 * True while the user drags the seek bar; updateProgress then leaves the thumb and position
	 * text alone, so the drag is not overwritten by playback.
	 */
	private boolean aSeeking;
	/**
	 * Whether the current player has been ready once; the curtain stays hidden from then on.
	 */
	private boolean aPlaybackStarted;

	public PitExoPlayerView(final Context context) {
		this(context, null);
	}

	public PitExoPlayerView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The children do not exist yet at this point; they are bound in onFinishInflate.
	 */
	public PitExoPlayerView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The curtain, the buttons and the seek bar are dereferenced right away, so the layout
		// must contain these ids.
		aCurtain = findViewById(R.id.pit_player_curtain);
		aCurtain.setRecycleEnabled(true);
		aSubtitleView = findViewById(R.id.pit_player_subtitles);
		aController = findViewById(R.id.pit_player_controller);
		aPlayPauseButton = findViewById(R.id.pit_player_play_pause);
		aPlayPauseButton.setOnClickListener(aComponentListener);
		aPositionView = findViewById(R.id.pit_player_position);
		aSeekBar = findViewById(R.id.pit_player_seek_bar);
		// Fixes the range that updateProgress scales into and that progressToPosition scales back
		// from.
		aSeekBar.setMax(PROGRESS_BAR_MAX);
		aSeekBar.setOnSeekBarChangeListener(aComponentListener);
		aDurationView = findViewById(R.id.pit_player_duration);
		aCloseButton = findViewById(R.id.pit_player_close);
		aCloseButton.setOnClickListener(aComponentListener);
		aAudioButton = findViewById(R.id.pit_audio_control);
		aSubTitleButton = findViewById(R.id.pit_subTitle_control);
		// Brings the new children in line with the current field values, so the controller state,
		// button icon and times are correct before the first event.
		updateControllerVisibility();
		updatePlayPauseButton();
		updateProgress();
	}

	/**
	 * Lets the system bars show and hide with the controller (true), or leaves them alone (false). Needs the view to
	 * belong to an Activity.
	 */
	public void setControlSystemUi(final boolean pControlSystemUi) {
		// Only the first enabling call creates a hider, and later true calls keep it; a
		// non-Activity context leaves the bars alone without any error.
		if (pControlSystemUi && aSystemUiHider == null && getContext() instanceof Activity) {
			aSystemUiHider = SystemUiHiderBase.getInstance((Activity) getContext(), this, SystemUiHiderBase.FLAG_HIDE_NAVIGATION);
			aSystemUiHider.setup();
			aSystemUiHider.setOnVisibilityChangeListener(aComponentListener);
			// Matches the bars to the controller's current state right away instead of waiting for
			// the next toggle.
			if (aControllerVisible) {
				aSystemUiHider.show();
			} else {
				aSystemUiHider.hide();
			}
		} else if (!pControlSystemUi && aSystemUiHider != null) {
			// The listener is cleared before show(), so a visibility callback caused by showing
			// the bars no longer reaches this view. The bars stay visible once control is given
			// up.
			aSystemUiHider.setOnVisibilityChangeListener(null);
			aSystemUiHider.show();
			aSystemUiHider = null;
		}
	}

	/**
	 * @param pListener told of the close button and of the controller showing and hiding; may be null
	 * @param pShowCloseButton whether the controller has a close button
	 */
	public void setMediaPlayerEventListener(final IMediaPlayerEventListener pListener, final boolean pShowCloseButton) {
		aMediaPlayerEventListener = pListener;
		aShowCloseButton = pShowCloseButton;
		// Applies the close-button flag to an already visible controller at once.
		updateControllerVisibility();
	}

	/**
	 * Shows the given player's state, position and subtitles; null detaches the view from its player.
	 */
	public void setPlayer(final SimpleExoPlayer pPlayer) {
		// Setting the same player again returns early, so its started flag and listeners are not
		// reset.
		if (aPlayer == pPlayer) {
			return;
		}
		if (aPlayer != null) {
			aPlayer.removeListener(aComponentListener);
			aPlayer.removeTextOutput(aComponentListener);
		}
		aPlayer = pPlayer;
		// A new player must reach READY by itself before the curtain hides again; the old player's
		// cues are cleared with it.
		aPlaybackStarted = false;
		showCues(null);
		if (pPlayer != null) {
			pPlayer.addListener(aComponentListener);
			pPlayer.addTextOutput(aComponentListener);
		}
		updateCurtainVisibility();
		updatePlayPauseButton();
		// showController also restarts the progress loop and arms auto-hide if the new player is
		// already playing.
		showController();
	}

	/**
	 * Shows the image file at <code>pAbsoluteFilePath</code> over the video area until playback is ready; null or a
	 * file that is no image removes the curtain.
	 */
	public void setCurtainFromPath(final String pAbsoluteFilePath) {
		// Null skips decoding; decodeCurtain itself returns null for files that are not images.
		final Bitmap bitmap = pAbsoluteFilePath != null ? decodeCurtain(pAbsoluteFilePath) : null;
		if (bitmap != null) {
			aCurtain.setImageBitmap(bitmap);
		} else {
			aCurtain.setImageDrawable(null);
		}
		// The curtain shows only when an image is set and the current player has not been ready
		// yet, so a poster set during playback stays hidden.
		updateCurtainVisibility();
	}

	/**
	 * Shows or hides the audio button (id pit_audio_control).
	 *
	 * @param pListener receives its clicks; the button's tag is <code>pRendererIndex</code> (an Integer)
	 */
	public void setAudioControlsAvailable(final boolean pAvailable, final View.OnClickListener pListener, final int pRendererIndex) {
		setTrackControl(aAudioButton, pAvailable, pListener, pRendererIndex);
	}

	/**
	 * Shows or hides the subtitle button (id pit_subTitle_control).
	 *
	 * @param pListener receives its clicks; the button's tag is <code>pRendererIndex</code> (an Integer)
	 */
	public void setSubTitleControlsAvailable(final boolean pAvailable, final View.OnClickListener pListener, final int pRendererIndex) {
		setTrackControl(aSubTitleButton, pAvailable, pListener, pRendererIndex);
	}

	private static void setTrackControl(final View pButton, final boolean pAvailable, final View.OnClickListener pListener, final int pRendererIndex) {
		// The renderer index is stored as the tag, so the click listener can read from the clicked
		// view which renderer the click is for.
		pButton.setTag(Integer.valueOf(pRendererIndex));
		// Clearing the listener when the button is unavailable means a hidden button cannot fire.
		pButton.setOnClickListener(pAvailable ? pListener : null);
		pButton.setVisibility(pAvailable ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent pEvent) {
		// Only ACTION_DOWN toggles, so one tap toggles once. Returning true there keeps the rest
		// of the gesture coming to this view, where those events are ignored.
		if (pEvent.getActionMasked() != MotionEvent.ACTION_DOWN) {
			return false;
		}
		if (aControllerVisible) {
			hideController();
		} else {
			showController();
		}
		return true;
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// both buttons sit at the top right: put the audio button left of the subtitle button
		if (aAudioButton != null && aSubTitleButton != null && aAudioButton.getVisibility() != View.GONE
				&& aSubTitleButton.getVisibility() != View.GONE) {
			// offsetLeftAndRight shifts by a delta. The subtitle button's left edge minus the
			// audio button's right edge moves the audio button's right edge onto it. For example,
			// subtitle left 900 and audio right 1000 gives a shift of -100.
			aAudioButton.offsetLeftAndRight(aSubTitleButton.getLeft() - aAudioButton.getRight());
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Paired with the unregister calls in onDetachedFromWindow, so the observers are
		// registered only while the view is attached.
		ColorHolder.registerBGObserver(aComponentListener);
		ColorHolder.registerTintObserver(aComponentListener);
		// Applies the current colours at once instead of waiting for a change notification.
		aComponentListener.onDynamicBackgroundChanged(ColorHolder.getBackgroundColor(getContext()));
		aComponentListener.onDynamicTintChanged(ColorHolder.getIconTint(getContext()));
		// Restarts the progress loop and the hide timer that onDetachedFromWindow cancelled;
		// updateProgress reposts only once a window token exists.
		updateProgress();
		scheduleHide();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		ColorHolder.unregisterBGObserver(aComponentListener);
		ColorHolder.unregisterTintObserver(aComponentListener);
		// Drops pending runnables, so neither hiding nor progress refresh runs on a detached view.
		removeCallbacks(aHideAction);
		removeCallbacks(aUpdateProgressAction);
	}

	// *********************************************** controller:

	private boolean isPlaying() {
		// Buffering counts as playing, so the controller still hides on its own during stalls;
		// idle and ended do not count.
		return aPlayer != null && aPlayer.getPlayWhenReady() && aPlayer.getPlaybackState() != Player.STATE_ENDED
				&& aPlayer.getPlaybackState() != Player.STATE_IDLE;
	}

	private void showController() {
		// The listener and the system bars are notified only on a real change. The progress and
		// the hide timer are refreshed on every call, so each tap restarts the timeout.
		if (!aControllerVisible) {
			aControllerVisible = true;
			updateControllerVisibility();
			if (aSystemUiHider != null) {
				aSystemUiHider.show();
			}
			if (aMediaPlayerEventListener != null) {
				aMediaPlayerEventListener.onControllerVisibilityChanged(View.VISIBLE);
			}
		}
		updateProgress();
		scheduleHide();
	}

	private void hideController() {
		removeCallbacks(aHideAction);
		if (aControllerVisible) {
			aControllerVisible = false;
			updateControllerVisibility();
			// Stops the progress loop while the controller is hidden; showController starts it
			// again.
			removeCallbacks(aUpdateProgressAction);
			if (aSystemUiHider != null) {
				aSystemUiHider.hide();
			}
			if (aMediaPlayerEventListener != null) {
				aMediaPlayerEventListener.onControllerVisibilityChanged(View.GONE);
			}
		}
	}

	/**
	 * While playing, the controller hides after the timeout; otherwise it stays.
	 */
	private void scheduleHide() {
		// Any earlier timer is cancelled first, so the timeout counts from the latest interaction.
		removeCallbacks(aHideAction);
		if (aControllerVisible && isPlaying()) {
			postDelayed(aHideAction, CONTROLLER_SHOW_TIMEOUT_MS);
		}
	}

	private void updateControllerVisibility() {
		// The children are null before inflation, and onFinishInflate calls this method again once
		// they exist.
		if (aController != null) {
			aController.setVisibility(aControllerVisible ? View.VISIBLE : View.GONE);
			aCloseButton.setVisibility(aControllerVisible && aShowCloseButton ? View.VISIBLE : View.GONE);
		}
	}

	private void updatePlayPauseButton() {
		if (aPlayPauseButton != null) {
			// Shows pause while playing (buffering included) and play otherwise; with no player
			// the button is disabled.
			aPlayPauseButton.setImageResource(isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
			aPlayPauseButton.setEnabled(aPlayer != null);
		}
	}

	private void updateProgress() {
		// Cancels any queued refresh first, so at most one is pending, whichever path called in.
		removeCallbacks(aUpdateProgressAction);
		if (aSeekBar == null) {
			return;
		}
		final long duration = aPlayer != null ? aPlayer.getDuration() : C.TIME_UNSET;
		final long position = aPlayer != null ? aPlayer.getCurrentPosition() : 0;
		// An unknown (TIME_UNSET) or zero duration disables seeking, because no position fraction
		// can be computed.
		aSeekBar.setEnabled(duration != C.TIME_UNSET && duration > 0);
		if (!aSeeking) {
			// The multiplication is done in long before the int cast: 90 000 ms of 3 600 000 ms
			// gives 90 000 000 / 3 600 000 = 25.
			aSeekBar.setProgress(duration != C.TIME_UNSET && duration > 0 ? (int) (position * PROGRESS_BAR_MAX / duration) : 0);
			aPositionView.setText(formatTime(position));
		}
		aDurationView.setText(duration != C.TIME_UNSET ? formatTime(duration) : "--:--");
		// Reposts only while the controller is visible, the player is playing and the view has a
		// window, so a detached view does not keep rescheduling itself.
		if (aControllerVisible && isPlaying() && getWindowToken() != null) {
			postDelayed(aUpdateProgressAction, PROGRESS_UPDATE_INTERVAL_MS);
		}
	}

	private static String formatTime(final long pTimeMs) {
		// Negative times are clamped to 0. The hours field appears only from one hour on: 3 725
		// 000 ms gives 1:02:05, while 65 000 ms gives 01:05. Locale.US keeps the digits ASCII.
		final long seconds = Math.max(0, pTimeMs) / 1000;
		final long hours = seconds / 3600;
		return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60)
				: String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	private long progressToPosition(final int pProgress) {
		final long duration = aPlayer != null ? aPlayer.getDuration() : C.TIME_UNSET;
		// Reverses the seek bar scaling: progress 250 on a 120 000 ms duration gives 30 000 ms. An
		// unknown duration or a missing player maps to 0.
		return duration == C.TIME_UNSET ? 0 : duration * pProgress / PROGRESS_BAR_MAX;
	}

	// *********************************************** curtain and subtitles:

	private void updateCurtainVisibility() {
		aCurtain.setVisibility(aCurtain.getDrawable() != null && !aPlaybackStarted ? View.VISIBLE : View.GONE);
	}

	/**
	 * Decodes the image file, scaled down to about the size of this view (or of the screen before layout).
	 */
	private Bitmap decodeCurtain(final String pPath) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image dimensions, without pixels, so the sample size can
		// be chosen before any bitmap memory is allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pPath, options);
		// BitmapFactory leaves non-positive dimensions when it cannot decode the file, which
		// covers missing files and files that are not images.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			Log.w(TAG, "No image in " + pPath);
			return null;
		}
		// Before layout the view has size 0, so the screen size becomes the target.
		final int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		final int height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
		// The second pass decodes a reduced bitmap, using the factor GraphicUtils derives from the
		// target and source sizes.
		options.inSampleSize = GraphicUtils.calculateBitmapSampleSize(width, height, options.outWidth, options.outHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(pPath, options);
	}

	/**
	 * Shows the cues' HTML text (lines joined with "<br />"), or nothing for null or no cues.
	 */
	private void showCues(final List<Cue> pCues) {
		// Empty cue texts are skipped, and the break goes only between non-empty texts, so cues
		// "A", "" and "B" give "A<br />B" with no leading or doubled break.
		final StringBuilder html = new StringBuilder();
		if (pCues != null) {
			for (final Cue cue : pCues) {
				if (cue.text != null && cue.text.length() > 0) {
					if (html.length() > 0) {
						html.append(CUE_LINE_BREAK);
					}
					html.append(cue.text);
				}
			}
		}
		if (html.length() > 0) {
			// The joined text is parsed as HTML, so markup in cue texts is rendered rather than
			// shown literally.
			aSubtitleView.setText(fromHtml(html.toString()));
			aSubtitleView.setVisibility(View.VISIBLE);
		} else {
			aSubtitleView.setText(null);
			aSubtitleView.setVisibility(View.GONE);
		}
	}

	@SuppressWarnings("deprecation")
	private static CharSequence fromHtml(final String pHtml) {
		// From API 24, FROM_HTML_MODE_LEGACY is requested explicitly, matching the single-argument
		// parse used below that level.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(pHtml, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(pHtml);
	}

	// *********************************************** listeners:

	private final class ComponentListener implements Player.EventListener, TextRenderer.Output, View.OnClickListener,
			SeekBar.OnSeekBarChangeListener, SystemUiHiderBase.OnVisibilityChangeListener,
			ColorHolder.IDynamicBackgroundAwareObserver, ColorHolder.IDynamicTintAwareObserver {

		@Override
		public void onCues(final List<Cue> cues) {
			showCues(cues);
		}

		@Override
		public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
			// Only a player's first READY lifts the curtain; later buffering, pausing or ending
			// does not bring it back.
			if (playbackState == Player.STATE_READY && !aPlaybackStarted) {
				aPlaybackStarted = true;
				updateCurtainVisibility();
			}
			updatePlayPauseButton();
			// While playing, the hide timer keeps running. In any other state showController runs,
			// and because isPlaying is false, scheduleHide arms no timer and the controller stays
			// up.
			if (isPlaying()) {
				updateProgress();
				scheduleHide();
			} else {
				showController();
			}
		}

		@Override
		public void onPositionDiscontinuity() {
			// Seek jumps change the position and timeline changes can change the duration, so both
			// refresh immediately rather than waiting for the next tick.
			updateProgress();
		}

		@Override
		public void onTimelineChanged(final Timeline timeline, final Object manifest) {
			updateProgress();
		}

		/**
		 * The remaining player callbacks are not needed here and have empty bodies.
		 */
		@Override
		public void onTracksChanged(final TrackGroupArray trackGroups, final TrackSelectionArray trackSelections) {
		}

		@Override
		public void onLoadingChanged(final boolean isLoading) {
		}

		@Override
		public void onRepeatModeChanged(final int repeatMode) {
		}

		@Override
		public void onPlayerError(final ExoPlaybackException error) {
		}

		@Override
		public void onPlaybackParametersChanged(final PlaybackParameters playbackParameters) {
		}

		@Override
		public void onClick(final View pView) {
			if (pView == aCloseButton) {
				if (aMediaPlayerEventListener != null) {
					aMediaPlayerEventListener.onButtonMediaCloseClicked();
				}
			} else if (pView == aPlayPauseButton && aPlayer != null) {
				// After the end, the play button restarts from 0; otherwise it toggles
				// play-when-ready, which pauses or resumes.
				if (aPlayer.getPlaybackState() == Player.STATE_ENDED) {
					aPlayer.seekTo(0);
					aPlayer.setPlayWhenReady(true);
				} else {
					aPlayer.setPlayWhenReady(!aPlayer.getPlayWhenReady());
				}
			}
			// Any click restarts the hide timeout, and the timer is armed only if playback is now
			// running.
			scheduleHide();
		}

		@Override
		public void onStartTrackingTouch(final SeekBar seekBar) {
			// Dragging suspends both the auto-hide and updateProgress's thumb updates until
			// onStopTrackingTouch.
			aSeeking = true;
			removeCallbacks(aHideAction);
		}

		@Override
		public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
			// Only user drags preview the target time; setProgress calls from updateProgress are
			// ignored here.
			if (fromUser) {
				aPositionView.setText(formatTime(progressToPosition(progress)));
			}
		}

		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) {
			aSeeking = false;
			if (aPlayer != null) {
				// The player seeks once on release rather than on each move, using the thumb's
				// final progress.
				aPlayer.seekTo(progressToPosition(seekBar.getProgress()));
			}
			scheduleHide();
		}

		@Override
		public void onUiVisibilityChange(final boolean visible) {
			// the user brought the system bars back: bring the controller with them
			if (visible && !aControllerVisible) {
				showController();
			}
		}

		@Override
		public void onDynamicBackgroundChanged(final int pNewColor) {
			// A null controller means the children are not bound yet; the views used below are
			// bound together with it in onFinishInflate.
			if (aController != null) {
				aController.setBackgroundColor(pNewColor);
			}
		}

		@Override
		public void onDynamicTintChanged(final int pNewColor) {
			if (aController != null) {
				aPlayPauseButton.setColorFilter(pNewColor, PorterDuff.Mode.SRC_IN);
				aCloseButton.setColorFilter(pNewColor, PorterDuff.Mode.SRC_IN);
				aPositionView.setTextColor(pNewColor);
				aDurationView.setTextColor(pNewColor);
			}
		}
	}
}
