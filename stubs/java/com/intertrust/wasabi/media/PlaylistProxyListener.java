// Stand-in for Intertrust Wasabi's PlaylistProxyListener: told of the playlist proxy's errors.
package com.intertrust.wasabi.media;

public interface PlaylistProxyListener {

	void onErrorNotification(int errorId, String message);
}
