/*
 * Wraps the diary and growth calls of the app backend. Each public method builds a query string or
 * JSON body, sends it through BackendApi.httpRequest, and turns the JSON reply into a
 * BackendResult. Every reply is read the same way: a "result" of "true" leads to Gson decoding of
 * "data", any other value copies the "error" object, and a failed transport becomes a client
 * network error. Two diary timestamps from the server are kept both in static fields and in
 * SharedPreferences, so they outlive the process. Writes store the server timestamp as both
 * values, while an unfiltered first-page read can only raise the second one.
 */
package obvetra.application.evvolin.backend.api;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.model.CreateGrowthParams;
import obvetra.application.evvolin.backend.model.DiaryRecord;
import obvetra.application.evvolin.backend.model.DiaryRecordListResult;
import obvetra.application.evvolin.backend.model.DiaryRecordResult;
import obvetra.application.evvolin.backend.model.GrowthChartDataResult;
import obvetra.application.evvolin.backend.model.PublicDiaryRecordListResult;
import obvetra.application.evvolin.backend.model.PublicGrowthData;
import obvetra.application.evvolin.backend.model.RecentDiaryRecordResult;

/**
 * Holds only static members; its only state is the pair of cached timestamps, which every call in
 * the process shares.
 */
public class Diary {
    private static final String TAG = "Diary";

    // SharedPreferences key
    private static final String PREF_KEY_LOCAL_DIARY_TIMESTAMP_BY_SERVER = "pref_key_local_diary_timestamp_by_server";
    /**
     * Both keys hold doubles saved as their raw long bits, because SharedPreferences has no double
     * type. The getters decode them with Double.longBitsToDouble.
     */
    private static final String PREF_KEY_DIARY_TIMESTAMP_UPDATED_IN_SERVER = "pref_key_diary_timestamp_updated_in_server";
    /**
     * In-memory copy of the timestamp returned by the last successful write. A value of 0 means
     * "not loaded", so getTimestampFromStore reads SharedPreferences again whenever this is 0 or
     * negative.
     */
    private static double sLocalTimestampByServer = 0;
    /**
     * In-memory copy of the server-side update mark. It is raised by writes and by unfiltered list
     * reads, and, as with the field above, 0 means "read SharedPreferences again".
     */
    private static double sTimestampUpdatedInServer = 0;

    /**
     * The GET, CREATE, UPDATE and DELETE endpoints share one path. The HTTP method handed to
     * httpRequest (GET, POST, PUT, DELETE) selects the server action, so each constant can be
     * changed without moving the others.
     */
    static final String GET_DIARY_ENDPOINT = BackendApi.host("https://server.example/v1/diary");
    static final String CREATE_DIARY_ENDPOINT = BackendApi.host("https://server.example/v1/diary");
    static final String UPDATE_DIARY_ENDPOINT = BackendApi.host("https://server.example/v1/diary");
    static final String DELETE_DIARY_ENDPOINT = BackendApi.host("https://server.example/v1/diary");
    /**
     * Used with PUT by changeSharedScope. updateSharedScopeOfDiaryRecord posts to a different path
     * that it builds inline.
     */
    static final String CHANGE_SHARED_SCOPE_OF_DIARY_ENDPOINT = BackendApi.host("https://server.example/v1/diary/shared");

    /**
     * Receives a POST of the serialized CreateGrowthParams from createGrowth.
     */
    static final String CREATE_GROWTH_DATA_ENDPOINT = BackendApi.host("https://server.example/v1/growth/create");
    /**
     * Queried with GET, with baby_oid and type in the query string, by getGrowthChartData.
     */
    static final String GET_GROWTH_DATA_ENDPOINT = BackendApi.host("https://server.example/v1/diary/growth/data");
    /**
     * Queried with GET, with either baby_oid or baby_gid, by getPublicGrowthData.
     */
    static final String GET_PUBLIC_GROWTH_ENDPOINT = BackendApi.host("https://server.example/v1/diary/growth/public");

    /**
     * Receives a POST of a JSON body holding only diary_id.
     */
    static final String BLOCK_BABY_ENDPOINT = BackendApi.host("https://server.example/v1/diary/block_baby");

    /**
     * Queried with GET and the query built in getPublicDiaryRecord.
     */
    static final String GET_PUBLIC_DIARY_ENDPOINT = BackendApi.host("https://server.example/v1/diary/public");
    /**
     * Takes a POST with a JSON body even though it only reads status back.
     */
    static final String GET_RECENT_DIARY_ENDPOINT = BackendApi.host("https://server.example/v1/diary/recent");

