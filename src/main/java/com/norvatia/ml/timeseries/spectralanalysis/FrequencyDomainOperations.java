package com.norvatia.ml.timeseries.spectralanalysis;

import com.norvatia.ml.timeseries.trendline.TrendHandler;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Map;

import org.apache.commons.math3.complex.Complex;

/**
 * Forecasts a series from its stored harmonics by the inverse Fourier transform.
 */
public class FrequencyDomainOperations extends FourierTransform
{
	public FrequencyDomainOperations(double[] timeSeries, boolean detrend) throws MLException
	{
		super(timeSeries, detrend);
	}
	
	/**
	 * The inverse transform of the stored harmonics at t = 0 .. N+forecastPoints-1: it gives back
	 * the series and then repeats its cycle. With detrending on, the removed trend is added back.
	 */
	public double[] ifftForecast(int forecastPoints)
	{
		// The first seriesDuration values reproduce the series; the rest continue it with period
		// seriesDuration.
		double[] forecast = new double[seriesDuration + forecastPoints];
		
		for(int t = 0; t < forecast.length; t++)
			forecast[t] = inverseTransform(harmonics, seriesDuration, t);
		
		return detrend ? TrendHandler.retrend(forecast, trend) : forecast;
	}
	
	/**
	 * The value at instant t of the given bins of an N-point spectrum. The map holds bins 0..N/2
	 * only, so bins 0 < k < N/2 count twice, once more for their mirror N-k.
	 */
	public static double inverseTransform(Map<Integer, Complex> bins, int seriesDuration, int t)
	{
		double value = 0.0;
		
		for(Map.Entry<Integer, Complex> bin: bins.entrySet())
		{
			int k = bin.getKey();
			double angle = 2 * Math.PI * k * t / seriesDuration;
			// Bin 0 and, for even N, bin N/2 have no mirror, so they weigh 1. With N = 8, bins 0
			// and 4 weigh 1 and bins 1 to 3 weigh 2.
			double weight = (k == 0 || 2 * k == seriesDuration) ? 1 : 2;
			// Real part of the bin times e^(i angle).
			value += weight * (bin.getValue().getReal() * Math.cos(angle) - bin.getValue().getImaginary() * Math.sin(angle));
		}
		
		// The 1/N factor of the inverse transform.
		return value / seriesDuration;
	}
}
