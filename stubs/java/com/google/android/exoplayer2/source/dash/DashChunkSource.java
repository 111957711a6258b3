// Stand-in for ExoPlayer 2.5's DashChunkSource: only its Factory type (the stand-in loads no DASH segments).
package com.google.android.exoplayer2.source.dash;

public interface DashChunkSource {

	/** Makes chunk sources. */
	interface Factory {
	}
}
