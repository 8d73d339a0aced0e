package com.norvatia.ml.timeseries.trendline;

import java.util.function.DoubleUnaryOperator;

/**
 * One fitted trend line: a function of time, and the number of parameters it was fitted with.
 */
public class ModelSeries {

	private final double[] time;
	private final DoubleUnaryOperator line;
	private final int estimatedParametersCount;

	ModelSeries(double[] time, DoubleUnaryOperator line, int estimatedParametersCount) {
		this.time = time;
		this.line = line;
		this.estimatedParametersCount = estimatedParametersCount;
	}

	/**
	 * The fit at the given time values followed by forecastPoints further values, time going on
	 * by 1 a point; index n+i-1 holds the i-th forecast.
	 */
	public double[] predict(int forecastPoints) {
		int instants = time.length;
		double[] prediction = new double[instants + forecastPoints];
		for (int i = 0; i < prediction.length; i++) {
			// Past the last time value, time goes on by 1 a step. Time {5, 6, 7} with 2 forecast
			// points evaluates the line at 5, 6, 7, 8 and 9.
			prediction[i] = line.applyAsDouble(i < instants ? time[i] : time[instants - 1] + (i - instants + 1));
		}
		return prediction;
	}

	public int getEstimatedParametersCount() {
		return estimatedParametersCount;
	}
}
