package com.norvatia.ml.timeseries.spectralanalysis;

import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.wrapper.util.MathUtils;

/**
 * Checks a given seasonal period against the series' autocorrelation.
 */
public class FrequencyValidation
{
	private FrequencyValidation()
	{
	}
	
	/**
	 * True when MIN_FREQUENCY <= frequency <= n/2 and the autocorrelation at that lag exceeds the
	 * 95% bound 1.96/sqrt(n).
	 */
	public static boolean isFrequencyValid(double[] series, int frequency)
	{
		int n = series.length;
		
		// A lag beyond n/2 would leave fewer than half the points paired.
		if(frequency < ForecastParameters.MIN_FREQUENCY || frequency > n / 2)
			return false;
		
		double mean = MathUtils.mean(series);
		
		double covariance = 0.0;
		double variance = 0.0;
		
		// The denominator sums all n squared deviations, the numerator only the n - frequency
		// pairs.
		for(int t = 0; t < n; t++)
		{
			variance += (series[t] - mean) * (series[t] - mean);
			
			if(t + frequency < n)
				covariance += (series[t] - mean) * (series[t + frequency] - mean);
		}
		
		// With n = 100 the bound is 0.196.
		return covariance / variance > 1.96 / Math.sqrt(n);
	}
}