    /**
     * Returns the cached value when it is positive. Otherwise it loads the stored bits, caches
     * them and returns them. Example: 1500.25 stored through putTimestampToStore comes back
     * exactly as 1500.25, since the raw-bit round trip is lossless. An absent key returns 0 and
     * leaves the cache untouched.
     */
    public static double getTimestampFromStore() {
        if(sLocalTimestampByServer > 0)
            return sLocalTimestampByServer;

        SharedPreferences sharedPref = BackendApi.getSharedPreferences();
        if(sharedPref.contains(PREF_KEY_LOCAL_DIARY_TIMESTAMP_BY_SERVER)) {
            // The default of 0 is never used here because contains() was checked first. Zero bits
            // decode to 0.0, so a stored 0 keeps the cache at "not loaded".
            sLocalTimestampByServer = Double.longBitsToDouble(
                    sharedPref.getLong(PREF_KEY_LOCAL_DIARY_TIMESTAMP_BY_SERVER, 0));
            return sLocalTimestampByServer;
        }
        else
            return 0;
    }

    /**
     * Writing this value also overwrites the server mark with the same number, so both getters
     * agree after any write until a later list read raises the mark. Passing 0 clears both: zero
     * bits are stored and both caches drop to 0, so the getters fall back to SharedPreferences and
     * return 0.
     */
    private static void putTimestampToStore(double timestamp) {
        String curValue = "putTimestampToStore() : " + timestamp;
        // The static field is set before the asynchronous apply(), so reads in this process see
        // the new value at once, even before it reaches disk.
        sLocalTimestampByServer = timestamp;
        BackendApi.getSharedPreferences().edit().putLong(PREF_KEY_LOCAL_DIARY_TIMESTAMP_BY_SERVER,
                Double.doubleToRawLongBits(timestamp)).apply();
        putServerTimestampToStore(sLocalTimestampByServer);
    }

    /**
     * Mirrors getTimestampFromStore for the server mark, with the same rule that a cached value of
     * 0 or less forces a read of SharedPreferences.
     */
    public static double getServerTimestampFromStore() {
        if(sTimestampUpdatedInServer > 0)
            return sTimestampUpdatedInServer;

        SharedPreferences sharedPref = BackendApi.getSharedPreferences();
        if(sharedPref.contains(PREF_KEY_DIARY_TIMESTAMP_UPDATED_IN_SERVER)) {
            sTimestampUpdatedInServer = Double.longBitsToDouble(
                    sharedPref.getLong(PREF_KEY_DIARY_TIMESTAMP_UPDATED_IN_SERVER, 0));
            return sTimestampUpdatedInServer;
        }
        else
            return 0;
    }

    /**
     * Overwrites the mark unconditionally, so a smaller value lowers it. The "only if newer" rule
     * lives in getDiaryRecord, not here.
     */
    public static void putServerTimestampToStore(double timestamp) {
        String curValue = "putServerTimestampToStore() : " + timestamp;
        sTimestampUpdatedInServer = timestamp;
        BackendApi.getSharedPreferences().edit().putLong(PREF_KEY_DIARY_TIMESTAMP_UPDATED_IN_SERVER,
                Double.doubleToRawLongBits(timestamp)).apply();
    }

    /**
     * Resets both caches and removes both keys, so both getters return 0 until the next write
     * stores a value. Each removal uses its own editor and apply().
     */
    public static void clearTimeStamp() {
        sLocalTimestampByServer = 0;
        sTimestampUpdatedInServer = 0;
        SharedPreferences sharedPreferences = BackendApi.getSharedPreferences();
        sharedPreferences.edit().remove(PREF_KEY_LOCAL_DIARY_TIMESTAMP_BY_SERVER).apply();
        sharedPreferences.edit().remove(PREF_KEY_DIARY_TIMESTAMP_UPDATED_IN_SERVER).apply();
    }

    /**
     * Lists records with no date filter. Because both dates are null, a successful call with an
     * empty nextKey also updates the server mark.
     */
    public static BackendResult<DiaryRecordListResult> getDiaryRecord(String babyOid,
                                int size, String nextKey) {
        return getDiaryRecord(babyOid, null, null, size, nextKey);
    }

