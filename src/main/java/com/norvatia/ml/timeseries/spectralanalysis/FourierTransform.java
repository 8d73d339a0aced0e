/*
 * Finds the dominant periods of a series from its discrete Fourier spectrum. Every constructor
 * validates the series, records its length and settings, and runs computeFourierTransform once:
 * optional linear detrending, a forward complex FFT, spectral entropy over all bins, then the
 * power of the positive-frequency bins ranked into harmonics and a seasonality profile of periods.
 * The query methods only read that profile, whose iteration order is by decreasing power, so its
 * first element is treated as the fundamental period.
 */
package com.norvatia.ml.timeseries.spectralanalysis;

import com.norvatia.ml.timeseries.trendline.TrendHandler;
import com.norvatia.ml.timeseries.utils.EntropyUtils;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.timeseries.utils.TransformationUtils;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.math3.complex.Complex;
import org.jtransforms.fft.DoubleFFT_1D;

public class FourierTransform {

	protected boolean detrend = true;
	
	protected int seriesDuration = 0;
	
	/**
	 * Stays 1 unless detrending runs and replaces it with the regression result.
	 */
	protected double trend = 1;
	
	/**
	 * Stays infinite until computeFourierEntropy runs during construction.
	 */
	protected double entropy = Double.POSITIVE_INFINITY;
	
	/**
	 * After construction, maps FFT bin numbers to their nonzero complex coefficients, DC first and
	 * then the other bins by decreasing power.
	 */
	protected Map<Integer, Complex> harmonics = null;
	
	/**
	 * Sampling step; it scales the frequency axis, so periods come out in its units: with n
	 * samples, bin k has period n * timeInterval / k.
	 */
	private double timeInterval = 1;
	
	/**
	 * Distinct integer periods in order of decreasing power; CopyOnWriteArraySet keeps insertion
	 * order and ignores repeats, so a period met again at lower power keeps its first place.
	 */
	private Set<Integer> seasonalityProfile = null;
	
	public FourierTransform(double[] timeSeries) throws MLException
	{
		TimeSeriesUtils.preCheckTimeSeries(timeSeries); 
		seriesDuration = timeSeries.length;
		computeFourierTransform(timeSeries);
	}
	
	public FourierTransform(double[] timeSeries, double timeInterval) throws MLException
	{
		TimeSeriesUtils.preCheckTimeSeries(timeSeries);
		seriesDuration = timeSeries.length;
		
		// Rejects a zero or negative step, which would make frequencyFactor zero or flip the sign
		// of every frequency.
		if(timeInterval <= 0)
			throw new MLException("Time interval should be greater than zero !", null);
		
		this.timeInterval = timeInterval;
		
		computeFourierTransform(timeSeries);
	}
	
	public FourierTransform(double[] timeSeries, boolean detrend) throws MLException
	{
		TimeSeriesUtils.preCheckTimeSeries(timeSeries); 
		seriesDuration = timeSeries.length;
		this.detrend = detrend;
		computeFourierTransform(timeSeries);
	}
	
	public FourierTransform(double[] timeSeries, double timeInterval, boolean detrend) throws MLException
	{
		TimeSeriesUtils.preCheckTimeSeries(timeSeries);
		seriesDuration = timeSeries.length;
		
		if(timeInterval <= 0)
			throw new MLException("Time interval should be greater than zero !", null);
		
		this.timeInterval = timeInterval;
		this.detrend = detrend;
		
		computeFourierTransform(timeSeries);
	}
	
	public int getSeriesDuration() 
	{
		return this.seriesDuration;
	}
	
	public double getEntropy()
	{
		return this.entropy;
	}
		
	public int getFundamentalFrequency()
	{
		if(seasonalityProfile.isEmpty())
			return 0;
		
		// The first element is the period of the strongest bin.
		int fundamentalFrequency = (int) seasonalityProfile.toArray()[0];
		
		// A period equal to the whole series duration (length times interval) is one full cycle
		// and is not reported as seasonal.
		if(fundamentalFrequency == (int) (seriesDuration * timeInterval))
			return 0;
		
		return fundamentalFrequency;
	} 
	
	/**
	 * Scans periods in power order and returns the strongest one at least minimumFrequency; unlike
	 * the no-argument form it does not reject the full-duration period, and it returns 0 when none
	 * qualifies.
	 */
	public int getFundamentalFrequency(int minimumFrequency)
	{
		if(seasonalityProfile.isEmpty())
			return 0;
		
		for(int eachFrequency: seasonalityProfile)
			if(eachFrequency >= minimumFrequency)
				return eachFrequency;
		
		return 0;
	}
	
