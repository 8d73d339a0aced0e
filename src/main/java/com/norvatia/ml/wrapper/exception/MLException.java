package com.norvatia.ml.wrapper.exception;

/**
 * Failure of a wrapper or algorithm operation, with the status it reports.
 */
public class MLException extends Exception {

	private static final long serialVersionUID = 1L;

	private final StatusCode statusCode;

	public MLException(String message, Throwable cause) {
		// Without an explicit status, the failure reports INTERNAL_SERVER_ERROR.
		this(StatusCode.INTERNAL_SERVER_ERROR, message, cause);
	}

	public MLException(StatusCode statusCode, String message, Throwable cause) {
		super(message, cause);
		this.statusCode = statusCode;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}
}
