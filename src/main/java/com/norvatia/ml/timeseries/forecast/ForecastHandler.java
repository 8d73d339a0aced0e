package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.timeseries.ets.ExponentialSmoothing;
import com.norvatia.ml.timeseries.ets.ExponentialSmoothing.ETSFitDetails;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.STLModel;
import com.norvatia.ml.timeseries.spectralanalysis.FrequencyDomainOperations;
import com.norvatia.ml.timeseries.spectralanalysis.FrequencyValidation;
import com.norvatia.ml.timeseries.trendline.ModelSeries;
import com.norvatia.ml.timeseries.trendline.TrendHandler;
import com.norvatia.ml.timeseries.trendline.TrendLineBestFit;
import com.norvatia.ml.timeseries.trendline.TrendLineParameters;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 *	Forecast Handler - Time series analysis and forecast
 *
 */
public class ForecastHandler {

    /**
     * Returns a dump data forecast for the specified time series data based on the forecast parameters. Atleast 5
     * time series data points are required for forecasting. If irregular time spaced data is provided as input,
     * the time interval between the data points with the highest occurrence (interval with maximum number of occurrence)
     * within the series will be accomodated.
     *
     * @param data Input data in the form of timestamp followed by data series for any number of series
     * @param forecastParameters Forecast parameters
     * @return Forecast result of the series
     * @throws MLException if the underlying operations fails
     */
    public QueryResult forecast(TimeSeriesData data, ForecastParameters forecastParameters) throws MLException {

        // The list is copied so later steps work on their own list and never change the one held
        // by the caller's data object.
        return forecast(new ArrayList<>(data.getList()), forecastParameters.isInterdependent(),
                forecastParameters.getValidateFrequencies(), forecastParameters.getForecast(),
                forecastParameters.getFrequencies(), forecastParameters.getForecastModels(),
                forecastParameters.getSTLModels(), forecastParameters.getETSParameters(),
                forecastParameters.getHolidays(), forecastParameters.getZoneId(),
                forecastParameters.getBusinessHours(), forecastParameters.isSuppressNegatives());
    }

    /**
     * Returns a dump data forecast for the specified time series data with the specified parameters. Each array
     * parameter must have one value per data series. If a null argument is passed for any of the array parameters,
     * default value for that parameter will be set. Atleast 5 time series data points are required for forecasting.
     * If irregular time spaced data is provided as input, the time interval between the data points with the highest
     * occurrence (interval with maximum number of occurrence) within the series will be accomodated.
     *
     * @param data Input dump data
     * @param interdependent Specify true if the data columns are interdependent, false otherwise
     * @param validateFrequency True to verify frequency of the series automatically, false otherwise (default is true)
     * @param forecast The number of future points to be forecasted
     * @param frequency The period of repetition, in number of data points (default is Auto)
     * @param model Choose forecast model (default is Auto)
     * @param stlModel Choose seasonal trend decomposition model (default is Auto)
     * @param etsParameters Holt-Winters model parameters (when you intend to choose Holt-Winters model)
     * @param holidays The holidays in a week to be considered, represented as day of week separated by comma
     * @param zoneId The ZoneId of the data, required during delete holidays
     * @param businessHours The business hours ranging to be considered while forecasting the data (in 24h format), all
     *                      the data values outside the specified range will be discarded. Examples: 0800-2000 , 1915-2345
     * @param suppressNegatives true to suppress all negative forecasts, if any false otherwise
     * @return Forecast result of the series
     * @throws MLException if the underlying operations fails
     */

