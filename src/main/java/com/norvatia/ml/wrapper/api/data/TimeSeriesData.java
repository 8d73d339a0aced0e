/*
 * Holds time-series input for one train, update or query request, either as a list of string rows
 * or as one episode text. The JSON constructor reads "method" and hands off to one of three
 * readers. Each reader checks its keys in a fixed order and takes the first one present: a file
 * path, then array text, then (for query only) a single value, then an episode string. Trainer
 * later writes whichever form is set into the model's data file, and appendParentData can first
 * put the parent model's stored rows in front. The two sizes and the numeric list are only held
 * here through getters and setters.
 */
package com.norvatia.ml.wrapper.api.data;

import com.norvatia.ml.wrapper.api.Method;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeSeriesData extends Data
{
	/**
	 * Both sizes start at 0 and change only through their setters.
	 */
	private int trainListSize;
	private int queryListSize;
	private List<String> list;
	private List<Double> doubleList;
	private String episode;

	/**
	 * Leaves every field unset; each of the other constructors calls this one first.
	 */
	public TimeSeriesData()
	{
		this.trainListSize = 0;
		this.queryListSize = 0;
		this.list = null;
		this.episode = null;
		this.doubleList = null;
	}

	public TimeSeriesData(String filePath) throws MLException
	{
		this();
		this.setList(FileUtils.convertFileToList(filePath));
	}

	public TimeSeriesData(List<String> list)
	{
		this();
		this.setList(list);
	}

	public TimeSeriesData(JSONObject dataJson) throws MLException
	{
		this();
		// This sits outside the try, so a missing "method" key or a value that is not a Method
		// constant raises JSONException unwrapped.
		Method method = dataJson.getEnum(Method.class, "method");
		try
		{
			switch (method)
			{
			case TRAIN:
				getTrainData(dataJson);
				break;

			case QUERY:
				getQueryData(dataJson);
				break;

			case UPDATE:
				getUpdateData(dataJson);
				break;

			default:
				// Reached only for Method constants other than TRAIN, QUERY and UPDATE.
				throw new MLException("Invalid method :" + method.name(), null);
			}
		}
		catch (JSONException e)
		{
			// JSONException from a reader, for example a non-string value or bad array text,
			// becomes BAD_REQUEST.
			throw new MLException(StatusCode.BAD_REQUEST, "Input data is required", e);
		}
	}

	public void getTrainData(JSONObject dataJson) throws MLException
	{
		// Only the first key present is used, so trainList is ignored when trainFile is also
		// given. With none of the three keys, both list and episode stay null.
		if (dataJson.has(TRAIN_FILE))
		{
			this.setList(FileUtils.convertFileToList(dataJson.getString(TRAIN_FILE)));
		}
		else if (dataJson.has(TRAIN_LIST))
		{
			// The list arrives as a string holding JSON array text, such as "[\"1.5\",\"2.0\"]",
			// and is parsed here.
			JSONArray array = new JSONArray(dataJson.getString(TRAIN_LIST));
			this.setList(Utils.getListData(array));
		}
		else if (dataJson.has(TRAIN_EPISODE))
		{
			this.episode = dataJson.getString(TRAIN_EPISODE);
		}
	}

	public void getUpdateData(JSONObject dataJson) throws MLException
	{
		if (dataJson.has(UPDATE_FILE))
		{
			this.setList(FileUtils.convertFileToList(dataJson.getString(UPDATE_FILE)));
		}
		else if (dataJson.has(UPDATE_LIST))
		{
			JSONArray array = new JSONArray(dataJson.getString(UPDATE_LIST));
			this.setList(Utils.getListData(array));
		}
		else if (dataJson.has(UPDATE_EPISODE))
		{
			this.episode = dataJson.getString(UPDATE_EPISODE);
		}
	}

	public void getQueryData(JSONObject dataJson) throws MLException
	{
		if (dataJson.has(QUERY_FILE))
		{
			this.setList(FileUtils.convertFileToList(dataJson.getString(QUERY_FILE)));
		}
		else if (dataJson.has(QUERY_LIST))
		{
			JSONArray array = new JSONArray(dataJson.getString(QUERY_LIST));
			this.setList(Utils.getListData(array));
		}
		else if (dataJson.has(QUERY_VALUE))
		{
			// A single query value becomes a one-element, fixed-size list.
			this.setList(Arrays.asList(dataJson.getString(QUERY_VALUE)));
		}
		else if (dataJson.has(QUERY_EPISODE))
		{
			this.episode = dataJson.getString(QUERY_EPISODE);
		}
	}

	@Override
	public void appendParentData(ModelKey parentModelkey) throws MLException
	{
		// The parent's stored rows come first and this request's rows follow. For example, parent
		// ["a","b"] plus episode "c\nd" gives ["a","b","c","d"]; \R splits on \n, \r\n or \r.
		String parentDataPath = MLFiles.getModelDataFilePath(parentModelkey.getModelId());
		List<String> parentData = FileUtils.convertFileToList(parentDataPath);
		// An episode is data given as text, one row a line.
		parentData.addAll(this.list != null ? this.list : Arrays.asList(this.episode.split("\\R")));
		// The episode field stays set, but persistInModelFolder prefers the list once it has
		// values.
		this.list = parentData;
	}

	@Override
	public JSONObject toJSON()
	{
		// Always returns an empty object, whatever data is held.
		return new JSONObject();
	}

	@Override
	public void persistInModelFolder(ModelKey modelKey) throws MLException
	{
		// The list wins when Utils.hasValue accepts it. Otherwise the episode text is written as
		// it is to the same data file path.
		if (Utils.hasValue(this.list))
		{
			FileUtils.writeListAsFile(this.list, MLFiles.getModelDataFilePath(modelKey.getModelId()));
		}
		else
		{
			FileUtils.writeStringAsFile(this.episode, MLFiles.getModelDataFilePath(modelKey.getModelId()));
		}

	}

	public List<String> getList()
	{
		return list;
	}

	public void setList(List<String> list)
	{
		this.list = list;
	}

	public List<Double> getDoubleList()
	{
		return doubleList;
	}

	public void setDoubleList(List<Double> doubleList)
	{
		this.doubleList = doubleList;
	}

	public String getEpisode()
	{
		return episode;
	}

	public void setEpisode(String episode)
	{
		this.episode = episode;
	}

	public int getTrainListSize()
	{
		return trainListSize;
	}

	public void setTrainListSize(int trainListSize)
	{
		this.trainListSize = trainListSize;
	}

	public int getQueryListSize()
	{
		return queryListSize;
	}

	public void setQueryListSize(int queryListSize)
	{
		this.queryListSize = queryListSize;
	}
}
