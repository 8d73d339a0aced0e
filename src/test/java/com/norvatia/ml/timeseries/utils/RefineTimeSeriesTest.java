package com.norvatia.ml.timeseries.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RefineTimeSeriesTest {

	private static RefineTimeSeries refine(Long[] time, Double[] series) throws MLException {
		// The interval of 10 is the spacing of the regular stamps.
		return new RefineTimeSeries(new ArrayList<>(Arrays.asList(time)), new ArrayList<>(Arrays.asList(series)), 10);
	}

	@Test
	void fillsAMissingFirstValueAndMergesClosePointsWithoutLosingValues() throws MLException {
		RefineTimeSeries firstMissing = refine(new Long[] { 0L, 10L, 20L, 30L, 40L, 50L },
				new Double[] { null, 4d, 6d, 8d, 10d, 12d });
		// The last stamp is 3 after the one before it: it moves to one interval later, keeping its value.
		RefineTimeSeries lastClose = refine(new Long[] { 0L, 10L, 20L, 30L, 40L, 43L },
				new Double[] { 2d, 4d, 6d, 8d, 10d, 12d });
		// Stamps 22, 24 and 30 merge into one point at 30; the missing one takes the value before it.
		RefineTimeSeries missingInARun = refine(new Long[] { 0L, 10L, 20L, 22L, 24L, 30L, 40L, 50L },
				new Double[] { 2d, 4d, 6d, 8d, null, 11d, 14d, 16d });

		// The missing first value takes the next value, 4.
		assertArrayEquals(new double[] { 4, 4, 6, 8, 10, 12 }, firstMissing.getSeries());
		assertArrayEquals(new double[] { 2, 4, 6, 8, 10, 12 }, lastClose.getSeries());
		// The stamp 43 is moved to 50.
		assertArrayEquals(new long[] { 0, 10, 20, 30, 40, 50 }, lastClose.getTime());
		// The merged point at 30 averages 8, the filled 8 and 11: 27 / 3 = 9.
		assertArrayEquals(new double[] { 2, 4, 6, 9, 14, 16 }, missingInARun.getSeries());
	}
}
