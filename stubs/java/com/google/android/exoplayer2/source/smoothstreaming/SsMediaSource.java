// Stand-in for ExoPlayer 2.5's SsMediaSource: loads and reads the SmoothStreaming manifest (it loads no chunks). The
// duration is Duration / TimeScale (not known for a live manifest); each video or audio StreamIndex is a track group
// with one track per QualityLevel.
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.XmlManifestMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.MimeTypes;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class SsMediaSource extends XmlManifestMediaSource {

	private static final long DEFAULT_TIME_SCALE = 10000000L;

	/**
	 * The chunk source factory, event handler and listener are kept for the callers: the stand-in loads no chunks.
	 */
	public SsMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory,
			SsChunkSource.Factory chunkSourceFactory, Handler eventHandler, AdaptiveMediaSourceEventListener eventListener) {
		super(manifestUri, manifestDataSourceFactory, "manifest");
	}

	@Override
	protected long parseManifest(XmlPullParser parser) throws XmlPullParserException, IOException {
		final List<TrackGroup> groups = new ArrayList<>();
		long durationUs = C.TIME_UNSET;
		String streamMimeType = null;
		String streamLanguage = null;
		List<Format> streamFormats = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			final String name = parser.getName();
			if (event == XmlPullParser.START_TAG) {
				if ("SmoothStreamingMedia".equals(name)) {
					final String timeScale = parser.getAttributeValue(null, "TimeScale");
					final long scale = TextUtils.isEmpty(timeScale) ? DEFAULT_TIME_SCALE : Long.parseLong(timeScale);
					final String duration = parser.getAttributeValue(null, "Duration");
					final boolean live = "true".equalsIgnoreCase(parser.getAttributeValue(null, "IsLive"));
					if (!live && !TextUtils.isEmpty(duration) && scale > 0) {
						final long value = Long.parseLong(duration);
						if (value > 0) {
							durationUs = toUs(value, scale);
						}
					}
				} else if ("StreamIndex".equals(name)) {
					final String type = parser.getAttributeValue(null, "Type");
					// Text streams and any other Type get no MIME type here, so their
					// QualityLevels are skipped; ExoPlayer's SsManifestParser also reads text
					// streams and derives each format's MIME type from its FourCC instead of using
					// a generic unknown type.
					streamMimeType = "video".equalsIgnoreCase(type) ? MimeTypes.VIDEO_UNKNOWN
							: "audio".equalsIgnoreCase(type) ? MimeTypes.AUDIO_UNKNOWN : null;
					streamLanguage = parser.getAttributeValue(null, "Language");
					streamFormats = new ArrayList<>();
				} else if ("QualityLevel".equals(name) && streamFormats != null && streamMimeType != null) {
					streamFormats.add(new Format(parser.getAttributeValue(null, "Index"), streamMimeType,
							parser.getAttributeValue(null, "FourCC"), parseInt(parser.getAttributeValue(null, "Bitrate")),
							parseInt(parser.getAttributeValue(null, "MaxWidth")),
							parseInt(parser.getAttributeValue(null, "MaxHeight")), 0, streamLanguage));
				}
			} else if (event == XmlPullParser.END_TAG && "StreamIndex".equals(name) && streamFormats != null) {
				addGroup(groups, streamFormats);
				streamFormats = null;
			}
		}
		setTrackGroups(groups);
		return durationUs;
	}
}
