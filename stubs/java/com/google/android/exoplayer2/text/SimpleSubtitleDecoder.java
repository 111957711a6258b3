// Stand-in for ExoPlayer 2.5's SimpleSubtitleDecoder: a subtitle decoder that turns one sample's bytes into a Subtitle.
package com.google.android.exoplayer2.text;

public abstract class SimpleSubtitleDecoder implements SubtitleDecoder {

	private final String name;

	protected SimpleSubtitleDecoder(String name) {
		this.name = name;
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public void release() {
	}

	/**
	 * Decodes the first size bytes of data.
	 *
	 * @param reset whether this sample does not follow the previous one (always true in the stand-in: each side-loaded
	 *     subtitle is one whole sample)
	 */
	protected abstract Subtitle decode(byte[] data, int size, boolean reset) throws SubtitleDecoderException;
}
