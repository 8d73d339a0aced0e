/*
 * File helpers for the wrapper: reading conf folders and files as JSON or as lines, writing text,
 * and zipping and unzipping folders. Every IOException, and any JSONException on reads, is wrapped
 * in an MLException that names the path. Writers first create missing parent folders through
 * createParent.
 */
package com.norvatia.ml.wrapper.util;

import com.norvatia.ml.wrapper.exception.MLException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FileUtils {

	/**
	 * Names of the folders and files that the wrapper's paths are built from.
	 */
	public enum Filename {
		/**
		 * Only names are held here; MLFiles and other callers join them into paths.
		 */
		CONF_PATH("conf"),
		RESOURCE_PATH("resources"),
		MODEL_STORAGE_PATH("models"),
		MODEL_DIR("model"),
		DATA_DIR("data"),
		MODEL_PROP_JSON("property.json"),
		TRAINING_FILE_DIR("training"),
		ML_TOOLS_PROPERTIES("mltools.properties"),
		DATA_PROCESS_PROP_FILE("dataprocess.properties"),
		UNIQUEVALUE_PROPERTIES("uniquevalue.properties"),
		ALGORITHM_CONF("algorithm.json"),
		ALGORITHM_CONF_DIR("algorithms"),
		MLTOOL_CONF_DIR("mltools");

		private final String name;

		Filename(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	private FileUtils() {
	}

	/**
	 * Every *.json file of the folder, in name order; each holds one entry object or an array of
	 * them, and all entries go into one array.
	 */
	public static JSONArray getJSONArrayFromDir(String dir) throws MLException {
		Path folder = Paths.get(dir);
		// A missing path, or one that is not a folder, fails here instead of giving an empty
		// array.
		if (!Files.isDirectory(folder)) {
			throw new MLException("Conf folder not found: " + dir, null);
		}
		JSONArray entries = new JSONArray();
		try (Stream<Path> files = Files.list(folder)) {
			// Files.list reads one level only, and paths are sorted, so entries from a.json come
			// before those from b.json; files not ending in .json are ignored.
			List<Path> jsonFiles = files.filter(file -> file.getFileName().toString().endsWith(".json")).sorted()
					.collect(Collectors.toList());
			for (Path file : jsonFiles) {
				// nextValue reads just the first JSON value of each file.
				Object content = new JSONTokener(Files.readString(file, StandardCharsets.UTF_8)).nextValue();
				if (content instanceof JSONArray) {
					((JSONArray) content).forEach(entries::put);
				} else {
					entries.put(content);
				}
			}
		} catch (IOException | JSONException e) {
			throw new MLException("Cannot read conf folder: " + dir, e);
		}
		return entries;
	}

	public static List<String> convertFileToList(String path) throws MLException {
		try {
			// The list is copied into an ArrayList, which the caller may change.
			return new ArrayList<>(Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new MLException("Cannot read file: " + path, e);
		}
	}

	public static JSONObject convertFileToJson(String path) throws MLException {
		try {
			return new JSONObject(Files.readString(Paths.get(path), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			throw new MLException("Cannot read JSON file: " + path, e);
		}
	}

	/**
	 * Appends the lines to the file, creating its folders and the file as needed.
	 */
	public static void writeListAsFile(List<String> lines, String path) throws MLException {
		try {
			Path file = createParent(path);
			// APPEND adds to an existing file on each call; writeStringAsFile is the one that
			// replaces content.
			Files.write(file, lines, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new MLException("Cannot write file: " + path, e);
		}
	}

	/**
	 * Writes the file anew, creating its folders as needed.
	 */
	public static void writeStringAsFile(String content, String path) throws MLException {
		try {
			// Default options create the file or truncate it, so old content is gone.
			Files.writeString(createParent(path), content, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new MLException("Cannot write file: " + path, e);
		}
	}

	/**
	 * Zips the files of the folder, with paths relative to it.
	 */
	public static void zipFolder(String folder, String zipPath) throws MLException {
		Path source = Paths.get(folder);
		try (Stream<Path> files = Files.walk(source);
				ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(createParent(zipPath)))) {
			// Files.walk enters subfolders, but only regular files become entries, so empty
			// folders are not kept in the zip.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				// Backslashes become '/' so entries made on Windows use the zip separator.
				zip.putNextEntry(new ZipEntry(source.relativize(file).toString().replace('\\', '/')));
				Files.copy(file, zip);
				zip.closeEntry();
			}
		} catch (IOException e) {
			throw new MLException("Cannot zip folder: " + folder, e);
		}
	}

	/**
	 * Extracts the zip into the folder, replacing files of the same name.
	 */
	public static void unzipFolder(String zipPath, String folder) throws MLException {
		Path target = Paths.get(folder);
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Paths.get(zipPath)))) {
			// The target is made before the first entry, so even a zip with no entries leaves the
			// folder in place.
			Files.createDirectories(target);
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				Path file = target.resolve(entry.getName());
				if (entry.isDirectory()) {
					Files.createDirectories(file);
				} else {
					// The parent is created even when the zip holds no directory entry for it.
					Files.createDirectories(file.getParent());
					// Files.copy reads the current entry to its end from the zip stream before the
					// next getNextEntry.
					Files.copy(zip, file, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} catch (IOException e) {
			throw new MLException("Cannot unzip: " + zipPath, e);
		}
	}

	private static Path createParent(String path) throws IOException {
		Path file = Paths.get(path);
		// A bare file name has no parent, so nothing is created and the path stays relative to the
		// working directory.
		if (file.getParent() != null) {
			Files.createDirectories(file.getParent());
		}
		return file;
	}
}
