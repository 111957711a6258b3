// Stand-in for ExoPlayer 2.5's TextRenderer: when enabled with a subtitle track it takes the track's whole sample
// from the media source (a side-loaded subtitle file), decodes it with a decoder from its SubtitleDecoderFactory, and
// at each position hands the cues of that position to its Output (on the output looper) whenever they change.
package com.google.android.exoplayer2.text;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.Collections;
import java.util.List;

public final class TextRenderer extends BaseRenderer {

	/** Receives the cues to show. */
	public interface Output {

		void onCues(List<Cue> cues);
	}

	private final Output output;
	private final Handler outputHandler;
	private final SubtitleDecoderFactory decoderFactory;

	private SubtitleDecoder decoder;
	private Subtitle subtitle;
	private List<Cue> shownCues = Collections.emptyList();

	public TextRenderer(Output output, Looper outputLooper, SubtitleDecoderFactory decoderFactory) {
		super(C.TRACK_TYPE_TEXT);
		this.output = output;
		this.outputHandler = outputLooper == null ? null : new Handler(outputLooper);
		this.decoderFactory = decoderFactory;
	}

	@Override
	public int supportsFormat(Format format) {
		if (decoderFactory.supportsFormat(format)) {
			return FORMAT_HANDLED;
		}
		return MimeTypes.isText(format.sampleMimeType) ? FORMAT_UNSUPPORTED_SUBTYPE : FORMAT_UNSUPPORTED_TYPE;
	}

	@Override
	public void enable(TrackSelection selection, MediaSource source) throws ExoPlaybackException {
		final byte[] data = source.getSampleData(selection.getTrackGroup());
		if (data == null) {
			// a text track whose samples the stand-in does not load (e.g. one inside a stream): nothing to show
			return;
		}
		decoder = decoderFactory.createDecoder(selection.getSelectedFormat());
		if (decoder instanceof SimpleSubtitleDecoder) {
			try {
				subtitle = ((SimpleSubtitleDecoder) decoder).decode(data, data.length, true);
			} catch (SubtitleDecoderException e) {
				throw ExoPlaybackException.createForRenderer(e, getIndex());
			}
		}
	}

	@Override
	public void render(long positionUs) {
		if (subtitle != null) {
			showCues(subtitle.getCues(positionUs));
		}
	}

	@Override
	public void disable() {
		subtitle = null;
		if (decoder != null) {
			decoder.release();
			decoder = null;
		}
		showCues(Collections.<Cue>emptyList());
	}

	private void showCues(final List<Cue> cues) {
		if (!sameTexts(cues, shownCues)) {
			shownCues = cues;
			if (outputHandler != null) {
				outputHandler.post(new Runnable() {
					@Override
					public void run() {
						output.onCues(cues);
					}
				});
			} else {
				output.onCues(cues);
			}
		}
	}

	private static boolean sameTexts(List<Cue> a, List<Cue> b) {
		if (a.size() != b.size()) {
			return false;
		}
		for (int i = 0; i < a.size(); i++) {
			if (!String.valueOf(a.get(i).text).equals(String.valueOf(b.get(i).text))) {
				return false;
			}
		}
		return true;
	}
}
