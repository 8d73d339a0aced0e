package com.norvatia.ml.wrapper.api;

/**
 * Operation that a data request is meant for.
 */
public enum Method {
	/**
	 * A data request names one of these as text under "method", as ForecastExample does with
	 * QUERY.
	 */
	TRAIN,
	QUERY,
	UPDATE,
}
