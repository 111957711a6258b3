// Part of the ExoPlayer 2.5 stand-in, not a class of the library: what the stand-in's media sources share. A source
// sets its track groups when it is prepared; unless it does more, it has no sample data and nothing to release. The
// helpers load a resource whole through a DataSource.Factory and read the numbers of a manifest.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.List;

public abstract class BaseMediaSource implements MediaSource {

	private volatile TrackGroupArray trackGroups = TrackGroupArray.EMPTY;

	protected final void setTrackGroups(List<TrackGroup> groups) {
		trackGroups = new TrackGroupArray(groups.toArray(new TrackGroup[groups.size()]));
	}

	@Override
	public final TrackGroupArray getTrackGroups() {
		return trackGroups;
	}

	@Override
	public byte[] getSampleData(TrackGroup group) {
		return null;
	}

	@Override
	public void releaseSource() {
	}

	/** Loads uri whole through a new DataSource of dataSourceFactory. */
	protected static byte[] load(DataSource.Factory dataSourceFactory, Uri uri) throws IOException {
		final DataSource dataSource = dataSourceFactory.createDataSource();
		try {
			return Util.toByteArray(new DataSourceInputStream(dataSource, new DataSpec(uri)));
		} finally {
			Util.closeQuietly(dataSource);
		}
	}

	/** Adds a group of the formats, unless there are none. */
	protected static void addGroup(List<TrackGroup> groups, List<Format> formats) {
		if (!formats.isEmpty()) {
			groups.add(new TrackGroup(formats.toArray(new Format[formats.size()])));
		}
	}

	/**
	 * Format.NO_VALUE for an empty value, else the value (without surrounding blanks) as an int.
	 *
	 * @throws NumberFormatException if it is not one
	 */
	protected static int parseInt(String value) {
		return TextUtils.isEmpty(value) ? Format.NO_VALUE : Integer.parseInt(value.trim());
	}

	/** value in units of 1 / timescale seconds in microseconds (no overflow for large values). */
	protected static long toUs(long value, long timescale) {
		return value / timescale * 1000000L + value % timescale * 1000000L / timescale;
	}
}
