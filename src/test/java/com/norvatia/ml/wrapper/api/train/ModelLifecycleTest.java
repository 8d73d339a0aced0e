/*
 * Exercises train, query and update with file storage, using two conf entries that differ only in
 * tag and name. start writes the conf under a temporary home, points model.storage.path at a
 * temporary folder and then initializes. Because of that order, every model and its zipped store
 * land under the test folder. RowTrainer writes the row count next to the model, and RowQuery
 * reads it back. The tests then check stored files, restoring from the store, incremental versus
 * in-place update, prepending of parent data, and rejected queries.
 */
package com.norvatia.ml.wrapper.api.train;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.conf.ConfManager;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.FileUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Train, query and update with file storage, for an algorithm whose Trainer and Query the conf
 * names: the trainer counts the data rows into its model file, the query reads that count back.
 */
public class ModelLifecycleTest extends ConfManager {

	@TempDir
	static Path dir;

	/**
	 * Counts the lines of the model's data file, which train has already written (the first test
	 * checks its contents). It stores the count in rows.txt and returns it as "rows", which
	 * appears as trainingResult in property.json.
	 */
	public static class RowTrainer extends Trainer {
		@Override
		protected JSONObject createModel(TrainerParameters trainerParams, AlgorithmParameters algoParams)
				throws MLException {
			String modelId = trainerParams.getModelKey().getModelId();
			int rows = FileUtils.convertFileToList(MLFiles.getModelDataFilePath(modelId)).size();
			FileUtils.writeStringAsFile(String.valueOf(rows), MLFiles.getModelModelFolderPath(modelId) + "/rows.txt");
			return new JSONObject().put("rows", rows);
		}
	}

	/**
	 * Reads the first line of rows.txt and answers with it as an Integer through the returned
	 * lambda, which the query helper reaches via toJSON.
	 */
	public static class RowQuery extends Query {
		@Override
		protected QueryResponse queryModel(QueryParameters queryParams, AlgorithmParameters algoParams,
				Storage storage) throws MLException {
			String modelId = queryParams.getModelKey().getModelId();
			// The file is read before the lambda is built, so a missing model fails here rather
			// than at toJSON.
			List<String> model = FileUtils.convertFileToList(MLFiles.getModelModelFolderPath(modelId) + "/rows.txt");
			return () -> Integer.parseInt(model.get(0));
		}
	}

	@BeforeAll
	static void start() throws Exception {
		// Must be set before initialize so storage paths resolve under the temporary folder, such
		// as tmp/store/user1/<modelId>.
		System.setProperty("model.storage.path", dir.resolve("tmp").toString());
		// %1$s fills both the tag and the name, so formatting the entry twice gives two algorithms
		// with the same classes. They are marked as model-saving and not on-the-fly, so train and
		// query go through storage.
		String entry = "{\"tag\":\"%1$s\",\"algorithm\":{\"name\":\"%1$s\",\"excludedAlgo\":\"false\","
				+ "\"onTheFlyAlgo\":\"false\",\"classificationAlgo\":\"false\",\"textAlgo\":\"false\","
				+ "\"isModelSavingAlgo\":\"true\",\"isProtoBufCompression\":\"false\"},"
				+ "\"algorithmParameter\":{\"ParamsClassPath\":\"com.norvatia.ml.timeseries.forecast.ForecastParameters\"},"
				+ "\"data\":{\"classPath\":\"com.norvatia.ml.wrapper.api.data.TimeSeriesData\"},"
				+ "\"trainer\":{\"trainerClassPath\":\"" + RowTrainer.class.getName() + "\"},"
				+ "\"query\":{\"queryClassPath\":\"" + RowQuery.class.getName() + "\"}}";
		// initialize reads the algorithm entries from conf/algorithms under the home folder.
		Path confDir = Files.createDirectories(dir.resolve("home/conf/algorithms"));
		Files.writeString(confDir.resolve("rows.json"),
				"[" + String.format(entry, "rowcount") + "," + String.format(entry, "other") + "]");
		initialize(dir.resolve("home").toString());
	}

	@AfterAll
	static void stop() {
		// Clearing the property keeps later test classes in the same JVM from using this temporary
		// storage.
		System.clearProperty("model.storage.path");
	}

	private static Data rows(Algorithm algorithm, String method, String... rows) {
		// TRAIN puts the rows under TRAIN_LIST and any other method under UPDATE_LIST, as a JSON
		// array string.
		String key = method.equals("TRAIN") ? Data.TRAIN_LIST : Data.UPDATE_LIST;
		return Data.getData(algorithm, new JSONObject().put("method", method).put(key, new JSONArray(rows).toString()));
	}

	/**
	 * Trains rows "1,10" and "2,20" for user1 and returns the key, whose model id is the one used
	 * for storage.
	 */
	private static ModelKey train(Algorithm algorithm) throws MLException {
		ModelKey key = new ModelKey(algorithm, "user1");
		algorithm.train(new TrainerParameters(rows(algorithm, "TRAIN", "1,10", "2,20"), key),
				AlgorithmParameters.getAlgorithmParameters(algorithm, new JSONObject()), Storage.FILE);
		return key;
	}

