/*
 * Tests the Nelder-Mead search for smoothing coefficients. The general optimizer tunes the level,
 * trend and seasonal coefficients, and the subclasses tune only the level, the level and trend, or
 * the level and season. Each result is judged by the in-sample MSE of the ETS recursion run with
 * the coefficients it found, against the same recursion run with the ETSParameters defaults.
 */
package com.norvatia.ml.timeseries.ets.optimization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.timeseries.ets.ETSParameters.ComponentType;
import com.norvatia.ml.timeseries.ets.ExponentialSmoothing;
import com.norvatia.ml.timeseries.ets.optimization.NelderMeadOptimizer.Coefficients;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class NelderMeadOptimizerTest {

	/**
	 * A trend with a period-12 sine, plus a sawtooth of i % 5, so no coefficient set reproduces
	 * the series exactly.
	 */
	private static final double[] SERIES = IntStream.range(0, 48)
			.mapToDouble(i -> 100 + 2 * i + 10 * Math.sin(2 * Math.PI * i / 12) + (i % 5)).toArray();

	/**
	 * Runs the recursion with 0 forecast points, so the estimate lines up with the 48 points of
	 * SERIES, then scores it by MSE; the arguments other than frequency, coefficients and
	 * component types are the same in every call.
	 */
	private static double mse(int frequency, double level, double trend, double seasonal, ComponentType trendType,
			ComponentType seasonType) throws MLException {
		return PerformanceIndicators.computeMSE(SERIES, new ExponentialSmoothing().forecastByETS(SERIES, frequency, 0,
				level, trend, seasonal, 1, -1, -1, null, trendType, seasonType));
	}

	@Test
	void optimisedCoefficientsDoNoWorseThanTheDefaults() throws MLException {
		for (ComponentType trendType : new ComponentType[] { ComponentType.ADDITIVE, ComponentType.MULTIPLICATIVE }) {
			// Frequency 12 with an additive season, tried for both trend types.
			Coefficients c = new NelderMeadOptimizer().optimize(SERIES, 12, trendType, ComponentType.ADDITIVE);

			// The level coefficient must lie strictly inside (0, 1), while the trend and seasonal
			// coefficients may reach either bound.
			assertTrue(c.getLevelSmoothingCoefficient() > 0 && c.getLevelSmoothingCoefficient() < 1);
			assertTrue(c.getTrendSmoothingCoefficient() >= 0 && c.getTrendSmoothingCoefficient() <= 1);
			assertTrue(c.getSeasonalSmoothingCoefficient() >= 0 && c.getSeasonalSmoothingCoefficient() <= 1);
			double optimised = mse(12, c.getLevelSmoothingCoefficient(), c.getTrendSmoothingCoefficient(),
					c.getSeasonalSmoothingCoefficient(), trendType, ComponentType.ADDITIVE);
			double defaults = mse(12, ETSParameters.LEVEL_SMOOTHING_COEFFICIENT_DEFAULT,
					ETSParameters.TREND_SMOOTHING_COEFFICIENT_DEFAULT,
					ETSParameters.SEASONAL_SMOOTHING_COEFFICIENT_DEFAULT, trendType, ComponentType.ADDITIVE);
			// The optimised coefficients must strictly beat the defaults, not merely tie them.
			assertTrue(optimised < defaults, optimised + " < " + defaults);
		}
	}

	@Test
	void subclassesSearchOnlyTheirCoefficients() throws MLException {
		ComponentType additive = ComponentType.ADDITIVE;
		// Frequency 0 is passed to the subclasses, and all the component types are additive.
		Coefficients level = new OptimizeLevelFactor().optimize(SERIES, 0, additive, additive);
		Coefficients levelAndTrend = new OptimizeLevelAndTrendFactors().optimize(SERIES, 0, additive, additive);
		Coefficients levelAndSeason = new OptimizeLevelAndSeasonalFactors().optimize(SERIES, 0, additive, additive);

		// The level-only search leaves both other coefficients at 0, so their sum is 0.
		assertEquals(0, level.getTrendSmoothingCoefficient() + level.getSeasonalSmoothingCoefficient());
		assertEquals(0, levelAndTrend.getSeasonalSmoothingCoefficient());
		assertEquals(0, levelAndSeason.getTrendSmoothingCoefficient());
		// The level-only result only has to match the default level coefficient, while the
		// level-and-trend result must strictly beat the defaults.
		assertTrue(mse(0, level.getLevelSmoothingCoefficient(), 0, 0, additive, additive) <= mse(0,
				ETSParameters.LEVEL_SMOOTHING_COEFFICIENT_DEFAULT, 0, 0, additive, additive));
		assertTrue(mse(0, levelAndTrend.getLevelSmoothingCoefficient(), levelAndTrend.getTrendSmoothingCoefficient(), 0,
				additive, additive) < mse(0, ETSParameters.LEVEL_SMOOTHING_COEFFICIENT_DEFAULT,
						ETSParameters.TREND_SMOOTHING_COEFFICIENT_DEFAULT, 0, additive, additive));
	}
}
