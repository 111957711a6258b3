// Part of the ExoPlayer 2.5 stand-in, not a class of the library: a source whose tracks and duration come from an XML
// manifest (DashMediaSource's MPD, SsMediaSource's manifest). Preparing loads the manifest whole through the
// DataSource.Factory and reads it; a manifest that is no XML or has a malformed number is an IOException.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public abstract class XmlManifestMediaSource extends BaseMediaSource {

	private final Uri manifestUri;
	private final DataSource.Factory manifestDataSourceFactory;
	private final String manifestName;

	/**
	 * @param manifestName what the manifest is called in the error ("MPD", "manifest")
	 */
	protected XmlManifestMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory, String manifestName) {
		this.manifestUri = manifestUri;
		this.manifestDataSourceFactory = manifestDataSourceFactory;
		this.manifestName = manifestName;
	}

	@Override
	public final long prepareSource() throws IOException {
		final byte[] manifest = load(manifestDataSourceFactory, manifestUri);
		try {
			final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new ByteArrayInputStream(manifest), null);
			return parseManifest(parser);
		} catch (XmlPullParserException | NumberFormatException e) {
			throw new IOException("Cannot read the " + manifestName + " " + manifestUri, e);
		}
	}

	/** Reads the manifest: sets the track groups and returns the duration (C.TIME_UNSET if it is not known). */
	protected abstract long parseManifest(XmlPullParser parser) throws XmlPullParserException, IOException;
}
