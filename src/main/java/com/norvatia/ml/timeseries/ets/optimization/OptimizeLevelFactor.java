package com.norvatia.ml.timeseries.ets.optimization;

import com.norvatia.ml.timeseries.ets.ETSParameters.ComponentType;
import com.norvatia.ml.wrapper.exception.MLException;

/**
 * Searches the level coefficient alone; trend and seasonal are held at 0.
 */
public class OptimizeLevelFactor extends NelderMeadOptimizer {

	@Override
	public Coefficients optimize(double[] series, int frequency, ComponentType trendType, ComponentType seasonType)
			throws MLException {
		// Both flags false: a one-dimensional simplex over the level coefficient only.
		return optimize(series, frequency, trendType, seasonType, false, false);
	}
}
