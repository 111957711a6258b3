// Stand-in for ExoPlayer 2.5's SubtitleDecoderFactory. Its DEFAULT has no decoders of its own in the stand-in: it
// supports no format (the project adds "text/srt" in SubtitleDecoderFactoryImpl).
package com.google.android.exoplayer2.text;

import com.google.android.exoplayer2.Format;

public interface SubtitleDecoderFactory {

	boolean supportsFormat(Format format);

	/**
	 * @throws IllegalArgumentException if the format is not supported
	 */
	SubtitleDecoder createDecoder(Format format);

	SubtitleDecoderFactory DEFAULT = new SubtitleDecoderFactory() {

		@Override
		public boolean supportsFormat(Format format) {
			return false;
		}

		@Override
		public SubtitleDecoder createDecoder(Format format) {
			throw new IllegalArgumentException("Attempted to create decoder for unsupported format");
		}
	};
}
