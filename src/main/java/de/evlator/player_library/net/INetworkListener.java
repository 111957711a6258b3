package de.evlator.player_library.net;

/**
 * Listener for network status changes.
 * Use {@link NetworkStatusTracker#addListener(Context, INetworkListener)} and
 * {@link NetworkStatusTracker#removeListener(Context, INetworkListener)} to add or remove.
 * 
 */
public interface INetworkListener {
	/**
	 * Called after network has been connected/started.
	 */
	public void onNetworkUp ();

	/**
	 * Called after network has been disconnected/stopped.
	 */
	public void onNetworkDown ();
}
