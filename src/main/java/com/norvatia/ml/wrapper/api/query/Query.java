/*
 * Base for per-algorithm query handlers registered from a configuration array. initialize
 * instantiates the class named in each entry's "query.queryClassPath" and stores it under the
 * algorithm for the entry's "tag". query runs a fixed sequence. First it fetches and unpacks the
 * stored model when storage is FILE. Next it checks that the saved algorithm name matches the
 * key's. Only then does it call the subclass's queryModel. A single instance serves every query
 * for its algorithm, so subclasses share it across requests.
 */
package com.norvatia.ml.wrapper.api.query;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Query
{
	/**
	 * A later configuration entry with the same tag replaces the earlier handler.
	 */
	private static final Map<Algorithm, Query> QUERY_MAP = new HashMap<>();

	protected abstract QueryResponse queryModel(QueryParameters queryParams,
			AlgorithmParameters algoParams, Storage storage) throws MLException;

	public static Query getQuery(Algorithm algorithm)
	{
		// Returns null when no configuration entry with a "query" object named this algorithm.
		return QUERY_MAP.get(algorithm);
	}

	public static void initialize(JSONArray jArray) throws MLException
	{
		for (Object obj : jArray)
		{
			// Every array element must be a JSONObject, or the cast throws ClassCastException.
			JSONObject json = (JSONObject) obj;
			if (json.has("query"))
			{
				JSONObject queryJson = json.getJSONObject("query");
				QUERY_MAP.put(Algorithm.getAlgorithm(json.getString("tag")), (Query) Utils.getObject(queryJson.getString("queryClassPath")));
			}
		}
	}

	public QueryResponse query(QueryParameters queryParameters, AlgorithmParameters algorithmParameters,
			Storage storage) throws MLException
	{
		// The order matters: with FILE storage, the property file read by the next check is only
		// local after fetchModel has fetched it.
		fetchModel(queryParameters.getModelKey(), storage);
		checkAlgorithmMisMatch(queryParameters.getModelKey());
		return queryModel(queryParameters, algorithmParameters, storage);
	}

	protected void checkAlgorithmMisMatch(ModelKey modelKey) throws MLException
	{
		// Reads the property file written at training time; its "algorithm.name" must equal the
		// key's algorithm name, otherwise the call fails with BAD_REQUEST.
		JSONObject propertyJson = FileUtils.convertFileToJson(MLFiles.getPropertyPath(modelKey.getModelId()));
		Algorithm algorithm = modelKey.getAlgorithm();
		if (!algorithm.getName().equals(
				propertyJson.getJSONObject("algorithm").getString("name")))
		{
			throw new MLException(StatusCode.BAD_REQUEST, "Algorithm mis-match between train and query", null);
		}
	}

	protected void fetchModel(ModelKey modelKey, Storage storage) throws MLException
	{
		if (storage.equals(Storage.FILE))
		{
			FileStorageHandler fileStorageHandler = FileStorageHandler.getImplementation();
			fileStorageHandler.fetchModel(modelKey.getModelId(), modelKey.getZUID());
			fileStorageHandler.fetchProperty(modelKey.getModelId(), modelKey.getZUID());
			// Unpacks "model.zip" from the model folder into the "model" directory beside it. For
			// any storage other than FILE, nothing is fetched or unpacked here.
			String modelDirectory = MLFiles.getModelFolderPath(modelKey.getModelId()) + File.separator + "model";
			FileUtils.unzipFolder(modelDirectory + ".zip", modelDirectory);
		}
	}
}
