// Stand-in for ExoPlayer 2.5's MetadataRenderer: the renderer for metadata tracks. The stand-in's sources offer none,
// so it never has anything to pass to its output.
package com.google.android.exoplayer2.metadata;

import android.os.Looper;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;

public final class MetadataRenderer extends BaseRenderer {

	/** Receives the metadata of the selected track. */
	public interface Output {

		void onMetadata(Metadata metadata);
	}

	public MetadataRenderer(Output output, Looper outputLooper) {
		super(C.TRACK_TYPE_METADATA);
	}
}
