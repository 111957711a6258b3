/*
 * Global debug switches; each stays false until code assigns it.
 */
package de.evlator.player_library.util;

public class DebugFlags {
	public static boolean	DEBUG;

	public static boolean	HTTPCLIENT_POST_DATA;

	public static boolean	HTTPCLIENT_URL;

	public static boolean	STREAM_DATA;
}
