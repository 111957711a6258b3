// Stand-in for ExoPlayer 2.5's DrmSessionManager: only the type (the stand-in plays nothing encrypted; decryption
// belongs to the Wasabi licence service, which grants no licence).
package com.google.android.exoplayer2.drm;

public interface DrmSessionManager<T> {
}
