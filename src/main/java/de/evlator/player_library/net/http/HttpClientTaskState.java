/*
 * isFailure and isFinished compare ordinals, so every constant declared from FailureNetworkDown on
 * is a failure and every one after Done counts as finished; inserting constants shifts both tests.
 */
package de.evlator.player_library.net.http;

/**
 * Represents the state of a task.
 * 
 */
@SuppressWarnings( "javadoc" )
public enum HttpClientTaskState {

	None,
	Pending,
	Loading,
	Processing,
	Done,
	Cancelled,
	FailureNetworkDown,
	FailureURL,
	FailureConnection,
	FailureNonOkStatusCodeReceived,
	FailureNotFoundStatusCodeReceived,
	FailureProcessing,
	FailureUnknown;

	public boolean isDone() {

		return this == Done;
	}

	public boolean isCancelled() {

		return this == Cancelled;
	}

	public boolean isFailure() {

		return ordinal () >= FailureNetworkDown.ordinal ();
	}

	public boolean isFinished() {

		return ordinal () > Done.ordinal ();
	}
}
