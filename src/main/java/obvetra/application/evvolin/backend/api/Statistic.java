/*
 * Fetches activity statistics from the backend and decodes them into the model type that matches
 * the requested activity. getStatistic serializes the given parameters to JSON and POSTs them to
 * the statistic endpoint. On a true result it reads the data object and picks a Gson target type
 * from the parameters' activity type, one case per supported activity plus a combined feeding
 * total. Network failures become a client network error, server failures carry the reply's error
 * object, and unknown activities or parse errors are only logged.
 */
package obvetra.application.evvolin.backend.api;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.model.StatisticResult;

public class Statistic {
    private final static String GET_STATISTIC_ENDPOINT = BackendApi.host("https://api.service.example/v1/statistic");
    private final static String GET_STATISTIC_FEEDING_ENDPOINT = BackendApi.host("https://api.service.example/v1/statistic/feeding/daily");
    private static final String TAG = "Statistic";

    public static final String FILTER_ALL = "all";
    public static final String FILTER_ALL_WITHOUT_INTERVAL = "all_without_interval";

    /**
     * The payload type depends on the activity type in params, so the returned data has to be
     * treated as the matching parameterization; for example, an activity type of "sleep" yields a
     * StatisticResult of SleepStat inside the StatisticResult<Object> wrapper.
     */
    public static BackendResult<StatisticResult<Object>> getStatistic(StatisticResult.StatisticParams params) {

        BackendResult<StatisticResult<Object>> result = new BackendResult<StatisticResult<Object>>();

        // Read before the request so that the switch below chooses the decoding type from what was
        // asked for, not from anything in the reply.
        final String activity_type = params.getActivity_type();
        JSONObject postJsonBody = null;
        try {
            Gson gson = new Gson();
            // The whole params object, activity type included, becomes the POST body; Gson skips
            // null fields by default.
            postJsonBody = new JSONObject(gson.toJson(params));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert statistic parameters to json"));
            return result;
        }

        String debugString = "getStatistic(): " + postJsonBody.toString();

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_STATISTIC_ENDPOINT, postJsonBody.toString(), "POST");
        if (httpResult.isOK) {
            String response = httpResult.body;
            debugString = "BackendApi.httpRequest response = " + response;

            try {
                JSONObject json = new JSONObject(response);

                String resultField = json.getString("result");
                if (resultField == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultField)) {
                    // getJSONObject throws when data is missing or is not an object; that
                    // exception is caught below, and the result is left without success data.
                    String dataString = json.getJSONObject("data").toString();

                    Gson gson = new Gson();
                    // Switching on a null String throws NullPointerException, which the
                    // surrounding catch logs, so a params object without an activity type ends
                    // here with nothing set on the result.
                    switch (activity_type) {
                        case "breast_feeding":
                            // An anonymous TypeToken subclass keeps the generic argument at
                            // runtime, which Gson needs in order to build the inner stat objects
                            // as BreastFeedingStat rather than as untyped maps.
                            StatisticResult<StatisticResult.BreastFeedingStat> breastFeedingStatResult = gson.fromJson(dataString, new TypeToken<StatisticResult<StatisticResult.BreastFeedingStat>>(){}.getType());
                            debugString = "OK: "+activity_type+", " + breastFeedingStatResult.toString();
                            // The raw cast is needed because StatisticResult<BreastFeedingStat> is
                            // not assignable to StatisticResult<Object>; every case below follows
                            // the same decode, cast and store pattern with its own stat type.
                            result.setOk((StatisticResult)breastFeedingStatResult);
                            break;
                        case "pumping":
                            StatisticResult<StatisticResult.PumpingStat> pumpingStatResult = gson.fromJson(dataString, new TypeToken<StatisticResult<StatisticResult.PumpingStat>>(){}.getType());
                            debugString = "OK: "+activity_type+", " + pumpingStatResult.toString();
                            result.setOk((StatisticResult)pumpingStatResult);
                            break;
                        case "pumped_milk":
                            StatisticResult<StatisticResult.PumpedMilkStat> pumpedMilkStatResult = gson.fromJson(dataString, new TypeToken<StatisticResult<StatisticResult.PumpedMilkStat>>(){}.getType());
                            debugString = "OK: "+activity_type+", " + pumpedMilkStatResult.toString();
                            result.setOk((StatisticResult)pumpedMilkStatResult);
                            break;
                        case "diaper":
                            StatisticResult<StatisticResult.DiaperStat> diaperStatResult = gson.fromJson(dataString, new TypeToken<StatisticResult<StatisticResult.DiaperStat>>(){}.getType());
                            debugString = "OK: "+activity_type+", " + diaperStatResult.toString();
                            result.setOk((StatisticResult)diaperStatResult);
                            break;
                        case "sleep":
                            StatisticResult<StatisticResult.SleepStat> sleepStatResult = gson.fromJson(dataString, new TypeToken<StatisticResult<StatisticResult.SleepStat>>(){}.getType());
                            debugString = "OK: "+activity_type+", " + sleepStatResult.toString();
                            result.setOk((StatisticResult)sleepStatResult);
                            break;
                        case "weaning":
                            StatisticResult<StatisticResult.WeaningStat> weaningStatResult = gson.fromJson(dataString, new TypeToken<StatisticResult<StatisticResult.WeaningStat>>(){}.getType());
                            debugString = "OK: "+activity_type+", " + weaningStatResult.toString();
                            result.setOk((StatisticResult)weaningStatResult);
                            break;
                        case "dried_milk":
                            StatisticResult<StatisticResult.DriedMilkStat> driedMilkStatResult = gson.fromJson(dataString, new TypeToken<StatisticResult<StatisticResult.DriedMilkStat>>(){}.getType());
                            debugString = "OK: "+activity_type+", " + driedMilkStatResult.toString();
                            result.setOk((StatisticResult)driedMilkStatResult);
                            break;
                        case "play":
                            StatisticResult<StatisticResult.PlayStat> playStatResult = gson.fromJson(dataString, new TypeToken<StatisticResult<StatisticResult.PlayStat>>(){}.getType());
                            debugString = "OK: "+activity_type+", " + playStatResult.toString();
                            result.setOk((StatisticResult)playStatResult);
                            break;
                        case "snack":
                            StatisticResult<StatisticResult.SnackStat> snackStatResult = gson.fromJson(dataString, new TypeToken<StatisticResult<StatisticResult.SnackStat>>(){}.getType());
                            debugString = "OK: "+activity_type+", " + snackStatResult.toString();
                            result.setOk((StatisticResult)snackStatResult);
                            break;
                        case "milk":
                            StatisticResult<StatisticResult.MilkStat> milkStatResult = gson.fromJson(dataString, new TypeToken<StatisticResult<StatisticResult.MilkStat>>(){}.getType());
                            debugString = "OK: "+activity_type+", " + milkStatResult.toString();
                            result.setOk((StatisticResult)milkStatResult);
                            break;
                        case "water":
                            StatisticResult<StatisticResult.WaterStat> waterStatResult = gson.fromJson(dataString, new TypeToken<StatisticResult<StatisticResult.WaterStat>>(){}.getType());
                            debugString = "OK: "+activity_type+", " + waterStatResult.toString();
                            result.setOk((StatisticResult)waterStatResult);
                            break;
                        // A combined feeding view rather than a single activity, decoded like the
                        // rest but into TotalFeedingStat.
                        case "total_feeding_stat":
                            StatisticResult<StatisticResult.TotalFeedingStat> totalFeedingStatResult = gson.fromJson(dataString, new TypeToken<StatisticResult<StatisticResult.TotalFeedingStat>>(){}.getType());
                            debugString = "OK: "+activity_type+", " + totalFeedingStatResult.toString();
                            result.setOk((StatisticResult)totalFeedingStatResult);
                            break;
                        // An unrecognized activity type is only logged, so the result goes back
                        // with neither success data nor an error set in this method.
                        default:
                            Log.e(TAG, "Unknown Activity type! "+activity_type);
                            break;
                    }
                } else {
                    // Any result other than true is treated as a server error, and its error
                    // object is passed on as a JSON string; a missing error object throws and is
                    // caught below.
                    result.setBackendErrorWithJsonString(json.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            // Covers a failure of the request itself, as reported by HttpResult.isOK; the
            // transport message is kept as the error text under a client network error code.
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;
    }

}
