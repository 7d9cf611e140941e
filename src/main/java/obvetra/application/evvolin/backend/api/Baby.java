/*
 * Wraps the backend's baby-profile and caregiver-relation endpoints as blocking static calls, each
 * returning a BackendResult. Every method builds an optional JSON body, sends it through
 * BackendApi.httpRequest, then reads the response envelope: a "result" string of "true" means
 * success and the "data" object is mapped with Gson, and anything else is turned into a backend
 * error from the "error" object. Several calls also write the response's "timestamp" into the
 * BabyListManager singleton, keyed by baby id. getRecentBabyProfileStatus reads that stored value
 * back and sends it, so these methods share per-baby state through that manager.
 */
package obvetra.application.evvolin.backend.api;

import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.BabyShareCodeCheckResult;
import obvetra.application.evvolin.backend.model.BabyShareCodeResult;
import obvetra.application.evvolin.backend.model.RecentBabyStatusResult;
import obvetra.application.evvolin.backend.model.UpdateRelationParams;

public class Baby {
    private static final String TAG = "Baby";

    /**
     * The baby endpoints all share one base path, and the methods tell them apart by HTTP method
     * (GET, POST, PUT, DELETE) and by whether an id is appended as a path segment.
     */
    static final String GET_BABY_PROFILE_ENDPOINT = BackendApi.host("https://api.infantcare.example/v1/baby");
    static final String GET_RECENT_BABY_PROFILE_STATUS_ENDPOINT = BackendApi.host("https://api.infantcare.example/v1/baby/recent_status");
    static final String CREATE_BABY_PROFILE_ENDPOINT = BackendApi.host("https://api.infantcare.example/v1/baby");
    static final String UPDATE_BABY_PROFILE_ENDPOINT = BackendApi.host("https://api.infantcare.example/v1/baby");
    static final String DELETE_BABY_PROFILE_ENDPOINT = BackendApi.host("https://api.infantcare.example/v1/baby");
    /**
     * The four relation constants also share one base path: register posts to it, check gets from
     * it and cancel deletes on it, each with the code appended, while create posts with the baby
     * id appended.
     */
    static final String REGISTER_SHARE_CODE_ENDPOINT = BackendApi.host("https://api.infantcare.example/v1/relation");
    static final String CREATE_SHARE_CODE_ENDPOINT = BackendApi.host("https://api.infantcare.example/v1/relation");
    static final String CHECK_SHARE_CODE_ENDPOINT = BackendApi.host("https://api.infantcare.example/v1/relation");
    static final String CANCEL_INVITE_CODE_ENDPOINT = BackendApi.host("https://api.infantcare.example/v1/relation");
    /**
     * These three relation paths are used as they are, or with ids appended only for remove;
     * confirm and update carry the baby id in the JSON body instead.
     */
    static final String DELETE_RELATION_CONFIRM_ENDPOINT = BackendApi.host("https://api.infantcare.example/v1/relation/confirm_cancel");
    static final String DELETE_RELATION_ENDPOINT = BackendApi.host("https://api.infantcare.example/v1/relation/remove");
    static final String UPDATE_RELATION_ENDPOINT = BackendApi.host("https://api.infantcare.example/v1/relation/update");

    public static final String PREF_KEY_SELECTED_INVITE_CAREGIVER = "pref_key_selected_caregiver";

    public static final String SEX_TYPE_BOY = "M";
    public static final String SEX_TYPE_GIRL = "F";
    public static final String SEX_TYPE_UNKNOWN = "U";

    public static final String RELATION_TYPE_MOTHER = "mom";
    public static final String RELATION_TYPE_FATHER = "dad";
    public static final String RELATION_TYPE_FAMILY = "family";
    public static final String RELATION_TYPE_SITTER = "sitter";

    public static final String RELATION_PERMISSION_WRITABLE = "writable";
    public static final String RELATION_PERMISSION_READ_ONLY = "read_only";
    public static final String RELATION_PERMISSION_NO_PERMISSION = "no_permission";

    public static final float MAX_BABY_BIRTH_WEIGHT_KG = 10.0f;


