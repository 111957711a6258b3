// Stand-in for ExoPlayer 2.5's Assertions: argument and state checks.
package com.google.android.exoplayer2.util;

public final class Assertions {

	private Assertions() {
	}

	/** @throws IllegalArgumentException if expression is false */
	public static void checkArgument(boolean expression) {
		if (!expression) {
			throw new IllegalArgumentException();
		}
	}

	/** @throws IllegalStateException if expression is false */
	public static void checkState(boolean expression) {
		if (!expression) {
			throw new IllegalStateException();
		}
	}
}
