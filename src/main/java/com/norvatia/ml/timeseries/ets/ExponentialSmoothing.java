/*
 * Fits exponential smoothing models to a univariate series and forecasts past its end. bestFitETS
 * runs fitUsingESModel once for each model on the parameters. Each run sets the trend type, season
 * type and damping on the shared ETSParameters, then calls one of four helpers that either
 * optimize the smoothing coefficients or take them from the parameters. Every helper ends in
 * forecastByETS, which runs the level, trend and season recursion. Each result is wrapped in
 * ETSFitDetails, which rounds and scores it, and the lowest RMSE wins. The parameters object is
 * changed during each fit, including a detected frequency, so later fits in the same call see
 * those changes.
 */
package com.norvatia.ml.timeseries.ets;

import static com.norvatia.ml.timeseries.ets.ETSParameters.SEASONAL_MODELS;
import static com.norvatia.ml.timeseries.utils.TimeSeriesUtils.simpleRegression;
import static com.norvatia.ml.wrapper.util.MathUtils.mean;
import static com.norvatia.ml.wrapper.util.MathUtils.twoDecimalFormat;

import com.norvatia.ml.timeseries.ets.ETSParameters.ComponentType;
import com.norvatia.ml.timeseries.ets.ETSParameters.ETSModel;
import com.norvatia.ml.timeseries.ets.optimization.NelderMeadOptimizer;
import com.norvatia.ml.timeseries.ets.optimization.NelderMeadOptimizer.Coefficients;
import com.norvatia.ml.timeseries.ets.optimization.OptimizeLevelAndSeasonalFactors;
import com.norvatia.ml.timeseries.ets.optimization.OptimizeLevelAndTrendFactors;
import com.norvatia.ml.timeseries.ets.optimization.OptimizeLevelFactor;
import com.norvatia.ml.timeseries.spectralanalysis.FourierTransform;
import com.norvatia.ml.timeseries.spectralanalysis.FrequencyValidation;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.DoubleStream;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/**
 * A univariate time series <code>estimation</code> forecasting algorithm
 * <p>
 * Returns the most appropriate model represented by the fitted most
 * {@link ETSModel} and the estimation data
 */
public class ExponentialSmoothing {

	/**
	 * Returns only the estimate array of the chosen fit. When bestFitETS returns null (no models,
	 * or no fit scoring below its RMSE ceiling), this call throws a NullPointerException.
	 */
	public double[] bestFitEstimate(
			double[] series, ETSParameters parameters, int forecastPoints) throws MLException {

		return bestFitETS(series, parameters, forecastPoints).getEstimate();
	}
	
	/**
	 * Fits the models in the order of the parameters' array and keeps the one with the lowest
	 * in-sample RMSE. The comparison is strict, so on a tie the earlier model is kept. A lone
	 * model is returned without being scored against anything.
	 */
	public ETSFitDetails bestFitETS(
			double[] series, ETSParameters parameters, int forecastPoints) throws MLException {
		
		ETSModel[] models = parameters.getModels();
		
		// Ceiling a fit's RMSE must be below to be kept; if every fit scores at or above it, null
		// is returned.
		double rmse = 99999;
		ETSFitDetails etsFitDetails = null, eachFitDetails = null;
		for (ETSModel eachModel : models) {
			
			eachFitDetails = fitUsingESModel(series, parameters, eachModel, forecastPoints);
			// With one model there is nothing to compare, so its fit is returned even if its RMSE
			// is above the ceiling.
			if (models.length == 1) {
				return eachFitDetails;
			}
			
			if (eachFitDetails != null) {
				if (rmse > eachFitDetails.getPerformanceIndicators().getRMSE()) {
					rmse = eachFitDetails.getPerformanceIndicators().getRMSE();
					etsFitDetails = eachFitDetails;
				}
			}
		}
		
		return etsFitDetails;
	}
	
