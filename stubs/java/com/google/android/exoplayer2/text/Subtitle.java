// Stand-in for ExoPlayer 2.5's Subtitle: decoded subtitle cues and the times at which they change.
package com.google.android.exoplayer2.text;

import java.util.List;

public interface Subtitle {

	/** The index of the first event time after timeUs, or -1 if there is none. */
	int getNextEventTimeIndex(long timeUs);

	int getEventTimeCount();

	long getEventTime(int index);

	/** The cues to show at timeUs. */
	List<Cue> getCues(long timeUs);
}