	private static Object query(ModelKey key) throws MLException {
		// Passes no query data; RowQuery needs only the key.
		return key.getAlgorithm().query(new QueryParameters(null, key), null, Storage.FILE).toJSON();
	}

	@Test
	void trainStoresTheModelAndQueryFetchesItBack() throws Exception {
		Algorithm algorithm = Algorithm.getAlgorithm("rowcount");
		ModelKey key = new ModelKey(algorithm, "user1");
		JSONObject result = algorithm.train(new TrainerParameters(rows(algorithm, "TRAIN", "1,10", "2,20"), key),
				AlgorithmParameters.getAlgorithmParameters(algorithm, new JSONObject()), Storage.FILE);

		String modelId = key.getModelId();
		assertEquals(modelId, result.getString("modelId"));
		// The data file keeps the raw training rows in their order.
		assertEquals(List.of("1,10", "2,20"), Files.readAllLines(Path.of(MLFiles.getModelDataFilePath(modelId))));
		JSONObject property = FileUtils.convertFileToJson(MLFiles.getPropertyPath(modelId));
		assertEquals("rowcount", property.getJSONObject("algorithm").getString("name"));
		assertEquals(2, property.getJSONObject("trainingResult").getInt("rows"));
		// Store layout: <storage>/store/<user>/<modelId>, holding data.zip, model.zip and
		// property.json.
		Path store = dir.resolve("tmp/store/user1/" + modelId);
		assertTrue(Files.exists(store.resolve("data.zip")) && Files.exists(store.resolve("model.zip"))
				&& Files.exists(store.resolve("property.json")));

		// The query works from the store alone.
		Files.delete(Path.of(MLFiles.getModelModelFolderPath(modelId), "rows.txt"));
		Files.delete(Path.of(MLFiles.getPropertyPath(modelId)));
		// With both local files gone, the count of 2 can only come from the store.
		assertEquals(2, query(key));
	}

	@Test
	void incrementalUpdateMakesANewModelFromOldAndNewRows() throws Exception {
		Algorithm algorithm = Algorithm.getAlgorithm("rowcount");
		ModelKey key = train(algorithm);

		JSONObject result = algorithm.update(new TrainerParameters(rows(algorithm, "UPDATE", "3,30"), key),
				AlgorithmParameters.getAlgorithmParameters(algorithm, new JSONObject()), UpdateType.INCREMENTAL, Storage.FILE);

		// An incremental update yields a new model id whose data is the old rows followed by the
		// new ones, while the old model still answers 2.
		String newId = result.getString("modelId");
		assertNotEquals(key.getModelId(), newId);
		assertEquals(List.of("1,10", "2,20", "3,30"), Files.readAllLines(Path.of(MLFiles.getModelDataFilePath(newId))));
		assertEquals(3, query(new ModelKey(algorithm, "user1", newId)));
		assertEquals(2, query(key));
	}

	@Test
	void inPlaceUpdateAddsTheRowsToTheSameModel() throws Exception {
		Algorithm algorithm = Algorithm.getAlgorithm("rowcount");
		ModelKey key = train(algorithm);

		// An in-place update keeps the same id and appends the new rows to its data.
		algorithm.update(new TrainerParameters(rows(algorithm, "UPDATE", "3,30"), key),
				AlgorithmParameters.getAlgorithmParameters(algorithm, new JSONObject()), UpdateType.IN_PLACE, Storage.FILE);

		assertEquals(List.of("1,10", "2,20", "3,30"),
				Files.readAllLines(Path.of(MLFiles.getModelDataFilePath(key.getModelId()))));
		assertEquals(3, query(key));
	}

	@Test
	void parentDataGoesBeforeAQueryValueOrAnEpisode() throws Exception {
		Algorithm algorithm = Algorithm.getAlgorithm("rowcount");
		ModelKey parent = train(algorithm);
		// QUERY_VALUE carries one row, while UPDATE_EPISODE carries rows separated by newlines.
		TimeSeriesData value = (TimeSeriesData) Data.getData(algorithm,
				new JSONObject().put("method", "QUERY").put(Data.QUERY_VALUE, "3,30"));
		TimeSeriesData episode = (TimeSeriesData) Data.getData(algorithm,
				new JSONObject().put("method", "UPDATE").put(Data.UPDATE_EPISODE, "3,30\n4,40"));

		// appendParentData puts the parent's training rows before the data's own rows.
		value.appendParentData(parent);
		episode.appendParentData(parent);
		assertEquals(List.of("1,10", "2,20", "3,30"), value.getList());
		assertEquals(List.of("1,10", "2,20", "3,30", "4,40"), episode.getList());
	}

	@Test
	void queryForAnotherAlgorithmOrAMissingModelFails() throws Exception {
		ModelKey key = train(Algorithm.getAlgorithm("rowcount"));

		// The model was trained under "rowcount", so asking for it through "other" is a
		// BAD_REQUEST.
		MLException mismatch = assertThrows(MLException.class,
				() -> query(new ModelKey(Algorithm.getAlgorithm("other"), "user1", key.getModelId())));
		assertEquals(StatusCode.BAD_REQUEST, mismatch.getStatusCode());
		// user2 has no model with this id, so the query fails.
		assertThrows(MLException.class, () -> query(new ModelKey(key.getAlgorithm(), "user2", key.getModelId())));
	}
}
