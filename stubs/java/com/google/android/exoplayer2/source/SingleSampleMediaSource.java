// Stand-in for ExoPlayer 2.5's SingleSampleMediaSource: one track whose one sample is the whole file at uri (here a
// side-loaded subtitle file). Preparing loads the file through the DataSource.Factory.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;

public final class SingleSampleMediaSource implements MediaSource {

	private final Uri uri;
	private final DataSource.Factory dataSourceFactory;
	private final long durationUs;
	private final TrackGroup trackGroup;
	private final TrackGroupArray trackGroups;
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
		this.trackGroups = new TrackGroupArray(trackGroup);
	}

	@Override
	public long prepareSource() throws IOException {
		final DataSource dataSource = dataSourceFactory.createDataSource();
		try {
			sampleData = Util.toByteArray(new DataSourceInputStream(dataSource, new DataSpec(uri)));
		} finally {
			Util.closeQuietly(dataSource);
		}
		return durationUs;
	}

	@Override
	public TrackGroupArray getTrackGroups() {
		return trackGroups;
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
