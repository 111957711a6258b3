// Stand-in for ExoPlayer 2.5's TrackGroupArray: the track groups of a source or of a renderer.
package com.google.android.exoplayer2.source;

import java.util.Arrays;

public final class TrackGroupArray {

	public static final TrackGroupArray EMPTY = new TrackGroupArray();

	public final int length;

	private final TrackGroup[] trackGroups;

	public TrackGroupArray(TrackGroup... trackGroups) {
		this.trackGroups = trackGroups;
		this.length = trackGroups.length;
	}

	public TrackGroup get(int index) {
		return trackGroups[index];
	}

	/** The index of group (the same object) in this array, or -1. */
	public int indexOf(TrackGroup group) {
		for (int i = 0; i < length; i++) {
			if (trackGroups[i] == group) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TrackGroupArray && Arrays.equals(trackGroups, ((TrackGroupArray) obj).trackGroups);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(trackGroups);
	}
}
