// Stand-in for ExoPlayer 2.5's FrameworkMediaCrypto: only the type, for DrmSessionManager<FrameworkMediaCrypto>.
package com.google.android.exoplayer2.drm;

public final class FrameworkMediaCrypto {

	private FrameworkMediaCrypto() {
	}
}