	/**
	 * Sets the trend and season types on the shared parameters object before each fit, and the
	 * damping for the models with a trend. The object is reused across models, so each case sets
	 * them itself rather than relying on earlier values.
	 */
	private ETSFitDetails fitUsingESModel(
			double[] series, ETSParameters parameters, 
			ETSModel model, int forecastPoints) 
				throws MLException {
		
		// Starts from the configured value. For a seasonal model with 0 it becomes the detected
		// value even when that value is not stored. This local value is what ETSFitDetails scores
		// with, while the helpers read the frequency from the parameters.
		int frequency = parameters.getFrequency();
		// SEASONAL_MODELS membership controls both frequency detection here and seasonal scoring
		// in ETSFitDetails.
		boolean seasonalModel = SEASONAL_MODELS.contains(model);
		
		if (seasonalModel) {
			// A frequency of 0 on a seasonal model means it is detected from the series spectrum.
			// A detected value that is valid for the series is stored on the parameters, so this
			// fit and the seasonal fits after it run with it.
			if (frequency == 0) {
				frequency = new FourierTransform(series, false).getFundamentalFrequency();
				if (FrequencyValidation.isFrequencyValid(series, frequency)) {
					parameters.setFrequency(frequency);
				}
			}
		}
		
		// The int passed to ETSFitDetails is the hyperparameter count used in scoring. It is 1 for
		// simple smoothing, 2 for undamped Holt and simple seasonal, 3 for damped Holt and plain
		// Holt-Winters, and 4 for damped Holt-Winters.
		switch (model) {
		
		case SIMPLE_ES:  // Simple (or) Single Exponential Smoothing 
			
			// Additive types make forecastByETS use level + trend + season. anySimpleES holds
			// trend and season at zero, which leaves plain level smoothing.
			parameters
				.setTrendType(ComponentType.ADDITIVE)
				.setSeasonType(ComponentType.ADDITIVE);
			
			return new ETSFitDetails(series, anySimpleES(series, parameters, forecastPoints), frequency, 1, model);

		case HOLTS_ADDITIVE_DOUBLE_ES:  // Holt's Additive Double Exponential Smoothing
			
			// A damping of 1 leaves the trend unscaled: it is multiplied by 1 in the additive
			// recursion and raised to the power 1 in the multiplicative one.
			parameters
				.setTrendType(ComponentType.ADDITIVE)
				.setSeasonType(ComponentType.ADDITIVE)
				.setDampeningCoefficient(1d);
				
			return new ETSFitDetails(series, anyHoltsES(series, parameters, forecastPoints), frequency, 2, model);

		case HOLTS_MULTIPLICATIVE_DOUBLE_ES:  // Holt's Multiplicative Double Exponential Smoothing 
			
			parameters
				.setTrendType(ComponentType.MULTIPLICATIVE)
				.setSeasonType(ComponentType.ADDITIVE)
				.setDampeningCoefficient(1d);
			
			return new ETSFitDetails(series, anyHoltsES(series, parameters, forecastPoints), frequency, 2, model);

		case HOLTS_ADDITIVE_DAMPED_TREND_ES:  // Holt's Additive Dampened Double Exponential Smoothing 
			
			// With 0.7, the previous trend enters each level and trend update scaled by 0.7; for
			// example, an additive trend of 2 contributes 1.4.
			parameters
				.setTrendType(ComponentType.ADDITIVE)
				.setSeasonType(ComponentType.ADDITIVE)
				.setDampeningCoefficient(0.7d);
			
			return new ETSFitDetails(series, anyHoltsES(series, parameters, forecastPoints), frequency, 3, model);

		case HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES:  // Holt's Multiplicative Dampened Double Exponential Smoothing 
			
			parameters
				.setTrendType(ComponentType.MULTIPLICATIVE)
				.setSeasonType(ComponentType.ADDITIVE)
				.setDampeningCoefficient(0.7d);
			
			return new ETSFitDetails(series, anyHoltsES(series, parameters, forecastPoints), frequency, 3, model);

		case SIMPLE_ADDITIVE_SEASON_ES:  // Simple Additive Seasonal Exponential Smoothing
			
			// No damping is set here because anySeasonalES always passes 1 to forecastByETS.
			parameters
				.setTrendType(ComponentType.ADDITIVE)
				.setSeasonType(ComponentType.ADDITIVE);
			
			return new ETSFitDetails(series, anySeasonalES(series, parameters, forecastPoints), frequency, 2, model);

		case SIMPLE_MULTIPLICATIVE_SEASON_ES:  // Simple Multiplicative Seasonal Exponential Smoothing 
			
			parameters
				.setTrendType(ComponentType.ADDITIVE)
				.setSeasonType(ComponentType.MULTIPLICATIVE);
			
			return new ETSFitDetails(series, anySeasonalES(series, parameters, forecastPoints), frequency, 2, model);

		case HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES:  // Holt-Winters Additive Triple Exponential Smoothing 
			
			parameters
				.setTrendType(ComponentType.ADDITIVE)
				.setSeasonType(ComponentType.ADDITIVE)
				.setDampeningCoefficient(1d);
			
			return new ETSFitDetails(series, anyHoltWintersES(series, parameters, forecastPoints), frequency, 3, model);

		case HOLT_WINTERS_ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES:  // Holt-Winters Additive Multiplicative Triple Exponential Smoothing 
			
			parameters
				.setTrendType(ComponentType.ADDITIVE)
				.setSeasonType(ComponentType.MULTIPLICATIVE)
				.setDampeningCoefficient(1d);
			
			return new ETSFitDetails(series, anyHoltWintersES(series, parameters, forecastPoints), frequency, 3, model);

		case HOLT_WINTERS_MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES:  // Holt-Winters Multiplicative Additive Triple Exponential Smoothing 
			
			parameters
				.setTrendType(ComponentType.MULTIPLICATIVE)
				.setSeasonType(ComponentType.ADDITIVE)
				.setDampeningCoefficient(1d);
			
			return new ETSFitDetails(series, anyHoltWintersES(series, parameters, forecastPoints), frequency, 3, model);

		case HOLT_WINTERS_MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES:  // Holt-Winters Multiplicative Triple Exponential Smoothing 
			
			parameters
				.setTrendType(ComponentType.MULTIPLICATIVE)
				.setSeasonType(ComponentType.MULTIPLICATIVE)
				.setDampeningCoefficient(1d);
			
			return new ETSFitDetails(series, anyHoltWintersES(series, parameters, forecastPoints), frequency, 3, model);

		case HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES:  // Holt-Winters Additive Dampened Additive Triple Exponential Smoothing 
			
			parameters
				.setTrendType(ComponentType.ADDITIVE)
				.setSeasonType(ComponentType.ADDITIVE)
				.setDampeningCoefficient(0.7d);
			
			return new ETSFitDetails(series, anyHoltWintersES(series, parameters, forecastPoints), frequency, 4, model);

		case HOLT_WINTERS_ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES:  // Holt-Winters Additive Dampened Multiplicative Triple Exponential Smoothing 
			
			parameters
				.setTrendType(ComponentType.ADDITIVE)
				.setSeasonType(ComponentType.MULTIPLICATIVE)
				.setDampeningCoefficient(0.7d);
			
			return new ETSFitDetails(series, anyHoltWintersES(series, parameters, forecastPoints), frequency, 4, model);

		case HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES:  // Holt-Winters Multiplicative Dampened Additive Triple Exponential Smoothing 
			
			parameters
				.setTrendType(ComponentType.MULTIPLICATIVE)
				.setSeasonType(ComponentType.ADDITIVE)
				.setDampeningCoefficient(0.7d);
			
			return new ETSFitDetails(series, anyHoltWintersES(series, parameters, forecastPoints), frequency, 4, model);

		case HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES:  // Holt-Winters Multiplicative Dampened Multiplicative Triple Exponential Smoothing 
			
			parameters
				.setTrendType(ComponentType.MULTIPLICATIVE)
				.setSeasonType(ComponentType.MULTIPLICATIVE)
				.setDampeningCoefficient(0.7d);
			
			return new ETSFitDetails(series, anyHoltWintersES(series, parameters, forecastPoints), frequency, 4, model);

		// A model without its own case is fitted as additive Holt-Winters, keeping the types and
		// damping left by the previous fit, and is reported under that model.
		default: 
			
			return new ETSFitDetails(series, anyHoltWintersES(series, parameters, forecastPoints), frequency, 3, ETSModel.HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES);
		}
		
	}
	
