package com.norvatia.ml.wrapper.api.query;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.data.Data;

/**
 * The data of a query and the key of the model that answers it.
 */
public class QueryParameters
{
	private final Data data;
	private final ModelKey modelKey;

	/**
	 * Both values are kept as given, with no null check.
	 */
	public QueryParameters(Data data, ModelKey modelKey)
	{
		this.data = data;
		this.modelKey = modelKey;
	}

	public Data getData()
	{
		return data;
	}

	public ModelKey getModelKey()
	{
		return modelKey;
	}
}
