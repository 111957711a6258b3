// Stand-in for ExoPlayer 2.5's SingleSampleMediaSource: one track whose one sample is the whole file at uri (here a
// side-loaded subtitle file). Preparing loads the file through the DataSource.Factory.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.Collections;

public final class SingleSampleMediaSource extends BaseMediaSource {

	private final Uri uri;
	private final DataSource.Factory dataSourceFactory;
	private final long durationUs;
	private final TrackGroup trackGroup;
	private volatile byte[] sampleData;

	/**
	 * @param format the format of the sample (of the one track)
	 * @param durationUs the duration of the media, or C.TIME_UNSET
	 */
	public SingleSampleMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Format format, long durationUs) {
		this.uri = uri;
		this.dataSourceFactory = dataSourceFactory;
		this.durationUs = durationUs;
		this.trackGroup = new TrackGroup(format);
		setTrackGroups(Collections.singletonList(trackGroup));
	}

	@Override
	public long prepareSource() throws IOException {
		sampleData = load(dataSourceFactory, uri);
		return durationUs;
	}

	@Override
	public byte[] getSampleData(TrackGroup group) {
		return group == trackGroup ? sampleData : null;
	}

	@Override
	public void releaseSource() {
		sampleData = null;
	}
}
