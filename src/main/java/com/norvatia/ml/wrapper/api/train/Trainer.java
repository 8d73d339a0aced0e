/*
 * Base for per-algorithm trainers, registered from configuration through
 * "trainer.trainerClassPath" under each entry's "tag". train writes the request's data into the
 * model folder and calls the subclass's createModel. It then adds timing and the model id, writes
 * a property file and, for FILE storage, zips and persists data, model and properties. update
 * first fetches the stored data and properties, checks the algorithm and unzips the old data. An
 * incremental update then moves the old data file under a new model key before writing the request
 * data and retraining. Any other update type retrains under the same model id.
 */
package com.norvatia.ml.wrapper.api.train;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Property;
import com.norvatia.ml.wrapper.util.Utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Trainer
{
	/**
	 * A later configuration entry with the same tag replaces the earlier trainer.
	 */
	private static final Map<Algorithm, Trainer> TRAINER_MAP = new HashMap<>();

	protected abstract JSONObject createModel(TrainerParameters trainerParams, AlgorithmParameters algoParams)
			throws MLException;

	public static Trainer getTrainer(Algorithm algorithm)
	{
		// Returns null when no entry with a "trainer" object named this algorithm.
		return TRAINER_MAP.get(algorithm);
	}

	public static void initialize(JSONArray jArray) throws MLException
	{
		for (Object obj : jArray)
		{
			JSONObject json = (JSONObject) obj;
			if (json.has("trainer"))
			{
				JSONObject trainerJson = json.getJSONObject("trainer");
				TRAINER_MAP.put(Algorithm.getAlgorithm(json.getString("tag")), (Trainer) Utils.getObject(trainerJson.getString("trainerClassPath")));
			}
		}
	}

	public JSONObject train(TrainerParameters trainerParams, AlgorithmParameters algorithmParams, Storage storage)
			throws MLException
	{
		long startingTime = System.currentTimeMillis();
		// The measured time covers writing the data and createModel, but not property writing or
		// persisting.
		JSONObject trainingResult = doTrain(trainerParams, algorithmParams, storage);
		long trainingTime = System.currentTimeMillis() - startingTime;
		// The time is in milliseconds and is added to createModel's result before writeProperties,
		// so it is stored in the property file too.
		trainingResult.put("trainingTime", trainingTime);
		writeProperties(trainerParams, algorithmParams, trainingResult);
		postTrainProcess(trainerParams.getModelKey(), storage);
		// JSONObject.put returns the same object, so the result carries modelId. It is added after
		// the properties were written.
		return trainingResult.put("modelId", trainerParams.getModelKey().getModelId());
	}

	public JSONObject update(TrainerParameters updateParams, AlgorithmParameters algorithmParams,
			UpdateType updateType, Storage storage) throws MLException
	{
		JSONObject trainingResult = null;
		long startingTime = System.currentTimeMillis();
		if (updateType.equals(UpdateType.INCREMENTAL))
		{
			// The new key takes its algorithm and ZUID from the old one. The old key's id says
			// where existing data is read from, and the new key's id is where the updated model
			// goes.
			ModelKey updatedModelKey = new ModelKey(updateParams.getModelKey().getAlgorithm(),
					updateParams.getModelKey().getZUID());
			TrainerParameters updatedTrainerParams = new TrainerParameters(updateParams.getData(), updatedModelKey);
			String modelId = updateParams.getModelKey().getModelId();
			String zuid = updateParams.getModelKey().getZUID();
			if (storage.equals(Storage.FILE))
			{
				FileStorageHandler fileStorageHandler = FileStorageHandler.getImplementation();
				fileStorageHandler.fetchData(modelId, zuid);
				fileStorageHandler.fetchProperty(modelId, zuid);
			}
			// The check runs after the fetch because, with FILE storage, the property file is only
			// local once fetchProperty has run.
			checkAlgorithmMisMatch(updateParams.getModelKey());
			// Unpacks the old data archive so the old data file exists to be moved.
			FileUtils.unzipFolder(MLFiles.getDataZipPath(modelId), MLFiles.getModelDataFolderPath(modelId));
			try
			{
				// Moves the old model's data file to the new model's data path.
				incrementalUpdateData(modelId, updatedModelKey.getModelId());
			}
			catch (IOException e)
			{
				throw new MLException(e.getMessage(), e);
			}
			// The request data is written to the new model's data file path, the same path the old
			// file was just moved to.
			moveTrainingData(updateParams.getData(), updatedModelKey);
			trainingResult = createModel(updatedTrainerParams, algorithmParams).put("modelId",
					updatedModelKey.getModelId());
			// Unlike train, this elapsed time also includes fetching, unzipping and moving the
			// data.
			long trainingTime = System.currentTimeMillis() - startingTime;
			trainingResult.put("trainingTime", trainingTime);
			writeProperties(updatedTrainerParams, algorithmParams, trainingResult);
			postUpdateProcess(updatedTrainerParams.getModelKey(), updateType, storage);
		}
		else
		{
			// Keeps the original model id, so the new data, model and property file go to the
			// existing model's paths.
			String modelId = updateParams.getModelKey().getModelId();
			String zuid = updateParams.getModelKey().getZUID();

			if (storage.equals(Storage.FILE))
			{
				FileStorageHandler fileStorageHandler = FileStorageHandler.getImplementation();
				fileStorageHandler.fetchData(modelId, zuid);
				fileStorageHandler.fetchProperty(modelId, zuid);
			}
			checkAlgorithmMisMatch(updateParams.getModelKey());
			FileUtils.unzipFolder(MLFiles.getDataZipPath(modelId), MLFiles.getModelDataFolderPath(modelId));
			moveTrainingData(updateParams.getData(), updateParams.getModelKey());
			// Unlike the incremental branch, this result has no modelId added.
			trainingResult = createModel(updateParams, algorithmParams);
			long trainingTime = System.currentTimeMillis() - startingTime;
			trainingResult.put("trainingTime", trainingTime);
			writeProperties(updateParams, algorithmParams, trainingResult);
			postUpdateProcess(updateParams.getModelKey(), updateType, storage);
		}
		return trainingResult;
	}

	/**
	 * Subclasses can override this. By default it persists the data first, then builds the model.
	 */
	protected JSONObject doTrain(TrainerParameters trainerParams, AlgorithmParameters algorithmParams, Storage storage)
			throws MLException
	{
		moveTrainingData(trainerParams.getData(), trainerParams.getModelKey());
		return createModel(trainerParams, algorithmParams);
	}

	protected void checkAlgorithmMisMatch(ModelKey modelKey) throws MLException
	{
		JSONObject propertyJson = FileUtils.convertFileToJson(MLFiles.getPropertyPath(modelKey.getModelId()));
		Algorithm algorithm = modelKey.getAlgorithm();
		if (!algorithm.getName().equals(
				propertyJson.getJSONObject("algorithm").getString("name")))
		{
			throw new MLException(StatusCode.BAD_REQUEST, "Algorithm mis-match between train and query", null);
		}
	}

	/**
	 * Creates the new data folder and an empty file, then moves the current file over it with
	 * REPLACE_EXISTING. For models "A" and "B", A's data file ends up at B's data file path.
	 * createFile throws if B's file already exists; update turns that IOException into an
	 * MLException.
	 */
	private static void incrementalUpdateData(String current, String update) throws IOException
	{
		Files.createDirectories(Paths.get(MLFiles.getModelDataFolderPath(update)));
		Files.createFile(Paths.get(MLFiles.getModelDataFilePath(update)));
		Files.move(Paths.get(MLFiles.getModelDataFilePath(current)),
				Paths.get(MLFiles.getModelDataFilePath(update)), StandardCopyOption.REPLACE_EXISTING);
	}

	protected void moveTrainingData(Data inputData, ModelKey modelKey) throws MLException
	{
		// The Data subclass decides how its content is written to the model's data file.
		inputData.persistInModelFolder(modelKey);
	}

	/**
	 * Zips the data and model folders into ".zip" files beside them, then persists data, model and
	 * properties, in that order. For storage other than FILE, it does nothing.
	 */
	protected void postTrainProcess(ModelKey modelKey, Storage storage) throws MLException
	{
		if (storage.equals(Storage.FILE))
		{
			String modelId = modelKey.getModelId();
			String userId = modelKey.getZUID();
			String dataDir = MLFiles.getModelDataFolderPath(modelId);
			String modelDir = MLFiles.getModelModelFolderPath(modelId);
			FileUtils.zipFolder(dataDir, dataDir + ".zip");
			FileUtils.zipFolder(modelDir, modelDir + ".zip");
			FileStorageHandler fileStorageHandler = FileStorageHandler.getImplementation();
			fileStorageHandler.persistData(modelId, userId);
			fileStorageHandler.persistModel(modelId, userId);
			fileStorageHandler.persistProperty(modelId, userId);
		}
	}

	/**
	 * Runs the same steps as postTrainProcess for the model key it is given.
	 */
	protected void postUpdateProcess(ModelKey modelKey, UpdateType updateType, Storage storage) throws MLException
	{
		if (storage.equals(Storage.FILE))
		{
			String modelId = modelKey.getModelId();
			String userId = modelKey.getZUID();
			String dataDir = MLFiles.getModelDataFolderPath(modelId);
			String modelDir = MLFiles.getModelModelFolderPath(modelId);
			FileUtils.zipFolder(dataDir, dataDir + ".zip");
			FileUtils.zipFolder(modelDir, modelDir + ".zip");
			FileStorageHandler fileStorageHandler = FileStorageHandler.getImplementation();
			fileStorageHandler.persistData(modelId, userId);
			fileStorageHandler.persistModel(modelId, userId);
			fileStorageHandler.persistProperty(modelId, userId);
		}

	}

	/**
	 * Writes the generated properties to the model's property path, where checkAlgorithmMisMatch
	 * later reads "algorithm.name".
	 */
	protected void writeProperties(TrainerParameters trainerParams, AlgorithmParameters algorithmParams,
			JSONObject trainingResult) throws MLException
	{
		JSONObject property = Property.generateProperty(trainerParams, algorithmParams, trainingResult);
		String propertyPath = MLFiles.getPropertyPath(trainerParams.getModelKey().getModelId());
		FileUtils.writeStringAsFile(property.toString(), propertyPath);
	}
}