	/**
	 * Second-strongest period, with no minimum or full-duration check; 0 when fewer than two
	 * periods exist.
	 */
	public int getNextPersistentFrequency()
	{
		
		if(seasonalityProfile.size() > 1)
			return (int) seasonalityProfile.toArray()[1];
		
		return 0;
	}
	
	public int getNextPersistentFrequency(int minimumFrequency)
	{
		if(seasonalityProfile.isEmpty() || seasonalityProfile.size() == 1)
			return 0;
		
		// Works on a copy so removing the fundamental leaves the profile intact; a fundamental of
		// 0 removes nothing. E.g. profile [12, 7, 24] with minimum 10: 12 is removed and 24
		// returned.
		Set<Integer> seasonalFrequencies = new CopyOnWriteArraySet<Integer>(seasonalityProfile);
		seasonalFrequencies.remove(getFundamentalFrequency(minimumFrequency));
		
		for(int eachFrequency: seasonalFrequencies)
			if(eachFrequency >= minimumFrequency)
				return eachFrequency;
		
		return 0;
	}
	
	/**
	 * Same rule as getFundamentalFrequency: true only when a strongest period exists and differs
	 * from the full duration.
	 */
	public boolean isSeasonal()
	{
		if(seasonalityProfile.isEmpty())
			return false;
		
		int firstPeak = (int) seasonalityProfile.toArray()[0];
		
		if(firstPeak == (int) (seriesDuration * timeInterval))
			return false;
		
		return true;
	}
	
	public Set<Integer> getSeasonalityProfile()
	{
		return this.seasonalityProfile;
	}
	
	public Map<Integer, Complex> getHarmonics()
	{
		return this.harmonics;
	}
	
	public int getEstimatedParametersCount()
	{
       return seriesDuration;
	}
	
	/**
	 * Builds the full axis in FFT bin order: index 0 is zero, indices k and n - k hold plus and
	 * minus k / (n * timeInterval), and for even n the middle index is negative. For n = 6,
	 * timeInterval 1: [0, 1/6, 2/6, -3/6, -2/6, -1/6].
	 */
	public double[] generateFrequencyAxis()
	{
		double frequencyFactor = seriesDuration * timeInterval;
		int desymmetrizedCenter = 0;
	
		double[] frequencies = new double[seriesDuration];
		
		if(seriesDuration % 2 == 0)
			desymmetrizedCenter = seriesDuration/2 - 1;
		else
			desymmetrizedCenter = (seriesDuration -1)/2;
		
		for(int eachSample  = 1; eachSample <= desymmetrizedCenter; eachSample++)
		{
		     frequencies[eachSample] = eachSample / frequencyFactor;
		     frequencies[seriesDuration - eachSample] = -frequencies[eachSample];
		}
		
		if(seriesDuration % 2 == 0)
		    frequencies[desymmetrizedCenter + 1] = -(desymmetrizedCenter + 1) / frequencyFactor;
		
		return frequencies;
	}
	
	private void computeFourierTransform(double[] timeSeries) throws MLException
	{
		
		if(detrend)
		{
		   // Element 1 of the regression result is kept in trend and removed from the series
		   // before the transform.
		   trend = TimeSeriesUtils.simpleRegression(timeSeries)[1];
		   timeSeries = TrendHandler.detrend(timeSeries,trend);
		}
		
		// DoubleFFT_1D.complexForward works in place on 2n interleaved values, real parts at even
		// and imaginary parts at odd indices, so the plan length is the sample count n.
		double[] frequencyDomain = TransformationUtils.rectangularForm(timeSeries);
		DoubleFFT_1D fft = new DoubleFFT_1D(seriesDuration);
		fft.complexForward(frequencyDomain);
		
		// Entropy uses every bin, negative frequencies included, before the spectrum is cut to
		// positive frequencies.
		computeFourierEntropy(frequencyDomain);
		
		double[] frequencyAxis = desymmetrizedFrequencyAxis();
		double[] desymmetrizedPowerSeries = desymmetrizedPowerSeries(frequencyDomain, frequencyAxis);
		int[] sortedIndices = TransformationUtils.getIndicesOfSortedArray(desymmetrizedPowerSeries);
		
		// Must follow desymmetrizedPowerSeries, which fills harmonics by bin before they are
		// reordered here.
		harmonics = arrangeHarmonics(sortedIndices);
		seasonalityProfile = new CopyOnWriteArraySet<Integer>();
		double persistentSeason = 0.0;
	
		// Periods are collected in order of decreasing spectral power
		for(int index: sortedIndices)
		{
			// Power index k belongs to bin k + 1; with n = 8 and timeInterval 1 the axis is
			// [0.125, 0.25, 0.375, -0.5], giving periods 8, 4 and 2 (2.67 truncated), while the
			// negative last entry has zero power and is not added.
			persistentSeason = 1 / frequencyAxis[index];
			
			if(desymmetrizedPowerSeries[index] > 0)
				seasonalityProfile.add((int)persistentSeason);			
		}
	}
	
