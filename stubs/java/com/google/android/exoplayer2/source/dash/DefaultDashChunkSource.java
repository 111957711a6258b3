// Stand-in for ExoPlayer 2.5's DefaultDashChunkSource: only its Factory (the stand-in loads no DASH segments, so the
// data source factory for them goes unused).
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DataSource;

public final class DefaultDashChunkSource implements DashChunkSource {

	private DefaultDashChunkSource() {
	}

	/** Takes the factory of the data sources that would load the segments. */
	public static final class Factory implements DashChunkSource.Factory {

		public Factory(DataSource.Factory dataSourceFactory) {
		}
	}
}
