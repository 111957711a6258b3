// Stand-in for ExoPlayer 2.5's BehindLiveWindowException: the position fell out of a live stream's window (the
// stand-in loads no live segments, so nothing throws it).
package com.google.android.exoplayer2.source;

import java.io.IOException;

public final class BehindLiveWindowException extends IOException {

	public BehindLiveWindowException() {
		super();
	}
}
