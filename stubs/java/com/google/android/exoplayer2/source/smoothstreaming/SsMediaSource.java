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
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class SsMediaSource implements MediaSource {

	private static final long DEFAULT_TIME_SCALE = 10000000L;

	private final Uri manifestUri;
	private final DataSource.Factory manifestDataSourceFactory;
	private volatile TrackGroupArray trackGroups = TrackGroupArray.EMPTY;

	/**
	 * The chunk source factory, event handler and listener are kept for the callers: the stand-in loads no chunks.
	 */
	public SsMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory,
			SsChunkSource.Factory chunkSourceFactory, Handler eventHandler, AdaptiveMediaSourceEventListener eventListener) {
		this.manifestUri = manifestUri;
		this.manifestDataSourceFactory = manifestDataSourceFactory;
	}

	@Override
	public long prepareSource() throws IOException {
		final DataSource dataSource = manifestDataSourceFactory.createDataSource();
		final byte[] manifest;
		try {
			manifest = Util.toByteArray(new DataSourceInputStream(dataSource, new DataSpec(manifestUri)));
		} finally {
			Util.closeQuietly(dataSource);
		}
		try {
			return parseManifest(manifest);
		} catch (XmlPullParserException | NumberFormatException e) {
			throw new IOException("Cannot read the manifest " + manifestUri, e);
		}
	}

	private long parseManifest(byte[] manifest) throws XmlPullParserException, IOException {
		final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new ByteArrayInputStream(manifest), null);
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
							durationUs = value / scale * 1000000L + value % scale * 1000000L / scale;
						}
					}
				} else if ("StreamIndex".equals(name)) {
					final String type = parser.getAttributeValue(null, "Type");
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
				if (!streamFormats.isEmpty()) {
					groups.add(new TrackGroup(streamFormats.toArray(new Format[streamFormats.size()])));
				}
				streamFormats = null;
			}
		}
		trackGroups = new TrackGroupArray(groups.toArray(new TrackGroup[groups.size()]));
		return durationUs;
	}

	private static int parseInt(String value) {
		return TextUtils.isEmpty(value) ? Format.NO_VALUE : Integer.parseInt(value.trim());
	}

	@Override
	public TrackGroupArray getTrackGroups() {
		return trackGroups;
	}

	@Override
	public byte[] getSampleData(TrackGroup group) {
		return null;
	}

	@Override
	public void releaseSource() {
	}
}