    public QueryResult forecast(ArrayList<String> data, boolean interdependent, boolean[] validateFrequency,
                                int forecast, int[] frequency, ForecastModel[] model, STLModel[] stlModel,
                                ETSParameters[] etsParameters, String holidays, ZoneId zoneId,
                                String businessHours, boolean suppressNegatives) throws MLException {

        // Each entry is one row: a timestamp, then one comma-separated value per series. The row
        // count decides the minimum-length check below.
        int instants = data.size();

        if (instants < 5) {
            throw new MLException(StatusCode.BAD_REQUEST, " Atleast 5 past instants are required to forecast ! ", null);
        }

        // The first row fixes the column count for the whole request. Later rows with a different
        // field count do not fail; all their values become null instead.
        int columnsToForecast = data.get(0).split(",").length - 1;

        if (columnsToForecast < 1) {
            throw new MLException(StatusCode.BAD_REQUEST, " Invalid format ! Timestamp followed by series is accepted !", null);
        }

        // When validation flags are omitted, every column is validated automatically. When they
        // are given, explicit frequencies are also required, because the flags only choose whether
        // those frequencies get checked.
        if (validateFrequency == null) {

            validateFrequency = new boolean[columnsToForecast];
            Arrays.fill(validateFrequency, true);
        }
        else {

            if (validateFrequency.length != columnsToForecast) {
                throw new MLException(StatusCode.BAD_REQUEST, " Dimension mismatch - Frequency validation permissions and columns to be forecasted ! ", null);
            }
            else if (frequency == null) {
                throw new MLException(StatusCode.BAD_REQUEST, " Specify frequencies to grant validation permissions ! ", null);
            }
        }

        // A frequency of -1 means detect automatically. singleSeriesForecast treats -1 as always
        // needing detection when validation is on.
        if (frequency == null) {

            frequency = new int[columnsToForecast];
            Arrays.fill(frequency, -1);
        }
        else if (frequency.length != columnsToForecast) {
            throw new MLException(StatusCode.BAD_REQUEST, " Dimension mismatch - Frequencies and columns to be forecasted ! ", null);
        }

        if (model == null) {

            model = new ForecastModel[columnsToForecast];
            Arrays.fill(model, ForecastModel.ENSEMBLE_MODEL);
        }
        else if (model.length != columnsToForecast) {
            throw new MLException(StatusCode.BAD_REQUEST, " Dimension mismatch - Forecast models and columns to be forecasted ! ", null);
        }

        if (stlModel == null) {

            stlModel = new STLModel[columnsToForecast];
            Arrays.fill(stlModel, STLModel.COMPETE);
        }
        else if (stlModel.length != columnsToForecast) {
            throw new MLException(StatusCode.BAD_REQUEST, " Dimension mismatch - STL models and columns to be forecasted ! ", null);
        }

        // Default ETS parameters are built after the frequency defaulting above, so each one
        // carries that column's frequency or -1. The model branches overwrite this frequency
        // before fitting.
        if (etsParameters == null) {

            etsParameters = new ETSParameters[columnsToForecast];

            for (int eachColumnToForecast = 0; eachColumnToForecast < columnsToForecast; eachColumnToForecast++) {
                etsParameters[eachColumnToForecast] = new ETSParameters().setFrequency(frequency[eachColumnToForecast]);
            }
        }
        else if (etsParameters.length != columnsToForecast) {
            throw new MLException(StatusCode.BAD_REQUEST, " Dimension mismatch - ETS parameters and columns to be forecasted ! ", null);
        }

        // Data refining

        long currentInterval = 0;
        // Timestamps are parsed once for all columns, so every series shares the same time axis
        // and the same interval. A timestamp that is not a number throws NumberFormatException,
        // which is not an MLException.
        String[] eachDataPoint = null;

        ArrayList<Long> timestamps = new ArrayList<>();
        ArrayList<ArrayList<Double>> separateColumns = new ArrayList<>();

        HashMap<Long, Integer> intervals = new HashMap<>();

        for (int eachColumn = 0; eachColumn < columnsToForecast; eachColumn++) {
            separateColumns.add(new ArrayList<>());
        }

        for (int eachInstant = 0; eachInstant < instants; eachInstant++) {

            eachDataPoint = data.get(eachInstant).split(",");

            // Time-stamp refining

            timestamps.add(Long.parseLong(eachDataPoint[0]));

            if (eachInstant != 0) {
                
                // Counts how often each gap between consecutive timestamps occurs. For example,
                // stamps 0, 60, 120, 300 give {60: 2, 180: 1}.
                currentInterval = timestamps.get(eachInstant) - timestamps.get(eachInstant - 1);

                if (intervals.containsKey(currentInterval)) {
                    intervals.put(currentInterval, intervals.get(currentInterval) + 1);
                } else {
                    intervals.put(currentInterval, 1);
                }
            }

            // Data series refining

            for (int eachColumn = 1; eachColumn <= columnsToForecast; eachColumn++) {

                // A missing or empty value is stored as null rather than skipped. This keeps each
                // column index-aligned with the timestamps.
                if ((eachDataPoint.length == columnsToForecast + 1) && (Utils.hasValue(eachDataPoint[eachColumn]))) {
                    separateColumns.get(eachColumn - 1). add(Double.parseDouble(eachDataPoint[eachColumn]));
                }
                else {
                    separateColumns.get(eachColumn - 1). add(null);
                }
            }
        }

        // Gaps of zero come from repeated timestamps. They are dropped so a duplicate stamp can
        // never be chosen as the series interval.
        intervals.remove((long) 0);

        // Inverting to count -> gap lets lastKey() pick the most frequent gap. When two gaps have
        // the same count, the one put last overwrites the other, so which wins depends on HashMap
        // iteration order.
        TreeMap<Integer, Long> recurrentIntervals = new TreeMap<>();

        for (Long eachInterval : intervals.keySet()) {
            recurrentIntervals.put(intervals.get(eachInterval), eachInterval);
        }

        // lastKey() throws NoSuchElementException when the map is empty, which happens when every
        // gap between timestamps is zero.
        long interval = recurrentIntervals.get(recurrentIntervals.lastKey());

        JSONArray forecastResults = new JSONArray();

        for (int eachColumn = 0; eachColumn < columnsToForecast; eachColumn++) {

            // Each column is forecast independently with its own copies of the timestamps and
            // values. A failing column records its error message in place of a result, so the
            // other columns are still returned.
            try {
                // Result keys are 1-based column numbers, matching the position after the
                // timestamp field.
                forecastResults.put(new JSONObject().put(String.valueOf(eachColumn + 1),
                        singleSeriesForecast(new ArrayList<>(timestamps), new ArrayList<>(separateColumns.get(eachColumn)), interval, validateFrequency[eachColumn], forecast, frequency[eachColumn], model[eachColumn], stlModel[eachColumn], etsParameters[eachColumn], holidays, zoneId, businessHours, suppressNegatives).toJSON()));
            }
            catch (MLException exception) {
                forecastResults.put(new JSONObject().put(String.valueOf(eachColumn + 1), exception.getLocalizedMessage()));
            }
        }

        return new QueryResult().setForecasts(forecastResults);
    }

