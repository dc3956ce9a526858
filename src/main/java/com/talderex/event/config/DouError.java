package com.talderex.event.config;

/**
 * An app-side error with a code that EventApplication.handleApiError handles like an API error
 * code, e.g. 10001 when no location fix is available.
 */
public class DouError extends Exception {

	/**
	 * Needed because Exception is Serializable.
	 */
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	/**
	 * The code is what handleApiError reads; the message goes to Exception.
	 */
	public DouError(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