	/**
	 * Passes frequency, trend coefficient, seasonal coefficient and trend starter as 0, with
	 * damping 1, so trend and seasonality stay 0 and each estimate is the level alone. Example:
	 * coefficient 0.5, level starter 10, first observation 12 gives level[1] = 0.5*12 + 0.5*10 =
	 * 11, so estimate[1] = 11.
	 */
	private double[] anySimpleES(double[] series, ETSParameters parameters, int forecastPoints) throws MLException {
		
		ComponentType trendType = parameters.getTrendType();
		ComponentType seasonType = parameters.getSeasonType();
		
		double levelSmoothingCoefficient = 0d;
		
		if (parameters.isOptimizeHyperparameters()) {
			// The optimizer is given frequency 0 and the configured types; only the level
			// coefficient is taken from its result.
			levelSmoothingCoefficient = new OptimizeLevelFactor().optimize(series, 0, trendType, seasonType).getLevelSmoothingCoefficient();
		} else {
			levelSmoothingCoefficient = parameters.getLevelSmoothingCoefficient();
		}
		
		// Frequency 0 here means supplied seasonal starters must be null or empty, otherwise
		// forecastByETS throws on the length check.
		return forecastByETS(
				series, 0, forecastPoints, 
				levelSmoothingCoefficient, 0d, 0d, 
				1, 
				parameters.getLevelStarter(), 0d, parameters.getSeasonalStarters(),
				trendType, seasonType);
	}

