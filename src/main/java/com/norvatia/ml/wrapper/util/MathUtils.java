package com.norvatia.ml.wrapper.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtils {

	private MathUtils() {
	}

	/**
	 * An empty array gives 0.0 / 0, which is NaN, not an exception.
	 */
	public static double mean(double[] values) {
		double sum = 0;
		for (double value : values) {
			sum += value;
		}
		return sum / values.length;
	}

	/**
	 * Rounded half-up to 2 decimals, e.g. 2.345 gives 2.35.
	 */
	public static double twoDecimalFormat(double value) {
		return round(value, 2);
	}

	public static double fourDecimalFormat(double value) {
		return round(value, 4);
	}

	private static double round(double value, int decimals) {
		// NaN and infinities have no decimal form and are returned as they are.
		if (!Double.isFinite(value)) {
			return value;
		}
		// BigDecimal.valueOf goes through the double's shortest decimal text, so 2.345 rounds up
		// to 2.35 instead of rounding its binary value.
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}
}
