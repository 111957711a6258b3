// Stand-in for ExoPlayer 2.5's ExoPlaybackException: a playback error from a source, a renderer or elsewhere.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.util.Assertions;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

	/** The error came from a MediaSource (getSourceException). */
	public static final int TYPE_SOURCE = 0;
	/** The error came from a Renderer (getRendererException). */
	public static final int TYPE_RENDERER = 1;
	/** Any other error (getUnexpectedException). */
	public static final int TYPE_UNEXPECTED = 2;

	public final int type;
	/** The index of the renderer for TYPE_RENDERER, else C.INDEX_UNSET. */
	public final int rendererIndex;

	private ExoPlaybackException(int type, Throwable cause, int rendererIndex) {
		super(cause);
		this.type = type;
		this.rendererIndex = rendererIndex;
	}

	public static ExoPlaybackException createForSource(IOException cause) {
		return new ExoPlaybackException(TYPE_SOURCE, cause, C.INDEX_UNSET);
	}

	public static ExoPlaybackException createForRenderer(Exception cause, int rendererIndex) {
		return new ExoPlaybackException(TYPE_RENDERER, cause, rendererIndex);
	}

	static ExoPlaybackException createForUnexpected(RuntimeException cause) {
		return new ExoPlaybackException(TYPE_UNEXPECTED, cause, C.INDEX_UNSET);
	}

	public IOException getSourceException() {
		Assertions.checkState(type == TYPE_SOURCE);
		return (IOException) getCause();
	}

	public Exception getRendererException() {
		Assertions.checkState(type == TYPE_RENDERER);
		return (Exception) getCause();
	}

	public RuntimeException getUnexpectedException() {
		Assertions.checkState(type == TYPE_UNEXPECTED);
		return (RuntimeException) getCause();
	}
}