	/**
	 * Holt smoothing with no season: frequency 0, seasonal coefficient 0, and the recursion is
	 * always run with additive trend and season. A trend starter of -1 is estimated from a
	 * regression over the whole series. Damping comes from the value the caller set.
	 */
	private double[] anyHoltsES(double[] series, ETSParameters parameters, int forecastPoints) throws MLException {
		
		ComponentType trendType = parameters.getTrendType();
		ComponentType seasonType = parameters.getSeasonType();
		
		double levelSmoothingCoefficient = parameters.getLevelSmoothingCoefficient();
		double trendSmoothingCoefficient = parameters.getTrendSmoothingCoefficient();
		
		Coefficients coefficients = null;
		
		// When optimizing, both coefficients replace the configured ones; otherwise the configured
		// values are used unchanged.
		if (parameters.isOptimizeHyperparameters()) {
			
			coefficients = new OptimizeLevelAndTrendFactors().optimize(series, 0, trendType, seasonType);
			levelSmoothingCoefficient = coefficients.getLevelSmoothingCoefficient();
			trendSmoothingCoefficient = coefficients.getTrendSmoothingCoefficient();
		}
		
		return forecastByETS(
				series, 0, forecastPoints, 
				levelSmoothingCoefficient, trendSmoothingCoefficient, 0d,
				parameters.getDampeningCoefficient(),
				parameters.getLevelStarter(), parameters.getTrendStarter(), parameters.getSeasonalStarters(),
				ComponentType.ADDITIVE, ComponentType.ADDITIVE);
	}

	/**
	 * Passes a trend coefficient of 0 and damping of 1, so the additive trend stays at its starter
	 * for the whole run and the level drifts by that constant step. With a trend starter of -1 and
	 * a nonzero frequency, the starter comes from the first two periods, which needs frequency of
	 * at least 3 and at least two full periods.
	 */
	private double[] anySeasonalES(double[] series, ETSParameters parameters, int forecastPoints) throws MLException {
		
		ComponentType trendType = parameters.getTrendType();
		ComponentType seasonType = parameters.getSeasonType();
		
		double levelSmoothingCoefficient = parameters.getLevelSmoothingCoefficient();
		double seasonalSmoothingCoefficient = parameters.getSeasonalSmoothingCoefficient();
		
		Coefficients coefficients = null;
		
		if (parameters.isOptimizeHyperparameters()) {
			
			// Reads the frequency from the parameters, which fitUsingESModel may just have set
			// from spectral detection.
			coefficients = new OptimizeLevelAndSeasonalFactors().optimize(series, parameters.getFrequency(), trendType, seasonType);
			levelSmoothingCoefficient = coefficients.getLevelSmoothingCoefficient();
			seasonalSmoothingCoefficient = coefficients.getSeasonalSmoothingCoefficient();
		}
		
		return forecastByETS(
				series, parameters.getFrequency(), forecastPoints, 
				levelSmoothingCoefficient, 0.0d, seasonalSmoothingCoefficient, 
				1.0d,
				parameters.getLevelStarter(), parameters.getTrendStarter(), parameters.getSeasonalStarters(), 
				trendType, seasonType);
	}

