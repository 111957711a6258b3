// Stand-in for ExoPlayer 2.5's MimeTypes: the MIME types the player code and the stand-in use, and their track types.
package com.google.android.exoplayer2.util;

import com.google.android.exoplayer2.C;

public final class MimeTypes {

	private MimeTypes() {
	}

	/** A video track whose codec the stand-in does not know (it decodes no video). */
	public static final String VIDEO_UNKNOWN = "video/x-unknown";
	/** An audio track whose codec the stand-in does not know (it decodes no audio). */
	public static final String AUDIO_UNKNOWN = "audio/x-unknown";
	public static final String APPLICATION_CEA608 = "application/cea-608";
	public static final String APPLICATION_CEA708 = "application/cea-708";
	public static final String APPLICATION_SUBRIP = "application/x-subrip";
	public static final String APPLICATION_TTML = "application/ttml+xml";
	public static final String APPLICATION_MP4VTT = "application/x-mp4-vtt";
	public static final String APPLICATION_ID3 = "application/id3";

	public static boolean isVideo(String mimeType) {
		return "video".equals(getTopLevelType(mimeType));
	}

	public static boolean isAudio(String mimeType) {
		return "audio".equals(getTopLevelType(mimeType));
	}

	public static boolean isText(String mimeType) {
		return "text".equals(getTopLevelType(mimeType)) || APPLICATION_CEA608.equals(mimeType)
				|| APPLICATION_CEA708.equals(mimeType) || APPLICATION_SUBRIP.equals(mimeType)
				|| APPLICATION_TTML.equals(mimeType) || APPLICATION_MP4VTT.equals(mimeType);
	}

	/** The C.TRACK_TYPE_* of a sample MIME type (C.TRACK_TYPE_UNKNOWN if it has none). */
	public static int getTrackType(String mimeType) {
		if (isVideo(mimeType)) {
			return C.TRACK_TYPE_VIDEO;
		} else if (isAudio(mimeType)) {
			return C.TRACK_TYPE_AUDIO;
		} else if (isText(mimeType)) {
			return C.TRACK_TYPE_TEXT;
		} else if (APPLICATION_ID3.equals(mimeType)) {
			return C.TRACK_TYPE_METADATA;
		}
		return C.TRACK_TYPE_UNKNOWN;
	}

	private static String getTopLevelType(String mimeType) {
		if (mimeType == null) {
			return null;
		}
		final int slash = mimeType.indexOf('/');
		return slash < 0 ? null : mimeType.substring(0, slash);
	}
}
