// Stand-in for ExoPlayer 2.5's RenderersFactory: makes the renderers of a SimpleExoPlayer.
package com.google.android.exoplayer2;

import android.os.Handler;

import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.text.TextRenderer;

public interface RenderersFactory {

	/**
	 * @param eventHandler a handler on the thread where the outputs are to be told
	 */
	Renderer[] createRenderers(Handler eventHandler, TextRenderer.Output textRendererOutput,
			MetadataRenderer.Output metadataRendererOutput);
}
