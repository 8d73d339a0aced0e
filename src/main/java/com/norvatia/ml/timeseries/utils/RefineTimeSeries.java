/*
 * Turns timestamped readings into a regularly spaced series for forecasting. refine walks the
 * points once. It fills missing values from their neighbours, collapses readings that arrive
 * sooner than the interval into one averaged point, and inserts interpolated points into longer
 * gaps, skipping slots on holidays or outside business hours when a zone is set. A parallel dummy
 * time of 1, 2, 3… is built alongside it, and the run fails once filled values exceed 40% of the
 * points. The constructors differ only in how the points, interval, holidays and hours are
 * supplied.
 */
package com.norvatia.ml.timeseries.utils;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.IntStream;

public class RefineTimeSeries {

	private double[] dummyTime = null;
	private double[] series = null;
	private long[] time = null;
	private HashSet<DayOfWeek> holidays = null;
	private int[] businessHours = null;
	private ZoneId zoneId = null;

	public RefineTimeSeries(ArrayList<Long> time, ArrayList<Double> series, long interval, String holidays,
			ZoneId zoneId, String businessHours) throws MLException {

		this.zoneId = zoneId;

		// Holidays and hours are kept only with a zone, because refine checks them only through
		// zone-local dates.
		if (zoneId != null) {

			if (holidays != null) {

				this.holidays = new HashSet<DayOfWeek>();
				String days[] = holidays.split(",");

				IntStream.range(0, days.length).forEach(n -> {
					
					// Day names are upper-cased but not trimmed before DayOfWeek.valueOf, so
					// "sat,sun" works and "sat, sun" throws.
					this.holidays.add(DayOfWeek.valueOf(days[n].toUpperCase()));
				});
			}

			if (businessHours != null) {

				// expected as "HHmm-HHmm", stored as minutes of the day
				String hours[] = businessHours.split("-");
				this.businessHours = new int[2];

				int hour,minutes;
				for (int i = 0; i < 2; i++) {

					hour = Integer.parseInt(hours[i].substring(0, 2));
					minutes = Integer.parseInt(hours[i].substring(2, 4));

					// "0930-1800" gives 570 and 1080.
					this.businessHours[i] = hour * 60 + minutes;

				}
			}
		}

		refine(time, series, interval);
	}

	public RefineTimeSeries(ArrayList<Long> time, ArrayList<Double> series, long interval, HashSet<DayOfWeek> holidays,
			ZoneId zoneId, int[] businessHours) throws MLException {

		this.zoneId = zoneId;

		if (zoneId != null) {

			// The given set and array are stored as they are, not copied.
			this.holidays = holidays;
			this.businessHours = businessHours;

		}

		refine(time, series, interval);
	}

	public RefineTimeSeries(ArrayList<Long> time, ArrayList<Double> series, long interval) throws MLException {

		refine(time, series, interval);
	}

	public RefineTimeSeries(ArrayList<String> timeseries) throws MLException {

		int instants = timeseries.size();
		long currentInterval = 0;
		String eachDataPoint[] = null;

		ArrayList<Long> time = new ArrayList<>();
		ArrayList<Double> series = new ArrayList<>();

		HashMap<Long, Integer> intervals = new HashMap<>();

		for (int eachInstant = 0; eachInstant < instants; eachInstant++) {

			// Each entry must be "timestamp,value"; any other number of commas throws.
			eachDataPoint = timeseries.get(eachInstant).split(",");
			if (eachDataPoint.length != 2) {

				throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, " Invalid Format ! ", null);
			}

			time.add(Long.parseLong(eachDataPoint[0]));
			series.add(Double.parseDouble(eachDataPoint[1]));

			if (eachInstant != 0) {

				currentInterval = (time.get(eachInstant) - time.get(eachInstant - 1));

				if (intervals.containsKey(currentInterval)) {

					intervals.put(currentInterval, intervals.get(currentInterval) + 1);
				} else {

					intervals.put(currentInterval, 1);
				}
			}
		}

		// Repeated timestamps give a zero step, which must not be chosen as the interval.
		intervals.remove((long) 0);

		// occurrence count -> interval, so the last key gives the most frequent interval
		TreeMap<Integer, Long> recurrentIntervals = new TreeMap<Integer, Long>();

		for (Long eachInterval : intervals.keySet()) {
			// Equal counts overwrite each other, so a tie keeps whichever interval the HashMap
			// yields last.
			recurrentIntervals.put(intervals.get(eachInterval), eachInterval);
		}

