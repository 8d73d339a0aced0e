package com.norvatia.ml.timeseries.utils;

import com.norvatia.ml.wrapper.exception.MLException;

public class EntropyUtils {

	private EntropyUtils() {
	}

	/**
	 * Shannon entropy -sum p ln p of the normalised power p_i = power_i / sum(power); zero entries
	 * are skipped.
	 */
	public static final double entropy(double[] power) throws MLException {
		double total = 0;
		for (double value : power) {
			total += value;
		}
		double entropy = 0;
		for (double value : power) {
			// Zero entries are skipped because 0 * Math.log(0) is NaN, not 0. Four equal powers
			// give ln 4, about 1.386.
			if (value != 0) {
				double p = value / total;
				entropy -= p * Math.log(p);
			}
		}
		return entropy;
	}
}
