package com.norvatia.ml.wrapper.api.train;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.data.Data;

/**
 * The data to train on and the key of the model it makes or updates.
 */
public class TrainerParameters
{
	private final Data data;
	private final ModelKey modelKey;

	/**
	 * Both values are kept as given, with no null check.
	 */
	public TrainerParameters(Data data, ModelKey modelKey)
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
