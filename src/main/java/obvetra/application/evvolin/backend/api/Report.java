/*
 * Sends a user's report about an item, named by a type such as the diary and thread keys defined
 * here and by a target id, to the backend and turns the reply into a BackendResult. sendReport
 * checks the type and target, serializes them with the optional reason fields through Gson into a
 * JSON body, and POSTs it to the report endpoint. It then reads the reply's result field and sets
 * either an empty success or the server's error object.
 */
package obvetra.application.evvolin.backend.api;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class Report {
    private final static String SEND_REPORT = BackendApi.host("https://api.service.example/v1/report");
    private static final String TAG = "Report";

    public static final String DIARY_TYPE_KEY = "diary";
    public static final String THREAD_TYPE_KEY = "thread";

    public static BackendResult sendReport(String reportType, String targetId, String reasonType, String reasonNote) {
        String debugString = "sendReport(): " + "reportType=" + reportType+", "+"targetId:"+targetId+", "+"reasonType:"+reasonType+", "+"reasonNote:"+reasonNote;

        BackendResult<Void> result = new BackendResult<Void>();

        // TextUtils.isEmpty treats both null and "" as empty, so a missing type or target returns
        // a parameter error before any network call; reasonType and reasonNote are not checked at
        // all.
        if (TextUtils.isEmpty(reportType) || TextUtils.isEmpty(targetId)) {
            result.setBackendError(new BackendError("PARAMETER ERROR", "INVALID_PARAMETER"));
            return result;
        }

        ReportParams params = new ReportParams();
        params.report_type = reportType;
        params.target_id = targetId;
        params.reason_type = reasonType;
        params.reason_note = reasonNote;

        JSONObject postJsonBody = null;
        try {
            Gson gson = new Gson();
            // Gson leaves out null fields by default, so a null reason type or note is simply
            // absent from the body rather than sent as null.
            postJsonBody = new JSONObject(gson.toJson(params));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert params to json"));
            return result;
        }

        debugString = "sendReport(): " + postJsonBody.toString();

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(SEND_REPORT, postJsonBody.toString(), "POST");
        if (httpResult.isOK) {
            String response = httpResult.body;
            debugString = "BackendApi.httpRequest response = " + response;

            try {
                JSONObject json = new JSONObject(response);

                String resultField = json.getString("result");
                if (resultField == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultField)) {
                    result.setOk(null);
                } else {
                    result.setBackendErrorWithJsonString(json.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;
    }

    static class ReportParams {
        String report_type;
        String target_id;
        String reason_type;
        String reason_note;
    }
}