    /**
     * Lists records up to endDate only. A non-empty endDate stops the list call from touching the
     * server mark.
     */
    public static BackendResult<DiaryRecordListResult> getDiaryRecord(String babyOid, String endDate,
                                                int size, String nextKey) {
        return getDiaryRecord(babyOid, null, endDate, size, nextKey);
    }

    /**
     * Fetches a single record through the admin find path appended to the diary endpoint. diaryId
     * is concatenated without URL encoding, so characters such as '&' or '+' in it would change
     * the query.
     */
    public static BackendResult<DiaryRecordResult> getDiaryRecordById(String diaryId) {
        BackendResult<DiaryRecordResult> result = new BackendResult<>();

        //
        // Prepare http parameters
        //

        String strParams = "?diary_id=" + diaryId;
        String curValue = "getDiaryRecordById() params: " + strParams;

        //
        // Send http request
        //
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_DIARY_ENDPOINT + "/admin/find" + strParams,
                null, "GET");
        // On transport failure the caller gets a fixed client network error code with the
        // transport message. errorCode is only logged.
        if(httpResult.isOK) {
            String responseJson = httpResult.body;
            // json parser
            try {
                JSONObject jObject = new JSONObject(responseJson);
                //result:
                //
                // success:
                // {
                //     "result": "true",
                //     "data": { ... }
                // }
                // fail:
                // {
                //     "result": "false",
                //     "error": {
                //        "code": "",
                //        "message": ""
                //     }
                // }
                //

                String resultStr = jObject.getString("result");
                // getString throws when "result" is missing, and that exception lands in the catch
                // below. It turns a JSON boolean into its text, so both true and "true" match the
                // next test.
                if( resultStr == null ) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    // "data" goes through a string round trip into Gson. If it is missing or not
                    // an object, getJSONObject throws, and neither setOk nor an error setter runs,
                    // so the caller gets the BackendResult exactly as constructed.
                    JSONObject dataObject = jObject.getJSONObject("data");
                    Gson gson = new Gson();
                    DiaryRecordResult dataItem = gson.fromJson(dataObject.toString(), DiaryRecordResult.class);

                    result.setOk(dataItem);
                    curValue  = "OK: " + dataItem.toString();
                } else {
                    JSONObject errorObject = jObject.getJSONObject("error");
                    // The server's error object is passed on as its JSON text for BackendResult to
                    // interpret.
                    result.setBackendErrorWithJsonString(errorObject.toString());
                }
            } catch (Exception e) {
                // This catches JSON parse errors and Gson's runtime exceptions alike. It only logs
                // them, leaving the result unset.
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage );
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR",
                    httpResult.errorMessage));
        }
        return result;
    }

    /**
     * Creates a diary record and, on success, returns the new record's _id taken from "data".
     */
    public static BackendResult<String> createDiaryRecord(DiaryRecord diary) {
        BackendResult<String> result = new BackendResult<>();

        //
        // Prepare http parameters
        //
        JSONObject postData = null;
        try {
            Gson gson = new Gson();
            // Gson serializes the model, and the output is parsed back into a JSONObject. A null
            // diary makes Gson emit the text null, which is not an object, so the JSONException
            // path returns JSON_CONVERT_ERROR without any network call.
            postData = new JSONObject(gson.toJson(diary));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert diary record to json"));
            return result;
        }
        String curValue = "createDiaryRecord(): " + postData.toString();
        //
        // Send http request
        //
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(CREATE_DIARY_ENDPOINT, postData.toString(),"POST");
        if(httpResult.isOK) {
            String responseJson = httpResult.body;
            // json parser
            try {
                JSONObject jObject = new JSONObject(responseJson);
                //result:
                //
                // success:
                // {
                //     "result": "true",
                //     "data": {
                //        "_id": ""
                //     }
                // }
                // fail:
                // {
                //     "result": "false",
                //     "error": {
                //        "code": "",
                //        "message": ""
                //     }
                // }
                //
                String resultStr = jObject.getString("result");
                if( resultStr == null ) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    try {
                        // The timestamp is stored before "_id" is read. If "_id" is missing, both
                        // timestamps are already updated while the result stays unset. A missing
                        // or non-numeric timestamp stores 0, which clears both timestamps.
                        double timestamp = jObject.getDouble("timestamp");
                        putTimestampToStore(timestamp);
                    } catch (JSONException e) {
                        putTimestampToStore(0);
                    }

                    JSONObject dataObject = jObject.getJSONObject("data");
                    // getString throws when "_id" is absent, and the outer catch then leaves the
                    // result unset.
                    String created_oid = dataObject.getString("_id");
                    curValue  = "_id=" + created_oid;
                    result.setOk(created_oid);
                } else {
                    JSONObject errorObject = jObject.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage );
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR",
                    httpResult.errorMessage));
        }
        return result;
    }

    /**
     * Replaces a record by sending the whole serialized DiaryRecord with PUT. Success carries no
     * value, only the ok state.
     */
    public static BackendResult<Void> updateDiaryRecord(DiaryRecord diary) {
        BackendResult<Void> result = new BackendResult<Void>();

        //
        // Prepare http parameters
        //
        JSONObject postData = null;
        try {
            Gson gson = new Gson();
            postData = new JSONObject(gson.toJson(diary));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR",
                    "Cannot convert diary to json"));
            return result;
        }
        String curValue = "updateDiaryRecord(): " + postData.toString();
        //
        // Send http request
        //
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(UPDATE_DIARY_ENDPOINT, postData.toString(),"PUT");
        if(httpResult.isOK) {
            String responseJson = httpResult.body;
            // json parser
            try {
                JSONObject jObject = new JSONObject(responseJson);
                //result:
                //
                // success:
                // {
                //     "result": "true"
                // }
                // fail:
                // {
                //     "result": "false",
                //     "error": {
                //        "code": "",
                //        "message": ""
                //     }
                // }
                //
                String resultStr = jObject.getString("result");
                if( resultStr == null ) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    // Same rule as in createDiaryRecord: a server timestamp is stored as both
                    // values, and its absence resets both to 0.
                    try {
                        double timestamp = jObject.getDouble("timestamp");
                        putTimestampToStore(timestamp);
                    } catch (JSONException e) {
                        putTimestampToStore(0);
                    }
                    result.setOk(null);
                } else {
                    JSONObject errorObject = jObject.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage );
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR",
                    httpResult.errorMessage));
        }
        return result;
    }

    /**
     * Changes a record's scope by POSTing only diary_id and shared_scope to the admin change_scope
     * path. changeSharedScope instead PUTs a partial DiaryRecord to the shared endpoint.
     */
    public static BackendResult<Void> updateSharedScopeOfDiaryRecord(String diaryId, String sharedScope) {
        BackendResult<Void> result = new BackendResult<Void>();

        //
        // Prepare http parameters
        //
        JSONObject postData = new JSONObject();
        try {
            // With Android's org.json, put with a null value removes the key. A null diaryId or
            // sharedScope is therefore left out of the body, not sent as JSON null.
            postData.put("diary_id", diaryId);
            postData.put("shared_scope", sharedScope);

        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR",
                    "Cannot convert diary to json"));
            return result;
        }
        //
        // Send http request
        //
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(BackendApi.host("https://server.example/v1/diary/admin/change_scope"),
                postData.toString(), "POST");
        if (httpResult.isOK) {
            String responseJson = httpResult.body;
            // json parser
            try {
                JSONObject jObject = new JSONObject(responseJson);
                //result:
                //
                // success:
                // {
                //     "result": "true"
                // }
                // fail:
                // {
                //     "result": "false",
                //     "error": {
                //        "code": "",
                //        "message": ""
                //     }
                // }
                //
                String resultStr = jObject.getString("result");
                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    try {
                        // On success the timestamp is handled as for other writes, so this scope
                        // change also moves both stored timestamps.
                        double timestamp = jObject.getDouble("timestamp");
                        putTimestampToStore(timestamp);
                    } catch (JSONException e) {
                        putTimestampToStore(0);
                    }
                    result.setOk(null);
                } else {
                    JSONObject errorObject = jObject.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR",
                    httpResult.errorMessage));
        }
        return result;
    }

    /**
     * Deletes by query string. Example: ("d1", "") gives "?_id=d1", while ("d1", "b2") gives
     * "?_id=d1&baby_oid=b2". Both values are used verbatim.
     */
    public static BackendResult<Void> deleteDiaryRecord(String diaryId, String baby_oid) {
        BackendResult<Void> result = new BackendResult<Void>();

        //
        // Prepare http parameters
        //

        String strParams = "?_id=" + diaryId;

        if (!TextUtils.isEmpty(baby_oid)) {
            strParams += "&baby_oid=" + baby_oid;
        }

        String curValue = "deleteDiaryRecord(): " + strParams;
        //
        // Send http request
        //
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(DELETE_DIARY_ENDPOINT + strParams,
                null,"DELETE");
        if(httpResult.isOK) {
            String responseJson = httpResult.body;
            // json parser
            try {
                JSONObject jObject = new JSONObject(responseJson);
                //result:
                //
                // success:
                // {
                //     "result": "true"
                // }
                // fail:
                // {
                //     "result": "false",
                //     "error": {
                //        "code": "",
                //        "message": ""
                //     }
                // }
                //
                String resultStr = jObject.getString("result");
                if( resultStr == null ) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    try {
                        // Deletion updates the timestamps like every other write; a reply with no
                        // timestamp resets both to 0.
                        double timestamp = jObject.getDouble("timestamp");
                        putTimestampToStore(timestamp);
                    } catch (JSONException e) {
                        putTimestampToStore(0);
                    }
                    result.setOk(null);
                } else {
                    JSONObject errorObject = jObject.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage );
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR",
                    httpResult.errorMessage));
        }
        return result;
    }

    /**
     * Builds a DiaryRecord holding only id, baby, scope and, when not null, shareType. By default
     * Gson leaves out fields that are null, so reference fields that were never set do not appear
     * in the PUT body.
     */
    public static BackendResult<Void> changeSharedScope(String diaryId, String babyOid, String sharedScope, String shareType) {
        BackendResult<Void> result = new BackendResult<>();

        //
        // Prepare http parameters
        //
        DiaryRecord diary = new DiaryRecord();
        diary.set_id(diaryId);
        diary.setBaby_oid(babyOid);
        diary.setShared_scope(sharedScope);
        if (shareType != null) {
            diary.setShare_type(shareType);
        }
        JSONObject postData = null;
        try {
            Gson gson = new Gson();
            // The same Gson-to-JSONObject round trip as createDiaryRecord. A failure returns
            // JSON_CONVERT_ERROR before any request is sent.
            postData = new JSONObject(gson.toJson(diary));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR",
                    "Cannot convert diary record to json"));
            return result;
        }
        String curValue = "changeSharedScope(): " + postData.toString();
        //
        // Send http request
        //
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(CHANGE_SHARED_SCOPE_OF_DIARY_ENDPOINT,
                postData.toString(), "PUT");
        if (httpResult.isOK) {
            String responseJson = httpResult.body;
            // json parser
            try {
                JSONObject jObject = new JSONObject(responseJson);
                //result:
                //
                // success:
                // {
                //     "result": "true"
                // }
                // fail:
                // {
                //     "result": "false",
                //     "error": {
                //        "code": "",
                //        "message": ""
                //     }
                // }
                //
                String resultStr = jObject.getString("result");
                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    try {
                        double timestamp = jObject.getDouble("timestamp");
                        // Like the other writes, a successful scope change stores the server
                        // timestamp as both values, or 0 when none comes back.
                        putTimestampToStore(timestamp);
                    } catch (JSONException e) {
                        putTimestampToStore(0);
                    }
                    result.setOk(null);
                } else {
                    JSONObject errorObject = jObject.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR",
                    httpResult.errorMessage));
        }
        return result;
    }

    /**
     * Creates growth data. On success the value is null even though the result type is String, so
     * callers should test for success rather than read the value. Unlike diary writes, it leaves
     * the timestamps alone.
     */
    public static BackendResult<String> createGrowth(CreateGrowthParams params) {
        BackendResult<String> result = new BackendResult<>();
        JSONObject postData = null;
        try {
            Gson gson = new Gson();
            postData = new JSONObject(gson.toJson(params));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert growth to json"));
            return result;
        }
        String curValue = "createGrowth(): " + postData.toString();
        //
        // Send http request
        //
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(CREATE_GROWTH_DATA_ENDPOINT, postData.toString(), "POST");
        if(httpResult.isOK) {
            String responseJson = httpResult.body;
            // json parser
            try {
                JSONObject jObject = new JSONObject(responseJson);
                //result:
                //
                // success:
                // {
                //     "result": "true",
                // }
                // fail:
                // {
                //     "result": "false",
                //     "error": {
                //        "code": "",
                //        "message": ""
                //     }
                // }
                //
                String resultStr = jObject.getString("result");
                // Any "result" other than "true" copies the error object. A missing "result" key
                // throws and leaves the result unset.
                if( resultStr == null ) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    result.setOk(null);
                } else {
                    JSONObject errorObject = jObject.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage );
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR",
                    httpResult.errorMessage));
        }
        return result;
    }

    /**
     * baby_oid takes precedence over baby_gid; only one is ever sent. When both are null the
     * method returns null instead of a BackendResult, so callers must check for null first.
     */
    public static BackendResult<PublicGrowthData[]> getPublicGrowthData(String baby_oid, String baby_gid ) {
        BackendResult<PublicGrowthData[]> result = new BackendResult<>();
        //
        // Prepare http parameters
        //
        String strParams;
        if(baby_oid != null) {
            strParams = "?baby_oid=" + baby_oid;
        } else if(baby_gid != null){
            strParams = "?baby_gid=" + baby_gid;
        } else {
            Log.e(TAG, "getPublicGrowthData(): invalid parameters");
            return null;
        }
        String curValue = "getPublicGrowthData() params: " + strParams;
        //
        // Send http request
        //
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_PUBLIC_GROWTH_ENDPOINT + strParams, null, "GET");
        if(httpResult.isOK) {
            String responseJson = httpResult.body;
            // json parser
            try {
                JSONObject jObject = new JSONObject(responseJson);
                //result:
                //
                // success:
                // {
                //     "result": "true",
                //     "data": [
                //     ]
                // }
                // fail:
                // {
                //     "result": "false",
                //     "error": {
                //        "code": "",
                //        "message": ""
                //     }
                // }
                //

                String resultStr = jObject.getString("result");
                if( resultStr == null ) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    JSONArray dataArray = jObject.getJSONArray("data");
                    Gson gson = new Gson();
                    // The "data" array is decoded as a whole. An empty array yields a zero-length
                    // PublicGrowthData array.
                    PublicGrowthData[] growthData = gson.fromJson(dataArray.toString(), PublicGrowthData[].class);

                    result.setOk(growthData);
                    curValue  = "OK: " + growthData.toString();
                } else {
                    JSONObject errorObject = jObject.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage );
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR",
                    httpResult.errorMessage));
        }
        return result;
    }

    /**
     * Both arguments are required. If either is null, null is returned instead of a BackendResult.
     * The query string built before the first check just holds the text "null" and is dropped.
     */
    public static BackendResult<GrowthChartDataResult[]> getGrowthChartData(String baby_oid, String type ) {
        BackendResult<GrowthChartDataResult[]> result = new BackendResult<>();
        //
        // Prepare http parameters
        //
        String strParams = "?baby_oid=" + baby_oid;
        if(baby_oid == null) {
            Log.e(TAG, "baby_oid is null");
            return null;
        }
        if(type != null) {
            // Example: baby_oid "b1" with type "weight" gives "?baby_oid=b1&type=weight". Neither
            // value is encoded.
            strParams += "&type=" + type;
        } else {
            Log.e(TAG, "getGrowthChartData(): invalid parameters");
            return null;
        }
        String curValue = "getGrowthChartData() params: " + strParams;
        //
        // Send http request
        //
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_GROWTH_DATA_ENDPOINT + strParams, null, "GET");
        if(httpResult.isOK) {
            String responseJson = httpResult.body;
            // json parser
            try {
                JSONObject jObject = new JSONObject(responseJson);
                //result:
                //
                // success:
                // {
                //     "result": "true",
                //     "data": [
                //     ]
                // }
                // fail:
                // {
                //     "result": "false",
                //     "error": {
                //        "code": "",
                //        "message": ""
                //     }
                // }
                //

                String resultStr = jObject.getString("result");
                if( resultStr == null ) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    JSONArray dataArray = jObject.getJSONArray("data");
                    Gson gson = new Gson();
                    // The chart "data" is a JSON array decoded directly into
                    // GrowthChartDataResult[]. A non-array value throws inside getJSONArray and
                    // leaves the result unset.
                    GrowthChartDataResult[] growthChartData = gson.fromJson(dataArray.toString(), GrowthChartDataResult[].class);

                    result.setOk(growthChartData);
                    curValue  = "OK: " + growthChartData.toString();
                } else {
                    JSONObject errorObject = jObject.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage );
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR",
                    httpResult.errorMessage));
        }
        return result;
    }

    /**
     * Main list query. Every optional filter is added only when present, and baby_oid always comes
     * first, even when it is null.
     */
    public static BackendResult<DiaryRecordListResult> getDiaryRecord(String baby_oid,
                                String startDate, String endDate, int size, String nextKey) {
        BackendResult<DiaryRecordListResult> result = new BackendResult<DiaryRecordListResult>();

        //
        // Prepare http parameters
        //

        String strParams = "?baby_oid=" + baby_oid;
        if(!TextUtils.isEmpty(startDate)) {
            // '+' becomes %2B so that a time-zone offset such as +09:00 is not decoded as a space
            // by query parsing. Other characters pass through unchanged.
            strParams += "&start_date=" + startDate.replace("+", "%2B");
        }
        if(!TextUtils.isEmpty(endDate)) {
            strParams += "&end_date=" + endDate.replace("+", "%2B");
        }
        // A size of 0 or below is left out, leaving the page size to the server.
        if(size >= 1) {
            strParams += "&size=" + size;
        }
        if(!TextUtils.isEmpty(nextKey)) {
            // The paging key from an earlier reply is appended verbatim.
            strParams += "&next_key=" + nextKey;
        }
        String curValue = "getDiaryRecord() params: " + strParams;
        //
        // Send http request
        //
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_DIARY_ENDPOINT + strParams, null, "GET");
        if(httpResult.isOK) {
            String responseJson = httpResult.body;
            // json parser
            try {
                JSONObject jObject = new JSONObject(responseJson);
                //result:
                //
                // success:
                // {
                //      "result": "true",
                //      "data": { ... }
                // }
                //
                // fail:
                // {
                //     "result": "false",
                //     "error": {
                //        "code": "",
                //        "message": ""
                //     }
                // }
                //

                String resultStr = jObject.getString("result");
                if( resultStr == null ) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    // The server mark is raised only for an unfiltered first page, with no key and
                    // no dates, and it only moves forward. Example: stored 100.5 with reply 99
                    // keeps 100.5, while a reply of 101 writes 101. A reply with no timestamp
                    // resets the mark to 0.
                    if (TextUtils.isEmpty(nextKey) && TextUtils.isEmpty(startDate) && TextUtils.isEmpty(endDate)) {
                        try {
                            double current_timestamp = getServerTimestampFromStore();
                            double new_timestamp = jObject.getDouble("timestamp");
                            if(new_timestamp>current_timestamp) {
                                putServerTimestampToStore(new_timestamp);
                            }
                        } catch (JSONException e) {
                            putServerTimestampToStore(0);
                        }
                    }

                    // Decoding happens after the timestamp step. A bad "data" object therefore
                    // still leaves the mark updated while the result stays unset.
                    JSONObject dataObject = jObject.getJSONObject("data");
                    Gson gson = new Gson();
                    DiaryRecordListResult dataItem = gson.fromJson(dataObject.toString(), DiaryRecordListResult.class);

                    result.setOk(dataItem);
                    curValue  = "OK: " + dataItem.toString();
                } else {
                    JSONObject errorObject = jObject.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage );
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR",
                    httpResult.errorMessage));
        }
        return result;
    }

    /**
     * Builds the public feed query. Example: hour 3 and max_size 20 give "?target=3&size=20", and
     * hour -1 with max_size 20 gives "?size=20". country is sent as lang and type as locale.
     */
    public static BackendResult<PublicDiaryRecordListResult> getPublicDiaryRecord(int hour, int max_size, int max_start, String next_key, String country, String type) {
        BackendResult<PublicDiaryRecordListResult> result = new BackendResult<>();

        //
        // Prepare http parameters
        //

        String strParams = "";
        if(hour >= 0 ) {
            strParams += "?target=" + hour;
        }
        // The separator is added whether or not size follows. Example: hour -1, max_size 0 and
        // max_start 5 give "?&start=5".
        if(strParams.length()>0)
            strParams += "&";
        else
            strParams += "?";
        if( max_size > 0 ) {
            strParams += "size=" + max_size;
        }
        if( max_start > 0 ) {
            strParams += "&start=" + max_start;
        }
        if( !TextUtils.isEmpty(next_key)) {
            strParams += "&next_key=" + next_key;
        }
        if(!TextUtils.isEmpty(country)) {
            strParams += "&lang=" + country;
        }
        if(!TextUtils.isEmpty(type)) {
            strParams += "&locale=" + type;
        }
        String curValue = "getPublicDiaryRecord() params: " + strParams;
        //
        // Send http request
        //
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_PUBLIC_DIARY_ENDPOINT + strParams, null, "GET");
        if(httpResult.isOK) {
            String responseJson = httpResult.body;
            // json parser
            try {
                JSONObject jObject = new JSONObject(responseJson);
                //result:
                //
                // success:
                // {
                //      "result": "true",
                //      "data": { ... }
                // }
                //
                // fail:
                // {
                //     "result": "false",
                //     "error": {
                //        "code": "",
                //        "message": ""
                //     }
                // }
                //

                String resultStr = jObject.getString("result");
                if( resultStr == null ) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    // Decodes "data" into PublicDiaryRecordListResult. The public feed never
                    // touches the stored timestamps.
                    JSONObject dataObject = jObject.getJSONObject("data");
                    Gson gson = new Gson();
                    PublicDiaryRecordListResult dataItem = gson.fromJson(dataObject.toString(), PublicDiaryRecordListResult.class);

                    result.setOk(dataItem);
                    curValue  = "OK: " + dataItem.toString();
                } else {
                    JSONObject errorObject = jObject.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage );
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR",
                    httpResult.errorMessage));
        }
        return result;
    }

    /**
     * Sends a POST body holding only diary_id. Success carries no value and does not touch the
     * timestamps.
     */
    public static BackendResult<Void> blockBaby(String diaryId) {
        BackendResult<Void> result = new BackendResult<>();

        //
        // Prepare http parameters
        //
        JSONObject postData = null;
        try {
            postData = new JSONObject();
            // Android's JSONObject.put with a null value removes the key, so a null diaryId sends
            // an empty object.
            postData.put("diary_id", diaryId);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert parameter to json"));
            return result;
        }
        String curValue = "blockBaby(): " + postData.toString();
        //
        // Send http request
        //
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(BLOCK_BABY_ENDPOINT, postData.toString(), "POST");
        if(httpResult.isOK) {
            String responseJson = httpResult.body;
            // json parser
            try {
                JSONObject jObject = new JSONObject(responseJson);
                //result:
                //
                // success:
                // {
                //     "result": "true",
                // }
                // fail:
                // {
                //     "result": "false",
                //     "error": {
                //        "code": "",
                //        "message": ""
                //     }
                // }
                //
                String resultStr = jObject.getString("result");
                if( resultStr == null ) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    result.setOk(null);
                } else {
                    JSONObject errorObject = jObject.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage );
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR",
                    httpResult.errorMessage));
        }
        return result;
    }

    /**
     * Asks for recent diary status by POSTing baby_oid and a timestamp number, and decodes "data"
     * into RecentDiaryRecordResult.
     */
    public static BackendResult<RecentDiaryRecordResult> getRecentDiaryStatus(String baby_oid, double timestamp) {
        BackendResult<RecentDiaryRecordResult> result = new BackendResult<>();
        //
        // Prepare http parameters
        //

        JSONObject postData = null;
        try {
            postData = new JSONObject();
            postData.put("baby_oid", baby_oid);
            // put with a double throws JSONException for NaN or infinite values. That path returns
            // JSON_CONVERT_ERROR before any request.
            postData.put("timestamp", timestamp);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert diary recent parameters  to json"));
            return result;
        }
        String curValue = "getRecentDiaryStatus(): " + postData.toString();
        //
        // Send http request
        //
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_RECENT_DIARY_ENDPOINT, postData.toString(),"POST");
        if(httpResult.isOK) {
            String responseJson = httpResult.body;
            // json parser
            try {
                JSONObject jObject = new JSONObject(responseJson);
                //result:
                //
                // success:
                // {
                //     "result": "true",
                //     "data": { ... }
                // }
                // fail:
                // {
                //     "result": "false",
                //     "error": {
                //        "code": "",
                //        "message": ""
                //     }
                // }
                //
                String resultStr = jObject.getString("result");
                if( resultStr == null ) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    // This inner catch turns a missing or non-object "data" into
                    // JSON_CONVERT_ERROR, unlike the other readers, which leave the result unset.
                    // Gson's runtime exceptions are not JSONException and still reach the outer
                    // catch.
                    try {
                        JSONObject dataObject = jObject.getJSONObject("data");
                        Gson gson = new Gson();
                        RecentDiaryRecordResult dataItem = gson.fromJson(dataObject.toString(), RecentDiaryRecordResult.class);

                        result.setOk(dataItem);
                        curValue  = "OK: " + dataItem.toString();
                    } catch (JSONException e) {
                        result.setBackendError(new BackendError("JSON_CONVERT_ERROR",
                                "Cannot convert diary recent received  to json"));
                    }
                } else {
                    JSONObject errorObject = jObject.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            // As everywhere in this class, a transport failure yields the fixed client network
            // error code, and errorCode only appears in the log.
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage );
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR",
                    httpResult.errorMessage));
        }
        return result;
    }
}
