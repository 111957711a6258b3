// Stand-in for ExoPlayer 2.5's Metadata: timed metadata of a track (the stand-in's sources offer no metadata tracks).
package com.google.android.exoplayer2.metadata;

public final class Metadata {
}
