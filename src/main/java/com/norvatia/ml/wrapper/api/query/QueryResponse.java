package com.norvatia.ml.wrapper.api.query;

/**
 * Answer of a query or an execution.
 */
public interface QueryResponse
{
	/**
	 * Returns Object because an answer may be a JSONArray, as ForecastExample casts it.
	 */
	Object toJSON();
}
