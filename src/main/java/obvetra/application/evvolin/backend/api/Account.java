/*
 * Sends an account lookup request to the backend and turns its JSON reply into a typed result.
 * getFindAccount serializes the parameters according to the chosen FindType, posts them to the
 * find-account endpoint, and reads the reply's "result" flag. When the flag is "true" it fills the
 * result with the "data" array; otherwise it fills it with the "error" object. A failed HTTP call
 * becomes a client network error instead.
 */
package obvetra.application.evvolin.backend.api;

import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.model.Account.FindAccountBabyParams;
import obvetra.application.evvolin.backend.model.Account.FindAccountBirthdayParams;
import obvetra.application.evvolin.backend.model.Account.FindAccountParams;
import obvetra.application.evvolin.backend.model.Account.FindAccountResult;
import obvetra.application.evvolin.backend.model.Account.FindAccountUserParams;

public class Account {
    private static final String TAG = "Account";

    static final String FIND_ACCOUNT_ENDPOINT = BackendApi.host("https://backend.example/v1/account/find_account");

    public static final String RESULT_ERROR_NOT_EXIST_ACCOUNT = "NOT_EXIST_ACCOUNT";

    /**
     * Blocks on a network request, so callers run it off the main thread, as AccountSyncManager
     * does. A parse exception is only logged, and the result is returned without setOk or an error
     * having been set here.
     */
    public static BackendResult<FindAccountResult[]> getFindAccount(@Nullable FindType find_type, @Nullable FindAccountParams params) {
        String str_find_type = find_type.toString();
        Gson gson = new Gson();
        String json_params = null;

        // Gson serializes params against the subtype's class, so only that subtype's fields reach
        // the JSON body sent as the POST payload.
        if (find_type == FindType.BABY) {
            json_params = gson.toJson(params, FindAccountBabyParams.class);
        } else if (find_type == FindType.USER) {
            json_params = gson.toJson(params, FindAccountUserParams.class);
        } else if (find_type == FindType.BIRTHDAY) {
            json_params = gson.toJson(params, FindAccountBirthdayParams.class);
        }

        BackendResult<FindAccountResult[]> result = new BackendResult<>();

        BackendApi.HttpResult hr = BackendApi.httpRequest(FIND_ACCOUNT_ENDPOINT, json_params, "POST");
        if (hr.isOK) {
            String response = hr.body;
            try {
                JSONObject root = new JSONObject(response);
                // The success check compares text, so the reply's "result" must read exactly
                // "true" to take the data branch.
                String json_result = root.getString("result");
                if (json_result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(json_result)) {  // SUCCESS
                    JSONArray jsonArray = root.getJSONArray("data");
                    // The "data" array is re-serialized to a string so Gson can map each element
                    // into a FindAccountResult.
                    FindAccountResult[] fr = gson.fromJson(jsonArray.toString(), FindAccountResult[].class);
                    result.setOk(fr);
                } else { // ERROR (see error(object))
                    JSONObject json_error = root.getJSONObject("error");
                    String error_message =  json_error.toString();
                    result.setBackendErrorWithJsonString(error_message);
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + hr.errorCode + ": " + hr.errorMessage);
            // Network failures are reported under a fixed client-side code, carrying the HTTP
            // layer's message.
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", hr.errorMessage));
        }
        return result;
    }

    // 계정 찾기 타입 - find_type 지정시 아래 값들만 입력 가능
    public enum FindType {
        BABY,
        USER,
        BIRTHDAY;

        /**
         * Gives the lowercase names "baby", "user" and "birthday". Every constant is covered, so
         * the trailing null return is reached by none of them.
         */
        @Override
        public String toString() {
            if (this == BABY) {
                return "baby";
            } else if (this == USER) {
                return "user";
            } else if (this == BIRTHDAY) {
                return "birthday";
            }
            return null;
        }
    }
}