    /**
     * Returns the forecast results of the specified time series data.
     *
     * @param timestamps The time series represented as time-stamp and
     * @param timeSeries series data
     * @param forecastPoints The number of future points to be forecasted
     * @return Forecast object
     * @throws MLException if the underlying operations fail
     */
    public Forecast forecast(ArrayList<Long> timestamps, ArrayList<Double> timeSeries, int forecastPoints) throws MLException {

        // Analyse the interval between the time stamps

        int instants = timestamps.size();

        // This repeats the most-frequent-interval detection from the multi-column method, for a
        // single series whose timestamps are already parsed.
        long currentInterval = 0;

        HashMap<Long, Integer> intervals = new HashMap<>();

        for (int eachInstant = 0; eachInstant < instants; eachInstant++) {

            if (eachInstant != 0) {
                
                currentInterval = timestamps.get(eachInstant) - timestamps.get(eachInstant - 1);

                if (intervals.containsKey(currentInterval)) {
                    intervals.put(currentInterval, intervals.get(currentInterval) + 1);
                } else {
                    intervals.put(currentInterval, 1);
                }
            }
        }

        intervals.remove((long) 0);

        TreeMap<Integer, Long> recurrentIntervals = new TreeMap<>();

        for (Long eachInterval : intervals.keySet()) {
            recurrentIntervals.put(intervals.get(eachInterval), eachInterval);
        }

        // This runs the automatic path: frequency detected (-1), ensemble model, and no holiday,
        // zone or business-hour filtering.
        return singleSeriesForecast(timestamps, timeSeries, recurrentIntervals.get(recurrentIntervals.lastKey()), true, forecastPoints, -1, ForecastModel.ENSEMBLE_MODEL, STLModel.COMPETE, new ETSParameters(), null, null, null, false);
    }

    /**
     * Returns the forecast results of the specified time series data.
     *
     * @param timestamps The time series time-stamps
     * @param timeSeries The time series data values
     * @param interval Interval between the time-stamps
     * @param forecastPoints The number of future points to be forecasted
     * @return Forecast object
     * @throws MLException if the underlying operations fail
     */
    public Forecast forecast(ArrayList<Long> timestamps, ArrayList<Double> timeSeries, long interval, int forecastPoints) throws MLException {

        // The caller supplies the interval, so no gap analysis is done. All other settings match
        // the automatic defaults.
        return singleSeriesForecast(timestamps, timeSeries, interval, true, forecastPoints, -1, ForecastModel.ENSEMBLE_MODEL, STLModel.COMPETE, new ETSParameters(), null, null, null, false);
    }

