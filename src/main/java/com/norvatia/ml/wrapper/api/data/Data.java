/*
 * Keeps a per-algorithm registry of factories that build Data objects from a request's JSON.
 * initialize reads a "classPath" entry, finds that class's constructor taking one JSONObject and
 * turns it into a Function stored under the algorithm. getData later applies that function to each
 * request's JSON. Subclasses hold the parsed input and must render it as JSON, write it into a
 * model's folder and merge in a parent model's data. The key constants name the request fields
 * that subclasses read.
 */
package com.norvatia.ml.wrapper.api.data;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.exception.MLException;

import java.lang.invoke.LambdaMetafactory;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONObject;

public abstract class Data
{
	/**
	 * Filled by initialize and read by getData, with one factory per algorithm.
	 */
	private static final Map<Algorithm, Function<JSONObject, Data>> DATA_MAP = new HashMap<>();
	/**
	 * Created in this class, so the configured class and its constructor must be accessible from
	 * here. It is used both to find the constructor and as the caller context for
	 * LambdaMetafactory.
	 */
	private static final MethodHandles.Lookup LOOKUP = MethodHandles.lookup();

	public static final String TRAIN_FILE = "trainFile";
	public static final String TRAIN_LIST = "trainList";
	public static final String TRAIN_EPISODE = "trainEpisode";
	public static final String UPDATE_FILE = "updateFile";
	public static final String UPDATE_LIST = "updateList";
	public static final String UPDATE_EPISODE = "updateEpisode";
	public static final String QUERY_VALUE = "queryValue";
	public static final String QUERY_FILE = "queryFile";
	public static final String QUERY_LIST = "queryList";
	public static final String QUERY_EPISODE = "queryEpisode";
	public static final String DELIMITER = "delimiter";

	public abstract JSONObject toJSON() throws MLException;

	public abstract void persistInModelFolder(ModelKey modelKey) throws MLException;

	public abstract void appendParentData(ModelKey parentModelkey) throws MLException;

	public static void initialize(Algorithm algorithm, JSONObject dataJson) throws MLException
	{
		// Without "classPath" nothing is registered, and getData returns null for this algorithm.
		if (dataJson.has("classPath"))
		{
			try
			{
				Class<?> dataImplementationClass = Class.forName(dataJson.getString("classPath"));
				// The class needs a constructor with exactly one JSONObject parameter, such as
				// TimeSeriesData(JSONObject).
				MethodHandle methodHandle = LOOKUP.findConstructor(dataImplementationClass,
						MethodType.methodType(void.class, JSONObject.class));
				// Wraps the (JSONObject) constructor of the configured class into a Function
				@SuppressWarnings("unchecked")
				Function<JSONObject, Data> constructorFunction = (Function<JSONObject, Data>) LambdaMetafactory.metafactory(LOOKUP, "apply", MethodType.methodType(Function.class), methodHandle.type().generic(), methodHandle, methodHandle.type()).getTarget().invokeExact();
				// A later call for the same algorithm replaces the earlier factory.
				DATA_MAP.put(algorithm, constructorFunction);
			}
			catch (Throwable e)
			{
				// The Throwable catch covers a missing class or constructor, access failures and
				// anything invokeExact throws; each becomes an MLException with the cause kept.
				throw new MLException("Cannot initialize data for algorithm: " + algorithm.getName(), e);
			}
		}
	}

	public static Data getData(Algorithm algorithm, JSONObject dataJson)
	{
		if (DATA_MAP.containsKey(algorithm))
		{
			// Each call builds a new instance. Checked exceptions thrown by the constructor, such
			// as MLException, pass through apply even though Function does not declare them.
			return DATA_MAP.get(algorithm).apply(dataJson);
		}
		return null;
	}
}