	/**
	 * Full Holt-Winters: when optimizing, a Nelder-Mead search sets all three coefficients. Types
	 * and damping are whatever fitUsingESModel set on the parameters.
	 */
	private double[] anyHoltWintersES(double[] series, ETSParameters parameters, int forecastPoints) throws MLException {
		
		int frequency = parameters.getFrequency();
		
		ComponentType trendType = parameters.getTrendType();
		ComponentType seasonType = parameters.getSeasonType();
		
		double levelSmoothingCoefficient = parameters.getLevelSmoothingCoefficient();
		double trendSmoothingCoefficient = parameters.getTrendSmoothingCoefficient();
		double seasonalSmoothingCoefficient = parameters.getSeasonalSmoothingCoefficient();
		
		if (parameters.isOptimizeHyperparameters()) {
			
			Coefficients coefficients = new NelderMeadOptimizer().optimize(series, frequency, trendType, seasonType);
			levelSmoothingCoefficient = coefficients.getLevelSmoothingCoefficient();
			trendSmoothingCoefficient = coefficients.getTrendSmoothingCoefficient();
			seasonalSmoothingCoefficient = coefficients.getSeasonalSmoothingCoefficient();
		}
		
		return forecastByETS(
				series, frequency, forecastPoints, 
				levelSmoothingCoefficient, trendSmoothingCoefficient, seasonalSmoothingCoefficient, 
				parameters.getDampeningCoefficient(),
				parameters.getLevelStarter(), parameters.getTrendStarter(), parameters.getSeasonalStarters(), 
				trendType, seasonType);
	}
	
