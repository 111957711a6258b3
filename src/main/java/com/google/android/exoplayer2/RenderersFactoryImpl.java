/*
 * Builds the player's standard renderer set through DefaultRenderersFactory and replaces only the
 * text step, so subtitles go through a TextRenderer whose decoders come from
 * SubtitleDecoderFactoryImpl.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Looper;

import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.text.SubtitleDecoderFactoryImpl;
import com.google.android.exoplayer2.text.TextRenderer;

import java.util.ArrayList;

/**
 * The default renderers, with a text renderer that also decodes "text/srt" (SubtitleDecoderFactoryImpl).
 */
public class RenderersFactoryImpl extends DefaultRenderersFactory {

  public RenderersFactoryImpl(Context context, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
      int extensionRendererMode) {
    super(context, drmSessionManager, extensionRendererMode);
  }

  @Override
  protected void buildTextRenderers(Context context, TextRenderer.Output output, Looper outputLooper,
      int extensionRendererMode, ArrayList<Renderer> out) {
    // The super method is not called, so this is the only text renderer in the list and
    // extensionRendererMode has no effect on text here.
    out.add(new TextRenderer(output, outputLooper, new SubtitleDecoderFactoryImpl()));
  }
}
