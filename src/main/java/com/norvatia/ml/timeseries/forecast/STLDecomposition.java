/*
 * Forecasts a series by splitting it with STL into trend, seasonal and remainder parts, extending
 * each part on its own and recombining them, either as a sum (additive) or as a product of
 * exponentiated components of the log series (multiplicative). The trend is extended by the
 * best-fitting trend line, the season by repeating its values with the given frequency, and the
 * remainder by the best ETS fit, with a trend line as fallback. Both models share the
 * hyperparameters field: the trend step resets it and the remainder step adds to it, so the count
 * passed to the performance indicators belongs to the model just built. bestSTLModel builds both
 * and keeps the one with the lower RMSE.
 */
package com.norvatia.ml.timeseries.forecast;

import com.github.brandtg.stl.StlDecomposition;
import com.github.brandtg.stl.StlResult;
import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.timeseries.ets.ExponentialSmoothing;
import com.norvatia.ml.timeseries.trendline.ModelSeries;
import com.norvatia.ml.timeseries.trendline.TrendLineBestFit;
import com.norvatia.ml.timeseries.trendline.TrendLineParameters;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Set;
import java.util.stream.DoubleStream;

import org.json.JSONObject;

public class STLDecomposition {
	
	/**
	 * Built once with the seasonal frequency and reused by both models for every decomposition.
	 */
	private StlDecomposition stl = null;
	/**
	 * Estimated-parameter count of the model built last; forecastTrendComponent overwrites it and
	 * forecastResidualComponent adds to it, so each model must forecast the trend before the
	 * residual.
	 */
	private int hyperparameters = 0;
	
	/**
	 * The instants argument is not used; only the frequency configures the decomposition.
	 */
	protected STLDecomposition(int instants, int frequency)
	{
		stl = new StlDecomposition(frequency);
	}
	
	/**
	 * Returns whichever model has the lower in-sample RMSE; on a tie the multiplicative model
	 * wins. When one model fails the other is returned; when both fail, the multiplicative
	 * failure is rethrown with only its message.
	 */
	protected Forecast bestSTLModel(double[] time, double[] series,int frequency, int forecastPoints, long lastTimestamp, long interval, Set<DayOfWeek> holidays, ZoneId zoneId, int[] businessHours, boolean suppressNegatives) throws MLException
	{
		// Starts at infinity, so if the additive model fails the comparison in the catch block is
		// always false and the multiplicative result is returned.
		double additiveRMSE = Double.POSITIVE_INFINITY;
		Forecast additiveResults = null;
		Forecast multiplicativeResults = null;
		
		try
		{
			additiveResults = additiveModel(time, series, frequency, forecastPoints, lastTimestamp, interval, holidays, zoneId, businessHours, suppressNegatives);
			additiveRMSE = additiveResults.getPerformanceIndicators().getRMSE();
		}
		catch(MLException aE1)
		{
			try
			{
				multiplicativeResults = multiplicativeModel(time, series, frequency, forecastPoints, lastTimestamp, interval, holidays, zoneId, businessHours, suppressNegatives);
				if(additiveRMSE < multiplicativeResults.getPerformanceIndicators().getRMSE())
					return additiveResults;
				else
					return multiplicativeResults;
			}
			catch(MLException mE1)
			{
				throw new MLException(mE1.getLocalizedMessage(), null);
			}
		}
		
		try
		{
			multiplicativeResults = multiplicativeModel(time, series, frequency, forecastPoints, lastTimestamp, interval, holidays, zoneId, businessHours, suppressNegatives);
			if(additiveRMSE < multiplicativeResults.getPerformanceIndicators().getRMSE())
				return additiveResults;
			else
				return multiplicativeResults;
		}
		catch(MLException mE1)
		{
			return additiveResults;
		}
	}
	
