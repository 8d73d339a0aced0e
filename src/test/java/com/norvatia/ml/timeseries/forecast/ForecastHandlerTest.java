/*
 * Tests forecasting through ForecastHandler and the STL model choice in STLDecomposition, on
 * hourly series. The checks cover the chosen model and frequency, the forecast values, the
 * timestamps given to forecast points under holidays and business hours, setting negative
 * forecasts to zero, filling gaps, and results or errors per value column. The helpers build
 * consecutive hourly timestamps from MONDAY and call singleSeriesForecast with a forecast of 6
 * points, reading the output back as timestamps sorted in time order.
 */
package com.norvatia.ml.timeseries.forecast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.STLModel;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.IntToDoubleFunction;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ForecastHandlerTest {

	/**
	 * One hour in milliseconds; because it is a long, products such as i * HOUR do not overflow an
	 * int.
	 */
	private static final long HOUR = 3600000L;
	/** Monday 2026-01-05 00:00 UTC. */
	private static final long MONDAY = 1767571200000L;
	/**
	 * The zone in which holidays and business hours are checked by the tests that pass it.
	 */
	private static final ZoneId UTC = ZoneOffset.UTC;

	/**
	 * n consecutive hourly timestamps, starting at MONDAY.
	 */
	private static ArrayList<Long> stamps(int n) {
		ArrayList<Long> stamps = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			stamps.add(MONDAY + i * HOUR);
		}
		return stamps;
	}

	/**
	 * n values, where value i is produced by the given function.
	 */
	private static ArrayList<Double> values(int n, IntToDoubleFunction value) {
		ArrayList<Double> values = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			values.add(value.applyAsDouble(i));
		}
		return values;
	}

	/**
	 * The same trend-plus-sine shape of period 12 used in the ETS tests.
	 */
	private static double seasonal(int i) {
		return 100 + 2 * i + 10 * Math.sin(2 * Math.PI * i / 12);
	}

	/**
	 * Fixes the interval at HOUR and the forecast at 6 points, and passes -1 where a later test
	 * passes a frequency of 12; the frequency domain test still reports 12, so the frequency is
	 * found from the series.
	 */
	private static Forecast forecast(ArrayList<Long> stamps, ArrayList<Double> values, ForecastModel model,
			STLModel stlModel, String holidays, ZoneId zoneId, String businessHours, boolean suppressNegatives)
			throws MLException {
		return new ForecastHandler().singleSeriesForecast(stamps, values, HOUR, true, 6, -1, model, stlModel,
				new ETSParameters(), holidays, zoneId, businessHours, suppressNegatives);
	}

	/**
	 * The forecast keys are timestamps held as strings, and they come in no set order, so they are
	 * parsed and sorted.
	 */
	private static List<Long> forecastStamps(Forecast forecast) {
		return forecast.getForecast().keySet().stream().map(Long::valueOf).sorted().collect(Collectors.toList());
	}

	@Test
	void nonSeasonalModelContinuesALine() throws MLException {
		Forecast result = forecast(stamps(20), values(20, i -> 7 + 3 * i), ForecastModel.NONSEASONAL_MODEL, null, null,
				null, null, false);

		assertEquals(ForecastModel.NONSEASONAL_MODEL, result.getForecastModel());
		for (int i = 0; i < 6; i++) {
			assertEquals(7 + 3 * (20 + i), result.getForecast().getDouble(String.valueOf(MONDAY + (20 + i) * HOUR)), 1e-6);
		}
	}

	@Test
	void frequencyDomainModelAnswersInTheSeriesUnits() throws MLException {
		// The fitted estimate must match the series within 0.01, while the forecast only has to
		// stay within 10 of the true continuation.
		Forecast result = forecast(stamps(48), values(48, ForecastHandlerTest::seasonal),
				ForecastModel.FREQUENCY_DOMAIN_MODEL, null, null, null, null, false);

		assertEquals(12, result.getFrequency());
		double[] estimate = (double[]) result.getEstimates().get("estimate");
		for (int i = 0; i < 48; i++) {
			assertEquals(seasonal(i), estimate[i], 0.01);
		}
		for (int i = 48; i < 54; i++) {
			assertEquals(seasonal(i), result.getForecast().getDouble(String.valueOf(MONDAY + i * HOUR)), 10);
		}
	}

	@Test
	void stlModelsForecastASeasonalSeries() throws MLException {
		// A period-12 sine around 50 with a small slope, so every value is positive and the
		// multiplicative model can also fit.
		ArrayList<Double> series = values(96, i -> 50 + 10 * Math.sin(2 * Math.PI * i / 12) + 0.1 * i);
		for (STLModel stlModel : STLModel.values()) {
			Forecast result = forecast(stamps(96), series, ForecastModel.STL_MODELS, stlModel, null, null, null, false);

			assertEquals(ForecastModel.STL_MODELS, result.getForecastModel());
			assertEquals(12, result.getFrequency());
			assertEquals(6, result.getForecast().length());
			assertTrue(result.getPerformanceIndicators().getRMSE() < 1, stlModel + " rmse");
			// COMPETE reports whichever model won, so only the named STL models are checked to
			// come back as themselves.
			if (stlModel != STLModel.COMPETE) {
				assertEquals(stlModel, result.getSTLModel());
			}
		}
	}

	@Test
	void stlCompetitionKeepsTheModelThatSucceeds() throws MLException {
		double[] time = IntStream.rangeClosed(1, 96).asDoubleStream().toArray();
		double[] series = IntStream.range(0, 96).mapToDouble(i -> 10 * Math.sin(2 * Math.PI * i / 12) + 0.1 * i).toArray();
		// A decomposition whose additive model always throws, so that the competition has to fall
		// back to the other model.
		STLDecomposition additiveFails = new STLDecomposition(96, 12) {
			@Override
			protected Forecast additiveModel(double[] time, double[] series, int frequency, int forecastPoints,
					long lastTimestamp, long interval, Set<DayOfWeek> holidays, ZoneId zoneId, int[] businessHours,
					boolean suppressNegatives) throws MLException {
				throw new MLException(" Could not decompose using STL ", null);
			}
		};

		// Negative values have no logarithm, so only the additive model fits this series.
		assertEquals(STLModel.ADDITIVE, new STLDecomposition(96, 12)
				.bestSTLModel(time, series, 12, 6, MONDAY, HOUR, null, null, null, false).getSTLModel());
		// Shifting the series up by 50 makes every value positive, so the multiplicative model can
		// fit, and it is kept when the additive one fails.
		assertEquals(STLModel.MULTIPLICATIVE, additiveFails
				.bestSTLModel(time, DoubleStream.of(series).map(v -> v + 50).toArray(), 12, 6, MONDAY, HOUR, null, null, null, false)
				.getSTLModel());
	}

	@Test
	void aValidatedFrequencyMakesTheSeriesSeasonal() throws MLException {
		// A period-12 sine of amplitude 20 plus (i·7) % 5, which cycles through 0, 2, 4, 1, 3.
		ArrayList<Double> series = values(96, i -> 100 + 20 * Math.sin(2 * Math.PI * i / 12) + i * 7 % 5);
		// Frequency 12 is given explicitly, with the ensemble and STL competition; the result is
		// an ETS forecast at frequency 12.
		Forecast result = new ForecastHandler().singleSeriesForecast(stamps(96), series, HOUR, true, 4, 12,
				ForecastModel.ENSEMBLE_MODEL, STLModel.COMPETE, new ETSParameters(), null, null, null, false);

		assertEquals(ForecastModel.ETS_MODELS, result.getForecastModel());
		assertEquals(12, result.getFrequency());
	}

	@Test
	void eachColumnGetsItsResultOrItsError() throws MLException {
		ArrayList<String> rows = new ArrayList<>();
		for (int i = 0; i < 7; i++) {
			rows.add((MONDAY + i * HOUR) + "," + (5 + i) + "," + (3 + (i % 2)));
		}
		ForecastParameters parameters = new ForecastParameters(new JSONObject().put("forecast", "3"));
		JSONArray ensemble = new ForecastHandler().forecast(new TimeSeriesData(rows), parameters).toJSON();
		// setForecastModels changes the same parameters object, so this call runs after the
		// ensemble result has been built.
		JSONArray stl = new ForecastHandler().forecast(new TimeSeriesData(rows),
				parameters.setForecastModels(new ForecastModel[] { ForecastModel.STL_MODELS, ForecastModel.ENSEMBLE_MODEL }))
				.toJSON();

		assertEquals(3, ensemble.getJSONObject(0).getJSONObject("1").getJSONObject("forecast").length());
		assertEquals(3, ensemble.getJSONObject(1).getJSONObject("2").getJSONObject("forecast").length());
		// STL fails on column 1, which gets the error message in place of a result object, while
		// column 2 still receives its 3 forecast points.
		assertEquals(" STL model inappropriate when series is non-seasonal ! ", stl.getJSONObject(0).getString("1"));
		assertEquals(3, stl.getJSONObject(1).getJSONObject("2").getJSONObject("forecast").length());
	}

	@Test
	void holidaysAloneSkipTheWeekendAndKeepEveryOtherHour() throws MLException {
		// Monday 00:00 to Friday 21:00; the forecast goes on from Friday 22:00.
		int n = 4 * 24 + 22;
		// The values repeat every 24 hours, and Saturday and Sunday are the holidays.
		Forecast result = forecast(stamps(n), values(n, i -> 10 + i % 24), ForecastModel.NONSEASONAL_MODEL, null,
				"saturday,sunday", UTC, null, false);

		long nextMonday = MONDAY + 7 * 24 * HOUR;
		// Friday 22:00 and 23:00 come first; every weekend hour is skipped, and the forecast goes
		// on from Monday 00:00 to 03:00 of the next week.
		assertEquals(List.of(MONDAY + n * HOUR, MONDAY + (n + 1) * HOUR, nextMonday, nextMonday + HOUR,
				nextMonday + 2 * HOUR, nextMonday + 3 * HOUR), forecastStamps(result));
	}

	@Test
	void businessHoursKeepStampsWithinThem() throws MLException {
		// Nine stamps a day, from 09:00 to 17:00 on five weekdays, giving 45 in all.
		ArrayList<Long> stamps = new ArrayList<>();
		for (int day = 0; day < 5; day++) {
			for (int hour = 9; hour <= 17; hour++) {
				stamps.add(MONDAY + (day * 24 + hour) * HOUR);
			}
		}
		// The values repeat every 9 stamps, which is once per business day.
		Forecast result = forecast(stamps, values(45, i -> 20 + i % 9), ForecastModel.NONSEASONAL_MODEL, null,
				"saturday,sunday", UTC, "0900-1700", false);

		// All six forecast points must land between 09:00 and 17:00 and not on a Saturday.
		assertEquals(6, result.getForecast().length());
		for (long stamp : forecastStamps(result)) {
			int hour = Instant.ofEpochMilli(stamp).atZone(UTC).getHour();
			assertTrue(hour >= 9 && hour <= 17);
			assertTrue(Instant.ofEpochMilli(stamp).atZone(UTC).getDayOfWeek() != DayOfWeek.SATURDAY);
		}
	}

	@Test
	void businessHoursAcrossMidnightAndSchedulesThatNoStampMeets() {
		ArrayList<Double> seasonal = values(96, i -> 50 + 10 * Math.sin(2 * Math.PI * i / 12) + 0.1 * i);
		String everyDay = "monday,tuesday,wednesday,thursday,friday,saturday,sunday";
		// The whole loop must finish within 30 seconds, so a schedule that no timestamp can meet
		// has to end in an exception and not in a long search.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
			for (STLModel stlModel : new STLModel[] { STLModel.ADDITIVE, STLModel.MULTIPLICATIVE, null }) {
				// null: a constant series, forecast by its mean
				ArrayList<Double> series = stlModel == null ? values(96, i -> 5) : seasonal;
				ForecastModel model = stlModel == null ? ForecastModel.NONSEASONAL_MODEL : ForecastModel.STL_MODELS;

				// The business hours 22:00 to 06:00 run across midnight, so the accepted hours are
				// 22, 23 and 0 to 6.
				Forecast result = forecast(stamps(96), series, model, stlModel, null, UTC, "2200-0600", false);
				assertEquals(6, result.getForecast().length());
				for (long stamp : forecastStamps(result)) {
					int hour = Instant.ofEpochMilli(stamp).atZone(UTC).getHour();
					assertTrue(hour >= 22 || hour <= 6, stlModel + " " + hour);
				}
				// With every weekday declared a holiday no forecast timestamp exists, and an
				// MLException is expected.
				assertThrows(MLException.class, () -> forecast(stamps(96), series, model, stlModel, everyDay, UTC, null, false));
			}
		});
	}

	@Test
	void suppressNegativesTurnsNegativeForecastsIntoZero() throws MLException {
		Forecast result = forecast(stamps(10), values(10, i -> 12 - 2 * i), ForecastModel.NONSEASONAL_MODEL, null, null,
				null, null, true);

		assertEquals(0, result.getForecast().getDouble(String.valueOf(MONDAY + 10 * HOUR)), 1e-9);
		for (String stamp : result.getForecast().keySet()) {
			assertTrue(result.getForecast().getDouble(stamp) >= 0);
		}
	}

	@Test
	void fillsMissingValuesAndStampsUpToALimit() throws MLException {
		ArrayList<Long> stamps = stamps(12);
		ArrayList<Double> series = values(12, i -> 4.0 * i);
		// Removing index 7 from both lists leaves a one-hour gap in the timestamps, and index 3
		// then holds a missing value.
		stamps.remove(7);
		series.remove(7);
		series.set(3, null);
		Forecast result = forecast(stamps, series, ForecastModel.NONSEASONAL_MODEL, null, null, null, null, false);

		double[] estimate = (double[]) result.getEstimates().get("estimate");
		// 18 values means the missing hour was filled back in, giving 12 points, before the 6
		// forecast points were added.
		assertEquals(12 + 6, estimate.length);
		assertEquals(48, result.getForecast().getDouble(String.valueOf(MONDAY + 12 * HOUR)), 1e-6);

		ArrayList<Double> sparse = values(10, i -> i);
		// Five of the ten values are missing, which is too many to fill, so the request is refused
		// with BAD_REQUEST.
		for (int i : new int[] { 1, 2, 4, 5, 7 }) {
			sparse.set(i, null);
		}
		MLException e = assertThrows(MLException.class,
				() -> forecast(stamps(10), sparse, ForecastModel.NONSEASONAL_MODEL, null, null, null, null, false));
		assertEquals(StatusCode.BAD_REQUEST, e.getStatusCode());
	}

	@Test
	void singleSeriesApiForecastsWithFoundOrGivenInterval() throws MLException {
		ArrayList<Long> stamps = stamps(48);
		ArrayList<Double> series = values(48, ForecastHandlerTest::seasonal);

		// Without an interval, the hourly step is found from the timestamps, so the forecast
		// continues from hour 48.
		Forecast found = new ForecastHandler().forecast(stamps, series, 4);
		// A given interval of 2 hours takes the place of the hourly step in the data, so the
		// forecast points are spaced 2 hours apart.
		Forecast given = new ForecastHandler().forecast(stamps, series, 2 * HOUR, 4);

		assertEquals(List.of(MONDAY + 48 * HOUR, MONDAY + 49 * HOUR, MONDAY + 50 * HOUR, MONDAY + 51 * HOUR),
				forecastStamps(found));
		List<Long> givenStamps = forecastStamps(given);
		assertEquals(4, givenStamps.size());
		for (int i = 1; i < 4; i++) {
			assertEquals(2 * HOUR, givenStamps.get(i) - givenStamps.get(i - 1));
		}
	}
}
