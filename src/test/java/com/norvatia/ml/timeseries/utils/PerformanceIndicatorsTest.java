/*
 * Checks the error and information-criterion values of PerformanceIndicators: a zero LEPS and GOOD
 * quality for an exact estimate, the AICc penalty against BIC, and the AICc value returned when
 * too few points remain for the parameter count given as the last constructor argument.
 */
package com.norvatia.ml.timeseries.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norvatia.ml.timeseries.utils.PerformanceIndicators.ForecastQuality;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.stream.DoubleStream;

import org.junit.jupiter.api.Test;

class PerformanceIndicatorsTest {

	private static final double[] SERIES = { 1, 3, 2, 5, 4, 6, 8, 7, 9, 10 };

	@Test
	void aPerfectEstimateHasNoLepsError() throws MLException {
		PerformanceIndicators indicators = new PerformanceIndicators(SERIES, SERIES, false, 0, 2);

		assertEquals(0, indicators.getLEPS(), 1e-12);
		assertEquals(ForecastQuality.GOOD, indicators.getForecastQuality());
	}

	@Test
	void aiccCorrectionIsAFractionAndInfiniteForTooFewInstants() throws MLException {
		// Perturbing the estimate by a bounded sine keeps the error non-zero.
		double[] estimate = DoubleStream.of(SERIES).map(v -> v + 0.5 * Math.sin(v)).toArray();
		PerformanceIndicators indicators = new PerformanceIndicators(SERIES, estimate, false, 0, 2);

		// AICc = 2k - 2 ln L + 2k(k+1)/(n-k-1), and BIC = k ln n - 2 ln L, with k = 2 and n = 10.
		assertEquals(4 + indicators.getBIC() - 2 * Math.log(10) + 12.0 / 7, indicators.getAICc(), 1e-9);
		// With k = 9, n - k - 1 is 0, so the correction can't be computed and 99999 is returned
		// instead.
		assertEquals(99999, new PerformanceIndicators(SERIES, estimate, false, 0, 9).getAICc());
	}
}
