// Stand-in for ExoPlayer 2.5's MediaCodecUtil: only its DecoderQueryException (nothing throws it in the stand-in).
package com.google.android.exoplayer2.mediacodec;

public final class MediaCodecUtil {

	private MediaCodecUtil() {
	}

	/** The device's decoders could not be queried. */
	public static class DecoderQueryException extends Exception {

		public DecoderQueryException(Throwable cause) {
			super("Failed to query underlying media codecs", cause);
		}
	}
}
