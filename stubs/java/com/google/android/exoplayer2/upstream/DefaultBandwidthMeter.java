// Stand-in for ExoPlayer 2.5's DefaultBandwidthMeter: estimates the bitrate from the transfers it is told of (bytes
// over the time at least one transfer was running). Nothing in the stand-in adapts to it.
package com.google.android.exoplayer2.upstream;

import android.os.SystemClock;

public final class DefaultBandwidthMeter implements TransferListener<Object> {

	/** What getBitrateEstimate returns before any transfer has ended. */
	public static final long NO_ESTIMATE = -1;

	private int streamCount;
	private long startTimeMs;
	private long bytesSinceStart;
	private long totalBytes;
	private long totalTimeMs;
	private long bitrateEstimate = NO_ESTIMATE;

	/** The estimated bitrate in bits per second, or NO_ESTIMATE. */
	public synchronized long getBitrateEstimate() {
		return bitrateEstimate;
	}

	@Override
	public synchronized void onTransferStart(Object source, DataSpec dataSpec) {
		if (streamCount++ == 0) {
			startTimeMs = SystemClock.elapsedRealtime();
			bytesSinceStart = 0;
		}
	}

	@Override
	public synchronized void onBytesTransferred(Object source, int bytesTransferred) {
		bytesSinceStart += bytesTransferred;
	}

	@Override
	public synchronized void onTransferEnd(Object source) {
		if (streamCount > 0 && --streamCount == 0) {
			totalBytes += bytesSinceStart;
			totalTimeMs += SystemClock.elapsedRealtime() - startTimeMs;
			if (totalTimeMs > 0) {
				bitrateEstimate = totalBytes * 8000 / totalTimeMs;
			}
		}
	}
}
