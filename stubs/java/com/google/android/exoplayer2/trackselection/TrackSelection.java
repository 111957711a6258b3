// Stand-in for ExoPlayer 2.5's TrackSelection: the tracks of one TrackGroup chosen for a renderer.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;

public interface TrackSelection {

	/** Makes selections. */
	interface Factory {

		/**
		 * @param tracks indices of tracks in group
		 */
		TrackSelection createTrackSelection(TrackGroup group, int... tracks);
	}

	TrackGroup getTrackGroup();

	int length();

	Format getFormat(int index);

	int getIndexInTrackGroup(int index);

	Format getSelectedFormat();

	int getSelectedIndexInTrackGroup();
}