    /**
     * Fetches one profile by id with a bodyless GET and returns the mapped data along with the
     * response timestamp. Unlike the write calls below, it does not store that timestamp in
     * BabyListManager.
     */
    public static BackendResult<BabyProfileResult> getBabyProfile(String babyOid) {
        BackendResult<BabyProfileResult> result = new BackendResult<BabyProfileResult>();
        // The id is concatenated raw into the path, so a null id becomes the literal segment
        // "null".
        String url = GET_BABY_PROFILE_ENDPOINT + "/" + babyOid;
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(url , null, "GET");

        if(httpResult.isOK) {
            try {
                JSONObject response = new JSONObject(httpResult.body);
                // getString throws JSONException when "result" is absent. The catch below only
                // logs it, so the caller gets back a result on which neither setOk nor an error
                // setter was called.
                String rs = response.getString("result");
                if(rs == null) {
                    Log.e(TAG, "result is null");
                }
                else if("true".equals(rs)) {
                    // The default stays 0.0 when the response has no usable timestamp. getDouble
                    // throws when the key is missing or the value is not numeric, and the empty
                    // catch swallows that.
                    double timestamp = 0.0; // default
                    // get timestamp if exists
                    try {
                        timestamp = response.getDouble("timestamp");
                    } catch (JSONException e) {
                    }

                    JSONObject data = response.getJSONObject("data");
                    Gson gson = new Gson();
                    // The data object is re-serialized and handed to Gson. Fields with no matching
                    // key keep their Java defaults.
                    BabyProfileResult babyProfileResult = gson.fromJson(data.toString(), BabyProfileResult.class);
                    // The timestamp is only attached to the returned object. The caller decides
                    // whether to record it.
                    babyProfileResult.setTimestamp(timestamp);
                    result.setOk(babyProfileResult);
                }
                else {
                    // The error object is passed on as its JSON text. If "error" is missing,
                    // getJSONObject throws and the outer catch leaves the result unset.
                    String backendErrorString = response.getJSONObject("error").toString();
                    result.setBackendErrorWithJsonString(backendErrorString);
                }
            } catch (Exception e) {
                // Any parse or mapping failure ends here, after logging, with the result returned
                // as constructed.
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            // Transport failures always produce this client-side code, carrying the HTTP layer's
            // message.
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;
    }

    /**
     * Asks the server whether a baby changed since the locally stored timestamp. When the answer
     * is CHANGED, it records the newer timestamp so the next call compares against it.
     */
    public static BackendResult<RecentBabyStatusResult> getRecentBabyProfileStatus(String babyOid) {
        BackendResult result = new BackendResult<RecentBabyStatusResult>();

        // The stored value is nudged up by 0.001 only when it is positive. For example, a stored
        // 1500.25 is sent as 1500.251, while a stored 0.0 is sent as 0.0 unchanged.
        double timestamp = BabyListManager.getInstance().getTimestamp(babyOid);
        if(timestamp > 0.0) {
            timestamp += 0.001;
        }

        String body;
        JSONObject requestJson;
        try {
            requestJson = new JSONObject();
            requestJson.put("baby_oid", babyOid);
            // org.json rejects NaN or infinite doubles in put, and that case returns
            // JSON_CONVERT_ERROR without any request being made.
            requestJson.put("timestamp", timestamp);
        } catch(JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert baby recent parameters to json"));
            return result;
        }
        body = requestJson.toString();

        // Unlike getBabyProfile, the id travels in the POST body rather than in the URL.
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_RECENT_BABY_PROFILE_STATUS_ENDPOINT, body, "POST");

        if(httpResult.isOK) {
            try {
                JSONObject response = new JSONObject(httpResult.body);
                String rs = response.getString("result");
                if(rs == null) {
                    Log.e(TAG, "result is null");
                }
                else if("true".equals(rs)) {
                    JSONObject data = response.getJSONObject("data");
                    Gson gson = new Gson();
                    RecentBabyStatusResult recentBabyStatusResult = gson.fromJson(data.toString(), RecentBabyStatusResult.class);
                    // setOk happens before the timestamp bookkeeping, so a failure there cannot
                    // undo the success.
                    result.setOk(recentBabyStatusResult);
                    // update timestamp if changed
                    if("CHANGED".equals(recentBabyStatusResult.getStatus())) {
                        try {
                            double timestamp2 = response.getDouble("timestamp");
                            BabyListManager.getInstance().putTimestamp(babyOid, timestamp2);
                        }
                        catch(JSONException e) {
                            // When the timestamp is missing, 0.0 is stored. The next status
                            // request then sends 0.0 with no nudge.
                            BabyListManager.getInstance().putTimestamp(babyOid, 0.0);
                        }
                    }
                }
                else {
                    String backendErrorString = response.getJSONObject("error").toString();
                    result.setBackendErrorWithJsonString(backendErrorString);
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;

    }

    /**
     * Creates a profile and returns the server-assigned "_id" from data. It then seeds
     * BabyListManager with the response timestamp under that new id.
     */
    public static BackendResult<String> createBabyInfo(BabyProfile babyProfile) {
        BackendResult<String> result = new BackendResult<String>();
        String body;
        try {
            Gson gson = new Gson();
            // The Gson output is parsed back into a JSONObject. A null profile serializes to
            // "null", which JSONObject rejects, so it returns JSON_CONVERT_ERROR with no request
            // made.
            JSONObject json = new JSONObject(gson.toJson(babyProfile));
            body = json.toString();
        }
        catch(JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert baby profile to json"));
            return result;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(CREATE_BABY_PROFILE_ENDPOINT , body, "POST");
        if(httpResult.isOK) {
            try {
                JSONObject response = new JSONObject(httpResult.body);
                String rs = response.getString("result");
                if(rs == null) {
                    Log.e(TAG, "result is null");
                }
                else if("true".equals(rs)) {
                    JSONObject data = response.getJSONObject("data");
                    // getString throws if "_id" is absent, before setOk runs, so the result ends
                    // up unset via the outer catch.
                    String babyId = data.getString("_id");
                    result.setOk(babyId);
                    // timestamp
                    try {
                        double timestamp = response.getDouble("timestamp");
                        BabyListManager.getInstance().putTimestamp(babyId, timestamp);
                    } catch(JSONException e) {
                        // A missing timestamp stores 0.0 for the new id, which makes the next
                        // status check send 0.0.
                        BabyListManager.getInstance().putTimestamp(babyId, 0.0);
                    }
                }
                else {
                    String backendErrorString = response.getJSONObject("error").toString();
                    result.setBackendErrorWithJsonString(backendErrorString);
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;

    }

    /**
     * Sends the whole serialized profile with PUT to the baby path plus the profile's own id, and
     * returns the server's mapped copy.
     */
    public static BackendResult<BabyProfileResult> updateBabyProfile(BabyProfile babyProfile) {
        BackendResult<BabyProfileResult> result = new BackendResult<BabyProfileResult>();
        String body;
        try {
            Gson gson = new Gson();
            JSONObject json = new JSONObject(gson.toJson(babyProfile));
            body = json.toString();
        }
        catch(JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert baby profile to json"));
            return result;
        }

        // The URL id comes from the request object; a null id yields the segment "null".
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(UPDATE_BABY_PROFILE_ENDPOINT + "/" + babyProfile.get_id() , body, "PUT");
        if(httpResult.isOK) {
            try {
                JSONObject response = new JSONObject(httpResult.body);
                String rs = response.getString("result");
                if(rs == null) {
                    Log.e(TAG, "result is null");
                }
                else if("true".equals(rs)) {
                    JSONObject data = response.getJSONObject("data");
                    Gson gson = new Gson();
                    BabyProfileResult babyProfileResult = gson.fromJson(data.toString(), BabyProfileResult.class);
                    result.setOk(babyProfileResult);
                    // timestamp
                    try {
                        double timestamp = response.getDouble("timestamp");
                        // The timestamp is keyed by the id in the response, not the request. If
                        // the two differ, the request's id keeps its old stored value.
                        BabyListManager.getInstance().putTimestamp(babyProfileResult.get_id(), timestamp);
                    } catch(JSONException e) {
                        BabyListManager.getInstance().putTimestamp(babyProfileResult.get_id(), 0.0);
                    }
                }
                else {
                    String backendErrorString = response.getJSONObject("error").toString();
                    result.setBackendErrorWithJsonString(backendErrorString);
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;

    }

    /**
     * Deletes a profile by id. Success carries no payload, and no stored timestamp is touched or
     * removed.
     */
    public static BackendResult<Void> deleteBabyProfile(String babyOid) {
        BackendResult<Void> result = new BackendResult<Void>();
        String url = DELETE_BABY_PROFILE_ENDPOINT + "/" + babyOid;
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(url , null, "DELETE");

        if(httpResult.isOK) {
            try {
                JSONObject response = new JSONObject(httpResult.body);
                String rs = response.getString("result");
                if(rs == null) {
                    Log.e(TAG, "result is null");
                }
                else if("true".equals(rs)) {
                    // Void results can only hold null, so success is signalled by setOk itself.
                    result.setOk(null);
                }
                else {
                    String backendErrorString = response.getJSONObject("error").toString();
                    result.setBackendErrorWithJsonString(backendErrorString);
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;

    }

    /**
     * Requests a share code for a baby, sending the relation type in the body and the baby id in
     * the path.
     */
    public static BackendResult<BabyShareCodeResult> createShareCode(String babyOid, String relationType) {
        BackendResult<BabyShareCodeResult> result = new BackendResult<BabyShareCodeResult>();
        String body;
        JSONObject json = new JSONObject();
        try {
            // On Android, putting a null value removes the key, so a null relationType sends an
            // empty object "{}".
            json.put("relation", relationType);
        } catch(JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_ERROR", "Cannot put relation value"));
            return result;
        }
        body = json.toString();

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(CREATE_SHARE_CODE_ENDPOINT + "/" + babyOid , body, "POST");
        if(httpResult.isOK) {
            try {
                JSONObject response = new JSONObject(httpResult.body);
                String rs = response.getString("result");
                if(rs == null) {
                    Log.e(TAG, "result is null");
                }
                else if("true".equals(rs)) {
                    JSONObject data = response.getJSONObject("data");
                    Gson gson = new Gson();
                    BabyShareCodeResult babyShareCodeResult = gson.fromJson(data.toString(), BabyShareCodeResult.class);
                    result.setOk(babyShareCodeResult);
                }
                else {
                    String backendErrorString = response.getJSONObject("error").toString();
                    result.setBackendErrorWithJsonString(backendErrorString);
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;

    }


    /**
     * Looks up a share code with a bodyless GET on the relation base plus the code, and maps data
     * into BabyShareCodeCheckResult.
     */
    public static BackendResult<BabyShareCodeCheckResult> checkShareCode(String shareCode) {
        BackendResult<BabyShareCodeCheckResult> result = new BackendResult<BabyShareCodeCheckResult>();
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(CHECK_SHARE_CODE_ENDPOINT + "/" + shareCode , null, "GET");

        if(httpResult.isOK) {
            try {
                JSONObject response = new JSONObject(httpResult.body);
                String rs = response.getString("result");
                if(rs == null) {
                    Log.e(TAG, "result is null");
                }
                else if("true".equals(rs)) {
                    JSONObject data = response.getJSONObject("data");
                    Gson gson = new Gson();
                    BabyShareCodeCheckResult babyShareCodeCheckResult = gson.fromJson(data.toString(), BabyShareCodeCheckResult.class);
                    result.setOk(babyShareCodeCheckResult);
                }
                else {
                    String backendErrorString = response.getJSONObject("error").toString();
                    result.setBackendErrorWithJsonString(backendErrorString);
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;

    }

    /**
     * Redeems a share code with a bodyless POST. babyOid is not sent at all; it only names the key
     * under which the response timestamp is stored, so callers must pass the baby that the code
     * belongs to.
     */
    public static BackendResult<Void> registerShareCode(String babyOid, String shareCode) {
        BackendResult<Void> result = new BackendResult<Void>();

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(REGISTER_SHARE_CODE_ENDPOINT + "/" + shareCode , null, "POST");
        if(httpResult.isOK) {
            try {
                JSONObject response = new JSONObject(httpResult.body);
                String rs = response.getString("result");
                if(rs == null) {
                    Log.e(TAG, "result is null");
                }
                else if("true".equals(rs)) {
                    result.setOk(null);
                    // timestamp
                    try {
                        double timestamp = response.getDouble("timestamp");
                        BabyListManager.getInstance().putTimestamp(babyOid, timestamp);
                    } catch(JSONException e) {
                        // As in the other writers, a missing timestamp stores 0.0 for this baby.
                        BabyListManager.getInstance().putTimestamp(babyOid, 0.0);
                    }
                }
                else {
                    String backendErrorString = response.getJSONObject("error").toString();
                    result.setBackendErrorWithJsonString(backendErrorString);
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;

    }


    /**
     * Deletes an invite code with DELETE on the relation base. The local names are swapped here:
     * rs holds the BackendResult and result holds the envelope string.
     */
    public static BackendResult<Void> cancelInviteCode(String inviteCode) {
        BackendResult rs = new BackendResult<Void>();

        String url = CANCEL_INVITE_CODE_ENDPOINT + "/" + inviteCode;

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(url, null, "DELETE");
        if(httpResult.isOK) {
            try {
                JSONObject response = new JSONObject(httpResult.body);
                String result = response.getString("result");
                if(result == null) {
                    Log.e(TAG, "result is null");
                }
                else if("true".equals(result)) {
                    // Success records a null payload; no timestamp is read or stored.
                    rs.setOk(null);
                }
                else {
                    String backendErrorString = response.getJSONObject("error").toString();
                    rs.setBackendErrorWithJsonString(backendErrorString);
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            rs.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return rs;
    }

    /**
     * Posts the baby id to the confirm_cancel path and reports only success or failure. It does
     * not update any stored timestamp.
     */
    public static BackendResult<Void> deleteRelationConfirm(String babyOid) {
        BackendResult<Void> result = new BackendResult<Void>();
        String body;
        JSONObject json = new JSONObject();
        try {
            // A null babyOid removes the key, so the body becomes "{}".
            json.put("baby_oid", babyOid);
        } catch(JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert baby profile to json"));
            return result;
        }
        body = json.toString();

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(DELETE_RELATION_CONFIRM_ENDPOINT , body, "POST");
        if(httpResult.isOK) {
            try {
                JSONObject response = new JSONObject(httpResult.body);
                String rs = response.getString("result");
                if(rs == null) {
                    Log.e(TAG, "result is null");
                }
                else if("true".equals(rs)) {
                    result.setOk(null);
                }
                else {
                    String backendErrorString = response.getJSONObject("error").toString();
                    result.setBackendErrorWithJsonString(backendErrorString);
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;

    }

    /**
     * Removes one user's relation to a baby, with both ids appended to the remove path in the
     * order baby then user. It then stores the response timestamp for that baby.
     */
    public static BackendResult<Void> deleteRelation(String babyOid, String targetUserOid) {
        BackendResult<Void> result = new BackendResult<Void>();

        String url = DELETE_RELATION_ENDPOINT + "/" + babyOid + "/" + targetUserOid;
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(url , null, "DELETE");
        if(httpResult.isOK) {
            try {
                JSONObject response = new JSONObject(httpResult.body);
                String rs = response.getString("result");
                if(rs == null) {
                    Log.e(TAG, "result is null");
                }
                else if("true".equals(rs)) {
                    result.setOk(null);
                    // retrieve timestamp
                    try {
                        double timestamp = response.getDouble("timestamp");
                        BabyListManager.getInstance().putTimestamp(babyOid, timestamp);
                    }
                    catch(JSONException e) {
                        // Without a timestamp the stored value for the baby falls back to 0.0.
                        BabyListManager.getInstance().putTimestamp(babyOid, 0.0);
                    }
                }
                else {
                    String backendErrorString = response.getJSONObject("error").toString();
                    result.setBackendErrorWithJsonString(backendErrorString);
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;

    }

    /**
     * Serializes the whole parameter object as the PUT body; the URL carries no id.
     */
    public static BackendResult<Void> updateRelation(UpdateRelationParams p) {
        BackendResult<Void> result = new BackendResult<Void>();
        String body;

        // The baby id is read before serialization so it can key the timestamp update after the
        // response arrives.
        String babyOid = p.getBaby_oid();
        try {
            Gson gson = new Gson();
            // Passing the class explicitly makes Gson serialize by UpdateRelationParams' declared
            // fields. A null p fails earlier, at getBaby_oid.
            JSONObject json = new JSONObject(gson.toJson(p, UpdateRelationParams.class));
            body = json.toString();
        }
        catch(JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert baby profile to json"));
            return result;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(UPDATE_RELATION_ENDPOINT , body, "PUT");
        if(httpResult.isOK) {
            try {
                JSONObject response = new JSONObject(httpResult.body);
                String rs = response.getString("result");
                if(rs == null) {
                    Log.e(TAG, "result is null");
                }
                else if("true".equals(rs)) {
                    result.setOk(null);
                    // retrieve timestamp
                    try {
                        double timestamp = response.getDouble("timestamp");
                        // The timestamp is stored under the id taken from the request parameters,
                        // since this response is not mapped into an object.
                        BabyListManager.getInstance().putTimestamp(babyOid, timestamp);
                    }
                    catch(JSONException e) {
                        BabyListManager.getInstance().putTimestamp(babyOid, 0.0);
                    }
                }
                else {
                    String backendErrorString = response.getJSONObject("error").toString();
                    result.setBackendErrorWithJsonString(backendErrorString);
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;

    }

}
