// Stand-in for ExoPlayer 2.5's RendererCapabilities: which track type a renderer plays and how well it handles a format.
package com.google.android.exoplayer2;

public interface RendererCapabilities {

	/** The renderer can play the format. */
	int FORMAT_HANDLED = 4;
	/** The renderer knows the format but it exceeds what the device can play. */
	int FORMAT_EXCEEDS_CAPABILITIES = 3;
	/** The renderer plays this track type but not this kind of it (e.g. a text format it has no decoder for). */
	int FORMAT_UNSUPPORTED_SUBTYPE = 1;
	/** The renderer does not play this track type at all. */
	int FORMAT_UNSUPPORTED_TYPE = 0;

	/** One of C.TRACK_TYPE_*. */
	int getTrackType();

	/** One of the FORMAT_* values. */
	int supportsFormat(Format format);
}