	/**
	 * Decomposes the raw series, extends each component to instants + forecastPoints values and
	 * sums them; the first instants sums are the in-sample fit scored by PerformanceIndicators,
	 * the rest are the forecast. Any exception, including an index error from a component array
	 * shorter than that length, becomes an MLException with a fixed message.
	 */
	protected Forecast additiveModel(double[] time, double[] series,int frequency, int forecastPoints, long lastTimestamp, long interval, Set<DayOfWeek> holidays, ZoneId zoneId, int[] businessHours, boolean suppressNegatives) throws MLException
	{
		try
		{
			StlResult stlDecomposition = stl.decompose(time, series);
			// All three component arrays are indexed below over history followed by forecastPoints
			// extended values.
			double[] forecastedTrendComponent = forecastTrendComponent(time, stlDecomposition.getTrend(), forecastPoints);
			double[] forecastedSeasonalComponent = forecastSeasonalComponent(stlDecomposition.getSeasonal(), forecastPoints, frequency);
			double[] forecastedResidualComponent = forecastResidualComponent(time, stlDecomposition.getRemainder(), forecastPoints);
			int instants = time.length;
			int totalInstants = instants + forecastPoints;
			double[] additiveModelEstimate = new double[totalInstants];
			JSONObject forecast = new JSONObject();
			
			// In-sample values are rounded but never clamped, so suppressNegatives affects only
			// forecast points.
			for(int eachInstant = 0; eachInstant < instants; eachInstant++)
				additiveModelEstimate[eachInstant] = MathUtils.twoDecimalFormat(forecastedTrendComponent[eachInstant] + forecastedSeasonalComponent[eachInstant] + forecastedResidualComponent[eachInstant]);
			
			// Timestamps passed over so far; each one pushes later forecast points further out in
			// time, while point i still lands in slot i + instants - 1.
			int pointsSkipped = 0;
			
			for(int i=1; i<=forecastPoints; i++)
			{
				// Example, hourly interval, lastTimestamp Friday 22:00 in zoneId, holidays
				// Saturday and Sunday: i=1 gives Friday 23:00; i=2 gives Saturday 00:00, which is
				// skipped and retried with i still 2, and after 48 skips Monday 00:00 fills slot
				// instants + 1.
				long timestamp = lastTimestamp + ((i + pointsSkipped)* interval);
				ForecastHandler.checkSkippedStamps(pointsSkipped, i, interval);
				
				// Timestamps on holidays or outside business hours are skipped without consuming a forecast point
				if(zoneId != null)
				{
					// Epoch milliseconds become wall-clock time in zoneId, so the holiday and
					// business-hour checks follow that zone; with a null zoneId no timestamp is
					// skipped.
					LocalDateTime date = ((Instant.ofEpochMilli(timestamp)).atZone(zoneId)).toLocalDateTime();
					
					if(holidays != null)
					{
						DayOfWeek day = date.getDayOfWeek();
						if(holidays.contains(day))
						{
							pointsSkipped++;
							i--;
							continue;
						}
					}
					
					if(businessHours != null)
					{
						
						int hour = date.getHour();
						int minute = date.getMinute();
						// Minutes since local midnight, e.g. 09:30 gives 570.
						int t = (hour * 60) + minute;
						
						if(RefineTimeSeries.isOutsideBusinessHours(t, businessHours))
						{
							pointsSkipped++;
							i--;
							continue;
						}
					}
				}
				
				// Forecast point i goes to index instants + i - 1, directly after the last
				// in-sample value.
				additiveModelEstimate[i+instants-1] = MathUtils.twoDecimalFormat(forecastedTrendComponent[i+instants-1] + forecastedSeasonalComponent[i+instants-1] + forecastedResidualComponent[i+instants-1]);
				
				if(suppressNegatives && additiveModelEstimate[i+instants-1] < 0)
					additiveModelEstimate[i+instants-1] = 0;
				
				// Keys are epoch-millisecond timestamps as strings; skipped timestamps get no
				// entry.
				forecast.put(String.valueOf(timestamp), additiveModelEstimate[i+instants-1]);
			}
			
			// Holds the full-length component and estimate arrays, history plus forecast, under
			// fixed keys.
			JSONObject estimates = new JSONObject().put("trend", forecastedTrendComponent).put("season", forecastedSeasonalComponent).put("residual", forecastedResidualComponent).put("estimate", additiveModelEstimate);
			
			return new Forecast(frequency, ForecastParameters.ForecastModel.STL_MODELS, ForecastParameters.STLModel.ADDITIVE, new PerformanceIndicators(series, additiveModelEstimate, true, frequency, hyperparameters), forecast, estimates);	
			
		}
		catch(Exception aE)
		{
			// The original cause is dropped; callers see only this fixed message.
			throw new MLException(" Could not decompose using STL ", null);
		}
	}
	
