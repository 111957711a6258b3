// Stand-in for ExoPlayer 2.5's SsChunkSource: only its Factory type (the stand-in loads no SmoothStreaming chunks).
package com.google.android.exoplayer2.source.smoothstreaming;

public interface SsChunkSource {

	/** Makes chunk sources. */
	interface Factory {
	}
}
