// Stand-in for ExoPlayer 2.5's Format: the description of one track (the fields the player code and the stand-in use).
package com.google.android.exoplayer2;

import android.text.TextUtils;

import java.util.Arrays;

public final class Format {

	/** A value that is not known or does not apply. */
	public static final int NO_VALUE = -1;

	public final String id;
	/** The MIME type of the samples, e.g. "text/srt"; "video/x-unknown" where the stand-in does not know the codec. */
	public final String sampleMimeType;
	public final String codecs;
	public final int bitrate;
	public final int width;
	public final int height;
	/** C.SELECTION_FLAG_* bits. */
	public final int selectionFlags;
	public final String language;

	/**
	 * The stand-in's one way to make a Format (ExoPlayer's own constructor is not public).
	 */
	public Format(String id, String sampleMimeType, String codecs, int bitrate, int width, int height,
			int selectionFlags, String language) {
		this.id = id;
		this.sampleMimeType = sampleMimeType;
		this.codecs = codecs;
		this.bitrate = bitrate;
		this.width = width;
		this.height = height;
		this.selectionFlags = selectionFlags;
		this.language = language;
	}

	public static Format createTextSampleFormat(String id, String sampleMimeType, int selectionFlags, String language) {
		return new Format(id, sampleMimeType, null, NO_VALUE, NO_VALUE, NO_VALUE, selectionFlags, language);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Format)) {
			return false;
		}
		final Format other = (Format) obj;
		return bitrate == other.bitrate && width == other.width && height == other.height
				&& selectionFlags == other.selectionFlags && TextUtils.equals(id, other.id)
				&& TextUtils.equals(sampleMimeType, other.sampleMimeType) && TextUtils.equals(codecs, other.codecs)
				&& TextUtils.equals(language, other.language);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] {id, sampleMimeType, codecs, bitrate, width, height, selectionFlags, language});
	}

	@Override
	public String toString() {
		return "Format(" + id + ", " + sampleMimeType + ", " + codecs + ", " + bitrate + ", [" + width + ", " + height
				+ "], " + language + ")";
	}
}
