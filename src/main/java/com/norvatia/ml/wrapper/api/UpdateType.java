package com.norvatia.ml.wrapper.api;

/**
 * How Trainer.update treats an existing model.
 */
public enum UpdateType {
	/**
	 * A new model is made from the old model's data plus the new rows.
	 */
	INCREMENTAL,
	/**
	 * The new rows are added to the same model, which is trained again in place.
	 */
	IN_PLACE,
}