	/**
	 * One-step-ahead recursion over the series plus forecastPoints extra steps. For i below the
	 * series length, estimate[i] fits series[i] from observations up to i-1, and estimate[0] comes
	 * from the starters alone. Later entries are forecasts. Frequency 0 means no seasonal period.
	 */
	public double[] forecastByETS(
			double[] series, int frequency, int forecastPoints, 
			double levelSmoothingCoefficient, double trendSmoothingCoefficient, double seasonalSmoothingCoefficient, 
			double dampeningCoefficient,
			double levelStarter, double trendStarter, double[] seasonStarters,
			ComponentType trendType, ComponentType seasonType) throws MLException {
		
		int seriesLength = series.length;
		// With forecastPoints 0 the result covers only the in-sample fit.
		int totalLength = seriesLength + forecastPoints;
		
		// a starter of -1 means it is estimated from the series
		if (levelStarter == -1) {
			levelStarter = estimateLevelStarter(series);
		}
		
		// Without a season the trend starter is the regression result; with one it is the
		// seasonal-difference estimate, which throws for short series or frequencies below 3.
		if (trendStarter == -1) {
			trendStarter = frequency == 0 
							? estimateTrendStarter(series) 
							: estimateTrendStarter(series, frequency);
		}
		
		// Supplied starters must match the frequency exactly. Estimated ones for frequency 0 are a
		// single zero, which the copy below ignores because it copies frequency elements.
		if (seasonStarters != null) {
			if (seasonStarters.length != frequency) {
				throw new MLException("seasonStarters incompatible with given frequency", null);
			}
		} else {
			seasonStarters = estimateSeasonalStarters(series, frequency);
		}
		
		
		// All state arrays start at zero; seasonal slots past the first period are filled one
		// period ahead during the loop.
		double level[] = new double[totalLength];
		double trend[] = new double[totalLength];
		double seasonality[] = new double[totalLength];
		
		double estimate[] = new double[totalLength];
		double extendedSeries[] = new double[totalLength];
		
		// Holds the observations first, then the forecasts written back in the loop, so later
		// steps can read them as if observed.
		System.arraycopy(series, 0, extendedSeries, 0, seriesLength);
		
		level[0] = levelStarter;
		trend[0] = trendStarter;
		
		// Starters fill only the first period; with frequency 0 nothing is copied.
		System.arraycopy(seasonStarters, 0, seasonality, 0, frequency);
		
		// The first estimate uses only the starters, combined according to the component types.
		if (seasonType.equals(ComponentType.MULTIPLICATIVE)) {
			
			if (trendType.equals(ComponentType.MULTIPLICATIVE)) {
				estimate[0] = level[0] * trend[0] * seasonality[0];
			} else {
				estimate[0] = (level[0] + trend[0]) * seasonality[0];
			}
			 
		} else {
			
			if (trendType.equals(ComponentType.MULTIPLICATIVE)) {
				estimate[0] = level[0] + trend[0] + seasonality[0];
			} else {
				estimate[0] = level[0] + trend[0] + seasonality[0];
			}
		}
		
		// Each step updates level and trend from the observation at instant-1 and the previous
		// state, writes the seasonal factor one period ahead, then forms the estimate for this
		// instant.
		for (int instant = 1; instant < totalLength; instant++) {
			
			if (seasonType.equals(ComponentType.MULTIPLICATIVE)) {
				
				if (trendType.equals(ComponentType.MULTIPLICATIVE)) {
					
					// Multiplicative season divides the observation by its factor. Multiplicative
					// trend is a ratio, so the level is projected as level times trend to the
					// damping power; for example, level 100 with trend 1.1 and damping 1 projects
					// 110.
					level[instant] = levelSmoothingCoefficient * extendedSeries[instant - 1] / seasonality[instant - 1] + 
							(1 - levelSmoothingCoefficient) * level[instant - 1] * Math.pow(trend[instant - 1], (dampeningCoefficient));
					
					// The new trend ratio is the latest level growth (new over old) blended with
					// the damped previous ratio.
					trend[instant] = trendSmoothingCoefficient * level[instant] / level[instant - 1] + 
							(1 - trendSmoothingCoefficient) * Math.pow(trend[instant-1], dampeningCoefficient);
					
					// The factor of the instant just observed (instant - 1) is written one full
					// period later (instant - 1 + frequency), where the same phase reads it back.
					// Slots 0..frequency-1 come only from the starters. With frequency 0 the write
					// lands on instant - 1 itself, and with a seasonal coefficient of 0 it leaves
					// that factor unchanged.
					if (instant - 1 + frequency < totalLength) {
						
						seasonality[instant - 1 + frequency] = seasonalSmoothingCoefficient * extendedSeries[instant - 1] / level[instant] + 
								(1 - seasonalSmoothingCoefficient) * seasonality[instant - 1];
					}
					
					estimate[instant] = level[instant] * trend[instant] * seasonality[instant];
					
					// Past the end of the series, the estimate stands in as the next observation,
					// so forecasts chain on each other.
					if (instant >= seriesLength) {
						extendedSeries[instant] = estimate[instant];
					}
				} else {
					
					// Additive trend inside a multiplicative season: the level projects as level
					// plus damped trend, and the trend tracks level differences.
					level[instant] = levelSmoothingCoefficient * extendedSeries[instant - 1] / seasonality[instant - 1] + 
							(1 - levelSmoothingCoefficient) * (level[instant - 1] + trend[instant - 1] * dampeningCoefficient);
		
					trend[instant] = trendSmoothingCoefficient * (level[instant] - level[instant - 1]) + 
							(1 - trendSmoothingCoefficient) * trend[instant - 1]  * dampeningCoefficient;
							
					if (instant - 1 + frequency < totalLength) {
						seasonality[instant - 1 + frequency] = seasonalSmoothingCoefficient * extendedSeries[instant - 1] / level[instant] + 
								(1 - seasonalSmoothingCoefficient) * seasonality[instant - 1];
					}
									
					estimate[instant] = (level[instant] + trend[instant]) * seasonality[instant];
					
					if (instant >= seriesLength) {
						extendedSeries[instant] = estimate[instant];
					}
				}
			} else {
				
				if (trendType.equals(ComponentType.MULTIPLICATIVE)) {
							
					// Additive season subtracts its factor from the observation instead of
					// dividing.
					level[instant] = levelSmoothingCoefficient * (extendedSeries[instant - 1] - seasonality[instant - 1]) + 
							(1 - levelSmoothingCoefficient) * level[instant - 1] * Math.pow(trend[instant - 1], dampeningCoefficient);
					
					trend[instant] = trendSmoothingCoefficient * level[instant] / level[instant - 1] + 
							(1 - trendSmoothingCoefficient) * Math.pow(trend[instant - 1], dampeningCoefficient);
					
					if (instant - 1 + frequency < totalLength) {
						seasonality[instant - 1 + frequency] = seasonalSmoothingCoefficient * (extendedSeries[instant - 1] - level[instant]) + 
								(1 - seasonalSmoothingCoefficient) * seasonality[instant - 1];
					}
							
					// Multiplicative trend scales the level and the seasonal factor is added on
					// top.
					estimate[instant] = level[instant] * trend[instant] + seasonality[instant];
					
					if (instant >= seriesLength) {
						extendedSeries[instant] = estimate[instant];
					}
				} else {
					
					// Example with both coefficients 0.5, damping 1, level 10, trend 2, season 0
					// and observation 14: level = 0.5*14 + 0.5*12 = 13, trend = 0.5*3 + 0.5*2 =
					// 2.5, and the estimate is 15.5 plus the season.
					level[instant] = levelSmoothingCoefficient * (extendedSeries[instant - 1] - seasonality[instant - 1]) + 
									(1 - levelSmoothingCoefficient) * (level[instant - 1] + trend[instant - 1] * dampeningCoefficient);
		
					trend[instant] = trendSmoothingCoefficient * (level[instant] - level[instant - 1]) + 
							(1 - trendSmoothingCoefficient) * trend[instant - 1] * dampeningCoefficient;
					
					if (instant - 1 + frequency < totalLength) {
						seasonality[instant - 1 + frequency] = seasonalSmoothingCoefficient * (extendedSeries[instant - 1] - level[instant]) + 
								(1 - seasonalSmoothingCoefficient) * seasonality[instant - 1];
					}
							
					estimate[instant] = level[instant] + trend[instant] + seasonality[instant];
								
					if (instant >= seriesLength) {
						extendedSeries[instant] = estimate[instant];
					}
				}
			}
		}
		
		// Only the estimate is returned; the level, trend and season arrays are dropped.
		return estimate;
	}
	
