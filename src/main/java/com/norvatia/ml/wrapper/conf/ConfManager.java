/*
 * Derives the application's directory paths from a home path and starts the API components from
 * one shared algorithm configuration. Callers must run initialize once before using any getter,
 * since every path field stays null until then. The conf directory path must be set first, because
 * the algorithm config directory is found through MLFiles, which reads that path back from here.
 */
package com.norvatia.ml.wrapper.conf;

import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.algorithm.MLToolTypes;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class ConfManager {

    private static final Logger LOGGER = Logger.getLogger(ConfManager.class.getName());
    /**
     * All four fields are shared statically. A repeated initialize call overwrites them under the
     * class lock, but the getters read them without that lock.
     */
    private static String appHomePath, confDirPath, modelStoragePath, resourceDirPath;

    protected static synchronized void initialize(String homePath) throws MLException {
        LOGGER.log(Level.INFO, "Initializing ConfManager...");
        // Rejects a home path for which Utils.hasValue is false, before any field is changed.
        if (!Utils.hasValue(homePath)) {
            throw new MLException("App home path is empty. homePath: " + homePath, null);
        }
        // confDirPath must be assigned before the algorithm config is read, since
        // MLFiles.getAlgorithmConfDir builds on getConfDirPath.
        appHomePath = homePath;
        confDirPath = homePath + File.separator + FileUtils.Filename.CONF_PATH.getName();
        resourceDirPath = homePath + File.separator + FileUtils.Filename.RESOURCE_PATH.getName();
        // The model storage root comes from the configured temp folder, not from the home path, so
        // models can live outside the install tree.
        modelStoragePath = MLFiles.getTempFolderPath() + File.separator + FileUtils.Filename.MODEL_STORAGE_PATH.getName();
        JSONArray jArray = FileUtils.getJSONArrayFromDir(MLFiles.getAlgorithmConfDir());
        LOGGER.log(Level.INFO, "Initializing the Algorithm...");
        // The same parsed array is passed to Algorithm, Trainer, Query and Executor, in this
        // order; if any of them throws, the later ones are never initialized.
        Algorithm.initialize(jArray);
        LOGGER.log(Level.INFO, "Initializing the Trainer...");
        Trainer.initialize(jArray);
        LOGGER.log(Level.INFO, "Initializing the Query...");
        Query.initialize(jArray);
        LOGGER.log(Level.INFO, "Initializing the Exceutor...");
        Executor.initialize(jArray);
        LOGGER.log(Level.INFO, "Initializing the MLTools...");
        MLToolTypes.initialize();
        LOGGER.log(Level.INFO, "ConfManager Intialized SuccessFully...");
    }

    public static String getAppHomePath(){
        return appHomePath;
    }
    public static String getConfDirPath(){
        return confDirPath;
    }
    public static String getModelStoragePath(){
        return modelStoragePath;
    }
    public static String getResourceDirPath(){
        return resourceDirPath;
    }


}
