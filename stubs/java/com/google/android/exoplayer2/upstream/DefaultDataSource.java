// Stand-in for ExoPlayer 2.5's DefaultDataSource: reads local files itself (a Uri with no scheme or "file") and
// hands every other Uri (http, https) to its base data source.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Util;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class DefaultDataSource implements DataSource {

	private final TransferListener<? super DataSource> listener;
	private final DataSource baseDataSource;

	private DataSource openBase;
	private RandomAccessFile file;
	private Uri fileUri;
	private long bytesRemaining;

	/**
	 * The context is ignored here, whereas ExoPlayer's class uses it to build its asset and
	 * content sources.
	 */
	public DefaultDataSource(Context context, TransferListener<? super DataSource> listener, DataSource baseDataSource) {
		this.listener = listener;
		this.baseDataSource = baseDataSource;
	}

	@Override
	public long open(DataSpec dataSpec) throws IOException {
		// Asset and content Uris go to the base source here, whereas ExoPlayer's class reads those
		// schemes itself.
		if (!Util.isLocalFileUri(dataSpec.uri)) {
			openBase = baseDataSource;
			return baseDataSource.open(dataSpec);
		}
		file = new RandomAccessFile(dataSpec.uri.getPath(), "r");
		fileUri = dataSpec.uri;
		file.seek(dataSpec.position);
		bytesRemaining = dataSpec.length == C.LENGTH_UNSET ? file.length() - dataSpec.position : dataSpec.length;
		if (bytesRemaining < 0) {
			throw new EOFException();
		}
		if (listener != null) {
			listener.onTransferStart(this, dataSpec);
		}
		return bytesRemaining;
	}

	@Override
	public int read(byte[] buffer, int offset, int readLength) throws IOException {
		if (openBase != null) {
			return openBase.read(buffer, offset, readLength);
		}
		if (bytesRemaining == 0) {
			return C.RESULT_END_OF_INPUT;
		}
		final int read = file.read(buffer, offset, (int) Math.min(readLength, bytesRemaining));
		if (read > 0) {
			bytesRemaining -= read;
			if (listener != null) {
				listener.onBytesTransferred(this, read);
			}
		}
		return read < 0 ? C.RESULT_END_OF_INPUT : read;
	}

	@Override
	public Uri getUri() {
		return openBase != null ? openBase.getUri() : fileUri;
	}

	@Override
	public void close() throws IOException {
		if (openBase != null) {
			try {
				openBase.close();
			} finally {
				openBase = null;
			}
		} else if (file != null) {
			try {
				file.close();
			} finally {
				file = null;
				fileUri = null;
				if (listener != null) {
					listener.onTransferEnd(this);
				}
			}
		}
	}
}
