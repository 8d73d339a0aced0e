/*
 * Static helpers for numeric time series: input checks, sliding-window embedding into a matrix,
 * min-max scaling, linear trend fitting over instants numbered from 1, removing and restoring a
 * linear trend, and element-wise natural logs. Methods that take a raw series first run
 * preCheckTimeSeries, so null, empty or too-short input is rejected with a BAD_REQUEST
 * MLException. detrend, retrend and findLog do no checking. The regressions, detrend and retrend
 * share the time index t = 1..n, so a slope fitted by the regression can be removed by detrend and
 * put back by retrend.
 */
package com.norvatia.ml.timeseries.utils;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Arrays;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.regression.SimpleRegression;

public class TimeSeriesUtils {
	/**
	 * Returns true or throws. A series with fewer than 5 values fails, and null and empty input
	 * get their own messages, so callers rely on the exception rather than the return value.
	 */
	public static final boolean preCheckTimeSeries(double[] timeSeries) throws MLException {
		if (timeSeries == null) {
			throw new MLException(StatusCode.BAD_REQUEST, " Given time series cannot be null ! ", null);
		}
		if (timeSeries.length == 0) {
			throw new MLException(StatusCode.BAD_REQUEST,
					" Given time series does not have any instants recorded ! ", null);
		}
		if (timeSeries.length < 5) {
			throw new MLException(StatusCode.BAD_REQUEST, " A time series must have atleast 4 instants recorded ! ",
					null);
		}
		return true;
	}

	/**
	 * Both arrays must be non-null. A length mismatch is reported as INTERNAL_SERVER_ERROR, not
	 * BAD_REQUEST.
	 */
	public static final void checkTotalInstants(double[] series1, double[] series2) throws MLException {
		if (series1.length != series2.length) {
			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, " Incompatible series pair ! ", null);
		}
	}

	public static final RealMatrix embedding(double[] timeSeries, int embeddingDimension) throws MLException {
		preCheckTimeSeries(timeSeries);
		// A series shorter than the window cannot be split, so the whole series comes back as a
		// single row.
		if (timeSeries.length < embeddingDimension) {
			return MatrixUtils.createRowRealMatrix(timeSeries);
		}
		// Number of windows: a length-6 series with dimension 3 gives 6 - 3 + 1 = 4 rows, starting
		// at indices 0 to 3.
		int dimensionCounterPart = timeSeries.length - embeddingDimension + 1;
		// one row per sliding window, each row holding embeddingDimension consecutive values
		RealMatrix embedding = MatrixUtils.createRealMatrix(dimensionCounterPart, embeddingDimension);
		for (int eachDimension = 0; eachDimension < dimensionCounterPart; eachDimension++) {
			embedding.setRowVector(eachDimension, MatrixUtils
					.createRealVector(Arrays.copyOfRange(timeSeries, eachDimension, eachDimension + embeddingDimension)));
		}
		return embedding;
	}

	public static final double[] minMaxScaling(double[] timeSeries) throws MLException {
		preCheckTimeSeries(timeSeries);
		int timeSeriesLength = timeSeries.length;
		double[] sortedEvents = new double[timeSeriesLength];
		System.arraycopy(timeSeries, 0, sortedEvents, 0, timeSeriesLength);
		// Sorting a copy leaves the caller's array untouched and puts min and max at the two ends.
		Arrays.sort(sortedEvents);
		double min = sortedEvents[0];
		double max = sortedEvents[timeSeriesLength - 1];
		double range = max - min;
		double[] scaledEvents = new double[timeSeriesLength];
		System.arraycopy(timeSeries, 0, scaledEvents, 0, timeSeriesLength);
		// A constant series has zero range, so it maps to all zeros instead of dividing by zero.
		if (range == 0d) {
			Arrays.fill(scaledEvents, 0d);
			return scaledEvents;
		}
		// For [2, 4, 6], min is 2 and range is 4, giving [0, 0.5, 1].
		return DoubleStream.of(scaledEvents).map((double rawValue) -> (rawValue - min) / range).toArray();
	}

	public static final double[] simpleRegression(double[] series) throws MLException {
		preCheckTimeSeries(series);
		int instants = series.length;
		SimpleRegression simpleRegression = new SimpleRegression(true);
		for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
			// x runs from 1 to n, so the intercept is the value predicted at x = 0. For example,
			// [3, 5, 7, 9, 11] yields intercept 1 and slope 2.
			simpleRegression.addData(eachInstant + 1, series[eachInstant]);
		}
		return new double[] { simpleRegression.getIntercept(), simpleRegression.getSlope() };
	}

	public static final double simpleRegressionWithoutIntercept(double[] series) throws MLException {
		preCheckTimeSeries(series);
		int instants = series.length;
		// Fits y = slope * x through the origin, so [2, 4, 6, 8, 10] gives slope 2, and any
		// constant offset in the data is absorbed into the slope.
		SimpleRegression simpleRegression = new SimpleRegression(false);
		for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
			simpleRegression.addData(eachInstant + 1, series[eachInstant]);
		}
		return simpleRegression.getSlope();
	}

	public static final double[] detrend(double[] timeSeries, double slope) {
		// Subtracts slope * t with t starting at 1, the same indexing as the regressions, and
		// removes no intercept. For example, [3, 5, 7] with slope 2 gives [1, 1, 1].
		return IntStream.rangeClosed(1, timeSeries.length)
				.mapToDouble((int eachInstant) -> timeSeries[eachInstant - 1]
						- (slope * eachInstant))
				.toArray();
	}

	public static final double[] retrend(double[] detrendedSeries, double slope) {
		// Inverse of detrend for the same slope: [1, 1, 1] with slope 2 gives back [3, 5, 7].
		return IntStream.rangeClosed(1, detrendedSeries.length)
				.mapToDouble((int eachInstant) -> detrendedSeries[eachInstant - 1]
						+ (slope * eachInstant))
				.toArray();
	}

	/**
	 * Applies ln to each value in order, so zeros and negatives follow its rules instead of
	 * throwing. The output has the same length as the input.
	 */
	public static final double[] findLog(double[] data) {
		double[] logData = new double[data.length];
		for (int i = 0; i < data.length; i++) {
			logData[i] = ln(data[i]);
		}
		return logData;
	}

	/**
	 * Positive input gives the natural log. Zero maps to log(1E-102), which is about -234.9, and
	 * negative input, which has no logarithm, gives NaN.
	 */
	public static final double ln(double value) {
		if (value > 0) {
			return Math.log(value);
		} else if (value < 0) {
			return Double.NaN;
		}
		return Math.log(1E-102);
	}
}
