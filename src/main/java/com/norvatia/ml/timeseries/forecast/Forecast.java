package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forecast details of the best fit model.
 *
 */
public class Forecast {

    /**
     * Stays at -1 when the no-argument constructor is used and setFrequency is never called, so -1
     * marks a frequency that was never set.
     */
    private int frequency = -1;
    /**
     * These three model defaults stand until a constructor or setter replaces them, so getters
     * never return null for an instance built with the no-argument constructor.
     */
    private ForecastParameters.ForecastModel bestFitForecastModel = ForecastParameters.ForecastModel.ENSEMBLE_MODEL;
    private ForecastParameters.STLModel bestFitSTLModel = ForecastParameters.STLModel.ADDITIVE;
    private ETSParameters.ETSModel bestFitETSModel = ETSParameters.ETSModel.HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES;
    /**
     * Stays null unless set; toJSON dereferences it without a check and throws
     * NullPointerException when it is still null.
     */
    private PerformanceIndicators performanceIndicators = null;
    private JSONObject forecast = null;
    private JSONObject estimates = null;

    /**
     * Instantiates a new forecast.
     */
    protected Forecast() {
    }

    /**
     * Instantiates a new forecast.
     *
     * @param frequency              the frequency
     * @param bestFitForecastModel   the best fit forecast model
     * @param performanceIndicators  the performance indicators
     * @param forecast               the forecast
     * @param estimates              the estimates
     */
    protected Forecast(int frequency, ForecastParameters.ForecastModel bestFitForecastModel, PerformanceIndicators performanceIndicators,
                              JSONObject forecast, JSONObject estimates) {
        // Only the shared fields are set here; the STL and ETS model fields keep their defaults.
        setDetails(frequency, bestFitForecastModel, performanceIndicators, forecast, estimates);
    }

    /**
     * Instantiates a new forecast.
     *
     * @param frequency              the frequency
     * @param bestFitForecastModel   the best fit forecast model
     * @param bestFitSTLModel        the best fit stl model
     * @param performanceIndicators  the performance indicators
     * @param forecast               the forecast
     * @param estimates              the estimates
     */
    protected Forecast(int frequency, ForecastParameters.ForecastModel bestFitForecastModel, ForecastParameters.STLModel bestFitSTLModel,
                              PerformanceIndicators performanceIndicators, JSONObject forecast, JSONObject estimates) {

        // setDetails must run first, because it does not touch the STL field, so assigning that
        // field after it cannot be overwritten.
        setDetails(frequency, bestFitForecastModel, performanceIndicators, forecast, estimates);
        this.bestFitSTLModel = bestFitSTLModel;
    }

    /**
     * Instantiates a new forecast.
     *
     * @param frequency              the frequency
     * @param bestFitForecastModel   the best fit forecast model
     * @param bestFitETSModel        the best fit ETS model
     * @param performanceIndicators  the performance indicators
     * @param forecast               the forecast
     * @param estimates              the estimates
     */
    protected Forecast(int frequency, ForecastParameters.ForecastModel bestFitForecastModel, ETSParameters.ETSModel bestFitETSModel,
                              PerformanceIndicators performanceIndicators, JSONObject forecast, JSONObject estimates) {

        // Same order as the STL constructor: shared fields first, then the ETS model, which
        // setDetails never assigns.
        setDetails(frequency, bestFitForecastModel, performanceIndicators, forecast, estimates);
        this.bestFitETSModel = bestFitETSModel;
    }

    /**
     * Sets the details.
     *
     * @param frequency              the frequency
     * @param bestFitForecastModel   the best fit forecast model
     * @param performanceIndicators  the performance indicators
     * @param forecast               the forecast
     * @param estimates              the estimates
     */
    private void setDetails(int frequency, ForecastParameters.ForecastModel bestFitForecastModel, PerformanceIndicators performanceIndicators,
                           JSONObject forecast, JSONObject estimates) {

        // Plain assignment with no validation, so a null model or null JSON values are stored as
        // given and surface later in toJSON.
        this.frequency = frequency;
        this.bestFitForecastModel = bestFitForecastModel;
        this.performanceIndicators = performanceIndicators;
        this.forecast = forecast;
        this.estimates = estimates;
    }

    /**
     * Gets the frequency.
     *
     * @return the frequency
     */
    public int getFrequency() {
        return frequency;
    }

