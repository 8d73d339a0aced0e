/*
 * Describes one configured algorithm and keeps a static registry of algorithms keyed by tag.
 * initialize reads a JSON array of entries and builds each Algorithm from its "algorithm" block.
 * It registers each one, then passes it with its parameter and data blocks to
 * AlgorithmParameters.initialize and Data.initialize. getAlgorithm can only find tags after
 * initialize has run. Each instance holds flags parsed from configuration and a parameter-name set
 * obtained reflectively from a named class. train, query, update and execute hand the work to the
 * Trainer, Query or Executor looked up for this algorithm.
 */
package com.norvatia.ml.wrapper.api.algorithm;

import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.exception.MLException;

import java.lang.invoke.LambdaMetafactory;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Algorithm implements AlgorithmInterface {
	private static final Logger LOGGER = Logger.getLogger(Algorithm.class.getName());
	/**
	 * Filled only by initialize. A repeated tag replaces the earlier entry.
	 */
	protected static final Map<String, Algorithm> ALGO_MAP = new HashMap<>();
	/**
	 * Used by getAlgoParamsNameSet to reach a static method on a class loaded by name.
	 */
	private static final MethodHandles.Lookup LOOKUP = MethodHandles.lookup();

	public static final String EMAILZONER_CLASSIFIER = "emailzoner";
	public static final String GRADIENT_BOOST_CLASSIFICATION = "gbc";
	public static final String LOGISTICS_REGRESSION = "lr";
	public static final String NAIVE_BAYES_CLASSIFICATION = "nb";
	public static final String RANDOM_FOREST_CLASSIFICATION = "rfc";
	public static final String SUPPORT_VECTOR_MACHINE = "svm";

	public static final String DOC2VEC_CLASSIFIER = "doc2vec";
	public static final String GRADIENT_BOOST_REGRESSION = "gbr";
	public static final String ISOTONIC_REGRESSION = "ir";
	public static final String LINEAR_REGRESSION = "linr";
	public static final String RANDOM_FOREST_REGRESSION = "rfr";
	public static final String SIMPLE_REGRESSION = "sr";

	public static final String AGENT_PREDICTOR = "agentpredictor";
	public static final String COLLABORATIVE_FILTERING = "cf";

	public static final String RPCA = "ad";
	public static final String SEASONAL_RPCA = "srpca";
	public static final String MATRIX_SKETCHING = "matrixsketching";
	public static final String TIMESERIES_FORECAST = "timeseriesforecast";
	public static final String TIMESERIES_ANALYSIS = "timeseriesanalysis";

	public static final String LSLDA = "lslda";
	public static final String LDA = "lda";
	public static final String KMEANS = "kmeans";
	public static final String DBSCAN = "dbscan";
	public static final String SIMILAR_WORD_CLUSTER = "swc";

	public static final String FP_GROWTH = "fpmining";
	public static final String PREFIX_SPAN = "prefixspan";
	public static final String MARKOVCHAIN = "markovchain";

	public static final String KEYWORD_EXTRACTOR = "keywordextraction";
	public static final String NER = "ner";
	public static final String TEXT_ANALYSIS = "textanalysis";

	public static final String PHONE_NUMBER_PARSER = "phonenumberparser";
	public static final String LANGUAGE_PREDICTION = "langpred";
	public static final String WORD_PREDICTION = "wp";
	public static final String NAMED_ENTITY_RECOGNITION = "ner";
	public static final String SPELL_CHECK = "spellcheck";
	public static final String PREPROCESS = "preprocess";
	public static final String CORRELATION = "correlation";
	public static final String SPELLCHECKER = "spellchecker";
	public static final String EMAIL_CONTENT_CLEANER = "emailcontentcleaner";
	public static final String OCR = "ocr";

	public static final String EMOJI = "emoji";
	public static final String SOM = "som";

	public static final String OUTAGE_PREDICTION = "op";

	private final String algorithmName;
	private final Set<String> algoParamsNameSet;
	private final boolean isExcludedAlgo;
	private final boolean isOnTheFlyAlgo;
	private final boolean isClassificationAlgo;
	private final boolean isTextAlgo;
	private final boolean isModelSavingAlgo;
	private final boolean isProtoBufCompression;
	/**
	 * The whole "algorithm" JSON block, returned as-is by toJSON.
	 */
	private final JSONObject property;

	public static void initialize(JSONArray jArray) throws MLException {
		// Each element must be a JSONObject with "algorithm", "algorithmParameter", "data" and
		// "tag" keys. A missing key stops the loop with a JSONException, and entries registered
		// earlier stay in the map.
		for (Object obj : jArray) {
			JSONObject json = (JSONObject) obj;
			JSONObject algorithm = json.getJSONObject("algorithm");
			JSONObject algorithmParameter = json.getJSONObject("algorithmParameter");
			Algorithm algoObject = new Algorithm(algorithm, algorithmParameter);
			// The map entry is written before AlgorithmParameters and Data are initialized, so if
			// either of those throws, the algorithm stays registered.
			ALGO_MAP.put(json.getString("tag"), algoObject);
			AlgorithmParameters.initialize(algoObject, algorithmParameter);
			Data.initialize(algoObject, json.getJSONObject("data"));
		}
		LOGGER.log(Level.INFO, "List of Loaded Algorithms:");
		ALGO_MAP.forEach((k, v) -> LOGGER.log(Level.INFO, v.getName()));
	}

	public Algorithm(JSONObject algorithm, JSONObject algorithmParameter) throws MLException {
		// Parameter names are resolved first, so a bad class path throws MLException before any
		// flag is read.
		this.algoParamsNameSet = getAlgoParamsNameSet(algorithmParameter.getString("ParamsClassPath"));
		this.algorithmName = algorithm.getString("name");
		// Each flag key must be present as a string. Boolean.parseBoolean gives true only for
		// "true" in any letter case, so any other text reads as false.
		this.isExcludedAlgo = Boolean.parseBoolean(algorithm.getString("excludedAlgo"));
		this.isOnTheFlyAlgo = Boolean.parseBoolean(algorithm.getString("onTheFlyAlgo"));
		this.isClassificationAlgo = Boolean.parseBoolean(algorithm.getString("classificationAlgo"));
		this.isTextAlgo = Boolean.parseBoolean(algorithm.getString("textAlgo"));
		this.isModelSavingAlgo = Boolean.parseBoolean(algorithm.getString("isModelSavingAlgo"));
		this.isProtoBufCompression = Boolean.parseBoolean(algorithm.getString("isProtoBufCompression"));
		this.property = algorithm;
	}

	public static Algorithm getAlgorithm(String algoTag) throws MLException {
		// An unknown tag raises MLException instead of returning null.
		if (ALGO_MAP.containsKey(algoTag)) {
			return ALGO_MAP.get(algoTag);
		}
		throw new MLException("Algorithm tag not found in algorithm map. tag: " + algoTag, null);
	}

	@Override
	public String getName() {
		return algorithmName;
	}

	@Override
	public boolean isOnTheFlyAlgo() {
		return isOnTheFlyAlgo;
	}

	@Override
	public Set<String> getAlgoParamsNameSet() {
		return algoParamsNameSet;
	}

	public boolean isExcludedAlgo() {
		return isExcludedAlgo;
	}

	public boolean isClassificationAlgo() {
		return isClassificationAlgo;
	}

	public boolean isTextAlgo() {
		return isTextAlgo;
	}

	public boolean isModelSavingAlgo() {
		return isModelSavingAlgo;
	}

	public boolean isProtoBufCompression() {
		return isProtoBufCompression;
	}

	@Override
	public JSONObject toJSON() {
		return property;
	}

	/**
	 * Loads the class by name and wraps its static no-argument getParametersName(), which must
	 * return a Set, in a Supplier built by LambdaMetafactory. The Supplier is then called once.
	 */
	public static Set<String> getAlgoParamsNameSet(String algoParamsClassName) throws MLException {
		try {
			Class<?> paramsClass = Class.forName(algoParamsClassName);
			MethodHandle methodHandle = LOOKUP.findStatic(paramsClass, "getParametersName", MethodType.methodType(Set.class));
			// invokeExact needs the call-site type to match ()Supplier exactly, which the cast
			// supplies.
			Supplier<Set<String>> paramsNameSet = (Supplier<Set<String>>) LambdaMetafactory
					.metafactory(LOOKUP, "get", MethodType.methodType(Supplier.class), methodHandle.type().generic(),
							methodHandle, methodHandle.type())
					.getTarget().invokeExact();
			return paramsNameSet.get();
		} catch (Throwable e) {
			throw new MLException("Cannot load algorithm parameters name set for: " + algoParamsClassName, e);
		}
	}

	/**
	 * trains a machine model for the given trainer parameters
	 */
	@Override
	public JSONObject train(TrainerParameters trainerParams, AlgorithmParameters algorithmParams, Storage storage)
			throws MLException {
		// Delegates to the trainer found for this algorithm. update goes through the same lookup.
		return Trainer.getTrainer(this).train(trainerParams, algorithmParams, storage);
	}

	@Override
	public QueryResponse query(QueryParameters queryParameters, AlgorithmParameters algorithmParameters, Storage storage)
			throws MLException {
		// Delegates to the query handler found for this algorithm.
		return Query.getQuery(this).query(queryParameters, algorithmParameters, storage);
	}

	@Override
	public JSONObject update(TrainerParameters updateParams, AlgorithmParameters algorithmParams, UpdateType updateType,
			Storage storage) throws MLException {
		return Trainer.getTrainer(this).update(updateParams, algorithmParams, updateType, storage);
	}

	@Override
	public QueryResponse execute(Data data, AlgorithmParameters algorithmParameters) throws MLException {
		// Unlike the other operations, execute takes raw Data and no Storage.
		return Executor.getExecutor(this).execute(data, algorithmParameters);
	}
}