	/**
	 * Frequencies of bins 1 to n/2 - 1 plus a negative entry for bin n/2 when n is even, or bins 1
	 * to (n - 1)/2 when n is odd; the DC value is computed and then dropped by the final copy.
	 */
	private double[] desymmetrizedFrequencyAxis()
	{
		double[] frequencies = null;
	
		double frequencyFactor = seriesDuration * timeInterval;
		int desymmetrizedCenter = 0;
		
		if(seriesDuration % 2 == 0)
		{
			desymmetrizedCenter = seriesDuration/2 - 1;
			frequencies = new double[desymmetrizedCenter + 2];
		}
		else
		{
			desymmetrizedCenter = (seriesDuration -1)/2;
			frequencies = new double[desymmetrizedCenter + 1];
		}
		
		for(int eachSample  = 0; eachSample <= desymmetrizedCenter; eachSample++)
		     frequencies[eachSample] = eachSample / frequencyFactor;
		
		if(seriesDuration % 2 == 0)
		    frequencies[desymmetrizedCenter + 1] = -(desymmetrizedCenter + 1) / frequencyFactor;
		
		return Arrays.copyOfRange(frequencies, 1, frequencies.length);
	}
	
	private double[] desymmetrizedPowerSeries(double[] frequencyDomain, double[] frequencyAxis)
	{
		int desymmetrizingIndex = frequencyAxis.length;
		double[] desymmetrizedPowerSeries = new double[desymmetrizingIndex];
		Arrays.fill(desymmetrizedPowerSeries, 0);
			
		double real = 0.0;
		double imaginary = 0.0;
		double powerEquivalent = 0.0;
		harmonics = new HashMap<Integer, Complex>();
		
		// Harmonics are keyed by FFT bin, including DC and the last bin. Only the bins of positive
		// frequency enter the power array, shifted down by one; for an even length that leaves
		// out the last bin, whose axis value is negative.
		for(int index = 0; index <= desymmetrizingIndex; index++)
		{
			real = frequencyDomain[index*2];
			imaginary = frequencyDomain[index*2+1];
			powerEquivalent = Math.pow(real,2) + Math.pow(imaginary,2);
			
			if(index > 0 && frequencyAxis[index - 1] > 0)
			   desymmetrizedPowerSeries[index-1] = powerEquivalent;
			
			// Zero-power bins get no harmonic, so arrangeHarmonics finds only bins that carry
			// energy.
			if(powerEquivalent != 0)
				harmonics.put(index, new Complex(real, imaginary));	
		}
		
		return desymmetrizedPowerSeries;		
	}
	
	private void computeFourierEntropy(double[] frequencyDomain) throws MLException
	{
		// One power value per FFT bin, read from the interleaved real and imaginary pairs.
		int powerSeriesLength = frequencyDomain.length/2;
		
		double[] powerSeries = new double[powerSeriesLength];
		double real = 0.0;
		double imaginary = 0.0;
		harmonics = new HashMap<Integer, Complex>();
		
		for(int index = 0; index < powerSeriesLength; index++)
		{
			real = frequencyDomain[index*2];
			imaginary = frequencyDomain[index*2+1];
			powerSeries[index] = Math.pow(real,2) + Math.pow(imaginary,2);
		}
		
		entropy = EntropyUtils.entropy(powerSeries);
	}
	
	/**
	 * Index k of sortedIndices is bin k + 1, hence the shift; bins missing from harmonics are
	 * passed over, and the LinkedHashMap keeps DC first and the rest in power order.
	 */
	private Map<Integer, Complex> arrangeHarmonics(int[] sortedIndices)
	{
		Map<Integer, Complex> arrangedHarmonics = new LinkedHashMap<Integer, Complex>();
		
		if(harmonics.containsKey(0))
			arrangedHarmonics.put(0, harmonics.get(0));
		
		for(int eachIndex: sortedIndices)
			if(harmonics.containsKey(eachIndex + 1))
			   arrangedHarmonics.put(eachIndex + 1, harmonics.get(eachIndex + 1));
		
		return arrangedHarmonics;
	}
}