	/**
	 * Same slot and skip handling as additiveModel, but the three extended components are
	 * multiplied instead of summed.
	 */
	protected Forecast multiplicativeModel(double[] time, double[] series,int frequency, int forecastPoints, long lastTimestamp, long interval, Set<DayOfWeek> holidays, ZoneId zoneId, int[] businessHours, boolean suppressNegatives) throws MLException
	{
		int instants = time.length;
		
		try
		{
			// The series' logarithm is decomposed, and exp turns its components into the factors
			// whose product gives the series.
			StlResult stlDecomposition = stl.decompose(time, TimeSeriesUtils.findLog(series));
			// The trend line is fitted to the exponentiated trend, so the extension is done on the
			// factor scale rather than the log scale.
			double[] forecastedTrendComponent = forecastTrendComponent(time, DoubleStream.of(stlDecomposition.getTrend()).map(Math::exp).toArray(), forecastPoints);
			double[] forecastedSeasonalComponent = forecastSeasonalComponent(DoubleStream.of(stlDecomposition.getSeasonal()).map(Math::exp).toArray(), forecastPoints, frequency);
			double[] forecastedResidualComponent = forecastResidualComponent(time, DoubleStream.of(stlDecomposition.getRemainder()).map(Math::exp).toArray(), forecastPoints);
			double[] multiplicativeModelEstimate = new double[instants + forecastPoints];
			JSONObject forecast = new JSONObject();
			
			for(int eachInstant = 0; eachInstant < instants; eachInstant++)
				multiplicativeModelEstimate[eachInstant] = MathUtils.twoDecimalFormat(forecastedTrendComponent[eachInstant] * forecastedSeasonalComponent[eachInstant] * forecastedResidualComponent[eachInstant]);
			
			int pointsSkipped = 0;
			
			for(int i=1; i<=forecastPoints; i++)
			{
				long timestamp = lastTimestamp + ((i + pointsSkipped) * interval);
				ForecastHandler.checkSkippedStamps(pointsSkipped, i, interval);
				
				// Timestamps on holidays or outside business hours are skipped without consuming a forecast point
				if(zoneId != null)
				{
					LocalDateTime date = ((Instant.ofEpochMilli(timestamp)).atZone(zoneId)).toLocalDateTime();
					
					if(holidays != null)
					{
						DayOfWeek day = date.getDayOfWeek();
						if(holidays.contains(day))
						{
							pointsSkipped++;
							i--;
							continue;
						}
					}
					
					if(businessHours != null)
					{
						int hour = date.getHour();
						int minute = date.getMinute();
						int t = (hour * 60) + minute;
						
						if(RefineTimeSeries.isOutsideBusinessHours(t, businessHours))
						{
							pointsSkipped++;
							i--;
							continue;
						}
					}
				}
				
				multiplicativeModelEstimate[i+instants-1] = MathUtils.twoDecimalFormat(forecastedTrendComponent[i+instants-1] * forecastedSeasonalComponent[i+instants-1] * forecastedResidualComponent[i+instants-1]);
				
				// Exponentials are positive, but the regression- and ETS-extended factors are not
				// bound to be, so the clamp can still apply.
				if(suppressNegatives && multiplicativeModelEstimate[i+instants-1] < 0)
					multiplicativeModelEstimate[i+instants-1] = 0;
				
				forecast.put(String.valueOf(timestamp), multiplicativeModelEstimate[i+instants-1]);
			}
			
			JSONObject estimates = new JSONObject().put("trend", forecastedTrendComponent).put("season", forecastedSeasonalComponent).put("residual", forecastedResidualComponent).put("estimate", multiplicativeModelEstimate);
		
			
			return new Forecast(frequency, ForecastParameters.ForecastModel.STL_MODELS, ForecastParameters.STLModel.MULTIPLICATIVE, new PerformanceIndicators(series, multiplicativeModelEstimate, true, frequency, hyperparameters), forecast, estimates);	
		}
		catch(Exception mE)
		{
			throw new MLException(" Could not decompose using STL ", null);
		}
	}
	
	/**
	 * Picks the best trend-line model, from the set without the best-fit option, over time and the
	 * given component, and returns its prediction; that model's parameter count replaces
	 * hyperparameters.
	 */
	private double[] forecastTrendComponent(double[] time, double[] trendComponent, int forecastPoints) throws MLException
	{
		ModelSeries regressionFitModel = new TrendLineBestFit().bestFitModel(time, trendComponent, TrendLineParameters.getTrendLineModelsWithOutBestFit());
		hyperparameters = regressionFitModel.getEstimatedParametersCount();
		return regressionFitModel.predict(forecastPoints);
	}
	
	/**
	 * Extends the season by periodic repetition: new index j copies index j % frequency. With 10
	 * learned values and frequency 4, indices 10, 11 and 12 take the values at 2, 3 and 0. Every
	 * value, history included, is rounded, and no hyperparameters are added. A zero frequency
	 * throws ArithmeticException, which the callers turn into MLException.
	 */
	private double[] forecastSeasonalComponent(double[] seasonalComponent, int forecastPoints, int frequency) throws MLException
	{
		int learningSize = seasonalComponent.length;
		double[] forecast = new double[learningSize + forecastPoints];

		System.arraycopy(seasonalComponent, 0, forecast, 0, learningSize);
		
		for(int i=0; i< forecastPoints; i++) 
			forecast[learningSize + i] = forecast[(learningSize + i) % frequency];
		
		return DoubleStream.of(forecast).map(value -> MathUtils.twoDecimalFormat(value)).toArray();	
	}
	
	/**
	 * Tries the best ETS fit over the combined model set first, and on any exception falls back to
	 * the best trend line over time; either way the fitted model's parameter count is added to
	 * hyperparameters.
	 */
	private double[] forecastResidualComponent(double[] time,  double[] residualComponent, int forecastPoints) throws MLException
	{
		try
		{
			ExponentialSmoothing.ETSFitDetails etsFit = new ExponentialSmoothing().bestFitETS(residualComponent, new ETSParameters().setModels(ETSParameters.getCombinedModels()), forecastPoints);
			hyperparameters += etsFit.getHyperparametersCount();
			return etsFit.getEstimate();
		}
		catch(Exception etsE)
		{
			ModelSeries regressionFitModel = new TrendLineBestFit().bestFitModel(time, residualComponent, TrendLineParameters.getTrendLineModelsWithOutBestFit());
			hyperparameters += regressionFitModel.getEstimatedParametersCount();
			return regressionFitModel.predict(forecastPoints);
		}
	}
	
}
