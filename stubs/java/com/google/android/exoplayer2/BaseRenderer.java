// Stand-in for ExoPlayer 2.5's BaseRenderer: a renderer of one track type that handles the formats of that type and,
// unless a subclass does more, renders nothing (the stand-in decodes no audio or video).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.util.MimeTypes;

public abstract class BaseRenderer implements Renderer {

	private final int trackType;
	private int index;

	public BaseRenderer(int trackType) {
		this.trackType = trackType;
	}

	@Override
	public final int getTrackType() {
		return trackType;
	}

	@Override
	public final void setIndex(int index) {
		this.index = index;
	}

	protected final int getIndex() {
		return index;
	}

	@Override
	public int supportsFormat(Format format) {
		return MimeTypes.getTrackType(format.sampleMimeType) == trackType ? FORMAT_HANDLED : FORMAT_UNSUPPORTED_TYPE;
	}

	@Override
	public void enable(TrackSelection selection, MediaSource source) throws ExoPlaybackException {
	}

	@Override
	public void render(long positionUs) throws ExoPlaybackException {
	}

	@Override
	public void disable() {
	}
}
