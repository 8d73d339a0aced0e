package com.norvatia.ml.wrapper.util;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;

public class Utils {

	private Utils() {
	}

	/**
	 * A fresh random token, used for model ids and temp folder names.
	 */
	public static String getRandom() {
		// Removing the dashes leaves 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static boolean hasValue(String value) {
		// A string of only whitespace counts as having no value.
		return value != null && !value.isBlank();
	}

	public static boolean hasValue(List<?> list) {
		return list != null && !list.isEmpty();
	}

	/**
	 * A new instance of the named class, made by its no-argument constructor.
	 */
	public static Object getObject(String classPath) throws MLException {
		try {
			// A missing class, a class without an accessible no-argument constructor, or a
			// constructor that throws all end up as MLException.
			return Class.forName(classPath).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new MLException("Cannot create an instance of: " + classPath, e);
		}
	}

	public static List<String> getListData(JSONArray array) {
		List<String> list = new ArrayList<>(array.length());
		for (Object element : array) {
			// String.valueOf writes JSONObject.NULL as "null" and nested arrays or objects as
			// their JSON text.
			list.add(String.valueOf(element));
		}
		return list;
	}

	/**
	 * Comma-separated numbers, each trimmed, e.g. "1.5, 2" gives {1.5, 2.0}.
	 */
	public static double[] asDoubleArray(String values) {
		// Trailing empty parts are dropped by split, so "1,2," gives {1.0, 2.0}. "" or "1,,2"
		// throws NumberFormatException.
		return Arrays.stream(values.split(",")).mapToDouble(value -> Double.parseDouble(value.trim())).toArray();
	}

	public static int[] asIntArray(String values) {
		// The same rules apply as for doubles, and a decimal such as "1.5" throws
		// NumberFormatException.
		return Arrays.stream(values.split(",")).mapToInt(value -> Integer.parseInt(value.trim())).toArray();
	}

	/**
	 * The parts joined with '#', e.g. "algo#model#user".
	 */
	public static String getHashCaseString(String... parts) {
		// Parts are not escaped, so a '#' inside a part reads the same as a separator.
		return String.join("#", parts);
	}
}
