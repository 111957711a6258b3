// Stand-in for ExoPlayer 2.5's Renderer. The stand-in player drives a renderer with these calls on its own thread:
// enable with the selected track, render at each position while enabled, disable.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelection;

public interface Renderer extends RendererCapabilities {

	/** Tells the renderer its index in the player (used for its errors). */
	void setIndex(int index);

	/** Starts rendering the selected track; its samples come from source (the prepared media source). */
	void enable(TrackSelection selection, MediaSource source) throws ExoPlaybackException;

	/** Renders what belongs to the playback position. */
	void render(long positionUs) throws ExoPlaybackException;

	void disable();
}