	/**
	 * The level starter is the mean of the whole series.
	 */
	private double estimateLevelStarter(double[] series) {
		return mean(series);
	}
	
	/**
	 * Element 1 of the regression result is used as the starting trend.
	 */
	private double estimateTrendStarter(double[] series) throws MLException {
		return simpleRegression(series)[1];
	}

	/**
	 * Sums the one-period differences across the first two periods and divides by frequency
	 * squared, giving the average change per step. Example: frequency 3 and series 1,2,3,4,5,6
	 * gives differences 3+3+3 = 9, and 9/9 = 1.
	 */
	private double estimateTrendStarter(double[] series, int frequency) throws MLException {
		
		// Frequencies 1 and 2 are rejected here, even though the sum itself would work for them.
		if (frequency < 3) {
			throw new MLException("Frequency should be atleast 3", null);
		}
		
		// The loop reads index 2*frequency-1, so two full periods are needed.
		if (series.length < frequency * 2) {
			throw new MLException("Atleast 2 seasons required to smoothen", null);
		}
		
		double trendStarter = 0d;
		
		for (int eachIndex = 0; eachIndex < frequency; eachIndex++) {
			trendStarter += (series[frequency + eachIndex] - series[eachIndex]);
		}
		
		return trendStarter / (frequency * frequency);
	}
	
