/*
 * Holds a task's URL, texts and state, and offers empty hooks that subclasses override to handle
 * the response stream, completion and failure.
 */
package de.evlator.player_library.net.http;

import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings( "javadoc" )
public abstract class HttpClientTask {

	String mTitle;

	String mMessage;

	String mUrl;

	HttpClientTaskState mState = HttpClientTaskState.None;

	protected final String getUrl() {

		return mUrl;
	}

	public boolean isAggressiveWanted() {

		return true;
	}

	public final HttpClientTaskState getState() {

		return mState;
	}

	/**
	 * Sets <code>aState</code> as error (failure) state.
	 * 
	 * @param aState failure state to set; ignored if it is no failure state
	 */
	protected void setErrorState(final HttpClientTaskState aState) {

		if (aState.isFailure()) {
			mState = aState;
		}
	}

	public void onProcess(final InputStream aStream) throws IOException {

	}

	public void onFinish() {

	}

	public void onFailure(final String aTitle, final String aMessage) {

	}

	/**
	 * Sets Cancelled and returns true while isFinished is false, which covers None through Done;
	 * once the state is Cancelled or a failure, it returns false and leaves the state as it is.
	 */
	public boolean abort() {

		final boolean aResult;
		if (!mState.isFinished()) {
			mState = HttpClientTaskState.Cancelled;
			aResult = true;
		} else {
			aResult = false;
		}
		return aResult;
	}

	public void resetState() {

		mState = HttpClientTaskState.None;
	}
}
