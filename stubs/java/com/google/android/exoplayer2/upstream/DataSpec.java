// Stand-in for ExoPlayer 2.5's DataSpec: which data a DataSource is to read.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

public final class DataSpec {

	public final Uri uri;
	/** The offset of the data in the whole resource. */
	public final long absoluteStreamPosition;
	public final long position;
	/** The number of bytes to read, or C.LENGTH_UNSET for all up to the end. */
	public final long length;
	public final String key;

	public DataSpec(Uri uri) {
		this(uri, 0, C.LENGTH_UNSET, null);
	}

	public DataSpec(Uri uri, long absoluteStreamPosition, long length, String key) {
		this.uri = uri;
		this.absoluteStreamPosition = absoluteStreamPosition;
		this.position = absoluteStreamPosition;
		this.length = length;
		this.key = key;
	}

	@Override
	public String toString() {
		return "DataSpec[" + uri + ", " + position + ", " + length + "]";
	}
}
