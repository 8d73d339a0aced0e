/*
 * Storage backends passed to train, query and update.
 */
package com.norvatia.ml.wrapper.api;

public enum Storage {
	FILE,
	REDIS,
}
