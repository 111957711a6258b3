package de.evlator.bahn_base.app;

public class MediaPlayerActivity extends AbstractActivity {
	
	/**
	 * Overridden, so this activity does not check whether the splash was fired.
	 */
	@Override
	protected void checkSplashFired () {
	}

}
