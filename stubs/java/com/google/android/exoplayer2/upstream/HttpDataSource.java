// Stand-in for ExoPlayer 2.5's HttpDataSource: a DataSource for http(s) URIs.
package com.google.android.exoplayer2.upstream;

public interface HttpDataSource extends DataSource {

	/** Makes HttpDataSources. */
	interface Factory extends DataSource.Factory {

		@Override
		HttpDataSource createDataSource();
	}
}
