// Stand-in for ExoPlayer 2.5's MediaCodecRenderer: only its DecoderInitializationException (the stand-in has no
// MediaCodec renderers, so nothing throws it).
package com.google.android.exoplayer2.mediacodec;

public abstract class MediaCodecRenderer {

	private MediaCodecRenderer() {
	}

	/** A decoder could not be found or made for a format. */
	public static class DecoderInitializationException extends Exception {

		/** The MIME type the decoder was wanted for. */
		public final String mimeType;
		/** Whether a decoder for encrypted content was wanted. */
		public final boolean secureDecoderRequired;
		/** The decoder that failed to start, or null if none was found. */
		public final String decoderName;

		public DecoderInitializationException(String message, Throwable cause, String mimeType,
				boolean secureDecoderRequired, String decoderName) {
			super(message, cause);
			this.mimeType = mimeType;
			this.secureDecoderRequired = secureDecoderRequired;
			this.decoderName = decoderName;
		}
	}
}
