package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;

/**
 * This class represents the engine which executes {@link ForecastHandler} for time series forecasting.
 *
 */
public class ForecastExecutor extends Executor {

    /**
     * Executes {@link ForecastHandler} for time series forecasting.
     *
     * @param data               the data input
     * @param forecastParameters the algorithm parameters
     * @return the {@link QueryResponse} returned by executor
     * @throws MLException the exception
     * @see ForecastHandler#forecast(TimeSeriesData, ForecastParameters)
     */
    public QueryResponse executeAlgorithm(TimeSeriesData data, ForecastParameters forecastParameters) throws MLException {
        // Each call builds a fresh ForecastHandler, so no handler state carries over between
        // requests.
        return new ForecastHandler().forecast(data, forecastParameters);
    }

    /**
     * Executes {@link ForecastHandler} for time series forecasting.
     *
     * @param dataSet           the data input
     * @param algorithmParameters  the algorithm parameters
     * @param modelType         the modeltype to be used
     * @return the query response
     * @throws MLException the exception
     * @see Executor#executeAlgorithm(Data, AlgorithmParameters, String)
     */
    @Override
    protected QueryResponse executeAlgorithm(Data dataSet, AlgorithmParameters algorithmParameters,
                                             String modelType) throws MLException {

        // use implementation specific forecast method
        return new ForecastHandler().forecast((TimeSeriesData) dataSet, (ForecastParameters) algorithmParameters);
    }

    /**
     * Invoked by the base Executor before execution; kept empty because forecasting needs no
     * preparation at this level.
     */
    @Override
    protected void preExecutorProcess(Data dataSet, AlgorithmParameters algorithmParameters, String modelType)
        throws MLException {

        // nothing to do at this context
    }
}
