package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import org.json.JSONArray;

/**
 * The struct which encapsulates the forecast results.
 *
 */
public class QueryResult implements QueryResponse {

  /**
   * Null until setForecasts is called.
   */
  private JSONArray forecasts;

  /**
   * Gets the forecasts.
   *
   * @return the forecasts
   */
  public JSONArray getForecasts() {
    return this.forecasts;
  }

  /**
   * Sets the forecasts.
   *
   * @param forecasts the forecasts
   * @return the current instance
   */
  protected QueryResult setForecasts(JSONArray forecasts) {

    this.forecasts = forecasts;
    return this;
  }

  @Override
  public JSONArray toJSON() {
    // Returns the stored array itself, so callers that change the result also change this
    // instance's forecasts; the result is null if setForecasts was never called.
    return forecasts;
  }
}
