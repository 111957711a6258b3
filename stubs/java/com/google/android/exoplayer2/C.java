// Stand-in for ExoPlayer 2.5's C: the constants the player code uses, with ExoPlayer 2.5's values.
package com.google.android.exoplayer2;

public final class C {

	private C() {
	}

	/** A time or duration that is not known or not set. */
	public static final long TIME_UNSET = Long.MIN_VALUE + 1;
	/** An index that is not known or not set. */
	public static final int INDEX_UNSET = -1;
	/** A length that is not known or not set. */
	public static final int LENGTH_UNSET = -1;
	/** What a read returns at the end of its input. */
	public static final int RESULT_END_OF_INPUT = -1;

	/** Content types, as Util.inferContentType tells them. */
	public static final int TYPE_DASH = 0;
	public static final int TYPE_SS = 1;
	public static final int TYPE_HLS = 2;
	public static final int TYPE_OTHER = 3;

	/** Track types. */
	public static final int TRACK_TYPE_UNKNOWN = -1;
	public static final int TRACK_TYPE_AUDIO = 1;
	public static final int TRACK_TYPE_VIDEO = 2;
	public static final int TRACK_TYPE_TEXT = 3;
	public static final int TRACK_TYPE_METADATA = 4;

	/** Track selection flags (Format.selectionFlags). */
	public static final int SELECTION_FLAG_DEFAULT = 1;
	public static final int SELECTION_FLAG_FORCED = 2;
	public static final int SELECTION_FLAG_AUTOSELECT = 4;
}
