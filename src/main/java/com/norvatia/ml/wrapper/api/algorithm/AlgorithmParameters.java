package com.norvatia.ml.wrapper.api.algorithm;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.exception.MLException;

import java.io.Serializable;
import java.lang.invoke.LambdaMetafactory;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONObject;

/**
 * Base of every algorithm's parameters. The class named by "ParamsClassPath" in an algorithm's
 * conf is built from request JSON through its (JSONObject) constructor.
 */
public abstract class AlgorithmParameters implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Filled by initialize; calling initialize again for the same algorithm replaces its binding.
	 */
	private static final Map<Algorithm, Function<JSONObject, AlgorithmParameters>> PARAMS_MAP = new HashMap<>();
	private static final MethodHandles.Lookup LOOKUP = MethodHandles.lookup();

	public abstract JSONObject toJSON();

	/**
	 * Applies the setter of every key of json that the map holds, with the value as text. Other
	 * keys are left alone.
	 */
	protected void setCustomAlgorithmParamValues(JSONObject json,
			Map<String, BiConsumer<AlgorithmParameters, String>> setters) throws MLException {
		for (String key : json.keySet()) {
			if (setters.containsKey(key)) {
				// String.valueOf hands every value to the setter as text, so a JSON 0.5 arrives as
				// "0.5".
				setters.get(key).accept(this, String.valueOf(json.get(key)));
			}
		}
	}

	/**
	 * Binds the (JSONObject) constructor of the class named by "ParamsClassPath" to the algorithm.
	 */
	public static void initialize(Algorithm algorithm, JSONObject algorithmParameter) throws MLException {
		try {
			Class<?> paramsClass = Class.forName(algorithmParameter.getString("ParamsClassPath"));
			// The class needs a constructor taking exactly one JSONObject that this lookup can
			// reach; otherwise MLException.
			MethodHandle methodHandle = LOOKUP.findConstructor(paramsClass,
					MethodType.methodType(void.class, JSONObject.class));
			// The handle becomes a Function once here, so later builds call the constructor
			// directly without reflection. invokeExact needs the result cast to Function to match
			// the call site type.
			@SuppressWarnings("unchecked")
			Function<JSONObject, AlgorithmParameters> constructorFunction = (Function<JSONObject, AlgorithmParameters>) LambdaMetafactory
					.metafactory(LOOKUP, "apply", MethodType.methodType(Function.class),
							methodHandle.type().generic(), methodHandle, methodHandle.type())
					.getTarget().invokeExact();
			PARAMS_MAP.put(algorithm, constructorFunction);
		} catch (Throwable e) {
			throw new MLException("Cannot initialize algorithm parameters for algorithm: " + algorithm.getName(), e);
		}
	}

	/**
	 * Builds the algorithm's parameters from request JSON; null when the algorithm has none bound.
	 */
	public static AlgorithmParameters getAlgorithmParameters(Algorithm algorithm, JSONObject algorithmParamsJson)
			throws MLException {
		if (PARAMS_MAP.containsKey(algorithm)) {
			return PARAMS_MAP.get(algorithm).apply(algorithmParamsJson);
		}
		return null;
	}
}
