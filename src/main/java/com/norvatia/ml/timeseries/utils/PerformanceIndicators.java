/*
 * Scores a fitted estimate against actual values and sizes forecast margins. The constructor
 * treats the first timeSeries.length entries of estimate as fitted values and any extra entries as
 * forecasts. It computes error measures, a LEPS score from two fitted normal distributions, and a
 * likelihood that feeds AICc and BIC. It also builds margins for each confidence level and stores
 * everything in fields for the getters. Static helpers compute RMSE, MSE, R² and adjusted R² on
 * their own, without an instance.
 */
package com.norvatia.ml.timeseries.utils;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.linear.MatrixUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PerformanceIndicators {

	public static enum ForecastQuality {

		POOR, ACCEPTABLE, GOOD
	};

	// confidence level (percent) -> z multiplier
	private static final Map<Double, Double> INTERVAL_MULTIPLIERS = new HashMap<Double, Double>() {

		private static final long serialVersionUID = 1L;

		{
			put(70.0, 1.04);
			put(75.0, 1.15);
			put(80.0, 1.28);
			put(85.0, 1.44);
			put(90.0, 1.64);
			put(95.0, 1.96);
			put(99.0, 2.58);
		}
	};

	private int instants = 0;

	// Accuracy
	private double rmse = Double.POSITIVE_INFINITY;
	private double mapd = Double.POSITIVE_INFINITY;
	private double wmapd = Double.POSITIVE_INFINITY;
	private double leps = 1;

	// Information criteria

	private double aicc = Double.POSITIVE_INFINITY;
	private double bic = Double.POSITIVE_INFINITY;

	// Forecast Margins

	private JSONObject confidenceMargins = null;
	private JSONObject predictionMargins = null;

	public PerformanceIndicators(double[] timeSeries, double[] estimate, boolean seasonalModel, int frequency,
			int modelParameters) throws MLException {

		// Estimate may be longer: with 10 actuals and 13 estimates, the last 3 estimates become
		// forecasts whose margins are built below.
		if (estimate.length < timeSeries.length) {

			throw new MLException("estimate length should be at least that of timeSeries", null);
		}

		this.instants = timeSeries.length;

		this.rmse = 0;
		this.mapd = 0;
		this.wmapd = 0;

		double error = 0;
		double sumOfActuals = 0;
		double likelihood = 1;

		BasicStatistics timeSeriesStatistics = new BasicStatistics(timeSeries);
		// Only the fitted part of the estimate is summarised, so forecast entries do not shift its
		// mean or deviation.
		BasicStatistics estimateStatistics = new BasicStatistics(Arrays.copyOf(estimate, instants));

		// A flat actual series or a flat fitted series skips both normal distributions, since
		// NormalDistribution rejects a standard deviation that is not strictly positive.
		boolean zeroVariance = timeSeriesStatistics.isZeroVariance() ? true : estimateStatistics.isZeroVariance();

		NormalDistribution timeSeriesDistribution = null;
		NormalDistribution estimateDistribution = null;
		if (!zeroVariance) {

			timeSeriesDistribution = new NormalDistribution(timeSeriesStatistics.getMean(),
					timeSeriesStatistics.getStandardDeviation());

			estimateDistribution = new NormalDistribution(estimateStatistics.getMean(),
					estimateStatistics.getStandardDeviation());
		}

		double actualsMean = timeSeriesStatistics.getMean();
		double estimateStdev = estimateStatistics.getStandardDeviation();
		double sumOfSquaredDeviations = 0;

		for (int eachInstant = 0; eachInstant < this.instants; eachInstant++) {

			sumOfActuals += timeSeries[eachInstant];

			// Worked case: actuals [10, 20] and estimates [12, 18] give errors 2 and −2, so RMSE =
			// √((4+4)/2) = 2, MAPD = (0.2+0.1)/2·100 = 15 and WMAPD = 4/30·100 ≈ 13.33; a zero
			// actual makes the MAPD term infinite or NaN, which becomes 99999 after the loop.
			error = estimate[eachInstant] - timeSeries[eachInstant];

			// sum of squared deviations of actuals, used for prediction margins
			sumOfSquaredDeviations += Math.pow(timeSeries[eachInstant] - actualsMean, 2);

			// rmse
			this.rmse += error * error;

			// Mapd
			this.mapd += Math.abs(error) / timeSeries[eachInstant];

			// WMapd
			this.wmapd += Math.abs(error);

			// Leps

			if (!zeroVariance) {

				// Each term is the gap between the actual's percentile under the actuals'
				// distribution and the estimate's percentile under the estimates' distribution, so
				// every term and the later average lie between 0 and 1.
				this.leps += Math.abs(timeSeriesDistribution.cumulativeProbability(timeSeries[eachInstant])
						- estimateDistribution.cumulativeProbability(estimate[eachInstant]));

			}

			// Same test as !zeroVariance, so both distributions exist here.
			if (!timeSeriesStatistics.isZeroVariance() && !estimateStatistics.isZeroVariance()) {

				// Multiplies in, per instant, the chance that a draw from the actuals'
				// distribution falls within one estimate standard deviation of the estimate; over
				// many instants the product can underflow to 0, making the log infinite, and that
				// case becomes 99999 below.
				likelihood *= timeSeriesDistribution.probability(estimate[eachInstant] - estimateStdev, // assert
																										// confidence
																										// level of
																										// 68(68% of all
																										// normal
																										// distribution
																										// lies between
																										// +-1 SD from
																										// mean)
						estimate[eachInstant] + estimateStdev);
			}
		}

		// Read before the square root below, while rmse still holds the summed squared errors; the
		// prediction margins use this MSE.
		double mse = this.rmse / this.instants;

		this.rmse = Math.sqrt(this.rmse / this.instants);
		this.mapd = (this.mapd / this.instants) * 100;
		this.wmapd = (this.wmapd / sumOfActuals) * 100;

		// if NAN / Infinity is encountered , just replace with high numbers

		if (!Double.isFinite(this.rmse)) {
			this.rmse = 99999;
		}
		if (!Double.isFinite(this.mapd)) {
			this.mapd = 99999;
		}

		if (!Double.isFinite(this.wmapd)) {
			this.wmapd = 99999;
		}

		// leps starts at 1, which stays with zero variance, so accuracy reads 0; otherwise that 1
		// is taken out before averaging.
		if (!zeroVariance) {

			this.leps = (this.leps - 1) / this.instants;
		}

		// information Criterion

		if (!timeSeriesStatistics.isZeroVariance()) {

			// The correction term is divided in floating point; when instants equals
			// modelParameters + 1 it is infinite and replaced below.
			this.aicc = 2 * (modelParameters - Math.log(likelihood))
					+ 2.0 * (modelParameters * (modelParameters + 1)) / (this.instants - modelParameters - 1);

			// With 3 parameters and 20 instants the penalty term is 3·ln 20 ≈ 8.99.
			this.bic = modelParameters * Math.log(this.instants) - 2 * Math.log(likelihood);

			// if NAN / Infinity is encountered , just replace with high numbers

			if (!Double.isFinite(this.aicc)) {
				this.aicc = 99999;
			}
			if (!Double.isFinite(this.bic)) {
				this.bic = 99999;
			}
		} else {

			this.aicc = 99999;
			this.bic = 99999;
		}

		// Zero when estimate has no forecast entries, which leaves every prediction margin an
		// empty array.
		int forecastPoints = estimate.length - this.instants;
		// Confidence margins use one value for all horizons: an estimate deviation of 4 over 16
		// instants gives 4/√16 = 1, so 1.96 at the 95.0 level.
		double normalizedStdev = estimateStdev / Math.sqrt(this.instants);
		double predictionStdev[] = new double[forecastPoints];

		double stdErrorFactor = 0;

		// With zero variance predictionStdev stays all zeros, so every prediction margin is 0.
		if (!zeroVariance) {

			for (int eachPrediction = 0; eachPrediction < forecastPoints; eachPrediction++) {

				// Squared distance of the forecast from the actuals' mean relative to their summed
				// squared deviations, so forecasts far from the mean get wider margins.
				stdErrorFactor = (Math.pow((estimate[this.instants + eachPrediction] - actualsMean), 2)) / sumOfSquaredDeviations;

				// Each step ahead adds one MSE: with mse 4 and a factor of 0, steps 0, 1 and 2
				// give deviations 2, √8 and √12.
				predictionStdev[eachPrediction] = Math.sqrt(mse * (1 + eachPrediction + stdErrorFactor));

			}
		}

		this.confidenceMargins = new JSONObject();
		this.predictionMargins = new JSONObject();

		// Keys become strings such as "95.0"; each prediction entry is an array holding one
		// rounded margin per forecast step.
		for (Double eachConfidenceLevel : INTERVAL_MULTIPLIERS.keySet())
		{

			this.confidenceMargins.put(String.valueOf(eachConfidenceLevel),
					MathUtils.twoDecimalFormat(normalizedStdev * INTERVAL_MULTIPLIERS.get(eachConfidenceLevel)));

			this.predictionMargins.put(String.valueOf(eachConfidenceLevel),
					new JSONArray(MatrixUtils.createRealVector(predictionStdev)
							.mapMultiply(INTERVAL_MULTIPLIERS.get(eachConfidenceLevel))
							.mapToSelf(value -> MathUtils.twoDecimalFormat(value)).toArray()));
		}
	}

	// RMSE
	public double getRMSE() {

		return this.rmse;
	}

	// MAPD
	public double getMAPD() {

		return this.mapd;
	}

	// MAPDBased Accuracy
	public double getMAPDBasedAccuracy() {

		// Uses the absolute value, so MAPD 15 and MAPD 185 both give 85.
		return (Math.abs(100 - this.mapd));
	}

	// WMAPD
	public double getWMAPD() {

		return this.wmapd;
	}

	// WMAPDBased Accuracy
	public double getWMAPDBasedAccuracy() {

		return (Math.abs(100 - this.wmapd));
	}

	// LEPS
	public double getLEPS() {

		return this.leps;
	}

	// LEPSBased Accuracy
	public double getLEPSBasedAccuracy() {

		// With zero variance LEPS keeps its starting 1, so this returns 0.
		return ((1 - this.leps) * 100);
	}

	// AICc and BIC
	public double getAICc() {

		return this.aicc;
	}

	public double getBIC() {

		return this.bic;
	}

	// Forecast Margins
	public JSONObject getConfidenceMargins() {
		return this.confidenceMargins;
	}

	public JSONObject getPredictionMargins() {
		return this.predictionMargins;
	}

	// Forecast Quality

	public ForecastQuality getForecastQuality() {

		// Below 30 is POOR, 30 up to below 80 ACCEPTABLE, 80 and above GOOD; LEPS 0.1 gives 90 and
		// so GOOD.
		double lepsBasedAccuracy = getLEPSBasedAccuracy();
		if (lepsBasedAccuracy < 30) {

			return ForecastQuality.POOR;
		} else if (lepsBasedAccuracy < 80) {

			return ForecastQuality.ACCEPTABLE;
		} else {

			return ForecastQuality.GOOD;
		}
	}

	public static final double computeRMSE(double[] timeSeries, double[] estimate) throws MLException {
		// checking for common faults

		TimeSeriesUtils.checkTotalInstants(timeSeries, estimate);

		int seriesInstants = timeSeries.length;

		double mse = 0;
		for (int eachInstant = 0; eachInstant < seriesInstants; eachInstant++) {

			mse += Math.pow(estimate[eachInstant] - timeSeries[eachInstant], 2);
		}

		// Same summed squares as computeMSE, followed by the square root.
		return Math.sqrt(mse / seriesInstants);
	}

	public static final double computeMSE(double timeSeries[], double estimate[]) throws MLException {

		// checking for common faults
		TimeSeriesUtils.checkTotalInstants(timeSeries, estimate);

		int seriesInstants = timeSeries.length;

		double mse = 0;
		for (int eachInstant = 0; eachInstant < seriesInstants; eachInstant++) {

			mse += Math.pow(estimate[eachInstant] - timeSeries[eachInstant], 2);
		}

		return mse / seriesInstants;
	}

	public static final double computeAdjustedRSquared(double timeSeries[], double estimate[], int parameters)
			throws MLException {

		double rSquared = computeRSquared(timeSeries, estimate);

		int seriesInstants = timeSeries.length;

		// Example: 10 instants, 2 parameters and R² 0.8 give 1 − 9·0.2/7 ≈ 0.743.
		return (1 - ((seriesInstants - 1) * (1 - rSquared)) / (seriesInstants - parameters - 1));
	}

	public static final double computeRSquared(double timeSeries[], double estimate[]) throws MLException {

		// checking for common faults
		TimeSeriesUtils.checkTotalInstants(timeSeries, estimate);

		int seriesInstants = timeSeries.length;

		double sse = 0;
		double sst = 0;
		BasicStatistics basicStatistics = new BasicStatistics(timeSeries);

		// A flat actual series has zero total variation, so positive infinity is returned in place
		// of dividing by zero.
		if (basicStatistics.isZeroVariance()) {

			return Double.POSITIVE_INFINITY;
		}
		double baseLineMean = basicStatistics.getMean();

		for (int eachInstant = 0; eachInstant < seriesInstants; eachInstant++) {

			sse += Math.pow(estimate[eachInstant] - timeSeries[eachInstant], 2);
			sst += Math.pow(timeSeries[eachInstant] - baseLineMean, 2);
		}

		// A fit worse than the plain mean makes SSE exceed SST and the result negative.
		return 1 - (sse / sst);
	}
}
