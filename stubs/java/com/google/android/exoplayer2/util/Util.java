// Stand-in for ExoPlayer 2.5's Util: the helpers the player code and the stand-in call.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Util {

	/** The version the stand-in answers for. */
	public static final String LIBRARY_VERSION = "2.5.4";

	private static final Pattern XS_DURATION_PATTERN = Pattern.compile("^(-)?P(([0-9]*)Y)?(([0-9]*)M)?(([0-9]*)D)?"
			+ "(T(([0-9]*)H)?(([0-9]*)M)?(([0-9.]*)S)?)?$");
	private static final Pattern ISM_PATTERN = Pattern.compile(".*\\.ism(l)?(/manifest(\\(.+\\))?)?");

	private Util() {
	}

	/**
	 * "applicationName/versionName (Linux;Android release) ExoPlayerLib/version"
	 */
	public static String getUserAgent(Context context, String applicationName) {
		String versionName;
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "?";
		}
		return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/"
				+ LIBRARY_VERSION;
	}

	/** Whether uri is a local file: no scheme or "file". */
	public static boolean isLocalFileUri(Uri uri) {
		final String scheme = uri.getScheme();
		return TextUtils.isEmpty(scheme) || "file".equals(scheme);
	}

	/** The C.TYPE_* of uri's path: ".mpd" DASH, ".m3u8" HLS, ".ism[l][/manifest]" SmoothStreaming, else OTHER. */
	public static int inferContentType(Uri uri) {
		final String path = uri.getPath();
		return path == null ? C.TYPE_OTHER : inferContentType(path);
	}

	public static int inferContentType(String fileName) {
		final String name = fileName.toLowerCase(Locale.US);
		if (name.endsWith(".mpd")) {
			return C.TYPE_DASH;
		} else if (name.endsWith(".m3u8")) {
			return C.TYPE_HLS;
		} else if (ISM_PATTERN.matcher(name).matches()) {
			return C.TYPE_SS;
		}
		return C.TYPE_OTHER;
	}

	/**
	 * The index of the smallest element of the sorted array that is greater than value (or equal to it, if
	 * inclusive; then the first such element). If there is none: array.length, or array.length - 1 if
	 * stayInBounds.
	 */
	public static int binarySearchCeil(long[] array, long value, boolean inclusive, boolean stayInBounds) {
		int index = Arrays.binarySearch(array, value);
		if (index < 0) {
			index = ~index;
		} else if (inclusive) {
			while (index > 0 && array[index - 1] == value) {
				index--;
			}
		} else {
			while (index < array.length && array[index] == value) {
				index++;
			}
		}
		return stayInBounds ? Math.min(array.length - 1, index) : index;
	}

	/** Reads inputStream to its end and closes it. */
	public static byte[] toByteArray(InputStream inputStream) throws IOException {
		try {
			final ByteArrayOutputStream output = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			int read;
			while ((read = inputStream.read(buffer)) != -1) {
				output.write(buffer, 0, read);
			}
			return output.toByteArray();
		} finally {
			inputStream.close();
		}
	}

	public static void closeQuietly(DataSource dataSource) {
		try {
			if (dataSource != null) {
				dataSource.close();
			}
		} catch (IOException e) {
			// ignored
		}
	}

	/**
	 * Parses an xs:duration ("PT1H2M3.5S") into milliseconds.
	 *
	 * @throws NumberFormatException if value is not one
	 */
	public static long parseXsDuration(String value) {
		final Matcher matcher = XS_DURATION_PATTERN.matcher(value);
		if (!matcher.matches()) {
			throw new NumberFormatException("Not an xs:duration: " + value);
		}
		double seconds = 0;
		seconds += parseOrZero(matcher.group(3)) * 31556908; // years of 365.2425 days
		seconds += parseOrZero(matcher.group(5)) * 2629739; // months of 1/12 year
		seconds += parseOrZero(matcher.group(7)) * 86400;
		seconds += parseOrZero(matcher.group(10)) * 3600;
		seconds += parseOrZero(matcher.group(12)) * 60;
		seconds += parseOrZero(matcher.group(14));
		final long ms = (long) (seconds * 1000);
		return matcher.group(1) != null ? -ms : ms;
	}

	private static double parseOrZero(String number) {
		return TextUtils.isEmpty(number) ? 0 : Double.parseDouble(number);
	}
}
