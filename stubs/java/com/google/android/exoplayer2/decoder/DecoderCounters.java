// Stand-in for ExoPlayer 2.5's DecoderCounters: counts of a decoder's work (the stand-in decodes no audio or video).
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {

	public int decoderInitCount;
	public int renderedOutputBufferCount;
	public int droppedOutputBufferCount;
}
