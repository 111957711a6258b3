// Stand-in for ExoPlayer 2.5's DefaultSsChunkSource: only its Factory (the stand-in loads no SmoothStreaming chunks,
// so the data source factory for them goes unused).
package com.google.android.exoplayer2.source.smoothstreaming;

import com.google.android.exoplayer2.upstream.DataSource;

public final class DefaultSsChunkSource implements SsChunkSource {

	private DefaultSsChunkSource() {
	}

	/** Takes the factory of the data sources that would load the chunks. */
	public static final class Factory implements SsChunkSource.Factory {

		public Factory(DataSource.Factory dataSourceFactory) {
		}
	}
}