    /**
     * Returns the forecast results of the specified time series data, using the specified interval between the
     * data points.
     *
     * @param timestamps The time series represented as time-stamp and
     * @param timeSeries series data
     * @param interval Interval between the time-stamps
     * @param validateFrequency True to verify frequency of the series automatically, false otherwise
     * @param forecastPoints The number of future points to be forecasted
     * @param frequency The period of repetition, in number of data points (-1 to detect automatically)
     * @param model Choose forecast model
     * @param stlModel Choose seasonal trend decomposition model
     * @param etsParameters Holt-Winters model parameters (when you intend to choose Holt-Winters model)
     * @param holidays The holidays in a week to be considered, represented as day of week separated by comma
     * @param zoneId The ZoneId of the data, required during delete holidays
     * @param businessHours The business hours ranging to be considered while forecasting the data (in 24h format), all
     *                      the data values outside the specified range will be discarded. Examples: 0800-2000 , 1915-2345
     * @param suppressNegatives true to suppress all negative forecasts, if any false otherwise
     * @return Forecast object
     * @throws MLException if the underlying operations fail
     */
    public Forecast singleSeriesForecast(ArrayList<Long> timestamps, ArrayList<Double> timeSeries, long interval, boolean validateFrequency, int forecastPoints, int frequency, ForecastParameters.ForecastModel forecastModel, ForecastParameters.STLModel stlModel, ETSParameters etsParameters, String holidays, ZoneId zoneId, String businessHours, boolean suppressNegatives) throws MLException {

        // Holidays and business hours are parsed only when a zone is given, since both need
        // wall-clock time to be meaningful. Day names must match DayOfWeek constants ignoring
        // case, for example "saturday,sunday". Any other name throws IllegalArgumentException.
        HashSet<DayOfWeek> deleteHolidays = new HashSet<>();
        int[] deleteBusinessHours = null;

        if (zoneId != null) {

            if (holidays != null) {

                String[] days = holidays.split(",");

                IntStream.range(0, days.length).forEach(n -> deleteHolidays.add(DayOfWeek.valueOf(days[n].toUpperCase())));
            }

            if (businessHours != null) {

                // Each bound must be exactly HHmm. It is converted to minutes after midnight, so
                // "0800-2000" gives 480 and 1200, and "1915-2345" gives 1155 and 1425.
                String[] hours = businessHours.split("-");
                deleteBusinessHours = new int[2];

                int hour, minutes;

                for (int i=0; i<2; i++) {

                    hour = Integer.parseInt(hours[i].substring(0, 2));
                    minutes = Integer.parseInt(hours[i].substring(2, 4));

                    deleteBusinessHours[i] = (hour * 60) + minutes;
                }
            }
        }

        RefineTimeSeries refinedTimeSeries = new RefineTimeSeries(timestamps, timeSeries, interval, deleteHolidays, zoneId, deleteBusinessHours);

        long[] time = refinedTimeSeries.getTime();

        // dummyTime is the regression x-axis used by the trend and STL models. time holds the real
        // timestamps, and only its last value is used, to place future points.
        double[] dummyTime = refinedTimeSeries.getDummyTime();
        double[] series = refinedTimeSeries.getSeries();
        long lastTimestamp = time[time.length - 1];

        int instants = series.length;

        BasicStatistics basicStatistics = new BasicStatistics(series);

        // A constant series has nothing to fit, so its mean is repeated for both the history and
        // the forecast.
        if (basicStatistics.isZeroVariance()) {

            frequency = 1;
            return naiveForecast(basicStatistics.getMean(), instants, forecastPoints, lastTimestamp, interval, deleteHolidays, zoneId, deleteBusinessHours);
        }

        TrendHandler trendHandler = new TrendHandler(refinedTimeSeries);

        boolean hasTrend = trendHandler.isTrendDetected();

        // Spectral analysis runs on the detrended series when a trend exists, so the trend does
        // not mask the seasonal peaks.
        FrequencyDomainOperations fDomain = hasTrend ? new FrequencyDomainOperations(trendHandler.detrend(refinedTimeSeries.getSeries()), false) : new FrequencyDomainOperations(series, false);

        // A caller-given frequency of at least 4 points is trusted as seasonal when validation is off
        // or confirms it.
        boolean isSeasonal = frequency >= ForecastParameters.MIN_FREQUENCY;

        // Detection replaces the frequency when none was given, or when validation finds the given
        // one invalid for the series.
        if (validateFrequency && (frequency == -1 || !FrequencyValidation.isFrequencyValid(series, frequency))) {

            isSeasonal = fDomain.isSeasonal();

            frequency = fDomain.getFundamentalFrequency(ForecastParameters.MIN_FREQUENCY);
        }

        // STL needs at least two full periods. If the chosen period does not fit twice, the next
        // persistent frequency is used; for example, a period of 12 on 20 points gives 24 >= 20,
        // so it is replaced.
        int stlFrequency = (frequency * 2) >= instants ? fDomain.getNextPersistentFrequency(ForecastParameters.MIN_FREQUENCY) : frequency;

        switch (forecastModel) {

            case NONSEASONAL_MODEL:

                try {
                    return nonSeasonalForecast(dummyTime, series, forecastPoints, lastTimestamp, interval, deleteHolidays, zoneId, deleteBusinessHours, suppressNegatives);
                }
                catch (MLException nE) {
                    throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, " Non-seasonal model inappropriate ! " + nE.getLocalizedMessage(), nE);
                }

            case FREQUENCY_DOMAIN_MODEL:

                try {
                    return fDomainForecast(series, fDomain, hasTrend ? trendHandler : null, frequency, forecastPoints, lastTimestamp, interval, deleteHolidays, zoneId, deleteBusinessHours, suppressNegatives);
                }
                catch (MLException fE) {
                    throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, " Frequency domain model inappropriate ! " + fE.getLocalizedMessage(), fE);
                }

