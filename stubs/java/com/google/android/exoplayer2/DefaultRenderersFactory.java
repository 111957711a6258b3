// Stand-in for ExoPlayer 2.5's DefaultRenderersFactory: renderers in the order video, audio, text, metadata. The video
// and audio renderers decode nothing (they only accept tracks of their type); the text renderer decodes subtitles.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.text.SubtitleDecoderFactory;
import com.google.android.exoplayer2.text.TextRenderer;

import java.util.ArrayList;

public class DefaultRenderersFactory implements RenderersFactory {

	public static final int EXTENSION_RENDERER_MODE_OFF = 0;
	public static final int EXTENSION_RENDERER_MODE_ON = 1;
	public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

	private final Context context;
	private final int extensionRendererMode;

	/**
	 * @param drmSessionManager not used: the stand-in decrypts nothing (may be null)
	 * @param extensionRendererMode one of EXTENSION_RENDERER_MODE_*; the stand-in has no extension renderers
	 */
	public DefaultRenderersFactory(Context context, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
			int extensionRendererMode) {
		this.context = context;
		this.extensionRendererMode = extensionRendererMode;
	}

	@Override
	public Renderer[] createRenderers(Handler eventHandler, TextRenderer.Output textRendererOutput,
			MetadataRenderer.Output metadataRendererOutput) {
		final ArrayList<Renderer> renderers = new ArrayList<>();
		final Looper looper = eventHandler.getLooper();
		renderers.add(new TrackTypeRenderer(C.TRACK_TYPE_VIDEO));
		renderers.add(new TrackTypeRenderer(C.TRACK_TYPE_AUDIO));
		buildTextRenderers(context, textRendererOutput, looper, extensionRendererMode, renderers);
		renderers.add(new MetadataRenderer(metadataRendererOutput, looper));
		return renderers.toArray(new Renderer[renderers.size()]);
	}

	/**
	 * Adds the text renderers to out. This one adds a TextRenderer with SubtitleDecoderFactory.DEFAULT.
	 */
	protected void buildTextRenderers(Context context, TextRenderer.Output output, Looper outputLooper,
			int extensionRendererMode, ArrayList<Renderer> out) {
		out.add(new TextRenderer(output, outputLooper, SubtitleDecoderFactory.DEFAULT));
	}

	/** Takes the tracks of its type and renders nothing. */
	private static final class TrackTypeRenderer extends BaseRenderer {

		TrackTypeRenderer(int trackType) {
			super(trackType);
		}
	}
}