	/**
	 * Divides each full period by its own mean and averages those ratios column by column.
	 * Example: frequency 2 and series 2,6,4,12,7 give 2 periods with means 4 and 8, both rows
	 * 0.5,1.5, and starters 0.5,1.5. The trailing 7 is ignored by the integer division.
	 */
	private double[] estimateSeasonalStarters(double[] series, int frequency) throws MLException {
		
		// Frequency 0 returns one zero, which forecastByETS copies none of.
		if (frequency == 0) {
			return new double[] { 0 };
		}
		
		// With fewer values than one period this is 0, and the matrix library rejects a zero-row
		// matrix.
		int seasons = series.length / frequency;
		RealMatrix trajectory = MatrixUtils.createRealMatrix(seasons, frequency);
		RealVector eachSeason = null;
		
		List<Double> seasonAverages = new ArrayList<>();
		for (int season = 0; season < seasons; season++) {
			
			eachSeason = MatrixUtils.createRealVector(Arrays.copyOfRange(series, season * frequency, season * frequency + frequency));
			seasonAverages.add(mean(eachSeason.toArray()));
		}
		
		
		// If any period averages exactly 0, no row is written, the matrix stays all zeros and
		// every starter is 0.
		if (!seasonAverages.contains(0d)) {
			
			double seasonAverage = 0d;
			for (int season = 0; season < seasons; season++) {
				
				eachSeason = MatrixUtils.createRealVector(Arrays.copyOfRange(series, season * frequency, season * frequency + frequency));
				seasonAverage = seasonAverages.get(season);
				trajectory.setRowVector(season, eachSeason.mapDivideToSelf(seasonAverage));
			}
			
		}
		
		double[] seasonStarters = new double[frequency];
		
		for (int eachSeasonStarter = 0; eachSeasonStarter < frequency; eachSeasonStarter++) {
			
			seasonStarters[eachSeasonStarter] = mean(trajectory.getColumnVector(eachSeasonStarter).toArray());
		}
		return seasonStarters;
	}

	/**
	 * A non-static inner class, so creating one needs an ExponentialSmoothing instance. It holds
	 * one model's rounded estimate, model, hyperparameter count and the indicators scored from
	 * them.
	 */
	public class ETSFitDetails {

		private int hyperparametersCount = 1;
		private double[] estimate = null;
		private ETSModel etsModel = null;
		private PerformanceIndicators performanceIndicators = null;
		
		/**
		 * Leaves the indicators null, so an object built this way cannot go through the RMSE
		 * comparison in bestFitETS until they are set.
		 */
		public ETSFitDetails() {

		}
		
		public ETSFitDetails(double[] series, double[] estimate, int frequency, int hyperparametersCount, ETSModel model) throws MLException {
			
			this.hyperparametersCount = hyperparametersCount;
			this.etsModel = model;
			
			boolean seasonalModel = SEASONAL_MODELS.contains(etsModel);
			
			// Rounds each value to two decimals and replaces NaN or infinite values (for example,
			// from dividing by a zero seasonal factor or level) with 0. Scoring then treats those
			// points as predictions of 0.
			this.estimate 
				= DoubleStream.of(estimate).map(value -> {
					
					if (Double.isFinite(value)) {
						value = twoDecimalFormat(value);
					} else {
						value = 0d;
					}
					
					return value;
				}).toArray();
			
			// Scores the rounded estimate, so the RMSE compared in bestFitETS reflects the
			// rounding.
			this.performanceIndicators = new PerformanceIndicators(series, this.estimate, seasonalModel, frequency, hyperparametersCount);
		}

		public int getHyperparametersCount() {
			return hyperparametersCount;
		}

		public void setHyperparametersCount(int hyperparametersCount) {
			this.hyperparametersCount = hyperparametersCount;
		}

		public double[] getEstimate() {
			return estimate;
		}

		/**
		 * Replaces the estimate without rescoring; the indicators still describe whatever was
		 * scored before.
		 */
		public void setEstimate(double[] estimate) {
			this.estimate = estimate;
		}

		public ETSModel getETSModel() {
			return etsModel;
		}

		public void setETSModel(ETSModel etsModel) {
			this.etsModel = etsModel;
		}

		public PerformanceIndicators getPerformanceIndicators() {
			return performanceIndicators;
		}

		/**
		 * Not derived from the estimate, so it can disagree with it after either setter is used.
		 */
		public void setPerformanceIndicators(PerformanceIndicators performanceIndicators) {
			this.performanceIndicators = performanceIndicators;
		}		
	}
	
}
