// Stand-in for ExoPlayer 2.5's DefaultHttpDataSource: reads http(s) URIs with HttpURLConnection (GET with the user
// agent, a Range header for a position or length, redirects followed); a response other than 2xx is an IOException.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultHttpDataSource implements HttpDataSource {

	public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8000;
	public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8000;

	private final String userAgent;
	private final TransferListener<? super DataSource> listener;

	private DataSpec dataSpec;
	private HttpURLConnection connection;
	private InputStream inputStream;
	private long bytesRemaining;
	private boolean transferring;

	public DefaultHttpDataSource(String userAgent, TransferListener<? super DataSource> listener) {
		this.userAgent = userAgent;
		this.listener = listener;
	}

	@Override
	public long open(DataSpec dataSpec) throws IOException {
		this.dataSpec = dataSpec;
		connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
		connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS);
		connection.setReadTimeout(DEFAULT_READ_TIMEOUT_MILLIS);
		connection.setRequestProperty("User-Agent", userAgent);
		connection.setRequestProperty("Accept-Encoding", "identity");
		if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
			final String end = dataSpec.length != C.LENGTH_UNSET ? String.valueOf(dataSpec.position + dataSpec.length - 1) : "";
			connection.setRequestProperty("Range", "bytes=" + dataSpec.position + "-" + end);
		}
		final int responseCode = connection.getResponseCode();
		// A non-2xx code gives a plain IOException here, whereas ExoPlayer's class throws
		// InvalidResponseCodeException, an HttpDataSourceException that carries the code and
		// headers.
		if (responseCode < 200 || responseCode > 299) {
			closeConnection();
			throw new IOException("Response code " + responseCode + " for " + dataSpec.uri);
		}
		inputStream = connection.getInputStream();
		// Only Content-Length is read here, whereas ExoPlayer's class also takes the length from a
		// Content-Range header.
		long contentLength = parseLength(connection.getHeaderField("Content-Length"));
		// The bytes before the position are skipped during open here, whereas ExoPlayer's class
		// skips them during later reads.
		if (responseCode == 200 && dataSpec.position != 0) {
			// the server sent the whole resource: skip to the position
			long toSkip = dataSpec.position;
			while (toSkip > 0) {
				final long skipped = inputStream.skip(toSkip);
				if (skipped <= 0 && inputStream.read() < 0) {
					throw new EOFException();
				}
				toSkip -= Math.max(skipped, 1);
			}
			if (contentLength != C.LENGTH_UNSET) {
				contentLength -= dataSpec.position;
			}
		}
		bytesRemaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : contentLength;
		transferring = true;
		if (listener != null) {
			listener.onTransferStart(this, dataSpec);
		}
		return bytesRemaining;
	}

	@Override
	public int read(byte[] buffer, int offset, int readLength) throws IOException {
		if (bytesRemaining == 0) {
			return C.RESULT_END_OF_INPUT;
		}
		final int length = bytesRemaining == C.LENGTH_UNSET ? readLength : (int) Math.min(readLength, bytesRemaining);
		final int read = inputStream.read(buffer, offset, length);
		if (read == -1) {
			if (bytesRemaining != C.LENGTH_UNSET) {
				throw new EOFException();
			}
			return C.RESULT_END_OF_INPUT;
		}
		if (bytesRemaining != C.LENGTH_UNSET) {
			bytesRemaining -= read;
		}
		if (listener != null) {
			listener.onBytesTransferred(this, read);
		}
		return read;
	}

	@Override
	public Uri getUri() {
		return connection == null ? null : Uri.parse(connection.getURL().toString());
	}

	@Override
	public void close() throws IOException {
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} finally {
			inputStream = null;
			closeConnection();
			if (transferring) {
				transferring = false;
				if (listener != null) {
					listener.onTransferEnd(this);
				}
			}
			dataSpec = null;
		}
	}

	private void closeConnection() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}

	private static long parseLength(String contentLength) {
		if (contentLength != null) {
			try {
				return Long.parseLong(contentLength.trim());
			} catch (NumberFormatException e) {
				// not known
			}
		}
		return C.LENGTH_UNSET;
	}
}
