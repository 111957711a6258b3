// Stand-in for ExoPlayer 2.5's Player: the listener interface, the states and the calls the player code makes.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {

	/**
	 * Told of the player's changes, on the thread that made the player (the main thread).
	 */
	interface EventListener {

		void onTimelineChanged(Timeline timeline, Object manifest);

		void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

		void onLoadingChanged(boolean isLoading);

		void onPlayerStateChanged(boolean playWhenReady, int playbackState);

		void onRepeatModeChanged(int repeatMode);

		void onPlayerError(ExoPlaybackException error);

		void onPositionDiscontinuity();

		void onPlaybackParametersChanged(PlaybackParameters playbackParameters);
	}

	/** Not prepared, or stopped by an error. */
	int STATE_IDLE = 1;
	/** Preparing: the media is being loaded. */
	int STATE_BUFFERING = 2;
	/** Can play at once from the current position. */
	int STATE_READY = 3;
	/** The position has reached the end of the media. */
	int STATE_ENDED = 4;

	void addListener(EventListener listener);

	void removeListener(EventListener listener);

	int getPlaybackState();

	void setPlayWhenReady(boolean playWhenReady);

	boolean getPlayWhenReady();

	void seekTo(long positionMs);

	void seekTo(int windowIndex, long positionMs);

	void release();

	int getCurrentWindowIndex();

	/** The duration in ms, or C.TIME_UNSET if it is not known. */
	long getDuration();

	long getCurrentPosition();

	long getContentPosition();
}
