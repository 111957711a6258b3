// Stand-in for ExoPlayer 2.5's Cue: one piece of subtitle text to show.
package com.google.android.exoplayer2.text;

public class Cue {

	/** The text to show (SrtDecoder's is HTML, lines joined with "<br />"). */
	public final CharSequence text;

	public Cue(CharSequence text) {
		this.text = text;
	}
}