            case STL_MODELS:

                // A zero STL period, or one that still does not fit twice, is rejected before any
                // decomposition is attempted.
                if (stlFrequency == 0 || (stlFrequency * 2) > instants) {
                    throw new MLException(StatusCode.BAD_REQUEST, " STL model inappropriate when series is non-seasonal ! ", null);
                }

                STLDecomposition stl = new STLDecomposition(instants, stlFrequency);

                switch (stlModel) {

                    case ADDITIVE:

                        try {
                            return stl.additiveModel(dummyTime, series, stlFrequency, forecastPoints, lastTimestamp, interval, deleteHolidays, zoneId, deleteBusinessHours, suppressNegatives);
                        }
                        catch (MLException aE) {
                            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, " Additive model inappropriate ! " + aE.getLocalizedMessage(), aE);
                        }

                    case MULTIPLICATIVE:

                        try {
                            return stl.multiplicativeModel(dummyTime, series, stlFrequency, forecastPoints, lastTimestamp, interval, deleteHolidays, zoneId, deleteBusinessHours, suppressNegatives);
                        }
                        catch (MLException mE) {
                            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, " Multiplicative model inappropriate ! " + mE.getLocalizedMessage(), mE);
                        }

                    default:

                        try {
                            return stl.bestSTLModel(dummyTime, series, stlFrequency, forecastPoints, lastTimestamp, interval, deleteHolidays, zoneId, deleteBusinessHours, suppressNegatives);
                        }
                        catch (MLException cE) {
                            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, cE.getLocalizedMessage(), cE);
                        }
                }

            case ETS_MODELS:

                try {
                    return etsForecast(series, forecastPoints, lastTimestamp, interval, etsParameters.setFrequency(frequency), deleteHolidays, zoneId, deleteBusinessHours, suppressNegatives);
                }
                catch (MLException etsE) {
                    throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, " ETS model inappropriate ! " + etsE.getLocalizedMessage(), etsE);
                }

            default:

                // In the ensemble, modelForecast1 is always the ETS candidate and modelForecast2
                // is the STL or trend-line candidate. The ETS model set is chosen from whether a
                // trend and seasonality were detected.
                Forecast modelForecast1 = null, modelForecast2 = null;

                if (hasTrend) {

                    if (isSeasonal) {

                        try {
                            modelForecast1 = etsForecast(series, forecastPoints, lastTimestamp, interval, etsParameters.setFrequency(frequency).setModels(ETSParameters.getCombinedModels()), deleteHolidays, zoneId, deleteBusinessHours, suppressNegatives);
                        }
                        catch (Exception etsE1) {

                            try {
                                modelForecast2 = new STLDecomposition(instants, stlFrequency).bestSTLModel(dummyTime, series, stlFrequency, forecastPoints, lastTimestamp, interval, deleteHolidays, zoneId, deleteBusinessHours, suppressNegatives);
                            }
                            catch (Exception stlE1) {
                                modelForecast2 = nonSeasonalForecast(dummyTime, series, forecastPoints, lastTimestamp, interval, deleteHolidays, zoneId, deleteBusinessHours, suppressNegatives);
                            }
                        }

                        // If ETS failed, its catch block already filled modelForecast2, and this
                        // check keeps that fallback from being computed twice.
                        if (modelForecast2 == null) {

                            try {
                                modelForecast2 = new STLDecomposition(instants, stlFrequency).bestSTLModel(dummyTime, series, stlFrequency, forecastPoints, lastTimestamp, interval, deleteHolidays, zoneId, deleteBusinessHours, suppressNegatives);
                            }
                            catch (Exception stlE2) {
                                modelForecast2 = nonSeasonalForecast(dummyTime, series, forecastPoints, lastTimestamp, interval, deleteHolidays, zoneId, deleteBusinessHours, suppressNegatives);
                            }
                        }
                    }
                    else {

                        try {
                            // Without seasonality, the ETS frequency is forced to 0 so only the
                            // trend models are fitted.
                            modelForecast1 = etsForecast(series, forecastPoints, lastTimestamp, interval, etsParameters.setFrequency(0).setModels(ETSParameters.getPureTrendModels()), deleteHolidays, zoneId, deleteBusinessHours, suppressNegatives);
                        }
                        catch (Exception etsE2) {
                            modelForecast2 = nonSeasonalForecast(dummyTime, series, forecastPoints, lastTimestamp, interval, deleteHolidays, zoneId, deleteBusinessHours, suppressNegatives);
                        }

                        if (modelForecast2 == null) {
                            modelForecast2 = nonSeasonalForecast(dummyTime, series, forecastPoints, lastTimestamp, interval, deleteHolidays, zoneId, deleteBusinessHours, suppressNegatives);
                        }
                    }
                }
                else {

                    if (isSeasonal) {

                        try {
                            modelForecast1 = etsForecast(series, forecastPoints, lastTimestamp, interval, etsParameters.setFrequency(frequency).setModels(ETSParameters.getPureSeasonalModels()), deleteHolidays, zoneId, deleteBusinessHours, suppressNegatives);
                        }
                        catch (Exception etsE3) {

                            try {
                                modelForecast2 = new STLDecomposition(instants, stlFrequency).bestSTLModel(dummyTime, series, stlFrequency, forecastPoints, lastTimestamp, interval, deleteHolidays, zoneId, deleteBusinessHours, suppressNegatives);
                            }
                            catch (Exception stlE3) {
                                modelForecast2 = nonSeasonalForecast(dummyTime, series, forecastPoints, lastTimestamp, interval, deleteHolidays, zoneId, deleteBusinessHours, suppressNegatives);
                            }
                        }

                        if (modelForecast2 == null) {

                            try {
                                modelForecast2 = new STLDecomposition(instants, stlFrequency).bestSTLModel(dummyTime, series, stlFrequency, forecastPoints, lastTimestamp, interval, deleteHolidays, zoneId, deleteBusinessHours, suppressNegatives);
                            }
                            catch (Exception stlE4) {
                                modelForecast2 = nonSeasonalForecast(dummyTime, series, forecastPoints, lastTimestamp, interval, deleteHolidays, zoneId, deleteBusinessHours, suppressNegatives);
                            }
                        }
                    }
                    else {

                        try {
                            // With no trend and no seasonality, only simple exponential smoothing
                            // competes against the trend-line fit.
                            modelForecast1 = etsForecast(series, forecastPoints, lastTimestamp, interval, etsParameters.setFrequency(0).setModels(new ETSParameters.ETSModel[]{ETSParameters.ETSModel.SIMPLE_ES}), deleteHolidays, zoneId, deleteBusinessHours, suppressNegatives);
                        } catch (Exception etsE4) {
                            modelForecast2 = nonSeasonalForecast(dummyTime, series, forecastPoints, lastTimestamp, interval, deleteHolidays, zoneId, deleteBusinessHours, suppressNegatives);
                        }

                        if (modelForecast2 == null) {
                            modelForecast2 = nonSeasonalForecast(dummyTime, series, forecastPoints, lastTimestamp, interval, deleteHolidays, zoneId, deleteBusinessHours, suppressNegatives);
                        }
                    }
                }

                // The candidate with the lower in-sample RMSE wins. On equal RMSE, modelForecast2
                // is returned. An exception from a trend-line fallback is not caught here and
                // propagates to the caller.
                if (modelForecast1 != null) {

                    if (modelForecast2 != null) {

                        if (modelForecast1.getPerformanceIndicators().getRMSE() < modelForecast2.getPerformanceIndicators().getRMSE()) {
                            return modelForecast1;
                        }
                        else {
                            return modelForecast2;
                        }
                    }
                    else {
                        return modelForecast1;
                    }
                }
                else if (modelForecast2 != null) {
                    return modelForecast2;
                }
                else {
                    throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, " Could not forecast ", null);
                }
        }
    }

    /**
     * The estimate holds historicalPoints + forecastPoints copies of the mean. Its first
     * historicalPoints entries serve as actuals, so the fit error against the history is zero.
     */
    private Forecast naiveForecast(double mean, int historicalPoints, int forecastPoints, long lastTimestamp, long interval, Set<DayOfWeek> holidays, ZoneId zoneId, int[] businessHours) throws MLException {

        double[] naiveForecast = new double[historicalPoints + forecastPoints];

        Arrays.fill(naiveForecast, mean);

        JSONObject forecast = new JSONObject();

        int pointsSkipped = 0;
        LocalDateTime date;
        long timestamp;

        // Future stamps advance by interval. A stamp that falls on a holiday or outside business
        // hours is skipped by undoing the i increment, so exactly forecastPoints stamps are
        // emitted, all at permitted times.
        for (int i = 1; i <= forecastPoints; i++) {

            timestamp = lastTimestamp + ((i + pointsSkipped) * interval);

            checkSkippedStamps(pointsSkipped, i, interval);

            if (zoneId != null) {

                date = LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), zoneId);

                if (holidays != null) {

                    DayOfWeek day = date.getDayOfWeek();

                    if (holidays.contains(day)) {

                        pointsSkipped++;
                        i--;
                        continue;
                    }
                }

                if (businessHours != null) {

                    int hour = date.getHour(), minute = date.getMinute();

                    int t = (hour * 60) + minute;

                    // Both business-hour bounds are inclusive, and a range that wraps past
                    // midnight, with start after end, keeps the times from start to end.
                    if (RefineTimeSeries.isOutsideBusinessHours(t, businessHours)) {

                        pointsSkipped++;
                        i--;
                        continue;
                    }
                }
            }

            forecast.put(String.valueOf(timestamp), mean);
        }

        JSONObject estimates = new JSONObject().put("estimate", naiveForecast);

        return new Forecast(0, ForecastModel.NONSEASONAL_MODEL, new PerformanceIndicators(Arrays.copyOf(naiveForecast, historicalPoints), naiveForecast, false, 0, 0), forecast, estimates);
    }

    private Forecast nonSeasonalForecast(double[] time, double[] series, int forecastPoints, long lastTimestamp, long interval, Set<DayOfWeek> holidays, ZoneId zoneId, int[] businessHours, boolean suppressNegatives) throws MLException {

        ModelSeries model = new TrendLineBestFit().bestFitModel(time, series, TrendLineParameters.getTrendLineModelsWithOutBestFit());

        double[] regressionForecast = model.predict(forecastPoints);

        int instants = series.length;

        JSONObject forecast = new JSONObject();

        int pointsSkipped = 0;
        LocalDateTime date;
        long timestamp;

        for (int i = 1; i <= forecastPoints; i++) {

            timestamp = lastTimestamp + ((i + pointsSkipped) * interval);

            checkSkippedStamps(pointsSkipped, i, interval);

            if (zoneId != null) {

                date = LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), zoneId);

                if (holidays != null) {

                    DayOfWeek day = date.getDayOfWeek();

                    if (holidays.contains(day)) {

                        pointsSkipped++;
                        i--;
                        continue;
                    }
                }

                if (businessHours != null) {

                    int hour = date.getHour(), minute = date.getMinute();

                    int t = (hour * 60) + minute;

                    if (RefineTimeSeries.isOutsideBusinessHours(t, businessHours)) {

                        pointsSkipped++;
                        i--;
                        continue;
                    }
                }
            }

            // The estimate array holds the fitted history followed by the forecast, so i +
            // instants - 1 is the i-th future value. With 10 points and 3 forecasts this gives
            // indices 10, 11 and 12. Because i is reset on a skip, each value goes to the next
            // permitted stamp. Zeroing negatives in place also changes the returned estimate
            // array.
            if (suppressNegatives && regressionForecast[i + instants - 1] < 0) {
                regressionForecast[i + instants - 1] = 0;
            }

            forecast.put(String.valueOf(timestamp), regressionForecast[i + instants - 1]);
        }

        JSONObject estimates = new JSONObject().put("estimate", regressionForecast);

        return new Forecast(0, ForecastModel.NONSEASONAL_MODEL, new PerformanceIndicators(series, regressionForecast, false, 0, model.getEstimatedParametersCount()), forecast, estimates);
    }

    private Forecast fDomainForecast(double[] series, FrequencyDomainOperations fDomain, TrendHandler trendHandler, int frequency, int forecastPoints, long lastTimestamp, long interval, Set<DayOfWeek> holidays, ZoneId zoneId, int[] businessHours, boolean suppressNegatives) throws MLException {

        double[] ifftForecast = DoubleStream.of(trendHandler != null ? trendHandler.retrend(fDomain.ifftForecast(forecastPoints)) : fDomain.ifftForecast(forecastPoints)).map(value -> MathUtils.twoDecimalFormat(value)).toArray();

        int totalLength = ifftForecast.length;

        JSONObject forecast = new JSONObject();

        int pointsSkipped = 0;
        LocalDateTime date;
        long timestamp;

        for (int i = 1; i <= forecastPoints; i++) {

            timestamp = lastTimestamp + ((i + pointsSkipped) * interval);

            checkSkippedStamps(pointsSkipped, i, interval);

            if (zoneId != null) {

                date = LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), zoneId);

                if (holidays != null) {

                    DayOfWeek day = date.getDayOfWeek();

                    if (holidays.contains(day)) {

                        pointsSkipped++;
                        i--;
                        continue;
                    }
                }

                if (businessHours != null) {

                    int hour = date.getHour(), minute = date.getMinute();

                    int t = (hour * 60) + minute;

                    if (RefineTimeSeries.isOutsideBusinessHours(t, businessHours)) {

                        pointsSkipped++;
                        i--;
                        continue;
                    }
                }
            }

            // The inverse-FFT output ends with the forecast, so the last forecastPoints entries
            // are the future values whatever the length of the history part.
            if (suppressNegatives && ifftForecast[i + totalLength - forecastPoints - 1] < 0) {
                ifftForecast[i + totalLength - forecastPoints - 1] = 0;
            }

            forecast.put(String.valueOf(timestamp), ifftForecast[i + totalLength - forecastPoints - 1]);
        }

        JSONObject estimates = new JSONObject().put("estimate", ifftForecast);

        return new Forecast(frequency, ForecastModel.FREQUENCY_DOMAIN_MODEL, new PerformanceIndicators(series, ifftForecast, true, frequency, fDomain.getEstimatedParametersCount()), forecast, estimates);
    }

    private Forecast etsForecast(double[] series, int forecastPoints, long lastTimestamp, long interval, ETSParameters etsParameters, Set<DayOfWeek> holidays, ZoneId zoneId, int[] businessHours, boolean suppressNegatives) throws MLException {

        ETSFitDetails etsFitDetails = new ExponentialSmoothing().bestFitETS(series, etsParameters, forecastPoints);

        double[] etsEstimate = etsFitDetails.getEstimate();

        int totalLength = etsEstimate.length;

        JSONObject forecast = new JSONObject();

        int pointsSkipped = 0;
        LocalDateTime date;
        long timestamp;

        for (int i = 1; i <= forecastPoints; i++) {

            timestamp = lastTimestamp + ((i + pointsSkipped) * interval);

            checkSkippedStamps(pointsSkipped, i, interval);

            if (zoneId != null) {

                date = LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), zoneId);

                if (holidays != null) {

                    DayOfWeek day = date.getDayOfWeek();

                    if (holidays.contains(day)) {

                        pointsSkipped++;
                        i--;
                        continue;
                    }
                }

                if (businessHours != null) {

                    int hour = date.getHour(), minute = date.getMinute();

                    int t = (hour * 60) + minute;

                    if (RefineTimeSeries.isOutsideBusinessHours(t, businessHours)) {

                        pointsSkipped++;
                        i--;
                        continue;
                    }
                }
            }

            // As with the frequency-domain output, the future values are the last forecastPoints
            // entries of the ETS estimate.
            if (suppressNegatives && etsEstimate[i + totalLength - forecastPoints - 1] < 0) {
                etsEstimate[i + totalLength - forecastPoints - 1] = 0;
            }

            forecast.put(String.valueOf(timestamp), etsEstimate[i + totalLength - forecastPoints - 1]);
        }

        JSONObject estimates = new JSONObject().put("estimate", etsEstimate);

        return new Forecast(etsParameters.getFrequency(), ForecastModel.ETS_MODELS, etsFitDetails.getETSModel(), etsFitDetails.getPerformanceIndicators(), forecast, estimates);
    }

    /**
     * Stops a forecast loop once it has skipped more stamps than a year holds (at least 7) for
     * each point it places: holidays or business hours that no future stamp meets would otherwise
     * keep it skipping forever.
     */
    static void checkSkippedStamps(int pointsSkipped, int forecastPoint, long interval) throws MLException {

        if (pointsSkipped * interval > forecastPoint * Math.max(7 * interval, 366 * 24 * 3600000L)) {
            throw new MLException(StatusCode.BAD_REQUEST, " No future time-stamp falls on a working day within the business hours ! ", null);
        }
    }
}
