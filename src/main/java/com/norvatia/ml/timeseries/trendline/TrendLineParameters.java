/*
 * Holds which trend-line models a run should try, defaulting to BEST_FIT alone, and lets a generic
 * parameter loader set them from text through a name-to-setter map whose only key is
 * "trendLineModels". The text setter parses a comma list into enum values, toJSON writes the
 * chosen list back out, and a static helper lists every model other than BEST_FIT.
 */
package com.norvatia.ml.timeseries.trendline;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

@SuppressWarnings("serial")
public class TrendLineParameters extends AlgorithmParameters {

	public static enum TrendLineModel {

		LINEAR, LOGARITHMIC, EXPONENTIAL, POWER, POLYNOMIAL, SPECTRAL, BEST_FIT
	}

	private TrendLineModel trendLineModels[] = { TrendLineModel.BEST_FIT }; // default

	private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;
	static {

		Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<>(1);

		// The lambda receives the base type and casts it, so it only works when the object passed
		// is a TrendLineParameters.
		tempReferenceMap.put("trendLineModels", (algoParamObj, paramValue) -> {

			((TrendLineParameters) algoParamObj).setTrendLineModels(paramValue);
		});

		PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
	}

	/**
	 * The caller's array is stored as given, not copied, and is what getTrendLineModels hands
	 * back.
	 */
	public TrendLineParameters setTrendLineModels(TrendLineModel trendLineModels[]) {

		this.trendLineModels = trendLineModels;
		return this;
	}

	private void setTrendLineModels(String forecastModels) {

		// Names go to Enum.valueOf unchanged, so they must match case exactly and carry no spaces:
		// "LINEAR,POWER" parses, while "LINEAR, POWER" throws IllegalArgumentException on "
		// POWER".
		String modelStrings[] = forecastModels.split(",");
		int modelsSpecified = modelStrings.length;

		this.trendLineModels = new TrendLineModel[modelsSpecified];
		for (int eachModel = 0; eachModel < modelsSpecified; eachModel++) {

			this.trendLineModels[eachModel] = TrendLineModel.valueOf(modelStrings[eachModel]);
		}
	}

	public TrendLineModel[] getTrendLineModels() {

		return trendLineModels;
	}

	// returns every model except BEST_FIT
	public static TrendLineModel[] getTrendLineModelsWithOutBestFit() {

		TrendLineModel allModels[] = TrendLineModel.values();

		int modelsCount = allModels.length;
		// Sized one smaller than values() because BEST_FIT appears once; the result keeps
		// declaration order, LINEAR through SPECTRAL.
		TrendLineModel modelsRequired[] = new TrendLineModel[modelsCount - 1];

		int modelAdd = 0;
		for (TrendLineModel eachModel : allModels) {

			if (!eachModel.equals(TrendLineModel.BEST_FIT)) {
				modelsRequired[modelAdd++] = eachModel;
			}
		}
		return modelsRequired;
	}

	public static Set<String> getParametersName() {

		return PARAMS_SETTER_MAP.keySet();
	}

	@Override
	public JSONObject toJSON() {

		// The value is a single string such as "[LINEAR, POWER]", not a JSON array.
		return (new JSONObject()).put("trendLineModels", Arrays.toString(trendLineModels));
	}
}
