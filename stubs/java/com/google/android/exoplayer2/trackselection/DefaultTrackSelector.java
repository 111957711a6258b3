// Stand-in for ExoPlayer 2.5's DefaultTrackSelector with no adaptive factory and default parameters: each renderer
// gets one fixed track, the first it handles, preferring a track flagged default; a text renderer only gets a track
// flagged default or forced (no preferred language is set).
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

public class DefaultTrackSelector extends MappingTrackSelector {

	public DefaultTrackSelector() {
	}

	@Override
	protected TrackSelection[] selectTracks(RendererCapabilities[] rendererCapabilities,
			TrackGroupArray[] rendererTrackGroupArrays, int[][][] rendererFormatSupports) {
		final TrackSelection[] selections = new TrackSelection[rendererCapabilities.length];
		for (int r = 0; r < rendererCapabilities.length; r++) {
			final boolean text = rendererCapabilities[r].getTrackType() == C.TRACK_TYPE_TEXT;
			selections[r] = selectFixedTrack(rendererTrackGroupArrays[r], rendererFormatSupports[r], text);
		}
		return selections;
	}

	private static TrackSelection selectFixedTrack(TrackGroupArray groups, int[][] formatSupport, boolean flaggedOnly) {
		TrackGroup firstGroup = null;
		int firstTrack = C.INDEX_UNSET;
		for (int g = 0; g < groups.length; g++) {
			final TrackGroup group = groups.get(g);
			for (int t = 0; t < group.length; t++) {
				if (formatSupport[g][t] != RendererCapabilities.FORMAT_HANDLED) {
					continue;
				}
				final int flags = group.getFormat(t).selectionFlags;
				if ((flags & C.SELECTION_FLAG_DEFAULT) != 0) {
					return new FixedTrackSelection(group, t);
				}
				if (firstGroup == null && (!flaggedOnly || (flags & C.SELECTION_FLAG_FORCED) != 0)) {
					firstGroup = group;
					firstTrack = t;
				}
			}
		}
		return firstGroup == null ? null : new FixedTrackSelection(firstGroup, firstTrack);
	}
}
