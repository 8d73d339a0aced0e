/*
 * Checks that ConfManager.initialize registers the shipped forecaster and that each factory
 * returns the class the conf names. It also checks that a blank or empty home and an unknown tag
 * raise MLException.
 */
package com.norvatia.ml.wrapper.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.timeseries.forecast.ForecastExecutor;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.exception.MLException;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfManagerTest {

	@Test
	void shippedConfRegistersTheForecaster() throws MLException {
		// The working directory serves as the home folder, so the shipped conf under the project
		// root is read.
		ConfManager.initialize(Path.of("").toAbsolutePath().toString());

		Algorithm algorithm = Algorithm.getAlgorithm(Algorithm.TIMESERIES_FORECAST);
		// The tag constant resolves to the algorithm named "timeseriesforecast", marked as
		// on-the-fly.
		assertEquals("timeseriesforecast", algorithm.getName());
		assertTrue(algorithm.isOnTheFlyAlgo());
		assertTrue(algorithm.getAlgoParamsNameSet().contains("forecastModels"));
		// The parameter, data and executor factories each return the class the conf maps to this
		// algorithm.
		assertInstanceOf(ForecastParameters.class,
				AlgorithmParameters.getAlgorithmParameters(algorithm, new JSONObject().put("forecast", "3")));
		assertInstanceOf(TimeSeriesData.class,
				Data.getData(algorithm, new JSONObject().put("method", "QUERY").put(Data.QUERY_LIST, "[\"1,2\"]")));
		assertInstanceOf(ForecastExecutor.class, Executor.getExecutor(algorithm));
	}

	@Test
	void emptyHomeOrMissingConfIsAnError(@TempDir Path home) {
		// A blank home string is refused, and a home folder with no conf also fails.
		assertThrows(MLException.class, () -> ConfManager.initialize(" "));
		assertThrows(MLException.class, () -> ConfManager.initialize(home.toString()));
		// The registry may still hold entries from the other test, but this tag is absent either
		// way.
		assertThrows(MLException.class, () -> Algorithm.getAlgorithm("no-such-tag"));
	}
}
