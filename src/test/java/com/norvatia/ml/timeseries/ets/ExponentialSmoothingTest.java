/*
 * Tests exponential smoothing: choosing the best model in each model group, the length and range
 * of forecasts, the seasonal phase, fixed coefficients and starters, parsing parameters from JSON,
 * and how the ETS candidate reaches the forecast handler's output. Most checks run on a series
 * with a linear trend plus a sine of period 12, so frequency 12 matches its season. Each fit uses
 * a new ExponentialSmoothing instance, and the results are compared with the lowest RMSE, with
 * exact estimates or with values worked out by hand from the smoothing recursion.
 */
package com.norvatia.ml.timeseries.ets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.timeseries.ets.ETSParameters.ComponentType;
import com.norvatia.ml.timeseries.ets.ETSParameters.ETSModel;
import com.norvatia.ml.timeseries.ets.ExponentialSmoothing.ETSFitDetails;
import com.norvatia.ml.timeseries.forecast.ForecastHandler;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ExponentialSmoothingTest {

	/**
	 * Forty-eight points, which is four cycles of 12, rising by 2 per step around a sine of
	 * amplitude 10; for example, i = 3 gives 100 + 6 + 10 = 116.
	 */
	private static final double[] SEASONAL = IntStream.range(0, 48)
			.mapToDouble(i -> 100 + 2 * i + 10 * Math.sin(2 * Math.PI * i / 12)).toArray();

	@Test
	void bestFitIsTheModelOfLowestRmseInEachGroup() throws MLException {
		// The three model groups from ETSParameters are fitted one at a time, so each group has
		// its own best model.
		for (ETSModel[] group : new ETSModel[][] { ETSParameters.getPureTrendModels(),
				ETSParameters.getPureSeasonalModels(), ETSParameters.getCombinedModels() }) {
			ETSFitDetails best = new ExponentialSmoothing().bestFitETS(SEASONAL,
					new ETSParameters().setFrequency(12).setModels(group), 5);

			// The estimate holds the 48 fitted points followed by the 5 forecast points.
			assertEquals(48 + 5, best.getEstimate().length);
			for (ETSModel model : group) {
				ETSFitDetails single = new ExponentialSmoothing().bestFitETS(SEASONAL,
						new ETSParameters().setFrequency(12).setModels(new ETSModel[] { model }), 5);
				// The test uses <= and not <, because the loop also refits the winning model on
				// its own, and that fit has the same RMSE as the best one.
				assertTrue(best.getPerformanceIndicators().getRMSE() <= single.getPerformanceIndicators().getRMSE());
			}
		}
	}

	@Test
	void multiplicativeSeasonModelsForecastInTheSeriesRange() throws MLException {
		// Ten cycles with amplitude 25, so the true continuation for i = 120 to 125 lies near 340
		// to 371 (for example, i = 123 gives 100 + 246 + 25); the bounds 50 and 450 leave wide
		// room around it.
		double[] series = IntStream.range(0, 120)
				.mapToDouble(i -> 100 + 2 * i + 25 * Math.sin(2 * Math.PI * i / 12)).toArray();
		for (ETSModel model : ETSModel.values()) {
			// The filter works on the enum name, so every model constant with the
			// multiplicative-season suffix is fitted on its own.
			if (!model.name().endsWith("_MULTIPLICATIVE_SEASON_ES")) {
				continue;
			}
			double[] estimate = new ExponentialSmoothing().bestFitETS(series,
					new ETSParameters().setFrequency(12).setModels(new ETSModel[] { model }), 6).getEstimate();
			// Indices 120 to 125 are the 6 forecast points that follow the 120 fitted ones.
			for (int i = 120; i < 126; i++) {
				assertTrue(estimate[i] > 50 && estimate[i] < 450, model + " forecast " + estimate[i]);
			}
		}
	}

	@Test
	void additiveSeasonsKeepTheirPhase() throws MLException {
		// The season has period 4 and sums to zero, so the level stays at 10.
		double[] season = { 1, -1, 2, -2 };
		// Three full cycles; for example, t = 5 gives 10 + season[1] = 9.
		double[] series = IntStream.range(0, 12).mapToDouble(t -> 10 + season[t % 4]).toArray();

		// With the exact starters the recursion reproduces the series and repeats its season.
		double[] estimate = new ExponentialSmoothing().forecastByETS(series, 4, 4, 0.5, 0.5, 0.5, 1, 10, 0, season,
				ComponentType.ADDITIVE, ComponentType.ADDITIVE);
		// The third argument of forecastByETS is the forecast length, which is why 12 fitted
		// values plus 4 forecast values make 16, each equal to 10 + season[t % 4].
		assertArrayEquals(IntStream.range(0, 16).mapToDouble(t -> 10 + season[t % 4]).toArray(), estimate, 1e-9);
	}

	@Test
	void seasonalFitsDetectAMissingFrequency() throws MLException {
		// A sine of period 12 around 100 with no trend, over 8 cycles.
		double[] series = IntStream.range(0, 96).mapToDouble(i -> 100 + 20 * Math.sin(2 * Math.PI * i / 12)).toArray();
		ETSModel[] model = { ETSModel.HOLT_WINTERS_ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES };

		// The estimate with no frequency set must equal, exactly, the one with frequency 12, so
		// the seasonal fit finds 12 from the series itself.
		assertArrayEquals(
				new ExponentialSmoothing().bestFitEstimate(series, new ETSParameters().setFrequency(12).setModels(model), 6),
				new ExponentialSmoothing().bestFitEstimate(series, new ETSParameters().setModels(model), 6));
	}

	@Test
	void dampedTrendModelsDampTheTrend() throws MLException {
		// A line of slope 2 plus the repeating offsets 0, 1, 2; for example, t = 4 gives 10 + 8 +
		// 1 = 19.
		double[] series = IntStream.range(0, 30).mapToDouble(t -> 10 + 2 * t + t % 3).toArray();
		// One parameters object, with optimisation off, serves both fits; setModels returns that
		// same object, so the second call replaces the damped model.
		ETSParameters shared = new ETSParameters().setOptimizeHyperparameters(false);
		double[] damped = new ExponentialSmoothing().bestFitEstimate(series,
				shared.setModels(new ETSModel[] { ETSModel.HOLTS_ADDITIVE_DAMPED_TREND_ES }), 10);
		double[] undamped = new ExponentialSmoothing().bestFitEstimate(series,
				shared.setModels(new ETSModel[] { ETSModel.HOLTS_ADDITIVE_DOUBLE_ES }), 10);

		// Index 39 is the last of the 10 forecast points after the 30 fitted ones, where damping
		// has had the longest run; the damped value must be more than 10 below the undamped one.
		assertTrue(damped[39] < undamped[39] - 10, damped[39] + " " + undamped[39]);
		// The undamped fit after a damped one on the same parameters is the undamped fit alone.
		assertArrayEquals(new ExponentialSmoothing().bestFitEstimate(series, new ETSParameters()
				.setOptimizeHyperparameters(false).setModels(new ETSModel[] { ETSModel.HOLTS_ADDITIVE_DOUBLE_ES }), 10),
				undamped);
	}

	@Test
	void fixedCoefficientsAreUsedAsGiven() throws MLException {
		double[] series = { 12, 14, 10, 16, 8 };
		// The first expected value is the starter 10, followed by 0.5·12 + 0.5·10 = 11, 12.5,
		// 11.25, 13.625 and 10.8125; the expected 13.63 and 10.81, checked with a 1e-9 tolerance,
		// mean the estimates come rounded half-up to two decimals. The result has 6 values: 5
		// fitted points plus 1 forecast point.
		ETSParameters simple = new ETSParameters().setOptimizeHyperparameters(false).setLevelSmoothingCoefficient(0.5)
				.setLevelStarter(10).setModels(new ETSModel[] { ETSModel.SIMPLE_ES });
		ETSParameters holts = new ETSParameters().setOptimizeHyperparameters(false).setLevelSmoothingCoefficient(0.5)
				.setTrendSmoothingCoefficient(0.5).setLevelStarter(10).setTrendStarter(1)
				.setModels(new ETSModel[] { ETSModel.HOLTS_ADDITIVE_DOUBLE_ES });

		// level(t) = 0.5 x(t-1) + 0.5 level(t-1), and for Holt's trend(t) = 0.5 (level change) + 0.5 trend(t-1).
		assertArrayEquals(new double[] { 10, 11, 12.5, 11.25, 13.63, 10.81 },
				new ExponentialSmoothing().bestFitEstimate(series, simple, 1), 1e-9);
		// The Holt estimates start at 10 + 1 = 11. Next the level is 0.5·12 + 0.5·11 = 11.5 and
		// the trend is 0.5·1.5 + 0.5·1 = 1.25, giving 12.75. Then the level is 13.375 and the
		// trend 1.5625, giving 14.9375, which is kept as 14.94.
		assertArrayEquals(new double[] { 11, 12.75, 14.94 },
				Arrays.copyOf(new ExponentialSmoothing().bestFitEstimate(series, holts, 0), 3), 1e-9);
	}

	@Test
	void etsModelsThroughTheForecastHandler() throws MLException {
		// Each row is "timestamp,value", with hourly timestamps over the SEASONAL values.
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < SEASONAL.length; i++) {
			rows.add((1767571200000L + i * 3600000L) + "," + SEASONAL[i]);
		}
		// Four forecast points and frequency 12; frequency validation is switched off, and
		// frequency 12 is then reported back.
		ForecastParameters parameters = new ForecastParameters(
				new JSONObject("{\"forecast\":\"4\",\"frequencies\":\"12\",\"validateFrequencies\":\"false\"}"));

		// toJSON gives an array with one object for each value column, keyed by the column number;
		// this series has one column, "1".
		JSONObject ets = new ForecastHandler()
				.forecast(new TimeSeriesData(rows), parameters.setForecastModels(
						new ForecastParameters.ForecastModel[] { ForecastParameters.ForecastModel.ETS_MODELS }))
				.toJSON().getJSONObject(0).getJSONObject("1");
		// The same parameters object is reused with its model list cleared, and the result then
		// carries a bestFitForecastModel field naming the winning candidate.
		JSONObject ensemble = new ForecastHandler()
				.forecast(new TimeSeriesData(rows), parameters.setForecastModels(null)).toJSON().getJSONObject(0)
				.getJSONObject("1");

		assertEquals(12, ets.getInt("frequency"));
		assertTrue(ets.has("bestFitETSModel"));
		// One forecast entry for each of the 4 requested points.
		assertEquals(4, ets.getJSONObject("forecast").length());
		// On a seasonal series with a trend, the ensemble's ETS candidate is the optimised fit of the
		// combined models, and it wins here.
		ETSFitDetails optimised = new ExponentialSmoothing().bestFitETS(SEASONAL,
				new ETSParameters().setFrequency(12).setModels(ETSParameters.getCombinedModels()), 4);
		// ETS wins the ensemble, and its RMSE matches, within 1e-9, a direct optimised fit of the
		// combined models.
		assertEquals("ETS_MODELS", ensemble.get("bestFitForecastModel").toString());
		assertEquals(optimised.getPerformanceIndicators().getRMSE(), ensemble.getDouble("rmse"), 1e-9);
	}

	@Test
	void parametersFromJson() throws MLException {
		// The model names come as a single comma-separated string, and the key that ETSParameters
		// does not know is passed without an error.
		ETSParameters parameters = new ETSParameters(
				new JSONObject().put("models", "SIMPLE_ES,HOLTS_ADDITIVE_DOUBLE_ES").put("unknownKey", "x"));
		assertArrayEquals(new ETSModel[] { ETSModel.SIMPLE_ES, ETSModel.HOLTS_ADDITIVE_DOUBLE_ES }, parameters.getModels());
		// With only two models allowed, the chosen model must be one of them, as checked below.
		ETSModel chosen = new ExponentialSmoothing().bestFitETS(SEASONAL, parameters, 2).getETSModel();
		// What toJSON writes reads back, from a default instance and with seasonal starters.
		assertArrayEquals(ETSModel.values(), new ETSParameters(new ETSParameters().toJSON()).getModels());
		// The seasonal starters survive the round trip through toJSON and back in their given
		// order.
		assertArrayEquals(new double[] { 1.5, 0.5 }, new ETSParameters(
				new ETSParameters().setSeasonalStarters(new double[] { 1.5, 0.5 }).toJSON()).getSeasonalStarters());
		assertTrue(chosen == ETSModel.SIMPLE_ES || chosen == ETSModel.HOLTS_ADDITIVE_DOUBLE_ES);

		// A level coefficient of 1 and a season type name that is not an enum constant are both
		// refused with BAD_REQUEST.
		for (JSONObject invalid : new JSONObject[] { new JSONObject().put("levelSmoothingCoefficient", "1"),
				new JSONObject().put("seasonType", "BROWN") }) {
			MLException e = assertThrows(MLException.class, () -> new ETSParameters(invalid));
			assertEquals(StatusCode.BAD_REQUEST, e.getStatusCode());
		}
	}
}
