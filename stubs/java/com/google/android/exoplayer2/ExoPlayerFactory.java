// Stand-in for ExoPlayer 2.5's ExoPlayerFactory: makes a SimpleExoPlayer.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

	private ExoPlayerFactory() {
	}

	/**
	 * Makes a player that tells its listeners on the calling thread's looper (the main looper if it has none).
	 */
	public static SimpleExoPlayer newSimpleInstance(RenderersFactory renderersFactory, TrackSelector trackSelector) {
		return new SimpleExoPlayer(renderersFactory, trackSelector);
	}
}
