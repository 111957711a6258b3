/*
 * Adds SubRip support on top of the default subtitle decoder factory. Formats that the default
 * factory handles are sent to it. Only the "text/srt" MIME type falls back to a new SrtDecoder.
 */
package com.google.android.exoplayer2.text;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.text.srt.SrtDecoder;

public class SubtitleDecoderFactoryImpl implements SubtitleDecoderFactory {
  private static final String TAG = "SubtitleDecoderFactoryImpl";

  public static final String TEXT_SRT = "text/srt";

  @Override
  public boolean supportsFormat(Format format) {
    return DEFAULT.supportsFormat(format) || supportFormatImpl(format);
  }

  @Override
  public SubtitleDecoder createDecoder(Format format) {
    // The default factory takes precedence, so an SRT format it already supports never reaches
    // SrtDecoder, and any other unsupported format yields null.
    return DEFAULT.supportsFormat(format) ? DEFAULT.createDecoder(format) : supportFormatImpl(format) ? getDecoder(format) : null;
  }

  private boolean supportFormatImpl(Format format) {
    return TEXT_SRT.equals(format.sampleMimeType);
  }

  private SubtitleDecoder getDecoder(Format format) {
    if (TEXT_SRT.equals(format.sampleMimeType)) {
      return new SrtDecoder();
    }
    return null;
  }
}
