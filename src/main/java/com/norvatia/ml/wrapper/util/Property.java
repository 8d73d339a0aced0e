package com.norvatia.ml.wrapper.util;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;

import org.json.JSONObject;

/**
 * Builds the property file of a trained model.
 */
public class Property {

	private Property() {
	}

	/**
	 * "algorithm" holds the algorithm's conf, whose "name" query and update check against.
	 */
	public static JSONObject generateProperty(TrainerParameters trainerParams, AlgorithmParameters algorithmParams,
			JSONObject trainingResult) {
		// The same model key supplies both the "algorithm" entry and the "modelKey" entry.
		ModelKey modelKey = trainerParams.getModelKey();
		// With org.json, putting a null value removes the key, so a null trainingResult leaves
		// "trainingResult" out of the file.
		return new JSONObject().put("algorithm", modelKey.getAlgorithm().toJSON())
				.put("modelKey", modelKey.toJsonObject())
				.put("algorithmParameters", algorithmParams.toJSON())
				.put("trainingResult", trainingResult);
	}
}
