import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.conf.ConfManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Forecasts every value column of a CSV file through the wrapper, doing the host's part:
 * java -cp "target/classes:target/dependency/*" examples/ForecastExample.java HOME CSV [PARAMETERS_JSON]
 */
public class ForecastExample extends ConfManager {

	public static void main(String[] args) throws Exception {
		// args[0] is HOME, args[1] the CSV and args[2] the optional parameters JSON, as in the
		// usage line above.
		initialize(args[0]);
		Algorithm algorithm = Algorithm.getAlgorithm(Algorithm.TIMESERIES_FORECAST);
		Data data = Data.getData(algorithm, new JSONObject().put("method", "QUERY").put(Data.QUERY_FILE, args[1]));
		// Without a third argument an empty JSON object is passed to the parameters class.
		AlgorithmParameters parameters = AlgorithmParameters.getAlgorithmParameters(algorithm,
				new JSONObject(args.length > 2 ? args[2] : "{}"));
		// The forecaster answers with one JSON object per value column.
		JSONArray result = (JSONArray) algorithm.execute(data, parameters).toJSON();
		// toString(2) indents each level by two spaces.
		System.out.println(result.toString(2));
	}
}
