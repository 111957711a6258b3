// Stand-in for ExoPlayer 2.5's DashMediaSource: loads and reads the MPD (it loads no segments). The duration is the
// MPD's mediaPresentationDuration (else the first Period's duration; not known for a dynamic MPD); each video or audio
// AdaptationSet of the first Period is a track group with one track per Representation.
package com.google.android.exoplayer2.source.dash;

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
import com.google.android.exoplayer2.util.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class DashMediaSource extends XmlManifestMediaSource {

	/**
	 * The chunk source factory, event handler and listener are kept for the callers: the stand-in loads no segments.
	 */
	public DashMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory,
			DashChunkSource.Factory chunkSourceFactory, Handler eventHandler, AdaptiveMediaSourceEventListener eventListener) {
		// The chunk source factory, event handler and listener are dropped here, so the listener
		// hears no load events, unlike ExoPlayer's DashMediaSource, which loads segments through
		// the chunk sources and reports them.
		super(manifestUri, manifestDataSourceFactory, "MPD");
	}

	@Override
	protected long parseManifest(XmlPullParser parser) throws XmlPullParserException, IOException {
		final List<TrackGroup> groups = new ArrayList<>();
		long durationUs = C.TIME_UNSET;
		boolean dynamic = false;
		int periods = 0;
		String setMimeType = null;
		String setContentType = null;
		String setLanguage = null;
		String setCodecs = null;
		List<Format> setFormats = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			final String name = parser.getName();
			if (event == XmlPullParser.START_TAG) {
				if ("MPD".equals(name)) {
					dynamic = "dynamic".equals(parser.getAttributeValue(null, "type"));
					durationUs = parseDurationUs(parser.getAttributeValue(null, "mediaPresentationDuration"));
				} else if ("Period".equals(name)) {
					periods++;
					if (periods == 1 && durationUs == C.TIME_UNSET) {
						durationUs = parseDurationUs(parser.getAttributeValue(null, "duration"));
					}
				} else if ("AdaptationSet".equals(name) && periods == 1) {
					setMimeType = parser.getAttributeValue(null, "mimeType");
					setContentType = parser.getAttributeValue(null, "contentType");
					setLanguage = parser.getAttributeValue(null, "lang");
					setCodecs = parser.getAttributeValue(null, "codecs");
					setFormats = new ArrayList<>();
				} else if ("Representation".equals(name) && setFormats != null) {
					final String mimeType = firstNonEmpty(parser.getAttributeValue(null, "mimeType"), setMimeType);
					final String sampleMimeType = sampleMimeType(mimeType, setContentType);
					if (sampleMimeType != null) {
						setFormats.add(new Format(parser.getAttributeValue(null, "id"), sampleMimeType,
								firstNonEmpty(parser.getAttributeValue(null, "codecs"), setCodecs),
								parseInt(parser.getAttributeValue(null, "bandwidth")),
								parseInt(parser.getAttributeValue(null, "width")),
								parseInt(parser.getAttributeValue(null, "height")), 0, setLanguage));
					}
				}
			} else if (event == XmlPullParser.END_TAG && "AdaptationSet".equals(name) && setFormats != null) {
				addGroup(groups, setFormats);
				setFormats = null;
			}
		}
		setTrackGroups(groups);
		return dynamic ? C.TIME_UNSET : durationUs;
	}

	/** VIDEO_UNKNOWN or AUDIO_UNKNOWN by the mimeType's or contentType's top-level type, else null. */
	private static String sampleMimeType(String mimeType, String contentType) {
		if (MimeTypes.isVideo(mimeType) || (mimeType == null && "video".equals(contentType))) {
			// Every video Representation gets VIDEO_UNKNOWN here, whereas ExoPlayer's MPD parser
			// derives the sample MIME type from the codecs attribute.
			return MimeTypes.VIDEO_UNKNOWN;
		} else if (MimeTypes.isAudio(mimeType) || (mimeType == null && "audio".equals(contentType))) {
			return MimeTypes.AUDIO_UNKNOWN;
		}
		return null;
	}

	private static long parseDurationUs(String xsDuration) {
		return xsDuration == null ? C.TIME_UNSET : Util.parseXsDuration(xsDuration) * 1000;
	}

	private static String firstNonEmpty(String value, String fallback) {
		return TextUtils.isEmpty(value) ? fallback : value;
	}
}
