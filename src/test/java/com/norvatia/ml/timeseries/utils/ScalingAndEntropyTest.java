/*
 * Checks MinMaxScaler and EntropyUtils.entropy. The scaler keeps the minimum and range of the
 * array it was built on and applies them to any later input. Entropy divides each value by the
 * total and skips zero shares.
 */
package com.norvatia.ml.timeseries.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norvatia.ml.wrapper.exception.MLException;

import org.junit.jupiter.api.Test;

class ScalingAndEntropyTest {

	@Test
	void minMaxScalerScalesAndUndoesOnItsOwnRange() {
		MinMaxScaler scaler = new MinMaxScaler(new double[] { 2, 6, 4 });

		// The fitted range is 2 to 6, giving a minimum of 2 and a width of 4. So 5 maps to 3/4 =
		// 0.75, and 8 maps to 1.5, since input outside the fitted range goes past 1.
		assertArrayEquals(new double[] { 0.75, 1.5 }, scaler.transform(new double[] { 5, 8 }));
		assertArrayEquals(new double[] { 5, 8 }, scaler.inverseTransform(new double[] { 0.75, 1.5 }));
		// A range of zero width maps every input to 0 instead of dividing by zero.
		assertArrayEquals(new double[] { 0, 0 }, new MinMaxScaler(new double[] { 3, 3 }).transform(new double[] { 3, 9 }));
	}

	@Test
	void entropyOfTheNormalisedPowerSkipsZeros() throws MLException {
		// The total is 4, giving shares 0.25, 0.25, 0 and 0.5; the zero share adds no term.
		assertEquals(-(2 * 0.25 * Math.log(0.25) + 0.5 * Math.log(0.5)), EntropyUtils.entropy(new double[] { 1, 1, 0, 2 }),
				1e-12);
		// One non-zero value has a share of 1, so the entropy is 0.
		assertEquals(0, EntropyUtils.entropy(new double[] { 0, 4, 0 }), 1e-12);
	}
}
