// Stand-in for Intertrust Wasabi's PlaylistProxy: the local proxy that would serve decrypted content to the player.
// The stand-in has no licence for any content (see Runtime), so makeUrl refuses every URL.
package com.intertrust.wasabi.media;

import android.os.Handler;

import com.intertrust.wasabi.ErrorCodeException;
import com.intertrust.wasabi.ErrorCodeExplanation;
import com.intertrust.wasabi.Runtime;

import java.util.EnumSet;

public final class PlaylistProxy {

	/** Proxy options (the stand-in has none). */
	public enum Flags {
	}

	/** The kinds of media the proxy serves. */
	public enum MediaSourceType {
		DASH
	}

	/** Options for one media source. */
	public static final class MediaSourceParams {

		public MediaSourceParams() {
		}
	}

	/** The proxy is not started. */
	public static final int ERROR_NOT_STARTED = -10;

	private boolean started;

	/**
	 * The flags, listener and handler are kept for the callers: the stand-in serves nothing, so it reports nothing.
	 */
	public PlaylistProxy(EnumSet<Flags> flags, PlaylistProxyListener listener, Handler handler) throws ErrorCodeException {
	}

	public synchronized void start() throws ErrorCodeException {
		started = true;
	}

	/**
	 * Would give the local URL the player reads the decrypted media from.
	 *
	 * @throws ErrorCodeException always: before start() because the proxy is not running, after it because no
	 *     licence exists for any content
	 */
	public synchronized String makeUrl(String url, MediaSourceType type, MediaSourceParams params) throws ErrorCodeException {
		if (!started) {
			throw new ErrorCodeException(ERROR_NOT_STARTED, "Playlist proxy not started", null);
		}
		throw new ErrorCodeException(Runtime.ERROR_LICENSE_REFUSED, "No licence for " + url,
				new ErrorCodeExplanation("This build has no licence service: no content can be decrypted.",
						"Only content that is not encrypted can be played."));
	}
}