		// With fewer than two distinct timestamps the map is empty and lastKey throws
		// NoSuchElementException.
		refine(time, series, recurrentIntervals.get(recurrentIntervals.lastKey()));
	}

	private void refine(ArrayList<Long> time, ArrayList<Double> series, long interval) throws MLException {

		int instants = time.size();
		int fills = 0;
		int nullReplacements = 0;
		int manipulations = 0;
		long currentInterval = interval;
		long currentStamp = 0;
		double filledFraction = 0;
		double fillWith = 0;

		ArrayList<Double> dummyTime = new ArrayList<>();
		dummyTime.add(1.0);

		// A missing first value has no previous one, so it takes the first present value.
		if (series.get(0) == null) {

			// If every value is missing, the first becomes 0.
			series.set(0, series.stream().filter(Objects::nonNull).findFirst().orElse(0d));
			nullReplacements++;
		}

		for (int eachInstant = 1; eachInstant < instants; eachInstant++) {

			if (series.get(eachInstant) == null) {

				if (eachInstant == instants - 1) {

					series.set(eachInstant, series.get(instants - 2));
				} else {

					// Scans ahead to the next present value: [5, null, null, 11] becomes 8 at
					// index 1, then 9.5 at index 2 from 8 and 11; a run reaching the end copies
					// the previous value.
					manipulations = 1;
					while (eachInstant + manipulations < instants
							&& series.get(eachInstant + manipulations) == null) {

						manipulations++;
					}

					if (eachInstant + manipulations == instants) {

						series.set(eachInstant, series.get(eachInstant - 1));
					} else {

						series.set(eachInstant, (series.get(eachInstant - 1)
								+ series.get(eachInstant + manipulations)) / 2);
					}
				}
				nullReplacements++;
			}

			currentInterval = time.get(eachInstant) - time.get(eachInstant - 1);

			// Example with interval 60: points at 0, 20, 40 and 60, followed by a later point more
			// than 60 past 20. At index 1, the readings at 20, 40 and 60 are averaged into one
			// point stamped 0+60. currentStamp stays at the first short point, so the run ends at
			// the first timestamp that is at least one interval past it.
			if (currentInterval < interval) {

				manipulations = 0;
				fillWith = 0;

				if (eachInstant == instants - 1) {

					time.set(eachInstant, time.get(eachInstant - 1).longValue() + interval);
				}

				currentStamp = time.get(eachInstant);

				while (eachInstant < time.size() - 1
						&& (time.get(eachInstant + 1) - currentStamp) < interval) {

					fillWith += series.get(eachInstant);

					// A missing value later in the run takes the value before it.
					if (series.get(eachInstant + 1) == null) {

						series.set(eachInstant + 1, series.get(eachInstant));
						nullReplacements++;
					}

					time.remove(eachInstant);
					series.remove(eachInstant);

					manipulations++;
				}

				time.set(eachInstant, time.get(eachInstant - 1).longValue() + interval);
				series.set(eachInstant, (fillWith + series.get(eachInstant)) / (manipulations + 1));

				// Keeps the loop bound and the fill ratio in step with the removed points.
				instants -= manipulations;
			}

			if (currentInterval > interval) {

				// A 180 gap at interval 60 gives 2 missing slots, at +60 and +120.
				manipulations = (int) Math.round(currentInterval * 1.0 / interval) - 1;

				int noOfFills = 0;
				long currentTime = 0;

				for (int i = 0; i < manipulations; i++) {

					// Slots are measured from the point before the gap, so a skipped slot leaves
					// no point while later slots keep their times.
					currentTime = time.get(eachInstant - 1) + (i + 1) * interval;

					if (zoneId != null) {

						LocalDateTime date = LocalDateTime.ofInstant(Instant.ofEpochMilli(currentTime),
								zoneId);

						if (holidays != null) {

							DayOfWeek day = date.getDayOfWeek();
							if (holidays.contains(day)) {
								continue;
							}
						}

						if (businessHours != null) {

							int hour = date.getHour();
							int minute = date.getMinute();

							int t = hour * 60 + minute;

							if (isOutsideBusinessHours(t, businessHours)) {
								continue;
							}

						}

					}

					time.add(eachInstant + noOfFills, currentTime);
					// Each insert averages the point just before it, possibly an earlier insert,
					// with the point after the gap: between 10 and 16, two inserts give 13 and
					// then 14.5.
					series.add(eachInstant + noOfFills, (series.get(eachInstant + noOfFills - 1)
							+ series.get(eachInstant + noOfFills)) / 2);

					// Evenly spaced dummy time (no breaks required)
					dummyTime.add(dummyTime.get(dummyTime.size() - 1) + 1);

					noOfFills++;
				}

				fills += noOfFills;
				// Moves past the inserts so the next step compares the original point with the one
				// after it.
				eachInstant += noOfFills;
				instants += noOfFills;
			}

			// Evenly spaced dummy time (no breaks required)
			dummyTime.add(dummyTime.get(dummyTime.size() - 1) + 1);
			// The ratio is checked after every point, so early gaps can throw before later points
			// dilute them: 3 points with 3 fills give 3/6 = 0.5.
			filledFraction = (fills + nullReplacements) * 1.0 / instants;

			if (filledFraction > 0.4) {

				throw new MLException(StatusCode.BAD_REQUEST,
						" Too many values missing to fill and hence inappropriate to forecast ! ", null);
			}
		}

		// One dummy step is added for each kept or inserted point, so the three lists must match
		// in length before conversion.
		if (dummyTime.size() == time.size() && dummyTime.size() == series.size()) {

			this.time = time.stream().mapToLong(Long::longValue).toArray();
			this.dummyTime = dummyTime.stream().mapToDouble(Double::doubleValue).toArray();
			this.series = series.stream().mapToDouble(Double::doubleValue).toArray();

		} else {

			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR,
					" Ambiguity while refining given time series ! ", null);
		}
	}

	/**
	 * Whether a minute of the day lies outside the inclusive business hours; a range whose start
	 * is after its end wraps past midnight, so "2200-0600" keeps 23:00 and 05:00.
	 */
	public static boolean isOutsideBusinessHours(int minuteOfDay, int[] businessHours) {

		// Bounds count as inside: with 540–1050 (09:00–17:30), 1050 is inside and 1051 outside.
		return businessHours[0] <= businessHours[1]
				? minuteOfDay < businessHours[0] || minuteOfDay > businessHours[1]
				: minuteOfDay < businessHours[0] && minuteOfDay > businessHours[1];
	}

	public long[] getTime() {

		// Returns the stored array itself, so changes made by a caller show up in later calls.
		return this.time;
	}

	public double[] getDummyTime() {

		return this.dummyTime;
	}

	public double[] getSeries() {

		return this.series;
	}
}
