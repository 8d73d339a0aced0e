package com.norvatia.ml.statistics;

import com.norvatia.ml.wrapper.exception.MLException;

import java.io.Serializable;

/**
 * Supports computation of mean and variance of a given data instance
 *
 */
public class BasicStatistics implements Serializable {

	/** Java serial version UID */
	private static final long serialVersionUID = 1L;

	/** Population/size of the data */
	private int population;

	/** Mean for the data */
	private double mean;

	/** Variance of the data */
	private double variance;

	/**
	 * Initializes and computes the mean and variance for a given data set
	 *
	 * @param inputArray The data instance to compute mean and variance for
	 * @throws MLException
	 */
	public BasicStatistics(double[] inputArray) throws MLException {
		// Null and empty input are rejected up front, so the loop below always has a first element
		// to seed the mean.
		if (inputArray == null) {
			throw new MLException("inputArray cannot be null ! ", null);
		}
		if (inputArray.length == 0) {
			throw new MLException("inputArray is empty ! ", null);
		}
		population = inputArray.length;
		if (population == 1) { // Single point with no variance
			mean = inputArray[0];
			variance = 0;
		}
		// The running mean starts at the first value with zero variance; with one element the loop
		// does not run and these stay as the result.
		mean = inputArray[0];
		variance = 0;
		double previousMean = 0, previousVariance = 0;
		for (int index = 1; index < population; index++) {
			previousMean = mean;
			previousVariance = variance;
			// Incremental mean over index+1 values. For inputs {2, 4}: at index 1, (2*1 + 4) / 2 =
			// 3.
			mean = (mean * (index) + inputArray[index]) / (index + 1);
			// Sample variance with an n-1 divisor. For {2, 4}: (0*0 + (4-3)*(4-2)) / 1 = 2, which
			// matches the two-pass sample variance. It uses both the old and the new mean, so
			// previousMean must be saved before mean is updated.
			variance = ((index - 1) * previousVariance + (inputArray[index] - mean) * (inputArray[index] - previousMean))
							/ (index);
		}
	}

	/**
	 * Re-calculates mean and variance based on a new input & updates the population
	 *
	 * @param currentValue New input
	 */
	public void updateStatistics(final double currentValue) {
		// The old mean must be kept before overwriting, because the variance update uses both
		// means.
		double previousMean = mean;
		mean = (mean * population + currentValue) / (population + 1);
		// The divisor is the count before this value, which is the new count minus one, so this
		// stays a sample variance. From mean 3, variance 2, population 2, adding 6 gives mean 4
		// and variance (2 + 2*3) / 2 = 4.
		variance = ((population - 1) * variance + (currentValue - mean) * (currentValue - previousMean))
						/ population;
		// The population is incremented last, because both formulas above need the old count.
		population++;
	}

	/**
	 * Computes the threshold value for the given variance limit
	 *
	 * @param severityFactor The variance limit
	 * @return double threshold value
	 */
	public double getThreshold(double severityFactor) {
			// The threshold is mean plus severityFactor standard deviations. With mean 3, variance
			// 4 and factor 2 the threshold is 3 + 2*2 = 7. A negative factor gives a threshold
			// below the mean.
			return mean + severityFactor * getStandardDeviation();
	}

	/**
	 * Gets mean
	 *
	 * @return value of mean
	 */
	public double getMean() {
		return mean;
	}

	/**
	 * Gets variance
	 *
	 * @return value of variance
	 */
	public double getVariance() {
		return variance;
	}

	/**
	 * Gets standard deviation
	 *
	 * @return value of standard deviation
	 */
	public double getStandardDeviation() {
		return Math.sqrt(variance);
	}

	/**
	 * check whether variance is zero or not.
	 *
	 * @return true if variance is zero return true else false
	 */
	public boolean isZeroVariance() {
		// This is an exact floating-point comparison, so a variance that is tiny but nonzero from
		// rounding counts as nonzero.
		if (variance == 0) {
			return true;
		}
		return false;
	}
}
