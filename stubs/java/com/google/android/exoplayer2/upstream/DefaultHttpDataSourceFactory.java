// Stand-in for ExoPlayer 2.5's DefaultHttpDataSourceFactory: makes DefaultHttpDataSources.
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {

	private final String userAgent;
	private final TransferListener<? super DataSource> listener;

	public DefaultHttpDataSourceFactory(String userAgent, TransferListener<? super DataSource> listener) {
		this.userAgent = userAgent;
		this.listener = listener;
	}

	/**
	 * This stub passes no timeouts or default request properties, unlike the library's factory.
	 */
	@Override
	public DefaultHttpDataSource createDataSource() {
		return new DefaultHttpDataSource(userAgent, listener);
	}
}
