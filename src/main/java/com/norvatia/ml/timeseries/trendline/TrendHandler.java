/*
 * Fits a line to a min–max scaled copy of a refined series and keeps index 1 of
 * TimeSeriesUtils.simpleRegression's result as the slope. The instance detrend scales and then
 * subtracts slope·t, and retrend adds slope·t and then unscales, both with the scaler fitted in
 * the constructor, so they pair only on one instance.
 */
package com.norvatia.ml.timeseries.trendline;

import com.norvatia.ml.timeseries.utils.MinMaxScaler;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.util.stream.IntStream;

public class TrendHandler  {

	
	
	private boolean trendDetected = false;

	private double slope = 0;
	private MinMaxScaler minMaxScaler = null;

	// constant value to check for trend detection
	private static final double SLOPE_TOLERANCE = .001;

	public TrendHandler(RefineTimeSeries refinedTimeSeries) throws MLException {

		double timeseries[] = refinedTimeSeries.getSeries();
	
		minMaxScaler = new MinMaxScaler(timeseries);

		slope = TimeSeriesUtils.simpleRegression(minMaxScaler.transform(timeseries))[1];

		// Only a positive slope above 0.001 sets the flag; a falling series leaves it false.
		if (MathUtils.fourDecimalFormat(slope) > SLOPE_TOLERANCE) {
			this.trendDetected = true;
		}
	}

	public double[] detrend(double[] timeSeries) {

		return detrend(minMaxScaler.transform(timeSeries), slope);
	}

	public double[] retrend(double[] detrendedSeries) {

		return minMaxScaler.inverseTransform(retrend(detrendedSeries, slope));
	}

	/**
	 * Instant t starts at 1, so slope 0.2 turns [0.5, 0.7] into [0.3, 0.3]; retrend with the same
	 * slope restores the input.
	 */
	public static final double[] detrend(double[] timeSeries, double slope) {

		return IntStream.rangeClosed(1, timeSeries.length).mapToDouble(eachInstant -> {

			return (timeSeries[eachInstant - 1] - slope * (eachInstant));
		}).toArray();
	}

	public static final double[] retrend(double[] detrendedSeries, double slope) {

		return IntStream.rangeClosed(1, detrendedSeries.length).mapToDouble(eachInstant -> {

			return (detrendedSeries[eachInstant - 1] + slope * (eachInstant));
		}).toArray();
	}

	public boolean isTrendDetected() {
		return this.trendDetected;
	}
}
