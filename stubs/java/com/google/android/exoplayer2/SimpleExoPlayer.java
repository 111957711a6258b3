// Stand-in for ExoPlayer 2.5's SimpleExoPlayer. It plays no audio or video: prepare() loads what the media source
// tells (its track groups and duration, on a loader thread), then the player goes BUFFERING -> READY, selects tracks
// with its TrackSelector, enables its renderers (the text renderer shows subtitles) and, while READY and
// playWhenReady, moves its position with SystemClock.elapsedRealtime() until it reaches the duration (ENDED). A source
// whose duration is not known plays on without an end. Listeners are told on the thread that made the player.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements Player {

	/** How often the renderers are given the position while playing. */
	private static final long RENDER_INTERVAL_MS = 100;

	private final Renderer[] renderers;
	private final TrackSelector trackSelector;
	private final Handler handler;
	private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
	private final CopyOnWriteArraySet<TextRenderer.Output> textOutputs = new CopyOnWriteArraySet<>();
	private final CopyOnWriteArraySet<MetadataRenderer.Output> metadataOutputs = new CopyOnWriteArraySet<>();
	private final TrackSelection[] enabledSelections;

	private final Runnable renderRunnable = new Runnable() {
		@Override
		public void run() {
			doSomeWork();
		}
	};

	private final Runnable reselectRunnable = new Runnable() {
		@Override
		public void run() {
			if (!released && timeline != null && playbackState != STATE_IDLE) {
				try {
					selectTracks();
					doSomeWork();
				} catch (ExoPlaybackException e) {
					handleError(e);
				}
			}
		}
	};

	/** Kept for the callers; the stand-in's renderers decode nothing, so they report no decoder events. */
	@SuppressWarnings("unused")
	private AudioRendererEventListener audioDebugListener;
	@SuppressWarnings("unused")
	private VideoRendererEventListener videoDebugListener;

	private MediaSource mediaSource;
	/** Counts prepare() calls, so that a late result of an earlier one is dropped. */
	private int preparations;
	private int playbackState = STATE_IDLE;
	private boolean playWhenReady;
	private boolean loading;
	private boolean released;
	private Timeline timeline;
	private long durationUs = C.TIME_UNSET;
	private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
	private TrackSelectionArray trackSelections;
	private int windowIndex;
	/** The position at positionRealtimeMs; while advancing, the position grows with the clock from there. */
	private long positionMs;
	private long positionRealtimeMs;

	protected SimpleExoPlayer(RenderersFactory renderersFactory, TrackSelector trackSelector) {
		final Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		handler = new Handler(looper);
		final ComponentListener componentListener = new ComponentListener();
		renderers = renderersFactory.createRenderers(handler, componentListener, componentListener);
		for (int i = 0; i < renderers.length; i++) {
			renderers[i].setIndex(i);
		}
		enabledSelections = new TrackSelection[renderers.length];
		trackSelections = new TrackSelectionArray(new TrackSelection[renderers.length]);
		this.trackSelector = trackSelector;
		trackSelector.init(new TrackSelector.InvalidationListener() {
			@Override
			public void onTrackSelectionsInvalidated() {
				handler.removeCallbacks(reselectRunnable);
				handler.post(reselectRunnable);
			}
		});
	}

	// ************************************************ outputs and listeners

	@Override
	public void addListener(EventListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(EventListener listener) {
		listeners.remove(listener);
	}

	public void addTextOutput(TextRenderer.Output output) {
		textOutputs.add(output);
	}

	public void removeTextOutput(TextRenderer.Output output) {
		textOutputs.remove(output);
	}

	public void addMetadataOutput(MetadataRenderer.Output output) {
		metadataOutputs.add(output);
	}

	public void removeMetadataOutput(MetadataRenderer.Output output) {
		metadataOutputs.remove(output);
	}

	public void setAudioDebugListener(AudioRendererEventListener listener) {
		audioDebugListener = listener;
	}

	public void setVideoDebugListener(VideoRendererEventListener listener) {
		videoDebugListener = listener;
	}

	// ************************************************ preparing

	/**
	 * Loads the source on a loader thread: BUFFERING at once, READY (or ENDED) when it is loaded, IDLE and
	 * onPlayerError if loading fails.
	 *
	 * @param resetPosition whether to start at 0 instead of the position set by an earlier seekTo
	 * @param resetState whether to forget the previous timeline and tracks at once
	 */
	public void prepare(final MediaSource source, boolean resetPosition, boolean resetState) {
		if (released) {
			return;
		}
		handler.removeCallbacks(renderRunnable);
		disableRenderers();
		if (mediaSource != null) {
			mediaSource.releaseSource();
		}
		if (resetPosition) {
			windowIndex = 0;
			positionMs = 0;
		}
		if (resetState && timeline != null) {
			timeline = null;
			durationUs = C.TIME_UNSET;
			trackGroups = TrackGroupArray.EMPTY;
			trackSelections = new TrackSelectionArray(new TrackSelection[renderers.length]);
			for (EventListener listener : listeners) {
				listener.onTracksChanged(trackGroups, trackSelections);
			}
		}
		mediaSource = source;
		final int preparation = ++preparations;
		setLoading(true);
		setPlaybackState(STATE_BUFFERING);
		new Thread("ExoPlayer:Loader") {
			@Override
			public void run() {
				try {
					final long sourceDurationUs = source.prepareSource();
					handler.post(new Runnable() {
						@Override
						public void run() {
							onSourcePrepared(preparation, sourceDurationUs);
						}
					});
				} catch (final IOException e) {
					postError(preparation, ExoPlaybackException.createForSource(e));
				} catch (final RuntimeException e) {
					postError(preparation, ExoPlaybackException.createForUnexpected(e));
				}
			}
		}.start();
	}

	private void postError(final int preparation, final ExoPlaybackException error) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!released && preparation == preparations) {
					handleError(error);
				}
			}
		});
	}

	private void onSourcePrepared(int preparation, long sourceDurationUs) {
		if (released || preparation != preparations) {
			return;
		}
		durationUs = sourceDurationUs;
		timeline = new SingleWindowTimeline();
		for (EventListener listener : listeners) {
			listener.onTimelineChanged(timeline, null);
		}
		trackGroups = mediaSource.getTrackGroups();
		try {
			selectTracks();
		} catch (ExoPlaybackException e) {
			handleError(e);
			return;
		}
		setLoading(false);
		final long durationMs = getDuration();
		if (durationMs != C.TIME_UNSET && positionMs > durationMs) {
			positionMs = durationMs;
		}
		positionRealtimeMs = SystemClock.elapsedRealtime();
		setPlaybackState(isAtEnd(positionMs) ? STATE_ENDED : STATE_READY);
		doSomeWork();
	}

	/** Selects the tracks, enables the renderers whose selection changed, and tells onTracksChanged. */
	private void selectTracks() throws ExoPlaybackException {
		final TrackSelectionArray selections = trackSelector.selectTracks(renderers, trackGroups);
		for (int i = 0; i < renderers.length; i++) {
			final TrackSelection selection = selections.get(i);
			final TrackSelection enabled = enabledSelections[i];
			if (selection == null ? enabled != null : !selection.equals(enabled)) {
				if (enabled != null) {
					renderers[i].disable();
					enabledSelections[i] = null;
				}
				if (selection != null) {
					renderers[i].enable(selection, mediaSource);
					enabledSelections[i] = selection;
				}
			}
		}
		trackSelections = selections;
		for (EventListener listener : listeners) {
			listener.onTracksChanged(trackGroups, selections);
		}
	}

	private void handleError(ExoPlaybackException error) {
		handler.removeCallbacks(renderRunnable);
		disableRenderers();
		setLoading(false);
		setPlaybackState(STATE_IDLE);
		for (EventListener listener : listeners) {
			listener.onPlayerError(error);
		}
	}

	private void disableRenderers() {
		for (int i = 0; i < renderers.length; i++) {
			if (enabledSelections[i] != null) {
				renderers[i].disable();
				enabledSelections[i] = null;
			}
		}
	}

	// ************************************************ playing

	/** Renders the current position; ends playback at the duration; repeats while the position advances. */
	private void doSomeWork() {
		handler.removeCallbacks(renderRunnable);
		if (released || (playbackState != STATE_READY && playbackState != STATE_ENDED)) {
			return;
		}
		final long position = getCurrentPosition();
		try {
			for (int i = 0; i < renderers.length; i++) {
				if (enabledSelections[i] != null) {
					renderers[i].render(position * 1000);
				}
			}
		} catch (ExoPlaybackException e) {
			handleError(e);
			return;
		}
		if (playbackState == STATE_READY && isAtEnd(position)) {
			setPlaybackState(STATE_ENDED);
		}
		if (isAdvancing()) {
			handler.postDelayed(renderRunnable, RENDER_INTERVAL_MS);
		}
	}

	private boolean isAdvancing() {
		return playbackState == STATE_READY && playWhenReady;
	}

	private boolean isAtEnd(long position) {
		return durationUs != C.TIME_UNSET && position >= getDuration();
	}

	/** Fixes the position at now, before whether it advances changes. */
	private void syncPosition() {
		positionMs = getCurrentPosition();
		positionRealtimeMs = SystemClock.elapsedRealtime();
	}

	private void setPlaybackState(int state) {
		if (playbackState != state) {
			syncPosition();
			playbackState = state;
			for (EventListener listener : listeners) {
				listener.onPlayerStateChanged(playWhenReady, state);
			}
			if (isAdvancing()) {
				handler.post(renderRunnable);
			}
		}
	}

	private void setLoading(boolean isLoading) {
		if (loading != isLoading) {
			loading = isLoading;
			for (EventListener listener : listeners) {
				listener.onLoadingChanged(isLoading);
			}
		}
	}

	@Override
	public int getPlaybackState() {
		return playbackState;
	}

	@Override
	public void setPlayWhenReady(boolean playWhenReady) {
		if (this.playWhenReady != playWhenReady && !released) {
			syncPosition();
			this.playWhenReady = playWhenReady;
			for (EventListener listener : listeners) {
				listener.onPlayerStateChanged(playWhenReady, playbackState);
			}
			if (isAdvancing()) {
				handler.post(renderRunnable);
			}
		}
	}

	@Override
	public boolean getPlayWhenReady() {
		return playWhenReady;
	}

	@Override
	public void seekTo(long positionMs) {
		seekTo(windowIndex, positionMs);
	}

	/**
	 * Moves to positionMs (C.TIME_UNSET: the start), kept within the duration. Before prepare() it sets where the next
	 * prepare starts, unless that prepare resets the position.
	 */
	@Override
	public void seekTo(int windowIndex, long positionMs) {
		if (released) {
			return;
		}
		long position = positionMs == C.TIME_UNSET ? 0 : Math.max(0, positionMs);
		if (durationUs != C.TIME_UNSET) {
			position = Math.min(position, getDuration());
		}
		this.windowIndex = windowIndex;
		this.positionMs = position;
		positionRealtimeMs = SystemClock.elapsedRealtime();
		if (timeline != null && playbackState != STATE_IDLE) {
			for (EventListener listener : listeners) {
				listener.onPositionDiscontinuity();
			}
			if (playbackState == STATE_ENDED && !isAtEnd(position)) {
				setPlaybackState(STATE_READY);
			}
			doSomeWork();
		}
	}

	/** Stops everything; the player tells nothing after this. */
	@Override
	public void release() {
		if (!released) {
			syncPosition();
			released = true;
			handler.removeCallbacksAndMessages(null);
			disableRenderers();
			if (mediaSource != null) {
				mediaSource.releaseSource();
				mediaSource = null;
			}
			trackSelector.init(null);
			listeners.clear();
			textOutputs.clear();
			metadataOutputs.clear();
			playbackState = STATE_IDLE;
		}
	}

	@Override
	public int getCurrentWindowIndex() {
		return windowIndex;
	}

	@Override
	public long getDuration() {
		return durationUs == C.TIME_UNSET ? C.TIME_UNSET : durationUs / 1000;
	}

	@Override
	public long getCurrentPosition() {
		long position = positionMs;
		if (isAdvancing()) {
			position += SystemClock.elapsedRealtime() - positionRealtimeMs;
			if (durationUs != C.TIME_UNSET) {
				position = Math.min(position, getDuration());
			}
		}
		return position;
	}

	/** The same as getCurrentPosition: the stand-in plays no ads. */
	@Override
	public long getContentPosition() {
		return getCurrentPosition();
	}

	public int getRendererCount() {
		return renderers.length;
	}

	/** The C.TRACK_TYPE_* of the renderer at rendererIndex. */
	public int getRendererType(int rendererIndex) {
		return renderers[rendererIndex].getTrackType();
	}

	public TrackGroupArray getCurrentTrackGroups() {
		return trackGroups;
	}

	public TrackSelectionArray getCurrentTrackSelections() {
		return trackSelections;
	}

	public boolean isLoading() {
		return loading;
	}

	// ************************************************ helpers

	/** The renderers' outputs, passed on to the outputs added to the player. */
	private final class ComponentListener implements TextRenderer.Output, MetadataRenderer.Output {

		@Override
		public void onCues(List<Cue> cues) {
			for (TextRenderer.Output output : textOutputs) {
				output.onCues(cues);
			}
		}

		@Override
		public void onMetadata(Metadata metadata) {
			for (MetadataRenderer.Output output : metadataOutputs) {
				output.onMetadata(metadata);
			}
		}
	}

	/** The prepared media: one window of one period. */
	private static final class SingleWindowTimeline extends Timeline {

		@Override
		public int getWindowCount() {
			return 1;
		}

		@Override
		public int getPeriodCount() {
			return 1;
		}
	}
}
