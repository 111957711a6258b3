// Stand-in for Intertrust Wasabi's ErrorCodeException: a failure of the licence service, with a code and an
// explanation.
package com.intertrust.wasabi;

public class ErrorCodeException extends Exception {

	private final int errorCode;
	private final ErrorCodeExplanation explanation;

	public ErrorCodeException(int errorCode, String message, ErrorCodeExplanation explanation) {
		super(message);
		this.errorCode = errorCode;
		this.explanation = explanation;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/** What went wrong and what to do about it, or null. */
	public ErrorCodeExplanation getExplanation() {
		return explanation;
	}
}
