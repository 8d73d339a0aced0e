package com.norvatia.ml.timeseries.utils;

import java.util.stream.DoubleStream;

/**
 * Scales values into 0..1 with the minimum and maximum of the series it was built on, and back.
 */
public class MinMaxScaler {

	private final double min;
	private final double max;

	public MinMaxScaler(double[] series) {
		// An empty series gives min = max = 0, so transform returns all zeros.
		min = DoubleStream.of(series).min().orElse(0);
		max = DoubleStream.of(series).max().orElse(0);
	}

	/**
	 * (x - min) / (max - min); all 0 for a zero range, as TimeSeriesUtils.minMaxScaling.
	 */
	public double[] transform(double[] values) {
		double range = max - min;
		if (range == 0d) {
			return new double[values.length];
		}
		// Values outside the fitted series' range land outside 0..1.
		return DoubleStream.of(values).map(value -> (value - min) / range).toArray();
	}

	public double[] inverseTransform(double[] values) {
		double range = max - min;
		// With a zero range every value maps back to min.
		return DoubleStream.of(values).map(value -> value * range + min).toArray();
	}
}
