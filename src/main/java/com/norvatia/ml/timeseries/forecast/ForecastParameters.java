package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.Utils;

import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * <code>ForecastParameters</code> represents parameters to use in algorithms based on <code>ForecastModel</code>.
 *
 */
public class ForecastParameters extends AlgorithmParameters {

  /**
   * The minimum number of values in an observed seasonal cycle of time series data.
   */
  public static final int MIN_FREQUENCY = 4;

  /**
   * The enum Forecast model.
   */
  public enum ForecastModel {

    /**
     * Model names are parsed with valueOf in setForecastModels, so renaming a constant breaks
     * callers that pass the old name as text.
     */
    NONSEASONAL_MODEL,
    FREQUENCY_DOMAIN_MODEL,
    STL_MODELS,
    ETS_MODELS,
    ENSEMBLE_MODEL
  }

  /**
   * The enum STL model.
   */
  public enum STLModel {
    /**
     * The text form of stlModels is matched against these names exactly and case-sensitively.
     */
    ADDITIVE,
    MULTIPLICATIVE,
    COMPETE
  }

  /**
   * The defaults below apply to any key absent from the JSON passed to the JSON constructor.
   */
  private boolean interdependent = false;
  /**
   * When given as text, the value is a comma-separated list such as "true,false", which gives
   * [true, false]. Any token other than "true" (ignoring case) becomes false.
   */
  private boolean[] validateFrequencies = null;
  private int forecast = 10;
  private int[] frequencies = null;
  private ForecastModel[] forecastModels = null;
  private STLModel[] stlModels = null;
  private ETSParameters[] etsParameters = null;
  private String holidays = null;
  private String businessHours = null;
  private ZoneId zoneId = null;
  private boolean suppressNegatives = false;

  /**
   * Maps each accepted JSON key to its setter; the key set is also the list returned by
   * getParametersName. A key added here needs a matching setter, and it does not appear in toJSON
   * unless it is added there too.
   */
  private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;

  static {

    // initialize the map with all accepted time series forecast parameters
    Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<>(10);

    // create accessor for interdependent parameter
    tempReferenceMap.put("interdependent", ((algoParamObj, paramValue) ->
        ((ForecastParameters) algoParamObj).setInterdependent(Boolean.parseBoolean(paramValue))));

    // create accessor for validate frequencies
    tempReferenceMap.put("validateFrequencies", ((algoParamObj, paramValue) ->
        ((ForecastParameters) algoParamObj).setValidateFrequencies(paramValue)));

    // create accessor for forecast parameter
    tempReferenceMap.put("forecast", ((algoParamObj, paramValue) ->
        ((ForecastParameters) algoParamObj).setForecast(Integer.parseInt(paramValue))));

    // create accessor for frequencies parameter
    tempReferenceMap.put("frequencies", ((algoParamObj, paramValue) ->
        ((ForecastParameters) algoParamObj).setFrequencies(Utils.asIntArray(paramValue))));

    // create accessor for forecast models parameter
    tempReferenceMap.put("forecastModels", ((algoParamObj, paramValue) ->
        ((ForecastParameters) algoParamObj).setForecastModels(paramValue)));

    // create accessor for STL models parameter
    tempReferenceMap.put("stlModels", ((algoParamObj, paramValue) ->
        ((ForecastParameters) algoParamObj).setSTLModels(paramValue)));

    // create accessor for holiday setting
    tempReferenceMap.put("holidays", ((algoParamObj, paramValue) ->
        ((ForecastParameters) algoParamObj).setHolidays(paramValue)));

    // create accessor for business hours setting
    tempReferenceMap.put("businessHours", ((algoParamObj, paramValue) ->
        ((ForecastParameters) algoParamObj).setBusinessHours(paramValue)));

    // create accessor for zoneId parameter
    tempReferenceMap.put("zoneId", ((algoParamObj, paramValue) ->
        ((ForecastParameters) algoParamObj).setZoneId(ZoneId.of(paramValue))));

    // create accessor for suppressNegatives
    tempReferenceMap.put("suppressNegatives", ((algoParamObj, paramValue) ->
        ((ForecastParameters) algoParamObj).setSuppressNegatives(Boolean.parseBoolean(paramValue))));

    // Wrapped read-only once the static block ends, so the accepted keys cannot change at runtime.
    PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
  }

  /**
   * Empty constructor with all default values for the algorithm parameters.
   */
  public ForecastParameters() {
  }

