package com.norvatia.ml.wrapper.api.algorithm;

import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Settings of the ML tools, read from the tool settings file under conf/.
 */
public class MLToolTypes {

	private static final Properties ML_TOOLS_PROPERTIES = new Properties();

	private MLToolTypes() {
	}

	/**
	 * Loads the tool settings file when it exists; a missing file is no error.
	 */
	public static void initialize() throws MLException {
		Path propertiesPath = Paths.get(MLFiles.getMLToolsPropFilePath());
		if (!Files.exists(propertiesPath)) {
			return;
		}
		// The stream is closed even when load fails.
		try (InputStream in = Files.newInputStream(propertiesPath)) {
			// Loading adds to or replaces keys already held; a later call keeps keys the file no
			// longer has.
			ML_TOOLS_PROPERTIES.load(in);
		} catch (IOException e) {
			throw new MLException("Cannot load ML tools properties: " + propertiesPath, e);
		}
	}
}
