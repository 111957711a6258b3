// Stand-in for ExoPlayer 2.5's Timeline: the windows and periods of the prepared media (the stand-in player knows one of each).
package com.google.android.exoplayer2;

public abstract class Timeline {

	public abstract int getWindowCount();

	public abstract int getPeriodCount();

	public final boolean isEmpty() {
		return getWindowCount() == 0;
	}
}