    /**
     * Sets the frequency.
     *
     * @param frequency the frequency
     */
    protected void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    /**
     * Gets the forecast model.
     *
     * @return the forecast model
     */
    public ForecastParameters.ForecastModel getForecastModel() {
        return bestFitForecastModel;
    }

    /**
     * Sets the forecast model.
     *
     * @param bestFitForecastModel the best fit forecast model
     */
    protected void setForecastModel(ForecastParameters.ForecastModel bestFitForecastModel) {
        this.bestFitForecastModel = bestFitForecastModel;
    }

    /**
     * Gets the STL model.
     *
     * @return the STL model
     */
    public ForecastParameters.STLModel getSTLModel() {
        return bestFitSTLModel;
    }

    /**
     * Sets the STL model.
     *
     * @param bestFitSTLModel the best fit stl model
     */
    protected void setSTLModel(ForecastParameters.STLModel bestFitSTLModel) {
        this.bestFitSTLModel = bestFitSTLModel;
    }

    /**
     * Gets the ETS model.
     *
     * @return the ETS model
     */
    public ETSParameters.ETSModel getETSModel() {
        return bestFitETSModel;
    }

    /**
     * Sets the ETS model.
     *
     * @param bestFitETSModel the best fit ets model
     */
    protected void setETSModel(ETSParameters.ETSModel bestFitETSModel) {
        this.bestFitETSModel = bestFitETSModel;
    }

    /**
     * Gets the performance indicators.
     *
     * @return the performance indicators
     */
    public PerformanceIndicators getPerformanceIndicators() {
        return performanceIndicators;
    }

    /**
     * Sets the performance indicators.
     *
     * @param performanceIndicators the performance indicators
     */
    protected void setPerformanceIndicators(PerformanceIndicators performanceIndicators) {
        this.performanceIndicators = performanceIndicators;
    }

    /**
     * Gets the forecast.
     *
     * @return the forecast
     */
    public JSONObject getForecast() {
        return forecast;
    }

    /**
     * Sets the forecast.
     *
     * @param forecast the forecast
     */
    protected void setForecast(JSONObject forecast) {
        this.forecast = forecast;
    }

    /**
     * Gets the estimates.
     *
     * @return the estimates
     */
    public JSONObject getEstimates() {
        return estimates;
    }

    /**
     * Sets the estimates.
     *
     * @param estimates the estimates
     */
    protected void setEstimates(JSONObject estimates) {
        this.estimates = estimates;
    }

    /**
     * Json object representation of this instance.
     *
     * @return the json object
     * @throws JSONException the JSON exception
     */
    protected JSONObject toJSON() throws JSONException {

        JSONObject json = new JSONObject();
        // Every performance indicator is read from performanceIndicators, so a Forecast without
        // indicators cannot be serialised. A null forecast or estimates object makes put remove
        // that key rather than write a JSON null.
        json.put("frequency", frequency).put("bestFitForecastModel", bestFitForecastModel)
            .put("rmse", performanceIndicators.getRMSE()).put("leps", performanceIndicators.getLEPS())
            .put("lepsBasedAccuracy", performanceIndicators.getLEPSBasedAccuracy())
            .put("mapdBasedAccuracy", performanceIndicators.getMAPDBasedAccuracy())
            .put("aicc", performanceIndicators.getAICc()).put("bic", performanceIndicators.getBIC())
            .put("quality", performanceIndicators.getForecastQuality())
            .put("confidenceMargins", performanceIndicators.getConfidenceMargins())
            .put("predictionMargins", performanceIndicators.getPredictionMargins())
            .put("forecast", forecast).put("estimates", estimates);

        // The ETS model name is written only when ETS models won, so consumers see bestFitETSModel
        // only for that family. A null bestFitForecastModel throws here.
        if (bestFitForecastModel.equals(ForecastParameters.ForecastModel.ETS_MODELS)) {
            json.put("bestFitETSModel", bestFitETSModel);
        }
        // Likewise bestFitSTLModel appears only for STL wins; for the other models neither
        // sub-model key is present.
        if (bestFitForecastModel.equals(ForecastParameters.ForecastModel.STL_MODELS)) {
            json.put("bestFitSTLModel", bestFitSTLModel);
        }

        return json;
    }
}
