/*
 * Posts a user's feedback to the backend and keeps three local markers in BackendApi's
 * SharedPreferences, each cached in a static field. The markers are the time feedback was
 * uploaded, the time the user asked not to be reminded, and the time the growth information was
 * closed. Reads check the cached field first and fall back to preferences, so the markers survive
 * a process restart. clearFeedbackInfoFromStore resets both layers, and sendFeedback records the
 * upload time only after the server answers with result "true".
 */
package obvetra.application.evvolin.backend.api;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.model.FeedbackParams;

/**
 * RESTful API to Backend Server
 */


public class Feedback {
    private static final String TAG = "FeedbackParams";

    static final String SEND_FEEDBACK = BackendApi.host("https://backend.example/v1/feedback");

    public static final String TYPE_GROWTH = "grouping";
    public static final int FEEDBACK_TYPE_GROWTH_GOOD = 1;
    public static final int FEEDBACK_TYPE_GROWTH_NORMAL = 2;
    public static final int FEEDBACK_TYPE_GROWTH_POOR_VIEW = 3;
    public static final int FEEDBACK_TYPE_GROWTH_POOR_DATA = 4;
    public static final int FEEDBACK_TYPE_GROWTH_POOR_ETC = 5;

    /**
     * This is the same number of days as the window written as a literal in getRemainNotShow.
     */
    public static final int NOT_SHOW_FEEDBACK_DIALOG_INTERVAL = 15;

    /**
     * One day is 86,400,000 milliseconds.
     */
    private static final long MILLIS_OF_DAY = 24 * 60 * 60 * 1000;

    // Local 피드백 전송 Upload 정보 저장.
    private static final String PREF_KEY_LOCAL_FEEDBACK_TIMESTAMP_UP = "pref_key_local_feedback_timestamp";
    private static final String PREF_KEY_FEEDBACK_TIMESTAMP_REMIND = "pref_key_feedback_timestamp_remind";
    private static final String PREF_KEY_GROWTH_INFORMATION_CLOSE = "pref_key_growth_information_close";

    /**
     * A cached value of 0 means the marker is not set or has not yet been loaded in this process.
     */
    private static long sLocalTimestampUpload;
    private static long sTimestampViewAgain;
    private static long sCloseInfomation;


    /**
     * Each key is removed through its own editor with apply, so the preference writes complete
     * asynchronously.
     */
    public static void clearFeedbackInfoFromStore() {
        sLocalTimestampUpload = 0;
        sTimestampViewAgain = 0;
        sCloseInfomation = 0;
        SharedPreferences pref = BackendApi.getSharedPreferences();
        pref.edit().remove(PREF_KEY_LOCAL_FEEDBACK_TIMESTAMP_UP).apply();
        pref.edit().remove(PREF_KEY_FEEDBACK_TIMESTAMP_REMIND).apply();
        pref.edit().remove(PREF_KEY_GROWTH_INFORMATION_CLOSE).apply();
    }

    /**
     * Loads from preferences only while the cache is 0 or less. For example, after
     * putRemainNotShow at day 0, a check at day 14.9 returns true and a check at day 15 returns
     * false.
     */
    public static boolean getRemainNotShow(){
        if(sTimestampViewAgain <= 0 ) {
            SharedPreferences pref = BackendApi.getSharedPreferences();
            if (pref.contains(PREF_KEY_FEEDBACK_TIMESTAMP_REMIND)) {
                sTimestampViewAgain = pref.getLong(PREF_KEY_FEEDBACK_TIMESTAMP_REMIND, 0);
            }
        }

        if(sTimestampViewAgain <= 0 )return false;

        long diffMillis = System.currentTimeMillis() - sTimestampViewAgain;
        if(diffMillis < 15 * MILLIS_OF_DAY){ // 15일 이내
            return true;
        }
        return false;
    }

    /**
     * Only the presence of the key counts, whatever value is stored, and the cache is not filled
     * from preferences here.
     */
    public static boolean isCloseInformation(){
        if(sCloseInfomation > 0 )return true;
        SharedPreferences pref = BackendApi.getSharedPreferences();
        if(pref.contains(PREF_KEY_GROWTH_INFORMATION_CLOSE)){
            return true;
        }
        return false;
    }

    /**
     * As with isCloseInformation, a stored key counts even when its value is 0; the cache alone is
     * set only by putUploadFeedback.
     */
    public static boolean isUploadFeedback(){
        if(sLocalTimestampUpload > 0 )return true;
        SharedPreferences pref = BackendApi.getSharedPreferences();
        if(pref.contains(PREF_KEY_LOCAL_FEEDBACK_TIMESTAMP_UP)){
            return true;
        }
        return false;
    }

    /**
     * If the timestamp is 0 or negative, the cache check fails, but the stored key still makes
     * isCloseInformation return true.
     */
    public static void putCloseInformation(long timestampUpload) {
        sCloseInfomation = timestampUpload;
        SharedPreferences pref = BackendApi.getSharedPreferences();
        pref.edit().putLong(PREF_KEY_GROWTH_INFORMATION_CLOSE, sCloseInfomation).apply();
    }

    /**
     * Stamps the current time, which starts the 15-day window that getRemainNotShow measures.
     */
    public static void putRemainNotShow() {
        sTimestampViewAgain = System.currentTimeMillis();
        SharedPreferences pref = BackendApi.getSharedPreferences();
        pref.edit().putLong(PREF_KEY_FEEDBACK_TIMESTAMP_REMIND, sTimestampViewAgain).apply();
    }

    private static void putUploadFeedback(long timestampUpload) {
        sLocalTimestampUpload = timestampUpload;
        SharedPreferences pref = BackendApi.getSharedPreferences();
        pref.edit().putLong(PREF_KEY_LOCAL_FEEDBACK_TIMESTAMP_UP, sLocalTimestampUpload).apply();
    }

    /**
     * A non-empty babyId and type are required. babyId is sent as user_oid, and etc is included
     * only when it is non-empty.
     */
    public static BackendResult sendFeedback(String babyId, String type, int opinion, String etc){
        BackendResult result = new BackendResult();

        if(TextUtils.isEmpty(babyId) || TextUtils.isEmpty(type)){
            result.setBackendError(new BackendError("PARAMETER ERROR", "INVALID_PARAMETER"));
            return result;
        }

        FeedbackParams feedbackParams = new FeedbackParams();
        feedbackParams.setUser_oid(babyId);
        feedbackParams.setType(type);
        feedbackParams.setOpinion(opinion);
        if(!TextUtils.isEmpty(etc))feedbackParams.setEtc(etc);

        JSONObject jsonObject = null;
        try {
            Gson gson = new Gson();
            // The parameters go through Gson and then JSONObject; a JSONException returns the
            // conversion error without any network call.
            jsonObject = new JSONObject(gson.toJson(feedbackParams));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity profile to json"));
            return result;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(SEND_FEEDBACK, jsonObject.toString(), "POST");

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
                    // Saving the upload time makes isUploadFeedback true from now on, until
                    // clearFeedbackInfoFromStore runs.
                    putUploadFeedback(System.currentTimeMillis());
                    result.setOk(null);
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
