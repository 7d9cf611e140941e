/*
 * Talks to the backend about a baby's vaccinations and keeps three vaccine values in shared
 * preferences behind a static in-memory cache. getVaccineStatusList and updateVaccineStatus each
 * build a JSON body, POST it through BackendApi.httpRequest and turn the reply into a
 * BackendResult. A "result" of "true" parses "data" with Gson, any other value passes on the
 * "error" object, and a failed request becomes a client network error. Timestamps are doubles
 * stored as the raw bits of a long. Getters read the cache first and then the store, and clear
 * resets both.
 */
package obvetra.application.evvolin.backend.api;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.model.Vaccine.VaccineItemResult;
import obvetra.application.evvolin.backend.model.Vaccine.VaccineUpdateParams;

public class Vaccine {
    private static final String TAG = "Vaccine";

    private static final String PREF_KEY_VACCINE_TIMESTAMP_UPDATED_IN_SERVER = "pref_key_vaccine_timestamp_updated_in_server";
    // lastUpdateTimestampAtInServer
    // last update timestamp in server. If not server call yet, set 0

    private static final String PREF_KEY_LOCAL_VACINE_TIMESTAMP_BY_SERVER = "pref_key_local_vacine_timestamp_by_server";
    // lastUpdateTimestampAtDevice
    // last update timestamp in Device which has changed by server result. If not server call yet, set 0

    private static final String PREF_KEY_VACCINE_FIRST_SHOW_NOTICE_DIALOG = "pref_key_vaccine_first_notice_dialog";
    // first show notice dialog

    static final String GET_VACCINE_STATUS_LIST_ENDPOINT =
            BackendApi.host("https://api.service.example/v1/vaccination/list");

    static final String UPDATE_VACCINE_ENDPOINT =
            BackendApi.host("https://api.service.example/v1/vaccination");

    private static final String VACCINE_LIST_ID_POST_FIX = "_vaccine_list";

    /**
     * Cached value of the notice flag, read by isFirstShowNoticeDialog. A value of 0 means nothing
     * is cached yet.
     */
    private static double sIsFirstShowNoticeDialog;
    /**
     * Cache for the server timestamp. Only values above 0 count as loaded, so a stored 0 or a
     * negative value is read again from preferences on every call.
     */
    private static double sTimestampUpdatedInServer;
    private static double sLocalTimestampByServer;

    /**
     * Zeroes the caches as well as the keys, so no getter can return a stale cached value after
     * the keys are gone. apply() writes the removal to disk asynchronously.
     */
    public static void clear() {
        sTimestampUpdatedInServer = 0;
        sLocalTimestampByServer = 0;
        sIsFirstShowNoticeDialog = 0;

        // wipe out data from our local store
        BackendApi.getSharedPreferences().edit()
                .remove(PREF_KEY_VACCINE_TIMESTAMP_UPDATED_IN_SERVER)
                .remove(PREF_KEY_LOCAL_VACINE_TIMESTAMP_BY_SERVER)
                .remove(PREF_KEY_VACCINE_FIRST_SHOW_NOTICE_DIALOG)
                .apply();
    }

    // lastUpdateTimestampAtInServer
    // last update timestamp in server. If not server call yet, 0
    public static double getServerTimestampFromStore() {
        if (sTimestampUpdatedInServer > 0) {
            return sTimestampUpdatedInServer;
        }
        SharedPreferences prefs = BackendApi.getSharedPreferences();
        // A missing key returns 0 and leaves the cache untouched.
        if (!prefs.contains(PREF_KEY_VACCINE_TIMESTAMP_UPDATED_IN_SERVER)) {
            return 0;
        }
        // SharedPreferences has no double type, so the long holds the double's raw bits. For
        // example, 1.5 written by putServerTimestampToStore reads back as exactly 1.5.
        sTimestampUpdatedInServer = Double.longBitsToDouble(
                prefs.getLong(PREF_KEY_VACCINE_TIMESTAMP_UPDATED_IN_SERVER, 0));
        return sTimestampUpdatedInServer;
    }

    // lastUpdateTimestampAtDevice
    // last update timestamp in Device which has changed by server result. If not server call yet, 0
    public static double getTimestampFromStore() {
        if (sLocalTimestampByServer > 0) {
            return sLocalTimestampByServer;
        }
        SharedPreferences prefs = BackendApi.getSharedPreferences();
        // Same cache-then-store lookup as getServerTimestampFromStore, for the device-side
        // timestamp.
        if (!prefs.contains(PREF_KEY_LOCAL_VACINE_TIMESTAMP_BY_SERVER)) {
            return 0;
        }
        sLocalTimestampByServer = Double.longBitsToDouble(
                prefs.getLong(PREF_KEY_LOCAL_VACINE_TIMESTAMP_BY_SERVER, 0));
        return sLocalTimestampByServer;
    }

    /**
     * A null or empty code falls back to the default locale's country. For example, "US" becomes
     * "us_vaccine_list".
     */
    public static String getVaccineListId(String isoCountryCode) {
        if (TextUtils.isEmpty(isoCountryCode)) {
            isoCountryCode = Locale.getDefault().getCountry();
        }
        isoCountryCode = isoCountryCode.toLowerCase();
        return isoCountryCode + VACCINE_LIST_ID_POST_FIX;
    }

