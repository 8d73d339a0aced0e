package com.norvatia.ml.wrapper.exception;

/**
 * Status that an {@link MLException} reports to the caller.
 */
public enum StatusCode {
	/**
	 * Only reported when passed explicitly; the two-argument MLException uses
	 * INTERNAL_SERVER_ERROR.
	 */
	BAD_REQUEST,
	INTERNAL_SERVER_ERROR,
}
