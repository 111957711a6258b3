// Stand-in for ExoPlayer 2.5's DataSource: reads the data of a DataSpec. It may be opened again after close.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {

	/** Makes DataSources. */
	interface Factory {

		DataSource createDataSource();
	}

	/**
	 * @return the number of bytes that can be read, or C.LENGTH_UNSET if it is not known
	 */
	long open(DataSpec dataSpec) throws IOException;

	/**
	 * @return the number of bytes read, or C.RESULT_END_OF_INPUT at the end
	 */
	int read(byte[] buffer, int offset, int readLength) throws IOException;

	/** The Uri of the open data, or null when not open. */
	Uri getUri();

	void close() throws IOException;
}