  /**
   * <code>ForecastParameters</code> representation of a json object.
   *
   * @param algorithmParamsJson json object representation of {@code AlgorithmParameters}
   * @throws MLException the exception
   */
  public ForecastParameters(JSONObject algorithmParamsJson) throws MLException {

    // Only keys found in PARAMS_SETTER_MAP are applied. etsParameters has no entry, so it can be
    // set only through setETSParameters.
    setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
  }

  /**
   * Sets interdependence flag for testing and forecasting.
   *
   * @param interdependent the interdependent flag
   * @return {@code ForecastParameters} with interdependence flag
   */
  public ForecastParameters setInterdependent(boolean interdependent) {

    this.interdependent = interdependent;
    return this;
  }

  /**
   * Checks the interdependence flag for testing and forecasting.
   *
   * @return the interdependent
   */
  public boolean isInterdependent() {
    return interdependent;
  }

  /**
   * Sets the validate frequencies flag for input data.
   *
   * @param validateFrequencies the array of flag representing whether or not to validate each frequency
   * @return {@code ForecastParameters} with validate frequencies flags ({@code boolean[]}) as parameter
   */
  public ForecastParameters setValidateFrequencies(boolean[] validateFrequencies) {

    this.validateFrequencies = validateFrequencies;
    return this;
  }

  /**
   * Private text overload, reached only through the parameter map. The array length equals the
   * number of comma-separated tokens, e.g. "true,true,false" gives length 3.
   */
  private void setValidateFrequencies(String validateFrequencies) {

    // split the string with comma patterns into its elements
    final String[] validations = validateFrequencies.split(",");

    // get the length of validations string array
    final int validationsCount = validations.length;

    this.validateFrequencies = new boolean[validationsCount];

    // iterate over each element and set contained type in the validations string array
    for (int eachValidation = 0; eachValidation < validationsCount; eachValidation++) {
      this.validateFrequencies[eachValidation] = Boolean.parseBoolean(validations[eachValidation]);
    }
  }

  /**
   * Gets the validate frequencies flag for input data.
   *
   * @return the validate frequencies array
   */
  public boolean[] getValidateFrequencies() {
    return validateFrequencies;
  }

  /**
   * Sets the number of sample points to be forecasted.
   *
   * @param forecast the number of forecast points needed
   * @return {@code ForecastParameters} with number of forecast points needed
   * @throws MLException the exception
   */
  public ForecastParameters setForecast(int forecast) throws MLException {

    // check forecast is not negative
    if (forecast < 0) {
      // Only negative values are rejected; zero passes despite the message wording.
      throw new MLException(StatusCode.BAD_REQUEST, " Forecast points cannot be less than or equal to zero ", null);
    }

    // The default is 10 points when the parameter is never supplied.
    this.forecast = forecast;
    return this;
  }

  /**
   * Gets the number of sample points to be forecasted.
   *
   * @return the number of forecast points needed
   */
  public int getForecast() {
    return forecast;
  }

  /**
   * Sets the frequencies/number of values in an observed seasonal cycle.
   *
   * @param frequencies the frequencies
   * @return {@code ForecastParameters} with frequencies ({@code int[]}) as parameter
   * @throws MLException the exception
   */
  public ForecastParameters setFrequencies(int[] frequencies) throws MLException {

    // The array is stored as passed, with no check against MIN_FREQUENCY here.
    this.frequencies = frequencies;
    return this;
  }

  /**
   * Gets the frequencies/number of values in an observed seasonal cycle.
   *
   * @return the frequencies array
   */
  public int[] getFrequencies() {
    return frequencies;
  }

  /**
   * Sets the forecast model to be used.
   *
   * @param forecastModels the forecast model to be used
   * @return {@code ForecastParameters} with forecast model as parameter
   */
  public ForecastParameters setForecastModels(ForecastModel[] forecastModels) {

    this.forecastModels = forecastModels;
    return this;
  }

  /**
   * Each token must exactly match a ForecastModel constant; an unknown or padded name such as "
   * ETS_MODELS" makes valueOf throw IllegalArgumentException.
   */
  private void setForecastModels(String forecastModels) {

    // split the string with comma patterns into its elements
    final String[] modelStrings = forecastModels.split(",");

    // get the length of string array
    final int modelsSpecified = modelStrings.length;

    this.forecastModels = new ForecastModel[modelsSpecified];

    // iterate over each element and set contained type in the string array
    for (int eachModel = 0; eachModel < modelsSpecified; eachModel++) {
      // Tokens are not trimmed, so "STL_MODELS,ETS_MODELS" parses, but "STL_MODELS, ETS_MODELS"
      // fails on the second token.
      this.forecastModels[eachModel] = ForecastModel.valueOf(modelStrings[eachModel]);
    }
  }

