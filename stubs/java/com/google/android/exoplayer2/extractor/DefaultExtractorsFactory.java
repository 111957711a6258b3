// Stand-in for ExoPlayer 2.5's DefaultExtractorsFactory: only the type (see ExtractorsFactory).
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
