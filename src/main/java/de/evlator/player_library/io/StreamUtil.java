package de.evlator.player_library.io;

import de.evlator.player_library.util.DebugFlags;
import de.evlator.player_library.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Helper class for stream related common static methods.
 * 
 */
public class StreamUtil {

	/**
	 * 0x10000 is 65536 bytes per read.
	 */
	private static final int BUFFERSIZE = 0x10000;
	/**
	 * A single cached copy buffer shared by all threads. It is only read or written inside the
	 * synchronized take() and put().
	 */
	private static byte[] mBuffer;

	/**
	 * Parses <code>stream</code> with default charset as string.
	 * 
	 * @see #getContent(InputStream, Charset)
	 * @param stream
	 * @return content
	 * @throws IOException could not read stream
	 */
	public static String getContent (InputStream stream) throws IOException {

		return getContent (stream, Charset.defaultCharset ());
	}

	/**
	 * Parses <code>stream</code> with <code>encoding</code> as string.
	 * 
	 * @see #getContent(InputStream, Charset, StreamProgress)
	 * @param stream
	 * @param encoding
	 * @return content
	 * @throws IOException could not read stream
	 */
	public static String getContent (InputStream stream, Charset encoding) throws IOException {
		
		return getContent (stream, encoding, null);
	}

	/**
	 * Parses <code>stream</code> with default charset as string.
	 * 
	 * @see #getContent(InputStream, Charset, StreamProgress)
	 * @param stream
	 * @param progress progress watcher for stream to interrupt this method; may be <code>null</code>
	 * @return content
	 * @throws IOException could not read stream
	 */
	public static String getContent (InputStream stream, StreamProgress progress) throws IOException {

		return getContent (stream, Charset.defaultCharset (), progress);
	}

	/**
	 * Parses <code>stream</code> with <code>encoding</code> as string.
	 * 
	 * @param stream
	 * @param encoding
	 * @param progress progress watcher for stream to interrupt this method; may be <code>null</code>
	 * @return content
	 * @throws IOException could not read stream
	 */
	public static String getContent (InputStream stream, Charset encoding, StreamProgress progress) throws IOException {

		final String aResult;
		// A GrowingByteArrayInputStream is decoded directly, without pump(). Progress is neither
		// updated nor checked, and the stream is cleared after reading.
		if (stream instanceof GrowingByteArrayInputStream) {
			aResult = ((GrowingByteArrayInputStream) stream).getString (encoding);
			if (DebugFlags.STREAM_DATA) {
				Log.v("STREAM_DATA", "StreamContent: " + aResult);
			}
			((GrowingByteArrayInputStream) stream).clear ();
		} else {
			final GrowingByteArrayOutputStream aOut = new GrowingByteArrayOutputStream ();
			try {
				pump (stream, aOut, progress);
				aResult = aOut.getString (encoding);
			} finally {
				aOut.close ();
			}
		}
		return aResult;
	}

	public static int pump (InputStream input, OutputStream output) throws IOException {

		final int aResult;
		if (input instanceof GrowingByteArrayInputStream) {
			aResult = ((GrowingByteArrayInputStream) input).pump (output);
		} else {
			final byte[] aBuffer = take ();
			try {
				int aCount = 0;
				int aSize = input.read (aBuffer);
				// Copying ends when read() returns 0 or -1, so a read of 0 also ends the copy.
				while (aSize > 0) {
					output.write (aBuffer, 0, aSize);
					aCount += aSize;
					aSize = input.read (aBuffer);
				}
				aResult = aCount;
			} finally {
				put (aBuffer);
			}
		}
		return aResult;
	}

	public static int pump (InputStream input, OutputStream output, StreamProgress progress) throws IOException {

		final int aResult;
		if (progress != null) {
			final byte[] aBuffer = take ();
			try {
				int aCount = 0;
				int aSize = input.read (aBuffer);
				// Abort is checked after each read and before each write. A chunk read just before
				// abort was set is dropped. Both the result and progressed count only bytes
				// actually written.
				while (!progress.abort && aSize > 0) {
					output.write (aBuffer, 0, aSize);
					aCount += aSize;
					progress.progressed += aSize;
					aSize = input.read (aBuffer);
				}
				aResult = aCount;
			} finally {
				put (aBuffer);
			}
		} else {
			// With no progress object, this cannot be aborted.
			aResult = pump (input, output);
		}
		return aResult;
	}

	/**
	 * The cached buffer is handed out and its slot cleared, so two concurrent pumps never share
	 * one array. If the slot is empty, a new buffer is allocated.
	 */
	private synchronized static byte[] take () {

		final byte[] aResult;
		if (mBuffer != null) {
			try {
				aResult = mBuffer;
			} finally {
				mBuffer = null;
			}
		} else {
			aResult = new byte[BUFFERSIZE];
		}
		return aResult;
	}

	/**
	 * At most one buffer is kept. A second one returned while the slot is full is dropped.
	 */
	private synchronized static void put (final byte[] buffer) {

		if (mBuffer == null) {
			mBuffer = buffer;
		} else {
			Log.d (StreamUtil.class, ".put(...) - there was a buffer -> dropping");
		}
	}
}