    public static BackendResult<VaccineItemResult[]> getVaccineStatusList(String babyGuid, String vaccineListId) {
        JSONObject requestBody = new JSONObject();
        // If put throws, the error is only logged and the request is still sent with whatever
        // fields were set.
        try {
            requestBody.put("baby_oid", babyGuid);
            requestBody.put("vaccine_list_id", vaccineListId);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        String str = "getVaccineStatusList(): " + requestBody.toString();

        BackendResult<VaccineItemResult[]> result = new BackendResult<>();

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(
                GET_VACCINE_STATUS_LIST_ENDPOINT, requestBody.toString(), "POST");

        // Transport failure: the result carries a network error and no data.
        if (!httpResult.isOK) {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
            return result;
        }

        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(httpResult.body);
            // A missing "result" key or an unparsable body throws here and is caught below. The
            // returned result then has neither data nor an error set.
            String resultString = jsonObj.getString("result");
            if (resultString == null) {
                Log.e(TAG, "result is null");
            } else if ("true".equals(resultString)) {
                JSONArray jArray = jsonObj.getJSONArray("data");
                Gson gson = new Gson();
                // "data" must be a JSON array. Gson maps each element to one VaccineItemResult.
                VaccineItemResult[] elements = gson.fromJson(jArray.toString(), VaccineItemResult[].class);
                String str22 = "OK: " + elements.toString();
                result.setOk(elements);
            } else {
                // For any other result value, the "error" object is handed to BackendResult as a
                // JSON string.
                result.setBackendErrorWithJsonString(jsonObj.getJSONObject("error").toString());
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return result;
    }

    /**
     * Returns true when the cache is positive or when the key exists at all. The stored value
     * itself is never read.
     */
    public static boolean isFirstShowNoticeDialog() {
        if (sIsFirstShowNoticeDialog > 0) {
            return true;
        }
        SharedPreferences prefs = BackendApi.getSharedPreferences();
        Boolean isContainUploadFeedbackTimestamp = prefs.contains(PREF_KEY_VACCINE_FIRST_SHOW_NOTICE_DIALOG);
        if (isContainUploadFeedbackTimestamp) {
            return true;
        }
        return false;
    }

    /**
     * Writing any timestamp creates the key, so isFirstShowNoticeDialog returns true afterwards,
     * even if the timestamp is 0.
     */
    public static void putFirstShowNoticeDialog(long timestamp) {
        String str = "putUploadFeedback() : " + timestamp;
        sIsFirstShowNoticeDialog = timestamp;
        BackendApi.getSharedPreferences().edit()
                .putLong(PREF_KEY_VACCINE_FIRST_SHOW_NOTICE_DIALOG, timestamp)
                .apply();
    }

    /**
     * Stores the raw bits so that longBitsToDouble in getServerTimestampFromStore rebuilds the
     * same double.
     */
    public static void putServerTimestampToStore(double timestamp) {
        String str = "putServerTimestampToStore() : " + timestamp;
        sTimestampUpdatedInServer = timestamp;
        BackendApi.getSharedPreferences().edit()
                .putLong(PREF_KEY_VACCINE_TIMESTAMP_UPDATED_IN_SERVER, Double.doubleToRawLongBits(timestamp))
                .apply();
    }

    /**
     * Saves the device timestamp, then writes the same value as the server timestamp, so both
     * getters report it. The two values go in two separate apply() edits.
     */
    private static void putTimestampToStore(double timestamp) {
        String str = "putTimestampToStore() : " + timestamp;
        sLocalTimestampByServer = timestamp;
        BackendApi.getSharedPreferences().edit()
                .putLong(PREF_KEY_LOCAL_VACINE_TIMESTAMP_BY_SERVER, Double.doubleToRawLongBits(timestamp))
                .apply();
        putServerTimestampToStore(sLocalTimestampByServer);
    }

    public static BackendResult<VaccineItemResult> updateVaccineStatus(VaccineUpdateParams info) {
        BackendResult<VaccineItemResult> result = new BackendResult<>();

        JSONObject requestBody = null;
        try {
            Gson gson = new Gson();
            // The params go through Gson and are then parsed back into a JSONObject. A
            // JSONException returns early with JSON_CONVERT_ERROR and sends no request.
            requestBody = new JSONObject(gson.toJson(info));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert vaccine record to json"));
            return result;
        }

        String str = "updateVaccineStatus(): " + requestBody.toString();

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(
                UPDATE_VACCINE_ENDPOINT, requestBody.toString(), "POST");
        // Same network-failure handling as getVaccineStatusList.
        if (!httpResult.isOK) {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
            return result;
        }

        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(httpResult.body);
            String resultString = jsonObj.getString("result");
            if (resultString == null) {
                Log.e(TAG, "result is null");
            } else if ("true".equals(resultString)) {
                // Unlike the list call, "data" here is a single object, mapped to one
                // VaccineItemResult.
                JSONObject jArray = jsonObj.getJSONObject("data");
                Gson gson = new Gson();
                VaccineItemResult elements = gson.fromJson(jArray.toString(), VaccineItemResult.class);
                String str22 = "OK: " + elements.toString();
                result.setOk(elements);
            } else {
                result.setBackendErrorWithJsonString(jsonObj.getJSONObject("error").toString());
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return result;
    }
}
