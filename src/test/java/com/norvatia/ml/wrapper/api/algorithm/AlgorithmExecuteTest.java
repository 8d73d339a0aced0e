/*
 * Runs the time-series forecast through the wrapper API with the conf found under the working
 * directory. A 48-row CSV of hourly stamps and two value columns goes through Data,
 * AlgorithmParameters and execute. The result holds one entry per value column, each with its
 * forecast, margins and chosen model. A negative forecast count must be rejected while the
 * parameters are parsed.
 */
package com.norvatia.ml.wrapper.api.algorithm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.conf.ConfManager;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Forecasting through the wrapper as a host does it, on the shipped conf.
 */
class AlgorithmExecuteTest extends ConfManager {

	/**
	 * Runs once before the tests; initialize must come before any getAlgorithm call.
	 */
	@BeforeAll
	static void start() throws MLException {
		initialize(Path.of("").toAbsolutePath().toString());
	}

	@Test
	void forecastsEveryColumnOfACsvWithTheGivenParameters(@TempDir Path dir) throws Exception {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < 48; i++) {
			rows.add((1767225600000L + i * 3600000L) + "," + (100 + 2 * i + 10 * Math.sin(Math.PI * i / 6)) + ","
					+ (50 + 0.5 * i));
		}
		Path csv = Files.write(dir.resolve("series.csv"), rows);
		Algorithm algorithm = Algorithm.getAlgorithm(Algorithm.TIMESERIES_FORECAST);

		Data data = Data.getData(algorithm, new JSONObject().put("method", "QUERY").put(Data.QUERY_FILE, csv.toString()));
		AlgorithmParameters parameters = AlgorithmParameters.getAlgorithmParameters(algorithm,
				new JSONObject("{\"forecast\":\"6\",\"forecastModels\":\"ETS_MODELS,NONSEASONAL_MODEL\"}"));
		// The array holds one object per value column, keyed by the column index as a string.
		JSONArray result = (JSONArray) algorithm.execute(data, parameters).toJSON();

		assertEquals(2, result.length());
		JSONObject first = result.getJSONObject(0).getJSONObject("1");
		JSONObject second = result.getJSONObject(1).getJSONObject("2");
		assertEquals("ETS_MODELS", first.get("bestFitForecastModel").toString());
		// Each column reports the candidate model it picked from the two listed.
		assertEquals("NONSEASONAL_MODEL", second.get("bestFitForecastModel").toString());
		for (JSONObject column : new JSONObject[] { first, second }) {
			assertEquals(6, column.getJSONObject("forecast").length());
			assertTrue(column.has("rmse") && column.has("quality") && column.has("confidenceMargins"));
			// The "95.0" band holds one margin per forecast step.
			assertEquals(6, column.getJSONObject("predictionMargins").getJSONArray("95.0").length());
		}
		// The second column is a straight line: its forecast continues it.
		assertEquals(74.0, second.getJSONObject("forecast").getDouble(String.valueOf(1767225600000L + 48 * 3600000L)),
				1e-6);
	}

	@Test
	void negativeForecastCountIsABadRequest() throws MLException {
		Algorithm algorithm = Algorithm.getAlgorithm(Algorithm.TIMESERIES_FORECAST);
		// The forecast count "-1" fails in getAlgorithmParameters, before any execute call.
		MLException e = assertThrows(MLException.class, () -> AlgorithmParameters.getAlgorithmParameters(algorithm,
				new JSONObject().put("forecast", "-1")));
		assertEquals(StatusCode.BAD_REQUEST, e.getStatusCode());
	}
}
