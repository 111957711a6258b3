// Stand-in for ExoPlayer 2.5's FixedTrackSelection: a selection of exactly one track.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.util.Assertions;

public final class FixedTrackSelection implements TrackSelection {

	/** Makes FixedTrackSelections; it takes exactly one track. */
	public static final class Factory implements TrackSelection.Factory {

		@Override
		public FixedTrackSelection createTrackSelection(TrackGroup group, int... tracks) {
			Assertions.checkArgument(tracks.length == 1);
			return new FixedTrackSelection(group, tracks[0]);
		}
	}

	private final TrackGroup group;
	private final int track;

	public FixedTrackSelection(TrackGroup group, int track) {
		Assertions.checkArgument(track >= 0 && track < group.length);
		this.group = group;
		this.track = track;
	}

	@Override
	public TrackGroup getTrackGroup() {
		return group;
	}

	@Override
	public int length() {
		return 1;
	}

	@Override
	public Format getFormat(int index) {
		// Only index 0 exists, and any other index fails this check; ExoPlayer's version reads its
		// format array without it, so there an array index error is thrown instead.
		Assertions.checkArgument(index == 0);
		return group.getFormat(track);
	}

	@Override
	public int getIndexInTrackGroup(int index) {
		Assertions.checkArgument(index == 0);
		return track;
	}

	@Override
	public Format getSelectedFormat() {
		return group.getFormat(track);
	}

	@Override
	public int getSelectedIndexInTrackGroup() {
		return track;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FixedTrackSelection)) {
			return false;
		}
		final FixedTrackSelection other = (FixedTrackSelection) obj;
		return group == other.group && track == other.track;
	}

	@Override
	public int hashCode() {
		return 31 * System.identityHashCode(group) + track;
	}
}
