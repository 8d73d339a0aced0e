/*
 * Holds the settings for an exponential smoothing forecaster: which ETSModel variants to try, the
 * series frequency, the level, trend, seasonal and dampening coefficients, starting values, and
 * the trend and season component types. Values come either from chained setters, each returning
 * this, or from the JSON constructor, which uses a key-to-setter map built once in a static block,
 * so JSON keys go through the same range checks as direct calls. toJSON writes the same keys back
 * as strings. Static helpers and SEASONAL_MODELS group the model constants into families.
 */
package com.norvatia.ml.timeseries.ets;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class ETSParameters extends AlgorithmParameters
{
    /**
     * Defaults used when no setter is called; each lies inside the range its setter accepts (0.2
     * in the open interval (0,1), 0.4 and 0.6 in [0,1]).
     */
    public static final double LEVEL_SMOOTHING_COEFFICIENT_DEFAULT = 0.2;
    public static final double TREND_SMOOTHING_COEFFICIENT_DEFAULT = 0.4;
    public static final double SEASONAL_SMOOTHING_COEFFICIENT_DEFAULT = 0.6;
    
    /**
     * Form of a trend or season component; BROWN is accepted by setTrendType but rejected by
     * setSeasonType.
     */
    public enum ComponentType
    {
        NONE, ADDITIVE, MULTIPLICATIVE, BROWN
    }
    /**
     * Grouped as plain smoothing, trend only (HOLTS_), season only (SIMPLE_..._SEASON_) and trend
     * plus season (HOLT_WINTERS_), each with additive, multiplicative and damped forms where they
     * apply.
     */
    public enum ETSModel
    {
        SIMPLE_ES,
        
        HOLTS_ADDITIVE_DOUBLE_ES,
        HOLTS_MULTIPLICATIVE_DOUBLE_ES, 
        HOLTS_ADDITIVE_DAMPED_TREND_ES, 
        HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES,

        SIMPLE_ADDITIVE_SEASON_ES,
        SIMPLE_MULTIPLICATIVE_SEASON_ES,
        
        HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES, 
        HOLT_WINTERS_ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES, 
        HOLT_WINTERS_MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES, 
        HOLT_WINTERS_MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES,
        
        HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES, 
        HOLT_WINTERS_ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES, 
        HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES, 
        HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES
    }

    /**
     * Defaults to true; the JSON setter uses Boolean.parseBoolean, so any text other than "true"
     * (in any case) turns it off.
     */
    private boolean optimizeHyperparameters = true;
    /**
     * Zero by default; setFrequency does no range check even though it declares MLException.
     */
    private int frequency = 0;
    
    private double levelSmoothingCoefficient = LEVEL_SMOOTHING_COEFFICIENT_DEFAULT;
    private double trendSmoothingCoefficient = TREND_SMOOTHING_COEFFICIENT_DEFAULT;
    private double seasonalSmoothingCoefficient = SEASONAL_SMOOTHING_COEFFICIENT_DEFAULT;
    /**
     * Default 0.99, inside the closed [0,1] range its setter enforces.
     */
    private double dampeningCoefficient = 0.99;
    
    /**
     * Both start at -1 and their setters accept any double; toJSON writes the default as "-1.0".
     */
    private double levelStarter = -1, trendStarter = -1;
    /**
     * Null until set; the setter stores the given array itself, so later changes to that array
     * show through getSeasonalStarters.
     */
    private double[] seasonalStarters = null;
    
    private ComponentType trendType = ComponentType.NONE;
    private ComponentType seasonType = ComponentType.NONE;
    
    /**
     * values() returns a fresh array of all fifteen constants, so by default every model is
     * listed.
     */
    private ETSModel[] models = ETSModel.values();
    
    /**
     * Maps each JSON key to a setter call on an ETSParameters; filled in the static block and
     * wrapped unmodifiable.
     */
    private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;

    static
    {
        // Capacity 12 matches the twelve keys put below. Each lambda casts its target to
        // ETSParameters, so passing another AlgorithmParameters type throws ClassCastException,
        // and parse failures (NumberFormatException, or IllegalArgumentException from valueOf)
        // propagate like the setters' own MLExceptions.
        final Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<>(12);
        
        tempReferenceMap.put("optimizeHyperparameters",
                (algoParamObj, paramValue) -> ((ETSParameters) algoParamObj).setOptimizeHyperparameters(Boolean.parseBoolean(paramValue)));
        
        tempReferenceMap.put("frequency",
                (algoParamObj, paramValue) -> ((ETSParameters) algoParamObj).setFrequency(Integer.parseInt(paramValue)));
        
        tempReferenceMap.put("levelSmoothingCoefficient",
                (algoParamObj, paramValue) -> ((ETSParameters) algoParamObj).setLevelSmoothingCoefficient(Double.parseDouble(paramValue)));
        
        tempReferenceMap.put("trendSmoothingCoefficient",
                (algoParamObj, paramValue) -> ((ETSParameters) algoParamObj).setTrendSmoothingCoefficient(Double.parseDouble(paramValue)));
        
        tempReferenceMap.put("seasonalSmoothingCoefficient", 
						(algoParamObj, paramValue) -> ((ETSParameters) algoParamObj).setSeasonalSmoothingCoefficient(Double.parseDouble(paramValue)));
        
        tempReferenceMap.put("dampeningCoefficient", 
						(algoParamObj, paramValue) -> ((ETSParameters) algoParamObj).setDampeningCoefficient(Double.parseDouble(paramValue)));
        
        tempReferenceMap.put("levelStarter",
                (algoParamObj, paramValue) -> ((ETSParameters) algoParamObj).setLevelStarter(Double.parseDouble(paramValue)));
        
        tempReferenceMap.put("trendStarter", 
						(algoParamObj, paramValue) -> ((ETSParameters) algoParamObj).setTrendStarter(Double.parseDouble(paramValue)));
        
        tempReferenceMap.put("seasonalStarters", 
						(algoParamObj, paramValue) -> ((ETSParameters) algoParamObj).setSeasonalStarters(Utils.asDoubleArray(paramValue)));
        
        tempReferenceMap.put("trendType", 
						(algoParamObj, paramValue) -> ((ETSParameters) algoParamObj).setTrendType(ComponentType.valueOf(paramValue)));
        
        tempReferenceMap.put("seasonType",
                (algoParamObj, paramValue) -> ((ETSParameters) algoParamObj).setSeasonType(ComponentType.valueOf(paramValue)));
        
        // The String argument selects the private overload, so the value must be comma-separated
        // ETSModel names.
        tempReferenceMap.put("models",
                (algoParamObj, paramValue) -> ((ETSParameters) algoParamObj).setModels(paramValue));
        
        PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
    }
    
    /**
     * The ten constants with a season component: every model except SIMPLE_ES and the four HOLTS_
     * trend-only ones. Built as an anonymous HashSet subclass with an instance initializer, which
     * is why it carries its own serialVersionUID.
     */
    public static final Set<ETSModel> SEASONAL_MODELS = new HashSet<ETSModel>()
    {
        private static final long serialVersionUID = 1L;

        {
            add(ETSModel.SIMPLE_ADDITIVE_SEASON_ES);
            add(ETSModel.SIMPLE_MULTIPLICATIVE_SEASON_ES);
            add(ETSModel.HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES);
            add(ETSModel.HOLT_WINTERS_ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES);
            add(ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES);
            add(ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES);
            add(ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES);
            add(ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES);
            add(ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES);
            add(ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES);
        }
    };

    public ETSParameters()
    {
        
    }

    /**
     * Hands the JSON and PARAMS_SETTER_MAP to the inherited setCustomAlgorithmParamValues; fields
     * it does not set keep the defaults above.
     */
    public ETSParameters(final JSONObject algorithmParamsJson) throws MLException
    {
        setCustomAlgorithmParamValues(algorithmParamsJson,
                PARAMS_SETTER_MAP);
    }

    public boolean isOptimizeHyperparameters()
    {
        return optimizeHyperparameters;
    }

    public ETSParameters setOptimizeHyperparameters(final boolean optimizeHyperparameters)
    {
        this.optimizeHyperparameters = optimizeHyperparameters;
        return this;
    }

    public int getFrequency()
    {
        return frequency;
    }

    public ETSParameters setFrequency(final int frequency) throws MLException
    {
        this.frequency = frequency;
        return this;
    }

    public double getLevelSmoothingCoefficient()
    {
        return levelSmoothingCoefficient;
    }

    /**
     * Open interval: 0 and 1 are both rejected, e.g. 0.2 passes and 1.0 throws BAD_REQUEST. The
     * other coefficient setters accept their end points.
     */
    public ETSParameters setLevelSmoothingCoefficient(final double levelSmoothingCoefficient) throws MLException
    {
        if (levelSmoothingCoefficient <= 0)
            throw new MLException(StatusCode.BAD_REQUEST, "levelSmoothingCoefficient should be greater than 0", null);
        else if (levelSmoothingCoefficient >= 1)
            throw new MLException(StatusCode.BAD_REQUEST, "levelSmoothingCoefficient should be less than 1", null);
        this.levelSmoothingCoefficient = levelSmoothingCoefficient;
        return this;
    }

    public double getTrendSmoothingCoefficient()
    {
        return trendSmoothingCoefficient;
    }

    /**
     * Closed range [0,1]: 0 and 1 are accepted, while -0.1 or 1.1 throw BAD_REQUEST before the
     * field changes.
     */
    public ETSParameters setTrendSmoothingCoefficient(final double trendSmoothingCoefficient) throws MLException
    {
        if (trendSmoothingCoefficient < 0)
            throw new MLException(StatusCode.BAD_REQUEST, "trendSmoothingCoefficient should not be less than 0", null);
        else if (trendSmoothingCoefficient > 1)
            throw new MLException(StatusCode.BAD_REQUEST, "trendSmoothingCoefficient should not be greater than 1", null);
        this.trendSmoothingCoefficient = trendSmoothingCoefficient;
        return this;
    }
    
    public double getSeasonalSmoothingCoefficient()
    {
        return seasonalSmoothingCoefficient;
    }
    
    public ETSParameters setSeasonalSmoothingCoefficient(final double seasonalSmoothingCoefficient) throws MLException
    {
        if (seasonalSmoothingCoefficient < 0)
            throw new MLException(StatusCode.BAD_REQUEST, "seasonalSmoothingCoefficient should not be less than 0", null);
        else if (seasonalSmoothingCoefficient > 1)
            throw new MLException(StatusCode.BAD_REQUEST, "seasonalSmoothingCoefficient should not be greater than 1", null);
        this.seasonalSmoothingCoefficient = seasonalSmoothingCoefficient;
        return this;
    }
    
    public double getDampeningCoefficient()
    {
        return dampeningCoefficient;
    }
    
    /**
     * Same closed [0,1] check as the trend and seasonal coefficients.
     */
    public ETSParameters setDampeningCoefficient(final double dampeningCoefficient) throws MLException
    {
        if (dampeningCoefficient < 0)
            throw new MLException(StatusCode.BAD_REQUEST, "dampeningCoefficient should not be less than 0", null);
        else if (dampeningCoefficient > 1)
            throw new MLException(StatusCode.BAD_REQUEST, "dampeningCoefficient should not be greater than 1", null);
        this.dampeningCoefficient = dampeningCoefficient;
        return this;
    }
    
    public double getLevelStarter()
    {
        return levelStarter;
    }
    
    public ETSParameters setLevelStarter(final double levelStarter)
    {
        this.levelStarter = levelStarter;
        return this;
    }

    public double getTrendStarter()
    {
        return trendStarter;
    }

    public ETSParameters setTrendStarter(final double trendStarter)
    {
        this.trendStarter = trendStarter;
        return this;
    }

    public double[] getSeasonalStarters()
    {
        return seasonalStarters;
    }

    public ETSParameters setSeasonalStarters(final double[] seasonalStarters)
    {
        this.seasonalStarters = seasonalStarters;
        return this;
    }

    public ComponentType getTrendType()
    {
        return trendType;
    }

    /**
     * Any constant is accepted here, BROWN included, and there is no null check.
     */
    public ETSParameters setTrendType(final ComponentType trendType)
    {
        this.trendType = trendType;
        return this;
    }

    public ComponentType getSeasonType()
    {
        return seasonType;
    }

    /**
     * BROWN is rejected for seasons only; a null argument fails with NullPointerException at
     * equals before the field changes.
     */
    public ETSParameters setSeasonType(final ComponentType seasonType) throws MLException
    {
        if (seasonType.equals(ComponentType.BROWN))
            throw new MLException(StatusCode.BAD_REQUEST, "Invalid seasonType", null);
        this.seasonType = seasonType;
        return this;
    }

    public ETSModel[] getModels()
    {
        return models;
    }

    /**
     * Stores the caller's array itself rather than a copy; getModels returns that same reference.
     */
    public ETSParameters setModels(final ETSModel[] etsModels)
    {
        this.models = etsModels;
        return this;
    }
    
    @SuppressWarnings("unused")
		private void setModels(final String etsModels)
    {
        final String[] modelStrings = etsModels.split(",");
        final int modelsSpecified = modelStrings.length;
        models = new ETSModel[modelsSpecified];
        for(int eachModel = 0; eachModel < modelsSpecified; eachModel++)
            models[eachModel] = ETSModel.valueOf(modelStrings[eachModel]);
    }

    /**
     * Keys match those in PARAMS_SETTER_MAP, and the enum fields are written with name(), which
     * ComponentType.valueOf and ETSModel.valueOf read back.
     */
    @Override
    public JSONObject toJSON()
    {
        // Every value is written as a string, and the arrays in the comma-separated form that the
        // JSON constructor reads back. A null seasonalStarters leaves its key out.
        return new JSONObject().put("optimizeHyperparameters", String.valueOf(optimizeHyperparameters))
                .put("frequency", String.valueOf(frequency))
                .put("levelSmoothingCoefficient", String.valueOf(levelSmoothingCoefficient))
                .put("trendSmoothingCoefficient", String.valueOf(trendSmoothingCoefficient))
    						.put("seasonalSmoothingCoefficient", String.valueOf(seasonalSmoothingCoefficient))
    						.put("dampeningCoefficient", String.valueOf(dampeningCoefficient))
    						.put("levelStarter", String.valueOf(levelStarter))
    						.put("trendStarter", String.valueOf(trendStarter))
    						.put("seasonalStarters", seasonalStarters == null ? null : Arrays.stream(seasonalStarters).mapToObj(String::valueOf).collect(Collectors.joining(",")))
    						.put("trendType", trendType.name())
    						.put("seasonType", seasonType.name())
    						.put("models", Arrays.stream(models).map(ETSModel::name).collect(Collectors.joining(",")));
    }

    /**
     * Each call builds a new array, so callers may change it freely; this family is SIMPLE_ES plus
     * the four HOLTS_ trend-only models.
     */
    public static final ETSModel[] getPureTrendModels()
    {
        return new ETSModel[]
        { 
            // Pure Trend Model
            ETSModel.SIMPLE_ES,
            ETSModel.HOLTS_ADDITIVE_DOUBLE_ES, ETSModel.HOLTS_MULTIPLICATIVE_DOUBLE_ES,
            ETSModel.HOLTS_ADDITIVE_DAMPED_TREND_ES, ETSModel.HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES 
        };
    }
    
    /**
     * SIMPLE_ES plus the two season-only models, three in all, in a new array on each call.
     */
    public static final ETSModel[] getPureSeasonalModels()
    {
        return new ETSModel[]
        { 
            // Pure Season Model
            ETSModel.SIMPLE_ES, 
            ETSModel.SIMPLE_ADDITIVE_SEASON_ES, ETSModel.SIMPLE_MULTIPLICATIVE_SEASON_ES
        };
    }
    
    /**
     * SIMPLE_ES plus the eight HOLT_WINTERS models; together with the two families above this
     * covers all fifteen constants, with SIMPLE_ES in each of the three.
     */
    public static final ETSModel[] getCombinedModels()
    {
        return new ETSModel[]
        { 
            ETSModel.SIMPLE_ES,
          
            ETSModel.HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES,
            ETSModel.HOLT_WINTERS_ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES,
            ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES ,
            ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES,
            
            ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES,
            ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES,
            ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES,
            ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES
        };
    }
}
