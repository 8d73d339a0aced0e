/*
 * Builds file system paths for configuration, resources and per-model storage by joining roots
 * held in ConfManager with fixed names from FileUtils.Filename. Nearly every method here depends
 * on ConfManager.initialize having run. If it has not, string concatenation turns the null root
 * into the text "null" and the path is wrong. getTempFolderPath is the exception: it reads the
 * configuration directly and is itself used during initialization.
 */
package com.norvatia.ml.wrapper.conf;

import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Utils;
import com.zoho.conf.Configuration;

import java.io.File;

public class MLFiles {

    public static String getHomePath() {
        return ConfManager.getAppHomePath();
    }

    public static String getConfDirPath() {
        return ConfManager.getConfDirPath();
    }

    public static String getModelStoragePath() {
        return ConfManager.getModelStoragePath();
    }

    public static String getResourceDirPath() {
        return ConfManager.getResourceDirPath();
    }

    /**
     * With storage root S and id "abc", this gives S/abc/model.zip. A null modelId becomes the
     * text "null" in the path.
     */
    public static String getModelZipPath(String modelId){
        return getModelFolderPath(modelId)+File.separator+"model.zip";
    }

    public static String getDataZipPath(String modelId){
        return getModelFolderPath(modelId)+File.separator+"data.zip";
    }

    public static String getModelFolderPath(String modelId) {
        return ConfManager.getModelStoragePath() + File.separator + modelId;
    }

    /**
     * Same folder as getModelFolderPath plus the MODEL_DIR name. The serialized model files
     * further down are placed in this folder.
     */
    public static String getModelModelFolderPath(String modelId) {
        return ConfManager.getModelStoragePath() + File.separator + modelId + File.separator + FileUtils.Filename.MODEL_DIR.getName();
    }

    public static String getModelDataFolderPath(String modelId) {
        return ConfManager.getModelStoragePath() + File.separator + modelId + File.separator + FileUtils.Filename.DATA_DIR.getName();
    }

    public static String getModelDataFilePath(String modelId) {
        // The CSV is named after the model id inside the data folder. For storage root S and id
        // "abc", this gives S/abc/<DATA_DIR name>/abc.csv.
        return getModelDataFolderPath(modelId) + File.separator + modelId + ".csv";
    }

    public static String getPropertyPath(String modelId) {
        return getModelFolderPath(modelId) + File.separator + FileUtils.Filename.MODEL_PROP_JSON.getName();
    }

    public static String getTempTrainFolderPath() {
        // Each call invokes Utils.getRandom again, so keep the returned string whenever the same
        // temporary training folder must be reached twice.
        return getTempFolderPath()+File.separator+FileUtils.Filename.TRAINING_FILE_DIR.getName() + File.separator + "tmp_" + Utils.getRandom();
    }

    public static String getTempFolderPath(){
        // The configuration is read again on every call, with the JVM temp directory as the
        // fallback. The model storage path, by contrast, is fixed when ConfManager initializes.
        return Configuration.getString("model.storage.path", System.getProperty("java.io.tmpdir"));
    }

    public static String getMLToolsPropFilePath(){
        return ConfManager.getConfDirPath() + File.separator + FileUtils.Filename.ML_TOOLS_PROPERTIES.getName();
    }

    public static String getMatrixSketchingModelPath(String modelId) {
        // These serialized model files differ only in the suffix after the model id, and all of
        // them sit inside the model's MODEL_DIR folder.
        return getModelFolderPath(modelId) + File.separator + FileUtils.Filename.MODEL_DIR.getName() + File.separator + modelId + "-sketchmatrix.ser";
    }
    public static String getSOMModelPath(String modelId) {
        return getModelFolderPath(modelId) + File.separator + FileUtils.Filename.MODEL_DIR.getName() + File.separator + modelId + "-som.ser";
    }
    public static String getOutagePredictionModelPath(String modelId) {
        return getModelFolderPath(modelId) + File.separator + FileUtils.Filename.MODEL_DIR.getName() + File.separator + modelId + "-outagemodel.ser";
    }
    public static String getSpellCheckCorpusModelPath(String modelId) {
        return getModelFolderPath(modelId) + File.separator + FileUtils.Filename.MODEL_DIR.getName() + File.separator + modelId + "-corpus.ser";
    }
    public static String getDataPropertyFile(String modelId){
        return getModelFolderPath(modelId) + File.separator + FileUtils.Filename.DATA_PROCESS_PROP_FILE.getName();
    }
    public static String getUniqueValuePropertyFile(String modelId){
        return getModelFolderPath(modelId) + File.separator + FileUtils.Filename.UNIQUEVALUE_PROPERTIES.getName();
    }
    public static String getAlgorithmConfFile() {
        return ConfManager.getConfDirPath() + File.separator + FileUtils.Filename.ALGORITHM_CONF.getName();
    }
    public static String getAlgorithmConfDir() {
        // ConfManager.initialize reads its algorithm JSON from this directory, so the conf
        // directory path must already be set when this is called.
        return ConfManager.getConfDirPath() + File.separator + FileUtils.Filename.ALGORITHM_CONF_DIR.getName();
    }
    public static String getMLToolsConfDir() {
        return ConfManager.getConfDirPath() + File.separator + FileUtils.Filename.MLTOOL_CONF_DIR.getName();
    }

    public static String getDefaultStopWordPath() {
        // Resolved under the resource directory rather than the conf directory.
        return ConfManager.getResourceDirPath()+File.separator+"stopwords"+File.separator+"stopwords.txt";
    }
}
