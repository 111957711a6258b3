// Stand-in for ExoPlayer 2.5's HlsMediaSource: loads and reads the playlists (it loads no segments). A master playlist
// gives one video group (a track per #EXT-X-STREAM-INF variant) and an audio group per #EXT-X-MEDIA TYPE=AUDIO
// rendition (one muxed audio group if there are none); a media playlist gives one video and one audio track. The
// duration is the sum of #EXTINF of the (first variant's) media playlist; not known without #EXT-X-ENDLIST (live).
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsMediaSource extends BaseMediaSource {

	private static final Pattern EXTINF = Pattern.compile("#EXTINF:([0-9.]+)");

	private final Uri manifestUri;
	private final DataSource.Factory dataSourceFactory;

	/**
	 * The event handler and listener are kept for the callers: the stand-in loads no segments.
	 */
	public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, Handler eventHandler,
			AdaptiveMediaSourceEventListener eventListener) {
		this.manifestUri = manifestUri;
		this.dataSourceFactory = dataSourceFactory;
	}

	@Override
	public long prepareSource() throws IOException {
		final String[] lines = load(manifestUri);
		final List<Format> variants = new ArrayList<>();
		final List<TrackGroup> groups = new ArrayList<>();
		String firstVariantUri = null;
		for (int i = 0; i < lines.length; i++) {
			final String line = lines[i].trim();
			if (line.startsWith("#EXT-X-STREAM-INF:")) {
				final String resolution = attribute(line, "RESOLUTION");
				final int x = resolution == null ? -1 : resolution.indexOf('x');
				variants.add(new Format(String.valueOf(variants.size()), MimeTypes.VIDEO_UNKNOWN, attribute(line, "CODECS"),
						parseIntOrNoValue(attribute(line, "BANDWIDTH")),
						x < 0 ? Format.NO_VALUE : parseIntOrNoValue(resolution.substring(0, x)),
						x < 0 ? Format.NO_VALUE : parseIntOrNoValue(resolution.substring(x + 1)), 0, null));
				if (firstVariantUri == null) {
					for (int j = i + 1; j < lines.length && firstVariantUri == null; j++) {
						final String next = lines[j].trim();
						if (!next.isEmpty() && !next.startsWith("#")) {
							firstVariantUri = next;
						}
					}
				}
			} else if (line.startsWith("#EXT-X-MEDIA:") && "AUDIO".equals(attribute(line, "TYPE"))) {
				final String name = attribute(line, "NAME");
				final int flags = "YES".equals(attribute(line, "DEFAULT")) ? C.SELECTION_FLAG_DEFAULT : 0;
				groups.add(new TrackGroup(new Format(name, MimeTypes.AUDIO_UNKNOWN, null, Format.NO_VALUE, Format.NO_VALUE,
						Format.NO_VALUE, flags, attribute(line, "LANGUAGE"))));
			}
		}
		final String[] mediaPlaylist;
		if (variants.isEmpty()) {
			mediaPlaylist = lines;
			variants.add(new Format("video", MimeTypes.VIDEO_UNKNOWN, null, Format.NO_VALUE, Format.NO_VALUE,
					Format.NO_VALUE, 0, null));
		} else {
			mediaPlaylist = firstVariantUri == null ? new String[0] : load(resolve(firstVariantUri));
		}
		if (groups.isEmpty()) {
			groups.add(new TrackGroup(new Format("audio", MimeTypes.AUDIO_UNKNOWN, null, Format.NO_VALUE, Format.NO_VALUE,
					Format.NO_VALUE, 0, null)));
		}
		groups.add(0, new TrackGroup(variants.toArray(new Format[variants.size()])));
		setTrackGroups(groups);
		return durationUs(mediaPlaylist);
	}

	private static long durationUs(String[] mediaPlaylist) {
		double seconds = 0;
		boolean ended = false;
		for (String line : mediaPlaylist) {
			final Matcher matcher = EXTINF.matcher(line.trim());
			if (matcher.lookingAt()) {
				seconds += Double.parseDouble(matcher.group(1));
			} else if (line.trim().startsWith("#EXT-X-ENDLIST")) {
				ended = true;
			}
		}
		return ended ? (long) (seconds * 1000000) : C.TIME_UNSET;
	}

	private String[] load(Uri uri) throws IOException {
		return new String(load(dataSourceFactory, uri), Charset.forName("UTF-8")).split("\r?\n");
	}

	private Uri resolve(String reference) throws IOException {
		try {
			return Uri.parse(new URI(manifestUri.toString()).resolve(reference).toString());
		} catch (URISyntaxException | IllegalArgumentException e) {
			throw new IOException("Cannot resolve " + reference, e);
		}
	}

	/** The value of NAME=value or NAME="value" in an attribute list, or null. */
	private static String attribute(String line, String name) {
		final Matcher matcher = Pattern.compile("[:,]" + name + "=(\"([^\"]*)\"|[^,]*)").matcher(line);
		if (!matcher.find()) {
			return null;
		}
		return matcher.group(2) != null ? matcher.group(2) : matcher.group(1);
	}

	/** parseInt, but Format.NO_VALUE for what is not a number. */
	private static int parseIntOrNoValue(String value) {
		try {
			return parseInt(value);
		} catch (NumberFormatException e) {
			return Format.NO_VALUE;
		}
	}
}
