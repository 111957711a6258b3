/*
 * Implements the player, metadata, audio, video and media source listener interfaces by writing
 * one log line per callback under the tag EventLogger. It keeps no state other than the track
 * selector. The selector is read only in onTracksChanged, where its current mapped track info is
 * walked renderer by renderer and group by group to print each track's format, support level and
 * selection mark. Loads go to verbose, errors and audio underruns to error level, and everything
 * else to debug. The helper methods turn state constants, support constants and Format fields into
 * short text.
 */
package de.evlator.player_library.util;

import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;

/**
 * Logs the player's events (debug builds only: PlayerWidget makes it when {@link DebugFlags#DEBUG} is set). Player
 * state, tracks per renderer with their support and selection, loads, decoders and errors.
 */
public class EventLogger implements Player.EventListener, MetadataRenderer.Output, AudioRendererEventListener,
		VideoRendererEventListener, AdaptiveMediaSourceEventListener, ExtractorMediaSource.EventListener {

	private static final String TAG = "EventLogger";

	/**
	 * Provides the renderer-to-track mapping; its renderer indices are paired with those of the
	 * selections passed to onTracksChanged.
	 */
	private final MappingTrackSelector aTrackSelector;

	public EventLogger(final MappingTrackSelector pTrackSelector) {
		aTrackSelector = pTrackSelector;
	}

	// *********************************************** Player.EventListener:

	@Override
	public void onLoadingChanged(final boolean isLoading) {
		Log.d(TAG, "loading [" + isLoading + "]");
	}

	@Override
	public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
		// Logs play-when-ready with a one-letter state, for example "state [true, R]" while
		// playing.
		Log.d(TAG, "state [" + playWhenReady + ", " + getStateString(playbackState) + "]");
	}

	@Override
	public void onRepeatModeChanged(final int repeatMode) {
		Log.d(TAG, "repeatMode [" + repeatMode + "]");
	}

	@Override
	public void onPositionDiscontinuity() {
		Log.d(TAG, "positionDiscontinuity");
	}

	@Override
	public void onPlaybackParametersChanged(final PlaybackParameters playbackParameters) {
		// Speed and pitch are multipliers, where 1 means normal playback.
		Log.d(TAG, "playbackParameters [speed " + playbackParameters.speed + ", pitch " + playbackParameters.pitch + "]");
	}

	@Override
	public void onTimelineChanged(final Timeline timeline, final Object manifest) {
		// A null timeline is skipped without logging anything.
		if (timeline != null) {
			Log.d(TAG, "timeline [windows " + timeline.getWindowCount() + ", periods " + timeline.getPeriodCount() + "]");
		}
	}

	@Override
	public void onPlayerError(final ExoPlaybackException e) {
		// The exception is passed along, so its stack trace appears in the log.
		Log.e(TAG, "playerFailed", e);
	}

	@Override
	public void onTracksChanged(final TrackGroupArray ignored, final TrackSelectionArray trackSelections) {
		final MappingTrackSelector.MappedTrackInfo mappedTrackInfo = aTrackSelector.getCurrentMappedTrackInfo();
		// Without mapped track info, only an empty list is logged.
		if (mappedTrackInfo == null) {
			Log.d(TAG, "tracks []");
			return;
		}
		final StringBuilder builder = new StringBuilder("tracks [");
		for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.length; rendererIndex++) {
			final TrackGroupArray rendererTrackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
			// The selections are indexed by renderer like the mapped info, so one index pairs a
			// renderer's groups with its selection; a null entry means nothing is selected for
			// that renderer.
			final TrackSelection trackSelection = trackSelections.get(rendererIndex);
			// Renderers without track groups are left out of the output entirely.
			if (rendererTrackGroups.length > 0) {
				builder.append("\n  Renderer:").append(rendererIndex).append(" [");
				for (int groupIndex = 0; groupIndex < rendererTrackGroups.length; groupIndex++) {
					final TrackGroup trackGroup = rendererTrackGroups.get(groupIndex);
					builder.append("\n    Group:").append(groupIndex).append(" [");
					for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
						// A track is marked [X] only when the selection's group is this very group
						// object (a reference comparison) and its selected index equals this track
						// index.
						final boolean selected = trackSelection != null && trackSelection.getTrackGroup() == trackGroup
								&& trackSelection.getSelectedIndexInTrackGroup() == trackIndex;
						// Each line shows the mark, the track index, the format text and the
						// support level that the mapped info reports for this renderer, group and
						// track.
						builder.append("\n      ").append(selected ? "[X]" : "[ ]").append(" Track:").append(trackIndex)
								.append(", ").append(getFormatString(trackGroup.getFormat(trackIndex))).append(", supported=")
								.append(getFormatSupportString(mappedTrackInfo.getTrackFormatSupport(rendererIndex, groupIndex, trackIndex)));
					}
					builder.append("\n    ]");
				}
				builder.append("\n  ]");
			}
		}
		// Groups that no renderer took are listed under Renderer:None, always unmarked and without
		// a support level.
		final TrackGroupArray unassociated = mappedTrackInfo.getUnassociatedTrackGroups();
		if (unassociated.length > 0) {
			builder.append("\n  Renderer:None [");
			for (int groupIndex = 0; groupIndex < unassociated.length; groupIndex++) {
				final TrackGroup trackGroup = unassociated.get(groupIndex);
				for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
					builder.append("\n      [ ] Group:").append(groupIndex).append(" Track:").append(trackIndex)
							.append(", ").append(getFormatString(trackGroup.getFormat(trackIndex)));
				}
			}
			builder.append("\n  ]");
		}
		// The whole tree goes out as one log call, so its lines stay together in the log.
		Log.d(TAG, builder.append("\n]").toString());
	}

	// *********************************************** MetadataRenderer.Output:

	@Override
	public void onMetadata(final Metadata metadata) {
		Log.d(TAG, "onMetadata");
	}

	// *********************************************** AudioRendererEventListener:

	@Override
	public void onAudioEnabled(final DecoderCounters counters) {
		Log.d(TAG, "audioEnabled");
	}

	@Override
	public void onAudioSessionId(final int audioSessionId) {
		Log.d(TAG, "audioSessionId [" + audioSessionId + "]");
	}

	@Override
	public void onAudioDecoderInitialized(final String decoderName, final long elapsedRealtimeMs, final long initializationDurationMs) {
		Log.d(TAG, "audioDecoderInitialized [" + decoderName + "]");
	}

	@Override
	public void onAudioInputFormatChanged(final Format format) {
		Log.d(TAG, "audioFormatChanged [" + getFormatString(format) + "]");
	}

	@Override
	public void onAudioTrackUnderrun(final int bufferSize, final long bufferSizeMs, final long elapsedSinceLastFeedMs) {
		// An underrun is logged at error level with the three values in parameter order.
		Log.e(TAG, "audioTrackUnderrun [" + bufferSize + ", " + bufferSizeMs + ", " + elapsedSinceLastFeedMs + "]");
	}

	@Override
	public void onAudioDisabled(final DecoderCounters counters) {
		Log.d(TAG, "audioDisabled");
	}

	// *********************************************** VideoRendererEventListener:

	@Override
	public void onVideoEnabled(final DecoderCounters counters) {
		Log.d(TAG, "videoEnabled");
	}

	@Override
	public void onVideoDecoderInitialized(final String decoderName, final long elapsedRealtimeMs, final long initializationDurationMs) {
		Log.d(TAG, "videoDecoderInitialized [" + decoderName + "]");
	}

	@Override
	public void onVideoInputFormatChanged(final Format format) {
		Log.d(TAG, "videoFormatChanged [" + getFormatString(format) + "]");
	}

	@Override
	public void onDroppedFrames(final int count, final long elapsed) {
		// Only the count is logged; the elapsed time is dropped.
		Log.d(TAG, "droppedFrames [" + count + "]");
	}

	@Override
	public void onVideoSizeChanged(final int width, final int height, final int unappliedRotationDegrees, final float pixelWidthHeightRatio) {
		Log.d(TAG, "videoSizeChanged [" + width + ", " + height + "]");
	}

	@Override
	public void onRenderedFirstFrame(final Surface surface) {
		Log.d(TAG, "renderedFirstFrame [" + surface + "]");
	}

	@Override
	public void onVideoDisabled(final DecoderCounters counters) {
		Log.d(TAG, "videoDisabled");
	}

	// *********************************************** AdaptiveMediaSourceEventListener:

	@Override
	public void onLoadStarted(final DataSpec dataSpec, final int dataType, final int trackType, final Format trackFormat,
			final int trackSelectionReason, final Object trackSelectionData, final long mediaStartTimeMs,
			final long mediaEndTimeMs, final long elapsedRealtimeMs) {
		// Load start, completion, cancel and upstream discard go to verbose, because they are the
		// most frequent callbacks.
		Log.v(TAG, "loadStarted [" + dataSpec + "]");
	}

	@Override
	public void onLoadCompleted(final DataSpec dataSpec, final int dataType, final int trackType, final Format trackFormat,
			final int trackSelectionReason, final Object trackSelectionData, final long mediaStartTimeMs,
			final long mediaEndTimeMs, final long elapsedRealtimeMs, final long loadDurationMs, final long bytesLoaded) {
		Log.v(TAG, "loadCompleted [" + dataSpec + ", " + bytesLoaded + " bytes in " + loadDurationMs + " ms]");
	}

	@Override
	public void onLoadCanceled(final DataSpec dataSpec, final int dataType, final int trackType, final Format trackFormat,
			final int trackSelectionReason, final Object trackSelectionData, final long mediaStartTimeMs,
			final long mediaEndTimeMs, final long elapsedRealtimeMs, final long loadDurationMs, final long bytesLoaded) {
		Log.v(TAG, "loadCanceled [" + dataSpec + "]");
	}

	@Override
	public void onLoadError(final DataSpec dataSpec, final int dataType, final int trackType, final Format trackFormat,
			final int trackSelectionReason, final Object trackSelectionData, final long mediaStartTimeMs,
			final long mediaEndTimeMs, final long elapsedRealtimeMs, final long loadDurationMs, final long bytesLoaded,
			final IOException error, final boolean wasCanceled) {
		// The exception is logged for its stack trace; the wasCanceled flag is not shown.
		Log.e(TAG, "loadError [" + dataSpec + "]", error);
	}

	@Override
	public void onUpstreamDiscarded(final int trackType, final long mediaStartTimeMs, final long mediaEndTimeMs) {
		Log.v(TAG, "upstreamDiscarded [" + trackType + "]");
	}

	@Override
	public void onDownstreamFormatChanged(final int trackType, final Format trackFormat, final int trackSelectionReason,
			final Object trackSelectionData, final long mediaTimeMs) {
		Log.d(TAG, "downstreamFormatChanged [" + getFormatString(trackFormat) + "]");
	}

	// *********************************************** ExtractorMediaSource.EventListener:

	@Override
	public void onLoadError(final IOException error) {
		// Uses the same text as the adaptive onLoadError, but without a DataSpec, which this
		// overload does not receive.
		Log.e(TAG, "loadError", error);
	}

	// *********************************************** helpers:

	private static String getStateString(final int state) {
		// Maps the four Player states to one letter each, and any other value prints "?".
		switch (state) {
			case Player.STATE_BUFFERING:
				return "B";
			case Player.STATE_ENDED:
				return "E";
			case Player.STATE_IDLE:
				return "I";
			case Player.STATE_READY:
				return "R";
			default:
				return "?";
		}
	}

	private static String getFormatSupportString(final int formatSupport) {
		// FORMAT_HANDLED prints YES, an unsupported type prints NO, and any value not listed
		// prints "?".
		switch (formatSupport) {
			case RendererCapabilities.FORMAT_HANDLED:
				return "YES";
			case RendererCapabilities.FORMAT_EXCEEDS_CAPABILITIES:
				return "EXCEEDS_CAPABILITIES";
			case RendererCapabilities.FORMAT_UNSUPPORTED_SUBTYPE:
				return "NO_UNSUPPORTED_SUBTYPE";
			case RendererCapabilities.FORMAT_UNSUPPORTED_TYPE:
				return "NO";
			default:
				return "?";
		}
	}

	private static String getFormatString(final Format format) {
		// A null format prints "null", so callers can pass a format without checking it.
		if (format == null) {
			return "null";
		}
		final StringBuilder builder = new StringBuilder();
		// The id and MIME type are always printed, and a null value shows as "null".
		builder.append("id=").append(format.id).append(", mimeType=").append(format.sampleMimeType);
		if (format.codecs != null) {
			builder.append(", codecs=").append(format.codecs);
		}
		// Optional fields appear only when set, with NO_VALUE marking an unset int. A 1280x720
		// video shows res=1280x720, while audio with width and height unset shows no res.
		if (format.bitrate != Format.NO_VALUE) {
			builder.append(", bitrate=").append(format.bitrate);
		}
		if (format.width != Format.NO_VALUE && format.height != Format.NO_VALUE) {
			builder.append(", res=").append(format.width).append("x").append(format.height);
		}
		if (format.language != null) {
			builder.append(", language=").append(format.language);
		}
		// NO_VALUE is excluded first because, being -1, it has every bit set and would otherwise
		// read as the default flag.
		if (format.selectionFlags != Format.NO_VALUE && (format.selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0) {
			builder.append(", default");
		}
		return builder.toString();
	}
}
