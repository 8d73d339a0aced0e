/*
 * Identifies a stored model by algorithm, model id and user id, with an optional tag. Keys are
 * built either directly, where a missing id becomes "Model" plus Utils.getRandom(), or from JSON
 * through getModelKey, which fills defaults for user and tag. getModelKeyTag combines the
 * algorithm name, model id and user id into one string, so algorithm must be non-null before it is
 * called.
 */
package com.norvatia.ml.wrapper.api;

import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelKey {

	public static final String MODEL = "Model";
	public static final String MODEL_ID = "modelId";
	public static final String ZUID = "ZUID";
	public static final String PUBLIC = "public";
	public static final String MODEL_TAG = "modelTag";
	public static final String DEFAULT = "default";
	public static final String ALGORITHM = "algorithm";

	private String modelId;
	private String zUserId;
	private Algorithm algo;
	private String modelTag;

	/**
	 * Used only by getModelKey, which sets every field itself.
	 */
	private ModelKey() {
	}

	/**
	 * Leaves the user id and the model tag null.
	 */
	public ModelKey(Algorithm algorithm) {
		modelId = MODEL + Utils.getRandom();
		algo = algorithm;
	}

	public ModelKey(Algorithm algorithm, String zuid) {
		modelId = MODEL + Utils.getRandom();
		zUserId = zuid;
		algo = algorithm;
	}

	public ModelKey(Algorithm algorithm, String zuid, String modelId) {
		this.modelId = modelId;
		zUserId = zuid;
		algo = algorithm;
	}

	public static ModelKey getModelKey(JSONObject modelJson) throws MLException {
		ModelKey modelKey = new ModelKey();
		// The random id is generated only when modelId is absent from the JSON.
		modelKey.modelId = modelJson.optString(MODEL_ID, MODEL + Utils.getRandom());
		modelKey.setDetails(modelJson);
		return modelKey;
	}

	public void setDetails(JSONObject modelJson) throws MLException {
		// An absent user id becomes "public" and an absent tag becomes "default".
		zUserId = modelJson.optString(ZUID, PUBLIC);
		modelTag = modelJson.optString(MODEL_TAG, DEFAULT);
		try {
			// The JSON must hold an Algorithm object under "algorithm", not its name. A missing
			// key surfaces as a JSONException and is rewrapped as an MLException.
			algo = (Algorithm) modelJson.get(ALGORITHM);
		} catch (JSONException | NullPointerException e) {
			throw new MLException("Field \"algorithm\" missing in ModelKey Json.", e);
		}
	}

	public String getModelId() {
		return modelId;
	}

	public String getZUID() {
		return zUserId;
	}

	public Algorithm getAlgorithm() {
		return algo;
	}

	public ModelKey setModelTag(String modelTag) {
		this.modelTag = modelTag;
		return this;
	}

	public String getModelTag() {
		return modelTag;
	}

	public String getModelKeyTag() {
		return Utils.getHashCaseString(algo.getName(), modelId, zUserId);
	}

	public void setAlgorithm(Algorithm algorithm) {
		algo = algorithm;
	}

	public void setZUID(String userId) {
		zUserId = userId;
	}

	/**
	 * Writes only the algorithm name and the model id. The user id and the tag are left out.
	 */
	public JSONObject toJsonObject() {
		JSONObject result = new JSONObject();
		result.put(ALGORITHM, algo.getName());
		result.put(MODEL_ID, modelId);
		return result;
	}
}
