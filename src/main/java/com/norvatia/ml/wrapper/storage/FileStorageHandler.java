/*
 * Copies each of a model's three working files, at the paths MLFiles gives, to and from a store
 * folder kept per user and per model. The persist methods copy working files into the store and
 * the fetch methods copy them back. The one shared instance keeps no state, and every method
 * builds its paths afresh and hands them to copy.
 */
package com.norvatia.ml.wrapper.storage;

import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Keeps each model's data.zip, model.zip and property file in a store folder per user and model,
 * under the temp folder ("model.storage.path", else java.io.tmpdir): <temp>/store/<userId>/<modelId>.
 */
public class FileStorageHandler {

	/**
	 * Created eagerly; the private constructor leaves this as the only instance.
	 */
	private static final FileStorageHandler IMPLEMENTATION = new FileStorageHandler();
	private static final String STORE_DIR = "store";

	private FileStorageHandler() {
	}

	public static FileStorageHandler getImplementation() {
		return IMPLEMENTATION;
	}

	/**
	 * The working data.zip must already exist, and it replaces any stored copy.
	 */
	public void persistData(String modelId, String userId) throws MLException {
		copy(Paths.get(MLFiles.getDataZipPath(modelId)), storePath(modelId, userId, "data.zip"));
	}

	public void persistModel(String modelId, String userId) throws MLException {
		copy(Paths.get(MLFiles.getModelZipPath(modelId)), storePath(modelId, userId, "model.zip"));
	}

	public void persistProperty(String modelId, String userId) throws MLException {
		copy(Paths.get(MLFiles.getPropertyPath(modelId)), storePath(modelId, userId, FileUtils.Filename.MODEL_PROP_JSON.getName()));
	}

	/**
	 * Copies the stored file back over the working path, so a fetch undoes local changes to that
	 * file.
	 */
	public void fetchData(String modelId, String userId) throws MLException {
		copy(storePath(modelId, userId, "data.zip"), Paths.get(MLFiles.getDataZipPath(modelId)));
	}

	public void fetchModel(String modelId, String userId) throws MLException {
		copy(storePath(modelId, userId, "model.zip"), Paths.get(MLFiles.getModelZipPath(modelId)));
	}

	public void fetchProperty(String modelId, String userId) throws MLException {
		copy(storePath(modelId, userId, FileUtils.Filename.MODEL_PROP_JSON.getName()), Paths.get(MLFiles.getPropertyPath(modelId)));
	}

	/**
	 * The ids go into the path as given, so the same pair always maps to the same folder and one
	 * model id under two users stays apart.
	 */
	private static Path storePath(String modelId, String userId, String fileName) {
		return Paths.get(MLFiles.getTempFolderPath() + File.separator + STORE_DIR + File.separator + userId
				+ File.separator + modelId + File.separator + fileName);
	}

	private static void copy(Path from, Path to) throws MLException {
		// A missing source fails before any folder is made or file replaced, so a fetch with
		// nothing stored leaves the working file as it was.
		if (!Files.exists(from)) {
			throw new MLException("Model file not found: " + from, null);
		}
		try {
			// The target folder is made on first use, and REPLACE_EXISTING lets a repeated persist
			// or fetch overwrite.
			Files.createDirectories(to.getParent());
			Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new MLException("Cannot copy " + from + " to " + to, e);
		}
	}
}