  /**
   * Gets the forecast model(s) to be used.
   *
   * @return the forecast model(s) to be used
   */
  public ForecastModel[] getForecastModels() {
    return forecastModels;
  }

  /**
   * Sets the STL model to be used.
   *
   * @param stlModels the forecast stl to be used
   * @return {@code ForecastParameters} with STL model as parameter
   */
  public ForecastParameters setSTLModels(STLModel[] stlModels) {

    this.stlModels = stlModels;
    return this;
  }

  /**
   * Same parsing rules as setForecastModels: comma-separated, exact and case-sensitive names, no
   * trimming.
   */
  private void setSTLModels(String stlModels) {

    // split the string with comma patterns into its elements
    final String[] modelStrings = stlModels.split(",");

    // get the length of string array
    final int modelsSpecified = modelStrings.length;

    this.stlModels = new STLModel[modelsSpecified];

    // iterate over each element and set contained type in the string array
    for (int eachModel = 0; eachModel < modelsSpecified; eachModel++) {
      this.stlModels[eachModel] = STLModel.valueOf(modelStrings[eachModel]);
    }
  }

  /**
   * Gets the STL model to be used.
   *
   * @return the STL model to be used
   */
  public STLModel[] getSTLModels() {
    return stlModels;
  }

  /**
   * Sets the list of ETS parameters to be used.
   *
   * @param etsParameters the ets parameters
   * @return {@code ForecastParameters} with ets model parameters list
   */
  public ForecastParameters setETSParameters(ETSParameters[] etsParameters) {

    this.etsParameters = etsParameters;
    return this;
  }

  /**
   * Gets the list of ETS model parameters.
   *
   * @return the ets model parameters list
   */
  public ETSParameters[] getETSParameters() {
    return etsParameters;
  }

  /**
   * Gets the names of the accepted parameters.
   *
   * @return the parameter names
   */
  public static Set<String> getParametersName() {
    // A read-only view of the accepted JSON keys.
    return PARAMS_SETTER_MAP.keySet();
  }

  /**
   * Gets the holidays.
   *
   * @return the holidays
   */
  public String getHolidays() {
    return holidays;
  }

  /**
   * Sets the holidays.
   *
   * @param holidays the holidays
   * @return the current instance
   */
  public ForecastParameters setHolidays(String holidays) {
    this.holidays = holidays;
    return this;
  }

  /**
   * Gets the business hours.
   *
   * @return the business hours
   */
  public String getBusinessHours() {
    return businessHours;
  }

  /**
   * Sets the business hours.
   *
   * @param businessHours the business hours
   * @return the current instance
   */
  public ForecastParameters setBusinessHours(String businessHours) {
    this.businessHours = businessHours;
    return this;
  }

  /**
   * Gets the zone id.
   *
   * @return the zone id
   */
  public ZoneId getZoneId() {
    return zoneId;
  }

  /**
   * Sets the zone id.
   *
   * @param zoneId the zone id
   * @return the current instance
   */
  public ForecastParameters setZoneId(ZoneId zoneId) {
    this.zoneId = zoneId;
    return this;
  }

  /**
   * Gets the state of rectification of negative values in the forecasted output to zero.
   *
   * @return the flag suppressing negative values to zero
   */
  public boolean isSuppressNegatives() {
    return suppressNegatives;
  }

  /**
   * Sets the state of rectification of negative values in the forecasted output to zero.
   *
   * @param suppressNegatives the flag suppressing negative values to zero
   * @return the current instance
   */
  public ForecastParameters setSuppressNegatives(boolean suppressNegatives) {

    this.suppressNegatives = suppressNegatives;
    return this;
  }

  /**
   * @see AlgorithmParameters#toJSON()
   */
  @Override
  public JSONObject toJSON() {

    // Array fields are written through Arrays.toString, so an unset array is written as the string
    // "null" and a set one as "[a, b]". That format differs from the comma-only input format, so
    // this output cannot be fed back through the JSON constructor unchanged. suppressNegatives and
    // etsParameters are not written at all.
    return new JSONObject().put("interdependent", String.valueOf(interdependent))
                            .put("validateFrequencies", Arrays.toString(validateFrequencies))
                            .put("forecast", String.valueOf(forecast))
                            .put("frequencies", Arrays.toString(frequencies))
                            .put("forecastModels", Arrays.toString(forecastModels))
                            .put("stlModels", Arrays.toString(stlModels))
                            .put("holidays", holidays)
                            .put("businessHours", businessHours)
                            .put("zoneId", zoneId != null ? zoneId.toString() : null);
  }
}
