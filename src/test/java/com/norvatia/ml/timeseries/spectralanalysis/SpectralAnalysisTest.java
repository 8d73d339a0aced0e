/*
 * Tests spectral analysis: period detection by Fourier transform, the seasonality test, a forecast
 * made by inverse FFT, and checking whether a frequency is valid. The series are sums of sines and
 * cosines whose periods divide the length exactly, so each cycle falls on a single frequency bin.
 */
package com.norvatia.ml.timeseries.spectralanalysis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Arrays;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class SpectralAnalysisTest {

	/** 48 points: a cycle of 12 with a weaker cycle of 8, plus the given slope. */
	private static double[] seasonal(double slope) {
		// Over 48 points, the period of 12 gives 4 whole cycles and the period of 8 gives 6, so
		// both fall on exact bins, and the cycle of 12 is the stronger one.
		return IntStream.range(0, 48).mapToDouble(t -> 20 + slope * t + 5 * Math.sin(2 * Math.PI * t / 12)
				+ 2 * Math.cos(2 * Math.PI * t / 8)).toArray();
	}

	@Test
	void findsThePeriodOfASeasonalSeries() throws MLException {
		// The frequency of 12 is reported as the fundamental, and 8 as the next persistent
		// frequency.
		FourierTransform fourierTransform = new FourierTransform(seasonal(0), false);

		assertEquals(12, fourierTransform.getFundamentalFrequency());
		assertEquals(8, fourierTransform.getNextPersistentFrequency());
		assertTrue(fourierTransform.isSeasonal());
		assertTrue(Double.isFinite(fourierTransform.getEntropy()) && fourierTransform.getEntropy() > 0);
		// A series of only four points is refused.
		assertThrows(MLException.class, () -> new FourierTransform(new double[] { 1, 2, 3, 4 }));
	}

	@Test
	void aFullCycleIsNotSeasonalAndAnOddLengthKeepsItsHighestBin() throws MLException {
		// One cycle over 12 points taken every 2 time units: the period is 24, the whole duration.
		FourierTransform fullCycle = new FourierTransform(
				IntStream.range(0, 12).mapToDouble(t -> Math.sin(2 * Math.PI * t / 12)).toArray(), 2.0, false);
		// Bin 2 of 5 points, the highest positive frequency, has the period 5 / 2.
		FourierTransform highestBin = new FourierTransform(
				IntStream.range(0, 5).mapToDouble(t -> Math.cos(2 * Math.PI * 2 * t / 5)).toArray(), false);

		// The one cycle spans 12 points × 2 time units = 24, so 24 heads the seasonality profile,
		// while the fundamental frequency is 0 and the series does not count as seasonal.
		assertEquals(24, fullCycle.getSeasonalityProfile().iterator().next());
		assertEquals(0, fullCycle.getFundamentalFrequency());
		assertFalse(fullCycle.isSeasonal());
		// The profile holds 2 for the period 5 / 2 = 2.5.
		assertEquals(2, highestBin.getSeasonalityProfile().iterator().next());
	}

	@Test
	void ifftForecastGivesBackTheSeriesThenRepeatsItsCycle() throws MLException {
		for (boolean detrend : new boolean[] { false, true }) {
			double[] series = seasonal(detrend ? 0.5 : 0);
			// Index 1 of the regression result is the slope used for the trend.
			double slope = detrend ? TimeSeriesUtils.simpleRegression(series)[1] : 0;
			// Forecasting 12 points after 48 fitted ones gives 60 values.
			double[] forecast = new FrequencyDomainOperations(series, detrend).ifftForecast(12);

			assertEquals(60, forecast.length);
			assertArrayEquals(series, Arrays.copyOf(forecast, 48), 1e-9);
			// The cycle goes on, and so does the fitted trend when it was removed.
			for (int t = 48; t < 60; t++) {
				// The forecast repeats the first cycle, shifted up by the fitted slope times 48,
				// so with the trend removed the shift is 0.
				assertEquals(series[t - 48] + slope * 48, forecast[t], 1e-9);
			}
		}
	}

	@Test
	void validatesAFrequencyByRangeAndAutocorrelation() {
		double[] series = seasonal(0);

		// 12 is accepted; 6 and 3 divide 12 yet are refused, as is 25, so here only the true
		// period passes.
		assertTrue(FrequencyValidation.isFrequencyValid(series, 12));
		assertFalse(FrequencyValidation.isFrequencyValid(series, 6));
		assertFalse(FrequencyValidation.isFrequencyValid(series, 3));
		assertFalse(FrequencyValidation.isFrequencyValid(series, 25));
	}
}
