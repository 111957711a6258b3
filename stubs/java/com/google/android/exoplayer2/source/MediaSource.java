// Stand-in for ExoPlayer 2.5's MediaSource. What the stand-in player asks of a source: prepare it (blocking, on the
// player's loader thread), its track groups, and the whole sample data of a side-loaded track.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {

	/**
	 * Loads what the source needs to tell its tracks and duration. Called on the player's loader thread.
	 *
	 * @return the duration in microseconds, or C.TIME_UNSET if it is not known
	 */
	long prepareSource() throws IOException;

	/** The source's tracks, valid after prepareSource. */
	TrackGroupArray getTrackGroups();

	/**
	 * The data of the one sample of a track that is loaded whole (a side-loaded subtitle file), or null for the tracks
	 * of a stream (the stand-in loads no stream samples).
	 */
	byte[] getSampleData(TrackGroup group);

	void releaseSource();
}
