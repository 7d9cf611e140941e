/*
 * Client for quick notes on the backend: list them, fetch one by id, create one from content,
 * update one from a QuickNoteParams object and delete one by id. Each method builds its request,
 * calls BackendApi.httpRequest synchronously and reads the same envelope. In that envelope a
 * "result" of "true" means "data" holds the payload, and any other value means "error" holds a
 * server error, which is passed to setBackendErrorWithJsonString. Gson maps payloads onto
 * QuickNoteResult, either as a single object or as an array for the list. The methods share no
 * state beyond the two endpoint constants.
 */
package obvetra.application.evvolin.backend.api;

import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.model.QuickNote.QuickNoteParams;
import obvetra.application.evvolin.backend.model.QuickNote.QuickNoteResult;

public class QuickNote {
    private static final String TAG = "QuickNote";
    static final String QUICKNOTE_LIST_ENDPOINT = BackendApi.host("https://backend.example/v1/quicknote/list");
    /**
     * The single-note GET and DELETE add "/<id>" to this endpoint, while POST and PUT send their
     * body to it unchanged.
     */
    static final String QUICKNOTE_ENDPOINT =  BackendApi.host("https://backend.example/v1/quicknote");

    // Debug trace; intentionally produces no output.
    private static void LOG(String message) {
    }

    // This method should not be used on main thread
    public static BackendResult<QuickNoteResult[]> getQuickNoteList() {
        BackendResult<QuickNoteResult[]> result = new BackendResult<>();

        // The list request has no body, so the second argument is null.
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(QUICKNOTE_LIST_ENDPOINT, null, "GET");
        if (httpResult.isOK) {
            final String response = httpResult.body;
            LOG("BackendApi.httpRequest response = " + response);
            try {
                final JSONObject responseJson = new JSONObject(response);
                final String resultStr = responseJson.getString("result");
                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    // The list payload must be a JSON array; getJSONArray throws when "data" is an
                    // object, and the catch below logs that.
                    JSONArray data = responseJson.getJSONArray("data");
                    // Gson maps the array text to QuickNoteResult[]; an empty JSON array gives a
                    // zero-length array that is still stored with setOk.
                    QuickNoteResult[] quickNoteList = new Gson().fromJson(data.toString(), QuickNoteResult[].class);
                    // toString on an array prints its type and hash, not its elements.
                    LOG("OK: " + quickNoteList.toString());
                    result.setOk(quickNoteList);
                } else {
                    JSONObject error = responseJson.getJSONObject("error");
                    result.setBackendErrorWithJsonString(error.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": "+httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return result;
    }

    // This method should not be used on main thread
    public static BackendResult<QuickNoteResult> getQuickNote(String quicknoteId) {
        BackendResult<QuickNoteResult> result = new BackendResult<>();

        LOG("getQuickNote(): " + quicknoteId );
        // The id is joined into the path without encoding, so a null id becomes the literal
        // segment "null", and an id containing "/" adds extra path segments.
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(QUICKNOTE_ENDPOINT+"/"+quicknoteId, null, "GET");
        if (httpResult.isOK) {
            final String response = httpResult.body;
            LOG("BackendApi.httpRequest response = " + response);
            try {
                final JSONObject responseJson = new JSONObject(response);
                final String resultStr = responseJson.getString("result");
                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    JSONObject data = responseJson.getJSONObject("data");
                    QuickNoteResult quickNoteRecord = new Gson().fromJson(data.toString(), QuickNoteResult.class);
                    LOG("OK: " + quickNoteRecord.toString());
                    result.setOk(quickNoteRecord);
                } else {
                    JSONObject error = responseJson.getJSONObject("error");
                    result.setBackendErrorWithJsonString(error.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": "+httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return result;
    }

    // This method should not be used on main thread
    public static BackendResult<QuickNoteResult> createQuickNote(String content) {
        BackendResult<QuickNoteResult> result = new BackendResult<>();
        JSONObject json;
        try {
            json = new JSONObject();
            // Only the content key is sent; with org.json a null content removes the key, so the
            // body becomes {}.
            json.put("content", content);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert vaccine record to json"));
            return result;
        }
        LOG("createQuickNote(): " + json.toString());
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(QUICKNOTE_ENDPOINT, json.toString(), "POST");
        if (httpResult.isOK) {
            final String response = httpResult.body;
            LOG("BackendApi.httpRequest response = " + response);
            try {
                final JSONObject responseJson = new JSONObject(response);
                final String resultStr = responseJson.getString("result");
                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    JSONObject data = responseJson.getJSONObject("data");
                    // The created note is read back from "data" exactly as in getQuickNote, so the
                    // caller receives the server's copy, including any fields the server fills in.
                    QuickNoteResult quickNoteRecord = new Gson().fromJson(data.toString(), QuickNoteResult.class);
                    LOG("OK: " + quickNoteRecord.toString());
                    result.setOk(quickNoteRecord);
                } else {
                    JSONObject error = responseJson.getJSONObject("error");
                    result.setBackendErrorWithJsonString(error.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": "+httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return result;
    }

    // This method should not be used on main thread
    public static BackendResult<QuickNoteResult> updateQuickNote(QuickNoteParams quicknoteParams) {
        BackendResult<QuickNoteResult> result = new BackendResult<>();
        JSONObject json;
        try {
            final Gson gson = new Gson();
            // The params object is serialised with Gson and reparsed into a JSONObject. With
            // Gson's default settings, null fields are left out of the JSON.
            json = new JSONObject(gson.toJson(quicknoteParams));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert vaccine record to json"));
            return result;
        }

        LOG("updateQuickNote(): " + json.toString());
        // PUT goes to the bare endpoint with no id in the URL, so whatever identifies the note has
        // to be among the serialised params.
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(QUICKNOTE_ENDPOINT, json.toString(), "PUT");
        if (httpResult.isOK) {
            final String response = httpResult.body;
            LOG("BackendApi.httpRequest response = " + response);
            try {
                final JSONObject responseJson = new JSONObject(response);
                final String resultStr = responseJson.getString("result");
                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    JSONObject data = responseJson.getJSONObject("data");
                    QuickNoteResult quickNoteRecord = new Gson().fromJson(data.toString(), QuickNoteResult.class);
                    LOG("OK: " + quickNoteRecord.toString());
                    result.setOk(quickNoteRecord);
                } else {
                    JSONObject error = responseJson.getJSONObject("error");
                    result.setBackendErrorWithJsonString(error.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": "+httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return result;
    }

    // This method should not be used on main thread
    public static BackendResult<Void> deleteQuickNote(String quicknoteId) {
        BackendResult<Void> result = new BackendResult<>();

        // DELETE sends no body; the note is chosen only by the id added to the path.
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(QUICKNOTE_ENDPOINT+"/"+quicknoteId, null, "DELETE");
        if (httpResult.isOK) {
            final String response = httpResult.body;
            LOG("BackendApi.httpRequest response = " + response);
            try {
                final JSONObject responseJson = new JSONObject(response);
                final String resultStr = responseJson.getString("result");
                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    // A successful delete has no payload and is stored as setOk(null), so callers
                    // test isOk() rather than the data.
                    result.setOk(null);
                } else {
                    JSONObject error = responseJson.getJSONObject("error");
                    result.setBackendErrorWithJsonString(error.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": "+httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return result;
    }
}
