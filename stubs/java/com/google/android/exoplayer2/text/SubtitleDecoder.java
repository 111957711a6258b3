// Stand-in for ExoPlayer 2.5's SubtitleDecoder. The stand-in's TextRenderer decodes a whole subtitle sample at once
// through SimpleSubtitleDecoder.decode, so the decoder's buffer queue is not rebuilt.
package com.google.android.exoplayer2.text;

public interface SubtitleDecoder {

	String getName();

	void release();
}
