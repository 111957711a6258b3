// Stand-in for ExoPlayer 2.5's MergingMediaSource: plays several sources together. Its tracks are those of all the
// sources in order; its duration is that of the first source.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.util.Assertions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class MergingMediaSource extends BaseMediaSource {

	private final MediaSource[] mediaSources;

	public MergingMediaSource(MediaSource... mediaSources) {
		Assertions.checkArgument(mediaSources.length > 0);
		this.mediaSources = mediaSources;
	}

	@Override
	public long prepareSource() throws IOException {
		final long durationUs = mediaSources[0].prepareSource();
		for (int i = 1; i < mediaSources.length; i++) {
			mediaSources[i].prepareSource();
		}
		final List<TrackGroup> groups = new ArrayList<>();
		for (MediaSource source : mediaSources) {
			final TrackGroupArray sourceGroups = source.getTrackGroups();
			for (int g = 0; g < sourceGroups.length; g++) {
				groups.add(sourceGroups.get(g));
			}
		}
		setTrackGroups(groups);
		return durationUs;
	}

	@Override
	public byte[] getSampleData(TrackGroup group) {
		for (MediaSource source : mediaSources) {
			final byte[] data = source.getSampleData(group);
			if (data != null) {
				return data;
			}
		}
		return null;
	}

	@Override
	public void releaseSource() {
		for (MediaSource source : mediaSources) {
			source.releaseSource();
		}
	}
}
