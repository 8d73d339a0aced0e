package com.zoho.conf;

/**
 * Stand-in for the outside settings library that MLFiles imports; no package registry serves it.
 * Settings are read from JVM system properties (-Dkey=value).
 */
public class Configuration {

	private Configuration() {
	}

	/**
	 * Returns the system property {@code key}, or {@code defaultValue} when it is not set.
	 */
	public static String getString(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}
}
