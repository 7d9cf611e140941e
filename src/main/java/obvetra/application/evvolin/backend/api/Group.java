/*
 * Requests weight grouping data for a baby. It checks the id and four day bounds, builds a
 * Grouping request holding a chart range and a summary range, and posts it as JSON. The "data"
 * object of the reply is mapped to a GroupingResult. The public constants are status codes, day
 * limits and the weight unit, exposed as plain values.
 */
package obvetra.application.evvolin.backend.api;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.model.Group.Grouping;
import obvetra.application.evvolin.backend.model.Group.GroupingResult;

/**
 * RESTful API to Backend Server
 */


public class Group {
    private static final String TAG = "Group";

    static final String GET_GROUPING_ENDPOINT = BackendApi.host("https://backend.example/v1/grouping/weight");

    public static final int GROUP_CHART_END_ARRANGE = 15;
    public static final int MAX_GROUP_CHART_DAY = 1000;
    public static final int GROUP_SUMMARY_INTERVAL_DAY = 7;

    public static final int STATUS_UNKNOWN = -1;
    public static final int STATUS_NEED_BIRTH = -2;
    public static final int STATUS_OVER_MAX = -3;
    public static final int STATUS_ERROR = -4;
    public static final int STATUS_GOOD = 0;
    public static final int STATUS_ATTENTION = 1;
    public static final int STATUS_CAUTION = 2;

    public static final String UNIT_WEIGHT = "kg";

    /**
     * Every bound must be at least 1. The order within each range is not checked, so a start later
     * than its end is sent unchanged.
     */
    public static BackendResult<GroupingResult> getGroupingData(String babyId, int chart_start, int chart_end, int summary_start, int summary_end){
        BackendResult<GroupingResult> result = new BackendResult<>();

        if(TextUtils.isEmpty(babyId) || chart_start <= 0 || chart_end <= 0 || summary_start <= 0 || summary_end <= 0){
            result.setBackendError(new BackendError("PARAMETER ERROR", "INVALID_PARAMETER"));
            return result;
        }

        Grouping grouping = new Grouping();
        grouping.setBaby_oid(babyId);
        // The chart and summary ranges are each built from a start and an end.
        Grouping.Chart chart = new Grouping.Chart(chart_start, chart_end);
        grouping.setChart(chart);
        Grouping.Summary summary = new Grouping.Summary(summary_start, summary_end);
        grouping.setSummary(summary);

        JSONObject jsonObject = null;
        try {
            Gson gson = new Gson();
            jsonObject = new JSONObject(gson.toJson(grouping));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            // A JSON conversion failure returns before any request is sent.
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity profile to json"));
            return result;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_GROUPING_ENDPOINT, jsonObject.toString(), "POST");

        if (!httpResult.isOK) {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        } else {
            String responseString = httpResult.body;

            try {
                JSONObject responseJson = new JSONObject(responseString);
                String resultStr = responseJson.getString("result");

                if ( resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    JSONObject array = responseJson.getJSONObject("data");
                    // An empty "data" object is reported as an invalid-input error rather than as
                    // a successful empty result.
                    if(array.length() > 0 ) {
                        Gson gson = new Gson();
                        GroupingResult ret = gson.fromJson(array.toString(), GroupingResult.class);
                        result.setOk(ret);
                    } else {
                        result.setBackendError(new BackendError("ERROR_CODE_CLIENT_INVALID_INPUT_ERROR", "ERROR_CODE_CLIENT_INVALID_INPUT_ERROR"));
                    }
                } else {
                    result.setBackendErrorWithJsonString(responseJson.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }

        return result;
    }

}
