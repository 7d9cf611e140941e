/*
 * Sends export requests to the backend as Gson-serialized JSON and wraps each outcome in a
 * BackendResult holding either data or a BackendError. exportData picks an endpoint from the
 * export data type and has BackendApi download the response into a file the caller supplies. When
 * that download fails, the response body is read as the name of a DataExportResult.ErrorCode.
 * getExportCountList posts a query and maps the "data" array of the reply to result objects.
 */
package obvetra.application.evvolin.backend.api;

import android.util.Log;

import com.google.gson.Gson;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.model.DataExportParams;
import obvetra.application.evvolin.backend.model.DataExportResult;
import obvetra.application.evvolin.backend.model.ExportCountListParams;
import obvetra.application.evvolin.backend.model.ExportCountListResult;

/**
 * RESTful API to Backend Server
 */

public class Export {
    private static final String TAG = "Export";
    /**
     * Both the diary, activity and stat endpoints and the separate count-list endpoint pass
     * through BackendApi.host.
     */
    static final String API_BASE_EXPORT_SERVER_AND_VERSION_URL = BackendApi.host("https://backend.example:5200/v1");
    private static final String DIARY_EXPORT_ENDPOINT = API_BASE_EXPORT_SERVER_AND_VERSION_URL + "/export/diary";
    private static final String ACTIVITY_EXPORT_ENDPOINT = API_BASE_EXPORT_SERVER_AND_VERSION_URL + "/export/activity";
    private static final String STAT_EXPORT_ENDPOINT = API_BASE_EXPORT_SERVER_AND_VERSION_URL + "/export/stat";

    private static final String EXPORT_COUNT_LIST_ENDPOINT = BackendApi.host("https://backend.example/v1/export/count_list");

    public static BackendResult<DataExportResult> exportData(DataExportParams param, File savedFile) {
        BackendResult<DataExportResult> result = new BackendResult<>();
        Gson gson = new Gson();
        String jsonParam = gson.toJson(param);

        String url = null;
        // Any export type other than these three leaves url null, which sends control to the
        // failure branch below.
        switch (param.getExportDataType()) {
            case DIARY:
                url = DIARY_EXPORT_ENDPOINT;
                break;

            case STAT:
                url = STAT_EXPORT_ENDPOINT;
                break;

            case ACTIVITY:
                url = ACTIVITY_EXPORT_ENDPOINT;
                break;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpDownload(url, jsonParam, savedFile);

        // The failure branch covers both an unmapped export type and a download that did not
        // report OK.
        if (url == null || !httpResult.isOK) {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ", body = " + httpResult.body + ", msg = " + httpResult.errorMessage);
            if (httpResult.body != null) {
                try {
                    // valueOf needs the body to match an enum constant name exactly; a body
                    // holding JSON text or extra whitespace throws. After that throw, the result
                    // carries neither data nor an error.
                    DataExportResult.ErrorCode errorCode = DataExportResult.ErrorCode.valueOf(httpResult.body);
                    result.setData(new DataExportResult(false, errorCode));
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            } else {
                // Only a missing body is reported as a network error; a body that is present is
                // treated as a server error code.
                result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
            }
        } else {
            // On success the error code is null and the result points at the same savedFile the
            // download filled.
            DataExportResult ret = new DataExportResult(true, null);
            ret.setDownloadedFile(savedFile);
            result.setOk(ret);
        }

        return result;
    }

    /**
     * Expects a reply like {"result":"true","data":[...]}; "result" is compared as the string
     * "true", and any other value hands the "error" object to setBackendErrorWithJsonString.
     */
    public static BackendResult<ExportCountListResult[]> getExportCountList(ExportCountListParams param) {
        BackendResult<ExportCountListResult[]> result = new BackendResult<>();
        Gson gson = new Gson();
        String jsonParam = gson.toJson(param);
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(EXPORT_COUNT_LIST_ENDPOINT, jsonParam, "POST");

        if (!httpResult.isOK) {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        } else {
            String responseString = httpResult.body;

            try {
                JSONObject responseJson = new JSONObject(responseString);
                String resultStr = responseJson.getString("result");

                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    JSONArray array = responseJson.getJSONArray("data");
                    ExportCountListResult[] ret = gson.fromJson(array.toString(), ExportCountListResult[].class);
                    result.setOk(ret);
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
