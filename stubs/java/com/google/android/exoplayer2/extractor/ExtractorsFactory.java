// Stand-in for ExoPlayer 2.5's ExtractorsFactory: only the type (the stand-in's ExtractorMediaSource reads the
// MP4 header itself and extracts no samples).
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
