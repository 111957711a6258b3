// Stand-in for ExoPlayer 2.5's SubtitleDecoderException: subtitle data could not be decoded.
package com.google.android.exoplayer2.text;

public class SubtitleDecoderException extends Exception {

	public SubtitleDecoderException(String message) {
		super(message);
	}

	public SubtitleDecoderException(String message, Throwable cause) {
		super(message, cause);
	}
}
