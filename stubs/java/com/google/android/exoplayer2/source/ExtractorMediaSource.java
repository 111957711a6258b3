// Stand-in for ExoPlayer 2.5's ExtractorMediaSource: a progressive stream or file. It extracts no samples; preparing
// reads the top-level boxes of an MP4 (ISO base media) file up to its 'moov' box (skipping others with a new request
// at their end) and takes the duration from 'mvhd' and one track group per video or audio 'trak'. For anything else
// the duration is not known and it offers one video and one audio track of unknown format.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class ExtractorMediaSource extends BaseMediaSource {

	/** Told of load errors, on the event handler's thread. */
	public interface EventListener {

		void onLoadError(IOException error);
	}

	private static final int MAX_TOP_LEVEL_BOXES = 32;
	private static final long MAX_MOOV_SIZE = 16 * 1024 * 1024;
	/** Boxes larger than this are skipped by a new request at their end instead of reading them. */
	private static final long SKIP_BY_READING_LIMIT = 64 * 1024;

	private final Uri uri;
	private final DataSource.Factory dataSourceFactory;
	private final Handler eventHandler;
	private final EventListener eventListener;

	public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
			Handler eventHandler, EventListener eventListener) {
		this.uri = uri;
		this.dataSourceFactory = dataSourceFactory;
		this.eventHandler = eventHandler;
		this.eventListener = eventListener;
	}

	@Override
	public long prepareSource() throws IOException {
		final List<TrackGroup> groups = new ArrayList<>();
		final long durationUs;
		try {
			durationUs = readMp4Header(groups);
		} catch (final IOException e) {
			if (eventHandler != null && eventListener != null) {
				eventHandler.post(new Runnable() {
					@Override
					public void run() {
						eventListener.onLoadError(e);
					}
				});
			}
			throw e;
		}
		setTrackGroups(groups);
		return durationUs;
	}

	/** Fills groups and returns the duration (C.TIME_UNSET if it is not known). */
	private long readMp4Header(List<TrackGroup> groups) throws IOException {
		final DataSource dataSource = dataSourceFactory.createDataSource();
		byte[] moov = null;
		try {
			long position = 0;
			DataInputStream input = open(dataSource, position);
			for (int box = 0; box < MAX_TOP_LEVEL_BOXES; box++) {
				long size;
				final int type;
				try {
					size = input.readInt() & 0xFFFFFFFFL;
					type = input.readInt();
				} catch (EOFException e) {
					break;
				}
				int headerSize = 8;
				if (size == 1) {
					size = input.readLong();
					headerSize = 16;
				}
				if (!isBoxType(type) || (size != 0 && size < headerSize)) {
					break;
				}
				if (type == boxType("moov")) {
					if (size != 0 && size - headerSize <= MAX_MOOV_SIZE) {
						moov = new byte[(int) (size - headerSize)];
						input.readFully(moov);
					}
					break;
				}
				if (size == 0) {
					// the box runs to the end of the stream: no 'moov' after it
					break;
				}
				position += size;
				final long rest = size - headerSize;
				if (rest > SKIP_BY_READING_LIMIT) {
					dataSource.close();
					input = open(dataSource, position);
				} else if (input.skipBytes((int) rest) < rest) {
					break;
				}
			}
		} finally {
			Util.closeQuietly(dataSource);
		}
		if (moov == null) {
			groups.add(new TrackGroup(new Format("video", MimeTypes.VIDEO_UNKNOWN, null, Format.NO_VALUE,
					Format.NO_VALUE, Format.NO_VALUE, 0, null)));
			groups.add(new TrackGroup(new Format("audio", MimeTypes.AUDIO_UNKNOWN, null, Format.NO_VALUE,
					Format.NO_VALUE, Format.NO_VALUE, 0, null)));
			return C.TIME_UNSET;
		}
		return parseMoov(ByteBuffer.wrap(moov), groups);
	}

	private DataInputStream open(DataSource dataSource, long position) {
		return new DataInputStream(new DataSourceInputStream(dataSource, new DataSpec(uri, position, C.LENGTH_UNSET, null)));
	}

	private static long parseMoov(ByteBuffer moov, List<TrackGroup> groups) {
		long durationUs = C.TIME_UNSET;
		final int mvhd = findBox(moov, 0, moov.limit(), "mvhd");
		if (mvhd >= 0) {
			final int version = moov.get(mvhd + 8);
			final long timescale;
			final long duration;
			if (version == 1) {
				timescale = moov.getInt(mvhd + 8 + 20) & 0xFFFFFFFFL;
				duration = moov.getLong(mvhd + 8 + 24);
			} else {
				timescale = moov.getInt(mvhd + 8 + 12) & 0xFFFFFFFFL;
				final long value = moov.getInt(mvhd + 8 + 16) & 0xFFFFFFFFL;
				duration = value == 0xFFFFFFFFL ? -1 : value;
			}
			if (timescale > 0 && duration >= 0) {
				durationUs = toUs(duration, timescale);
			}
		}
		for (int offset = 0; (offset = findBox(moov, offset, moov.limit(), "trak")) >= 0; offset += moov.getInt(offset)) {
			final int trakEnd = offset + moov.getInt(offset);
			final int tkhd = findBox(moov, offset + 8, trakEnd, "tkhd");
			final int mdia = findBox(moov, offset + 8, trakEnd, "mdia");
			if (tkhd < 0 || mdia < 0) {
				continue;
			}
			final int mdiaEnd = mdia + moov.getInt(mdia);
			final int hdlr = findBox(moov, mdia + 8, mdiaEnd, "hdlr");
			final int mdhd = findBox(moov, mdia + 8, mdiaEnd, "mdhd");
			final int handler = hdlr < 0 ? 0 : moov.getInt(hdlr + 16);
			final String mimeType = handler == boxType("vide") ? MimeTypes.VIDEO_UNKNOWN
					: handler == boxType("soun") ? MimeTypes.AUDIO_UNKNOWN : null;
			if (mimeType == null) {
				continue;
			}
			final int trackId = moov.getInt(tkhd + 8 + (moov.get(tkhd + 8) == 1 ? 20 : 12));
			String language = null;
			if (mdhd >= 0) {
				final int packed = moov.getShort(mdhd + 8 + (moov.get(mdhd + 8) == 1 ? 32 : 20));
				language = new String(new char[] {(char) (((packed >> 10) & 0x1F) + 0x60),
						(char) (((packed >> 5) & 0x1F) + 0x60), (char) ((packed & 0x1F) + 0x60)});
				if ("und".equals(language)) {
					language = null;
				}
			}
			groups.add(new TrackGroup(new Format(String.valueOf(trackId), mimeType, sampleEntryType(moov, mdia, mdiaEnd),
					Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, 0, language)));
		}
		return durationUs;
	}

	/** The four-character code of the first sample entry (mdia/minf/stbl/stsd), e.g. "avc1", or null. */
	private static String sampleEntryType(ByteBuffer moov, int mdia, int mdiaEnd) {
		final int minf = findBox(moov, mdia + 8, mdiaEnd, "minf");
		final int stbl = minf < 0 ? -1 : findBox(moov, minf + 8, minf + moov.getInt(minf), "stbl");
		final int stsd = stbl < 0 ? -1 : findBox(moov, stbl + 8, stbl + moov.getInt(stbl), "stsd");
		if (stsd < 0 || moov.getInt(stsd + 12) < 1) {
			return null;
		}
		final int type = moov.getInt(stsd + 20);
		return isBoxType(type) ? new String(new char[] {(char) (type >>> 24), (char) ((type >> 16) & 0xFF),
				(char) ((type >> 8) & 0xFF), (char) (type & 0xFF)}) : null;
	}

	/** The offset of the first box of the type in [start, end), or -1. */
	private static int findBox(ByteBuffer buffer, int start, int end, String type) {
		final int wanted = boxType(type);
		int offset = start;
		while (offset + 8 <= end) {
			final int size = buffer.getInt(offset);
			if (size < 8 || offset + size > end) {
				return -1;
			}
			if (buffer.getInt(offset + 4) == wanted) {
				return offset;
			}
			offset += size;
		}
		return -1;
	}

	private static int boxType(String type) {
		return (type.charAt(0) << 24) | (type.charAt(1) << 16) | (type.charAt(2) << 8) | type.charAt(3);
	}

	private static boolean isBoxType(int type) {
		for (int shift = 0; shift < 32; shift += 8) {
			final int c = (type >>> shift) & 0xFF;
			if (c < 0x20 || c > 0x7E) {
				return false;
			}
		}
		return true;
	}
}
