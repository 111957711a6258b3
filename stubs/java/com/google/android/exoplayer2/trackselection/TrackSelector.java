// Stand-in for ExoPlayer 2.5's TrackSelector: chooses the tracks of the renderers, and tells the player when its
// choice has to be made again.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class TrackSelector {

	/** The player, told when the selections are no longer right. */
	public interface InvalidationListener {

		void onTrackSelectionsInvalidated();
	}

	private InvalidationListener listener;

	/** Called by the player that uses this selector (null when it is released). */
	public final void init(InvalidationListener listener) {
		this.listener = listener;
	}

	/**
	 * Chooses a selection (or null) for each renderer from trackGroups.
	 */
	public abstract TrackSelectionArray selectTracks(RendererCapabilities[] rendererCapabilities,
			TrackGroupArray trackGroups) throws ExoPlaybackException;

	/** Makes the player select again. */
	protected final void invalidate() {
		if (listener != null) {
			listener.onTrackSelectionsInvalidated();
		}
	}
}
