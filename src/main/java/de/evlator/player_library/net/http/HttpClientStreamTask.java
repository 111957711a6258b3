/*
 * Abstract base that adds nothing to HttpClientTask beyond its no-argument constructor.
 */
package de.evlator.player_library.net.http;

@SuppressWarnings( "javadoc" )
public abstract class HttpClientStreamTask extends HttpClientTask {

	public HttpClientStreamTask() {

		super ();
	}
}
