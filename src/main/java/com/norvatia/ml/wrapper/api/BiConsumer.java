package com.norvatia.ml.wrapper.api;

import com.norvatia.ml.wrapper.exception.MLException;

/**
 * Two-argument consumer whose action may throw {@link MLException}, such as the parameter setters.
 */
@FunctionalInterface
public interface BiConsumer<T, U> {

	/**
	 * Unlike java.util.function.BiConsumer, this may throw the checked MLException.
	 */
	void accept(T t, U u) throws MLException;
}
