package com.norvatia.ml.timeseries.ets.optimization;

import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.timeseries.ets.ETSParameters.ComponentType;
import com.norvatia.ml.timeseries.ets.ExponentialSmoothing;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.stream.IntStream;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.exception.TooManyEvaluationsException;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.NelderMeadSimplex;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.SimplexOptimizer;

/**
 * Finds the level, trend and seasonal smoothing coefficients that minimise the in-sample mean
 * squared error of the ETS recursion, by the Nelder-Mead simplex search started from
 * ETSParameters' defaults.
 */
public class NelderMeadOptimizer {

	/**
	 * Reaching this cap ends the search with the best point seen rather than failing the call.
	 */
	private static final int MAX_EVALUATIONS = 2000;

	/**
	 * Searches all three coefficients.
	 */
	public Coefficients optimize(double[] series, int frequency, ComponentType trendType, ComponentType seasonType)
			throws MLException {
		// Both flags true, so the simplex is three-dimensional.
		return optimize(series, frequency, trendType, seasonType, true, true);
	}

	/**
	 * Searches the level coefficient, and the trend and seasonal ones when asked; a coefficient not
	 * searched is held at 0. A point outside the bounds, or with a non-finite error, counts as worst.
	 */
	protected Coefficients optimize(double[] series, int frequency, ComponentType trendType, ComponentType seasonType,
			boolean searchTrend, boolean searchSeason) throws MLException {

		ExponentialSmoothing exponentialSmoothing = new ExponentialSmoothing();

		// Order is level, trend, seasonal. The start point and every search point hold only the
		// searched ones, in that order; level and seasonal searched gives a two-dimensional point.
		boolean[] searched = { true, searchTrend, searchSeason };
		double[] defaults = { ETSParameters.LEVEL_SMOOTHING_COEFFICIENT_DEFAULT,
				ETSParameters.TREND_SMOOTHING_COEFFICIENT_DEFAULT,
				ETSParameters.SEASONAL_SMOOTHING_COEFFICIENT_DEFAULT };
		double[] start = IntStream.range(0, 3).filter(i -> searched[i]).mapToDouble(i -> defaults[i]).toArray();

		// Every failure maps to Double.MAX_VALUE, so the simplex treats the point as worst and
		// moves away instead of the whole search aborting on one bad point.
		MultivariateFunction meanSquaredError = point -> {
			Coefficients coefficients = toCoefficients(point, searched);
			if (!coefficients.isWithinBounds()) {
				return Double.MAX_VALUE;
			}
			try {
				double error = PerformanceIndicators.computeMSE(series, exponentialSmoothing.forecastByETS(series,
						frequency, 0, coefficients.levelSmoothingCoefficient, coefficients.trendSmoothingCoefficient,
						coefficients.seasonalSmoothingCoefficient, 1, -1, -1, null, trendType, seasonType));
				return Double.isFinite(error) ? error : Double.MAX_VALUE;
			} catch (MLException e) {
				return Double.MAX_VALUE;
			}
		};

		// The best point seen is kept here, so the result is never worse than the start point,
		// whether or not the search converges.
		double[] best = start.clone();
		double[] bestError = { meanSquaredError.value(start) };

		// Every evaluation the optimizer makes passes through here and updates best; the point the
		// optimizer itself returns is not used.
		ObjectiveFunction objective = new ObjectiveFunction(point -> {
			double error = meanSquaredError.value(point);
			if (error < bestError[0]) {
				bestError[0] = error;
				// The values are copied into best, whose length always matches: every point has
				// start.length entries.
				System.arraycopy(point, 0, best, 0, point.length);
			}
			return error;
		});

		try {
			// Relative 1e-10 and absolute 1e-12 thresholds for convergence; the first simplex has
			// sides of 0.1 around the start.
			new SimplexOptimizer(1e-10, 1e-12).optimize(new MaxEval(MAX_EVALUATIONS), objective, GoalType.MINIMIZE,
					new InitialGuess(start), new NelderMeadSimplex(start.length, 0.1));
		} catch (TooManyEvaluationsException e) {
			// The best point seen so far is kept.
		}

		// Coefficients not searched come back as 0.
		return toCoefficients(best, searched);
	}

	/**
	 * The searched values in order; a coefficient not searched is 0.
	 */
	private static Coefficients toCoefficients(double[] point, boolean[] searched) {
		double[] coefficients = new double[3];
		// j advances only on searched slots. With searched {true, false, true} and point {0.3,
		// 0.1}, the result is level 0.3, trend 0, seasonal 0.1.
		for (int i = 0, j = 0; i < 3; i++) {
			if (searched[i]) {
				coefficients[i] = point[j++];
			}
		}
		return new Coefficients(coefficients[0], coefficients[1], coefficients[2]);
	}

	/**
	 * The smoothing coefficients found by the search.
	 */
	public static class Coefficients {

		private final double levelSmoothingCoefficient;
		private final double trendSmoothingCoefficient;
		private final double seasonalSmoothingCoefficient;

		Coefficients(double levelSmoothingCoefficient, double trendSmoothingCoefficient,
				double seasonalSmoothingCoefficient) {
			this.levelSmoothingCoefficient = levelSmoothingCoefficient;
			this.trendSmoothingCoefficient = trendSmoothingCoefficient;
			this.seasonalSmoothingCoefficient = seasonalSmoothingCoefficient;
		}

		/**
		 * Level within (0, 1), trend and seasonal within [0, 1], as ETSParameters accepts them.
		 */
		private boolean isWithinBounds() {
			// A level of exactly 0 or 1 is out of bounds. A held coefficient of 0 passes, since
			// trend and seasonal include 0.
			return levelSmoothingCoefficient > 0 && levelSmoothingCoefficient < 1
					&& trendSmoothingCoefficient >= 0 && trendSmoothingCoefficient <= 1
					&& seasonalSmoothingCoefficient >= 0 && seasonalSmoothingCoefficient <= 1;
		}

		public double getLevelSmoothingCoefficient() {
			return levelSmoothingCoefficient;
		}

		public double getTrendSmoothingCoefficient() {
			return trendSmoothingCoefficient;
		}

		public double getSeasonalSmoothingCoefficient() {
			return seasonalSmoothingCoefficient;
		}
	}
}
