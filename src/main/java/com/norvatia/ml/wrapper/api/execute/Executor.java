/*
 * Registry and template for the executors of on-the-fly algorithms. initialize reads the algorithm
 * conf array and, for each entry with an "executor" object, creates the class named by
 * executorClassPath and maps it to the algorithm of the entry's tag. getExecutor looks that
 * mapping up, and execute runs the subclass's two hooks in a fixed order.
 */
package com.norvatia.ml.wrapper.api.execute;

import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs an on-the-fly algorithm on request data, with no model storage.
 */
public abstract class Executor
{
	/**
	 * Shared static map, filled only by initialize; until then, or for a tag with no executor
	 * entry, getExecutor returns null.
	 */
	private static final Map<Algorithm, Executor> EXECUTOR_MAP = new HashMap<>();

	protected abstract QueryResponse executeAlgorithm(Data dataSet, AlgorithmParameters algorithmParameters,
			String modelType) throws MLException;

	protected abstract void preExecutorProcess(Data dataSet, AlgorithmParameters algorithmParameters,
			String modelType) throws MLException;

	public static Executor getExecutor(Algorithm algorithm)
	{
		return EXECUTOR_MAP.get(algorithm);
	}

	public static void initialize(JSONArray jArray) throws MLException
	{
		for (Object obj : jArray)
		{
			JSONObject json = (JSONObject) obj;
			// Entries without "executor" are skipped; a later entry with the same tag replaces the
			// earlier one.
			if (json.has("executor"))
			{
				JSONObject executorJson = json.getJSONObject("executor");
				// The cast throws ClassCastException if the named class is not an Executor.
				EXECUTOR_MAP.put(Algorithm.getAlgorithm(json.getString("tag")), (Executor) Utils.getObject(executorJson.getString("executorClassPath")));
			}
		}
	}

	public QueryResponse execute(Data data, AlgorithmParameters algorithmParameters) throws MLException
	{
		// This path chooses no model type.
		preExecutorProcess(data, algorithmParameters, null);
		return executeAlgorithm(data, algorithmParameters, null);
	}
}
