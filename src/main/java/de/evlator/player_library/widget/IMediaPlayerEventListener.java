package de.evlator.player_library.widget;

/**
 * Callbacks the player widget raises toward its host.
 */
public interface IMediaPlayerEventListener {

    /**
     * Invoked when the close button of player activity was clicked.
     */
    void onButtonMediaCloseClicked();

    void onControllerVisibilityChanged(final int visibility);

    void onErrorOccurred();
}
