/*
 * Contract that each configured algorithm implements: getters that describe it, plus the train,
 * query, update and execute jobs. train, query and update take a Storage together with parameter
 * objects that carry a ModelKey. execute takes request Data and no Storage.
 */
package com.norvatia.ml.wrapper.api.algorithm;

import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Set;

import org.json.JSONObject;

/**
 * What every configured algorithm offers: its description, and the train, query, update and
 * execute jobs.
 */
public interface AlgorithmInterface {

	String getName();

	boolean isOnTheFlyAlgo();

	Set<String> getAlgoParamsNameSet();

	JSONObject toJSON();

	JSONObject train(TrainerParameters trainerParams, AlgorithmParameters algorithmParams, Storage storage)
			throws MLException;

	QueryResponse query(QueryParameters queryParameters, AlgorithmParameters algorithmParameters, Storage storage)
			throws MLException;

	JSONObject update(TrainerParameters updateParams, AlgorithmParameters algorithmParams, UpdateType updateType,
			Storage storage) throws MLException;

	/**
	 * It answers with a QueryResponse like query, so callers read either result through toJSON.
	 */
	QueryResponse execute(Data data, AlgorithmParameters algorithmParameters) throws MLException;
}
