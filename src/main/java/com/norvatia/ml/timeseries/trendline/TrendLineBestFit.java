/*
 * Fits each requested trend-line model to the series, scores it by adjusted R squared and returns
 * the best one as a ModelSeries. bestFitModel drives the loop and fit chooses the shape. The
 * shapes are a simple regression on plain or log-transformed axes, a quadratic ordinary least
 * squares, or spectralModel, which joins the strongest cycle of the detrended spectrum to a linear
 * slope. Each ModelSeries carries its parameter count, which the adjusted R squared uses to weigh
 * the fit against the number of parameters.
 */
package com.norvatia.ml.timeseries.trendline;

import com.norvatia.ml.timeseries.spectralanalysis.FourierTransform;
import com.norvatia.ml.timeseries.spectralanalysis.FrequencyDomainOperations;
import com.norvatia.ml.timeseries.trendline.TrendLineParameters.TrendLineModel;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.DoubleStream;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;
import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Fits trend lines to a series and keeps the one with the highest adjusted R squared.
 */
public class TrendLineBestFit {

	/**
	 * A model whose fit fails or is not finite is passed over; when none is left, MLException.
	 */
	public ModelSeries bestFitModel(double[] time, double[] series, TrendLineModel[] models) throws MLException {

		// The null check below, not this starting value, is what lets the first model in, even
		// when its score is NaN.
		ModelSeries bestModel = null;
		double bestAdjustedRSquared = Double.NEGATIVE_INFINITY;

		for (TrendLineModel eachModel : models) {

			ModelSeries model;
			double[] estimate;
			try {
				model = fit(time, series, eachModel);
				// predict(0) gives the fit at the given times only, so the estimate has the
				// series' length for the point-by-point comparison.
				estimate = model.predict(0);
			} catch (MLException | RuntimeException e) {
				continue;
			}

			// LOGARITHMIC and POWER take Math.log of time, which is -Infinity at 0 and NaN below
			// it, so such fits can come out non-finite and are dropped here.
			if (!DoubleStream.of(estimate).allMatch(Double::isFinite)) {
				continue;
			}

			// POLYNOMIAL passes 3 and SPECTRAL passes 4, against 2 for the others, so the richer
			// models need a better fit to win.
			double adjustedRSquared = PerformanceIndicators.computeAdjustedRSquared(series, estimate,
					model.getEstimatedParametersCount());

			// A NaN score never compares greater, and ties keep the earlier model, so the order of
			// the models array decides equal cases.
			if (bestModel == null || adjustedRSquared > bestAdjustedRSquared) {
				bestModel = model;
				bestAdjustedRSquared = adjustedRSquared;
			}
		}

		// An empty models array also ends here.
		if (bestModel == null) {
			throw new MLException(" No trend line fits the series ! ", null);
		}
		return bestModel;
	}

	private ModelSeries fit(double[] time, double[] series, TrendLineModel model) throws MLException {

		switch (model) {

		case LINEAR: {
			double[] line = regression(time, series);
			// line[0] is the intercept and line[1] the slope.
			return new ModelSeries(time, x -> line[0] + line[1] * x, 2);
		}
		case LOGARITHMIC: {
			double[] line = regression(DoubleStream.of(time).map(Math::log).toArray(), series);
			return new ModelSeries(time, x -> line[0] + line[1] * Math.log(x), 2);
		}
		case EXPONENTIAL: {
			// Regressing ln(series) on time gives y = e^a * e^(b*x); a series that doubles each
			// step gives b = ln 2, about 0.693.
			double[] line = regression(time, TimeSeriesUtils.findLog(series));
			return new ModelSeries(time, x -> Math.exp(line[0]) * Math.exp(line[1] * x), 2);
		}
		case POWER: {
			// A log-log regression gives y = e^a * x^b.
			double[] line = regression(DoubleStream.of(time).map(Math::log).toArray(), TimeSeriesUtils.findLog(series));
			return new ModelSeries(time, x -> Math.exp(line[0]) * Math.pow(x, line[1]), 2);
		}
		case POLYNOMIAL: {
			double[][] regressors = new double[time.length][];
			for (int i = 0; i < time.length; i++) {
				// Only time and time squared are given: OLSMultipleLinearRegression adds the
				// intercept itself, so b holds three values, b0, b1 and b2.
				regressors[i] = new double[] { time[i], time[i] * time[i] };
			}
			OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();
			regression.newSampleData(series, regressors);
			double[] b = regression.estimateRegressionParameters();
			return new ModelSeries(time, x -> b[0] + b[1] * x + b[2] * x * x, 3);
		}
		case SPECTRAL:
			return spectralModel(time, series);

		default:
			throw new MLException(" Unsupported trend line model: " + model, null);
		}
	}

	/**
	 * The series' linear trend plus its strongest cycle: the DC and strongest harmonic of the
	 * detrended spectrum, with the regression slope added back.
	 */
	private ModelSeries spectralModel(double[] time, double[] series) throws MLException {

		FourierTransform fourierTransform = new FourierTransform(series, true);
		double slope = TimeSeriesUtils.simpleRegression(series)[1];
		int seriesDuration = series.length;
		double start = time[0];

		// Harmonics hold the DC bin first, then the other bins by decreasing power.
		Map<Integer, Complex> harmonics = fourierTransform.getHarmonics();
		Map<Integer, Complex> strongest = new HashMap<>();
		// Only the first non-DC entry is kept, which by that ordering is the strongest cycle.
		harmonics.entrySet().stream().filter(harmonic -> harmonic.getKey() != 0).findFirst()
				.ifPresent(harmonic -> strongest.put(harmonic.getKey(), harmonic.getValue()));
		// The DC bin is added back when present, so the model keeps the level of the detrended
		// series.
		if (harmonics.containsKey(0)) {
			strongest.put(0, harmonics.get(0));
		}

		return new ModelSeries(time, x -> {
			// x is turned into a 0-based offset from the first time; with times 1..N, x = 5 gives
			// t = 4. The inverse transform repeats every N steps, so forecasts keep the cycle.
			int t = (int) Math.round(x - start);
			// The trend returns as the slope times the 1-based position; a slope of 2 at t = 4
			// adds 10.
			return FrequencyDomainOperations.inverseTransform(strongest, seriesDuration, t) + slope * (t + 1);
		}, 4);
	}

	private static double[] regression(double[] x, double[] y) {
		// With fewer than two points SimpleRegression gives NaN, which the finiteness check then
		// drops.
		SimpleRegression regression = new SimpleRegression(true);
		for (int i = 0; i < x.length; i++) {
			regression.addData(x[i], y[i]);
		}
		return new double[] { regression.getIntercept(), regression.getSlope() };
	}
}
