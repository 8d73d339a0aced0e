/*
 * Checks trend detection, the detrend and retrend round trip, and how best-fit picks among
 * trend-line models. trendOf gives a series time stamps 0 to n-1 with an interval of 1 and hands
 * it to TrendHandler. The best-fit tests fit against the shared TIME axis, so index i of a
 * prediction is time i + 1. Each test builds its own series, so no state carries between tests.
 */
package com.norvatia.ml.timeseries.trendline;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.timeseries.trendline.TrendLineParameters.TrendLineModel;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

class TrendTest {

	/**
	 * Twenty points, 1 to 20 inclusive; prediction index 20 is therefore time 21.
	 */
	private static final double[] TIME = IntStream.rangeClosed(1, 20).asDoubleStream().toArray();

	/**
	 * Stamps are consecutive longs and the interval is 1, so each stamp sits exactly one interval
	 * after the last. Both lists are mutable ArrayLists.
	 */
	private static TrendHandler trendOf(double[] series) throws MLException {
		return new TrendHandler(new RefineTimeSeries(
				LongStream.range(0, series.length).boxed().collect(Collectors.toCollection(ArrayList::new)),
				DoubleStream.of(series).boxed().collect(Collectors.toCollection(ArrayList::new)), 1));
	}

	@Test
	void detectsOnlyARisingTrendAndRetrendUndoesDetrend() throws MLException {
		// Slope 3 with a sine ripple of at most 1. The falling line has slope -3. The flat series
		// alternates 11 and 10 (t % 2 is 1 at odd t).
		double[] rising = DoubleStream.of(TIME).map(t -> 3 * t + Math.sin(t)).toArray();
		double[] falling = DoubleStream.of(TIME).map(t -> 100 - 3 * t).toArray();
		double[] flat = DoubleStream.of(TIME).map(t -> 10 + (t % 2)).toArray();

		TrendHandler trendHandler = trendOf(rising);
		assertTrue(trendHandler.isTrendDetected());
		// Only the rising series may count as a trend; a steady fall is expected to report none.
		assertFalse(trendOf(falling).isTrendDetected());
		assertFalse(trendOf(flat).isTrendDetected());
		// retrend must undo detrend to within 1e-9.
		assertArrayEquals(rising, trendHandler.retrend(trendHandler.detrend(rising)), 1e-9);
	}

	@Test
	void bestFitKeepsTheModelOfHighestAdjustedRSquared() throws MLException {
		// The quadratic needs three coefficients; the exponential has no polynomial form and
		// should go to the exponential model.
		double[] quadratic = DoubleStream.of(TIME).map(t -> 5 + 0.5 * t * t).toArray();
		double[] exponential = DoubleStream.of(TIME).map(t -> 2 * Math.exp(0.2 * t)).toArray();
		TrendLineModel[] models = TrendLineParameters.getTrendLineModelsWithOutBestFit();

		ModelSeries polynomial = new TrendLineBestFit().bestFitModel(TIME, quadratic, models);
		assertEquals(3, polynomial.getEstimatedParametersCount());
		// predict(2) returns the 20 fitted points plus 2 ahead. Index 21 is t = 22, so the value
		// is 5 + 0.5 * 484 = 247.
		assertEquals(5 + 0.5 * 22 * 22, polynomial.predict(2)[21], 1e-6);
		// Index 20 of predict(1) is t = 21, so the value is 2 * e^4.2.
		assertEquals(2 * Math.exp(0.2 * 21), new TrendLineBestFit().bestFitModel(TIME, exponential, models).predict(1)[20],
				1e-6);
	}

	@Test
	void spectralModelIsTheLinearTrendPlusTheStrongestCycle() throws MLException {
		// A slope of 2 plus a sine of period 5 and amplitude 3.
		double[] series = DoubleStream.of(TIME).map(t -> 4 + 2 * t + 3 * Math.sin(2 * Math.PI * t / 5)).toArray();

		ModelSeries spectral = new TrendLineBestFit().bestFitModel(TIME, series, new TrendLineModel[] { TrendLineModel.SPECTRAL });

		// Four estimated parameters are expected for the spectral model.
		assertEquals(4, spectral.getEstimatedParametersCount());
		double[] prediction = spectral.predict(5);
		for (int i = 0; i < 20; i++) {
			// The tolerance of 1.0 allows for the cycle being fitted approximately inside the
			// observed range.
			assertEquals(series[i], prediction[i], 1.0);
		}
		// Further on, the cycle of 5 repeats on the fitted slope.
		double slope = TimeSeriesUtils.simpleRegression(series)[1];
		for (int i = 20; i < 25; i++) {
			// For example, index 20 equals index 15 plus five slope steps.
			assertEquals(prediction[i - 5] + 5 * slope, prediction[i], 1e-9);
		}
	}

	@Test
	void modelsThatCannotFitArePassedOver() throws MLException {
		// The series is 2t + 1. Time 0 has no logarithm, so the logarithmic and power models can't
		// fit it.
		double[] time = { 0, 1, 2, 3, 4, 5 };
		double[] series = { 1, 3, 5, 7, 9, 11 };

		ModelSeries model = new TrendLineBestFit().bestFitModel(time, series,
				new TrendLineModel[] { TrendLineModel.LOGARITHMIC, TrendLineModel.LINEAR });
		// Only LINEAR fits, and at t = 6 it gives 2 * 6 + 1 = 13.
		assertEquals(13, model.predict(1)[6], 1e-9);
		// When no listed model fits, bestFitModel throws rather than returning nothing.
		assertThrows(MLException.class, () -> new TrendLineBestFit().bestFitModel(time, series,
				new TrendLineModel[] { TrendLineModel.POWER, TrendLineModel.LOGARITHMIC }));
		// A negative value has no logarithm, so no exponential curve fits it.
		assertThrows(MLException.class, () -> new TrendLineBestFit().bestFitModel(time,
				new double[] { 1, 3, -1, 7, 9, 11 }, new TrendLineModel[] { TrendLineModel.EXPONENTIAL }));
	}
}
