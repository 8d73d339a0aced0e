/*
 * Checks the file and number helpers. getJSONArrayFromDir merges the .json files of a folder, in
 * file-name order. writeListAsFile appends while writeStringAsFile replaces. The number helpers
 * trim their input and round halves away from zero. Missing files or folders raise MLException.
 */
package com.norvatia.ml.wrapper.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvatia.ml.wrapper.exception.MLException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

	@Test
	void confFolderEntriesComeInFileNameOrder(@TempDir Path dir) throws Exception {
		// b.json holds an array of two entries, a.json a single object, and notes.txt is not JSON.
		Files.writeString(dir.resolve("b.json"), "[{\"tag\":\"b1\"},{\"tag\":\"b2\"}]");
		Files.writeString(dir.resolve("a.json"), "{\"tag\":\"a\"}");
		Files.writeString(dir.resolve("notes.txt"), "not conf");

		JSONArray entries = FileUtils.getJSONArrayFromDir(dir.toString());

		// The single object counts as one entry and the array as two; the .txt file is left out.
		assertEquals(3, entries.length());
		// a.json comes first by name, so b2 is last at index 2.
		assertEquals("a", entries.getJSONObject(0).getString("tag"));
		assertEquals("b2", entries.getJSONObject(2).getString("tag"));
		assertThrows(MLException.class, () -> FileUtils.getJSONArrayFromDir(dir.resolve("missing").toString()));
	}

	@Test
	void listsAreAppendedAndStringsWrittenAnew(@TempDir Path dir) throws Exception {
		// Folders a/b don't exist yet; the first write must create them.
		String file = dir.resolve("a/b/rows.csv").toString();
		FileUtils.writeListAsFile(List.of("1,2"), file);
		// The second write appends, so both rows remain.
		FileUtils.writeListAsFile(List.of("3,4"), file);
		assertEquals(List.of("1,2", "3,4"), FileUtils.convertFileToList(file));

		// writeStringAsFile replaces the file, leaving only the new row.
		FileUtils.writeStringAsFile("5,6", file);
		assertEquals(List.of("5,6"), FileUtils.convertFileToList(file));
		assertThrows(MLException.class, () -> FileUtils.convertFileToList(dir.resolve("missing").toString()));
	}

	@Test
	void numbersAreParsedTrimmedAndRoundedHalfUp() {
		// Spaces around entries are trimmed before parsing.
		assertArrayEquals(new double[] { 1.5, 2 }, Utils.asDoubleArray("1.5, 2"));
		assertArrayEquals(new int[] { 12, 7 }, Utils.asIntArray(" 12,7 "));
		assertEquals(2.35, MathUtils.twoDecimalFormat(2.345));
		// The -2.345 case rounds to -2.35, so halves round away from zero on both signs.
		assertEquals(-2.35, MathUtils.twoDecimalFormat(-2.345));
		assertEquals(0.0013, MathUtils.fourDecimalFormat(0.00125));
	}
}
