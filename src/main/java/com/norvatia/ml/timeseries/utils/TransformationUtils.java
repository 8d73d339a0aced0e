package com.norvatia.ml.timeseries.utils;

import java.util.stream.IntStream;

public class TransformationUtils {

	private TransformationUtils() {
	}

	/**
	 * Interleaved real/imaginary layout of DoubleFFT_1D.complexForward: x[i] at 2i and 0 at 2i+1.
	 */
	public static final double[] rectangularForm(double[] x) {
		// {3, 5} becomes {3, 0, 5, 0}.
		double[] rectangular = new double[2 * x.length];
		for (int i = 0; i < x.length; i++) {
			rectangular[2 * i] = x[i];
		}
		return rectangular;
	}

	/**
	 * The indices of the array ordered by decreasing value; equal values keep their order.
	 */
	public static final int[] getIndicesOfSortedArray(double[] values) {
		// Sorting an ordered stream is stable, so ties keep index order; Double.compare puts NaN
		// first.
		return IntStream.range(0, values.length).boxed()
				.sorted((first, second) -> Double.compare(values[second], values[first]))
				.mapToInt(Integer::intValue).toArray();
	}
}
