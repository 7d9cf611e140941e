/*
 * Wraps the account endpoints for the signed-in user and keeps that user's profile and baby list
 * in two tiers: static fields in memory and JSON strings in the SharedPreferences returned by
 * BackendApi. Each network method builds a JSON body or sends none, calls BackendApi.httpRequest
 * with a fixed URL and HTTP method, and maps the reply's result field to success, the server's
 * error object, or a client network error. getUserProfile and getBabyList also write what they
 * fetch into the caches. The cache getters fall back to the stored JSON when the static field is
 * empty, and clear empties both tiers.
 */
package obvetra.application.evvolin.backend.api;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.backend.model.UserProfileResult;
import obvetra.application.evvolin.iab_util.product.RemoveAdProduct;
import obvetra.application.evvolin.iab_util.product.UnlockCaregiverProduct;

public class User {
    /**
     * Shares its URL with UNREGISTER_ENDPOINT; only the HTTP method, GET here and DELETE there,
     * tells the two requests apart.
     */
    final static String GET_PROFILE_ENDPOINT = BackendApi.host("https://api.service.example/v1/users");

    final static String VERIFY_EMAIL = BackendApi.host("https://api.service.example/v1/users/email/verification");

    final static String REQUEST_TO_CHANGE_PASSWORD_ENDPOINT = BackendApi.host("https://api.service.example/v1/users/password/mail");
    final static String CHANGE_PASSWORD_ENDPOINT = BackendApi.host("https://api.service.example/v1/users/password/change/app");

    final static String UPDATE_PROFILE_ENDPOINT = BackendApi.host("https://api.service.example/v1/users/profile");

    final static String UNREGISTER_ENDPOINT = BackendApi.host("https://api.service.example/v1/users");

    final static String BABY_LIST_ENDPOINT = BackendApi.host("https://api.service.example/v1/users/babies");

    /**
     * Preference keys under which the profile and the baby list are kept as Gson JSON strings, so
     * that they outlive the static fields.
     */
    final static String PREF_KEY_USER_PROFILE = "pref_key_user_profile";
    final static String PREF_KEY_BABY_PROFILES = "pref_key_baby_profiles";

    /**
     * In-memory tier of the caches; null means not loaded, and the getters then read the
     * preferences instead.
     */
    private static UserProfile sUserProfileCache = null;
    private static ArrayList<BabyProfileResult> sBabyProfileResults = null;

    public static BackendResult<Void> verifyEmail(String email) {
        JSONObject postJsonBody = new JSONObject();
        try {
            // JSONObject.put only throws for a null name or a non-finite number, so with a
            // constant key the catch is not expected to run; a null email removes the key and
            // leaves an empty object.
            postJsonBody.put("email", email);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        String debugString = "verifyEmail(): " + postJsonBody.toString();

        BackendResult<Void> result = new BackendResult<Void>();
        // The email is POSTed as given; a reply body that is not JSON throws in the JSONObject
        // constructor below and is only logged.
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(VERIFY_EMAIL, postJsonBody.toString(), "POST");
        if (httpResult.isOK) {
            String response = httpResult.body;
            debugString = "BackendApi.httpRequest response = " + response;

            try {
                JSONObject json = new JSONObject(response);

                // getString coerces a boolean to text, so true or "true" both count as success; a
                // missing result field throws and is caught below, which leaves the result unset
                // here.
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
            // A failed transport becomes a client network error carrying HttpResult's message,
            // which keeps it apart from errors the server reported.
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;
    }

    public static BackendResult<Void> requestToChangePassword() {
        // Needs a profile in memory or in preferences: getEmail is called straight on the cache
        // lookup, which returns null when neither tier holds one.
        return requestToChangePassword(User.getCurrentUserFromCache().getEmail());
    }

    public static BackendResult<Void> requestToChangePassword(String email) {
        JSONObject postJsonBody = new JSONObject();
        try {
            postJsonBody.put("email", email);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        String debugString = "requestToChangePassword(): " + postJsonBody.toString();

        BackendResult<Void> result = new BackendResult<Void>();
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(REQUEST_TO_CHANGE_PASSWORD_ENDPOINT, postJsonBody.toString(), "POST");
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

    public static BackendResult<Void> changePassword(String oldPassword, String newPassword) {
        JSONObject postJsonBody = new JSONObject();
        try {
            // The current and new passwords go out under the keys old and new; nothing here
            // compares or validates them before sending.
            postJsonBody.put("old", oldPassword);
            postJsonBody.put("new", newPassword);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        String debugString = "requestToChangePassword(): " + postJsonBody.toString();

        BackendResult<Void> result = new BackendResult<Void>();
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(CHANGE_PASSWORD_ENDPOINT, postJsonBody.toString(), "POST");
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

    /**
     * Returns the in-memory profile if set; otherwise it parses the stored JSON on every call
     * without filling the static field, and returns null when nothing is stored.
     */
    public static UserProfile getCurrentUserFromCache() {
        if (sUserProfileCache != null)
            return sUserProfileCache;

        return getUserProfileFromStore();
    }

    /**
     * Empties both caches in memory and in preferences; the removals are written with apply, so
     * they reach storage asynchronously.
     */
    public static void clear() {
        clearCurrentUserToCache();
        clearBabyProfileResultsToCache();
    }

    public static void clearBabyProfileResultsToCache() {
        sBabyProfileResults = null;
        BackendApi.getSharedPreferences().edit().remove(PREF_KEY_BABY_PROFILES).apply();
    }

    public static ArrayList<BabyProfileResult> getBabyProfileResultsFromCache() {
        if (sBabyProfileResults != null) {
            return sBabyProfileResults;
        }

        // The null default lets a missing key be told apart from stored data; on a miss the method
        // returns null.
        String jsonString = BackendApi.getSharedPreferences().getString(PREF_KEY_BABY_PROFILES, null);
        if (jsonString == null) {
            sBabyProfileResults = null;
            return null;
        }
        String debugString = "getBabyProfileResultsFromCache: " + jsonString;
        Gson gson = new Gson();
        // Gson builds an ArrayList for a List type, which fits the declared return type; the
        // parsed list is not kept in sBabyProfileResults, so the next call parses the stored text
        // again.
        return gson.fromJson(jsonString, new TypeToken<List<BabyProfileResult>>() {
        }.getType());
    }

    /**
     * Takes a non-null profile, makes it the in-memory copy and serializes it into preferences.
     */
    public static void setCurrentUserToCache(@NonNull UserProfile profile) {
        sUserProfileCache = profile;
        putUserProfileToStore(profile);
    }

    /**
     * A null list is serialized by Gson as the text null and stored that way; reading it back then
     * parses to null.
     */
    public static void setBabyProfileResultsToCache(ArrayList<BabyProfileResult> profileResults) {
        sBabyProfileResults = profileResults;
        Gson gson = new Gson();
        String json = gson.toJson(sBabyProfileResults, new TypeToken<List<BabyProfileResult>>() {
        }.getType());
        BackendApi.getSharedPreferences().edit().putString(PREF_KEY_BABY_PROFILES, json).apply();
        String debugString = "setBabyProfileResultsToCache: " + json;
    }

    public static void clearCurrentUserToCache() {
        sUserProfileCache = null;
        BackendApi.getSharedPreferences().edit().remove(PREF_KEY_USER_PROFILE).apply();
    }

    public static BackendResult<Void> updateUserProfile(UserProfile profile) {
        Gson gson = new Gson();
        String json = gson.toJson(profile, UserProfile.class);

        String debugString = "updateUserProfile(): " + json;

        BackendResult<Void> result = new BackendResult<Void>();
        // Sends the whole profile with PUT; the local caches are left as they are and change only
        // when getUserProfile or setCurrentUserToCache runs.
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(UPDATE_PROFILE_ENDPOINT, json, "PUT");
        if (httpResult.isOK) {
            String response = httpResult.body;
            debugString = "BackendApi.httpRequest response = " + response;

            try {
                JSONObject responseJson = new JSONObject(response);

                String resultField = responseJson.getString("result");
                if (resultField == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultField)) {
                    result.setOk(null);
                } else {
                    result.setBackendErrorWithJsonString(responseJson.getJSONObject("error").toString());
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

    /**
     * Sets the static field as well as the preference, so after a successful profile fetch
     * getCurrentUserFromCache no longer reads storage.
     */
    private static void putUserProfileToStore(UserProfile profile) {
        sUserProfileCache = profile;
        Gson gson = new Gson();
        String json = gson.toJson(profile, UserProfile.class);
        BackendApi.getSharedPreferences().edit().putString(PREF_KEY_USER_PROFILE, json).apply();
        String debugString = "putUserProfileToStore: " + json;
    }

    private static UserProfile getUserProfileFromStore() {
        String jsonString = BackendApi.getSharedPreferences().getString(PREF_KEY_USER_PROFILE, null);
        String debugString = "getUserProfileFromStore: " + jsonString;
        Gson gson = new Gson();
        // Gson returns null for a null string, so a missing preference yields a null profile
        // rather than an exception.
        UserProfile profile = gson.fromJson(jsonString, UserProfile.class);
        return profile;
    }

    public static boolean isMyId(String user_id) {
        UserProfile me = User.getCurrentUserFromCache();
        // False when no profile is cached or stored; otherwise the cached id is compared with the
        // argument through equals, so the cached id has to be non-null.
        return me != null && me.get_id().equals(user_id);
    }

    public static BackendResult<UserProfileResult> getUserProfile() {

        BackendResult<UserProfileResult> result = new BackendResult<UserProfileResult>();

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_PROFILE_ENDPOINT, null, "GET");
        if (httpResult.isOK) {
            String response = httpResult.body;
            String debugString = "BackendApi.httpRequest response = " + response;

            try {
                JSONObject resultJson = new JSONObject(response);

                String resultField = resultJson.getString("result");
                if (resultField == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultField)) {
                    String dataString = resultJson.getJSONObject("data").toString();

                    Gson gson = new Gson();
                    // The data object is mapped to UserProfileResult, and toUserProfile derives
                    // the cached UserProfile from it, while the caller still receives the full
                    // result.
                    UserProfileResult profileResult = gson.fromJson(dataString, UserProfileResult.class);
                    debugString = "user's nickname=" + profileResult.getNickname();

                    // On success the fetched profile replaces the cached and stored one, and the
                    // purchases its roles grant are applied, before the result is returned.
                    UserProfile profile = profileResult.toUserProfile();
                    putUserProfileToStore(profile);
                    RemoveAdProduct.updatePurchaseFromUserProfileCache(BackendApi.getContext());
                    UnlockCaregiverProduct.updatePurchaseFromUserProfileCache(BackendApi.getContext());

                    result.setOk(profileResult);
                } else {
                    result.setBackendErrorWithJsonString(resultJson.getJSONObject("error").toString());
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

    public static BackendResult<Void> unRegister() {
        BackendResult<Void> result = new BackendResult<Void>();

        // Same URL as the profile fetch, sent with DELETE and no body; the local caches are not
        // cleared here, which is left to clear().
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(UNREGISTER_ENDPOINT, null, "DELETE");
        if (httpResult.isOK) {
            String response = httpResult.body;
            String debugString = "BackendApi.httpRequest response = " + response;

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

    public static BackendResult<BabyProfileResult[]> getBabyList() {
        BackendResult<BabyProfileResult[]> result = new BackendResult<BabyProfileResult[]>();

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(BABY_LIST_ENDPOINT, null, "GET");
        if (httpResult.isOK) {
            String response = httpResult.body;
            String debugString = "BackendApi.httpRequest response = " + response;

            try {
                JSONObject json = new JSONObject(response);

                String resultField = json.getString("result");
                if (resultField == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultField)) {
                    // data must be a JSON array here; an object or a missing key throws and is
                    // caught below, before the cache is touched.
                    JSONArray array = json.getJSONArray("data");

                    ArrayList<BabyProfileResult> babyProfileResults = new ArrayList<>();
                    debugString = "";
                    for (int i = 0; i < array.length(); ++i) {
                        debugString += "\nBaby " + i;
                        JSONObject jsonObject = array.getJSONObject(i);
                        String birthday = "";
                        try {
                            // birthday is optional and falls back to an empty string for the log
                            // text, but name and due_dts are read with getString, so a single baby
                            // without either one makes the whole list fail and leaves the cache
                            // unchanged.
                            birthday = jsonObject.getString("birthday");
                        } catch (JSONException e) {
                            // birthday may be missing
                        }
                        debugString += " name:" + jsonObject.getString("name")
                                + ", birthday: " + birthday
                                + ", due_dts: " + jsonObject.getString("due_dts");

                        Gson gson = new Gson();
                        // Each element is decoded by Gson from its own JSON text, separately from
                        // the fields read above for the log string.
                        BabyProfileResult profile = gson.fromJson(jsonObject.toString(), BabyProfileResult.class);
                        String profileString = "baby[" + i + "] gson: " + profile.toString();
                        babyProfileResults.add(profile);
                    }
                    // The cache is replaced before the result is built, so the fresh list is in
                    // memory and preferences whatever the caller does with the array; an empty
                    // array from the server replaces the cache with an empty list.
                    setBabyProfileResultsToCache(babyProfileResults);
                    debugString = "baby data(" + array.length() + "):" + debugString;

                    // Copies the list into an array of matching size, so the caller's array is
                    // separate from the cached list, while the BabyProfileResult objects in both
                    // are shared.
                    BabyProfileResult[] babyProfileResultArray = new BabyProfileResult[babyProfileResults.size()];
                    babyProfileResults.toArray(babyProfileResultArray);

                    result.setOk(babyProfileResultArray);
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

    /**
     * Runs getBabyList on a new thread and calls callback.done on that same thread, not the main
     * thread, so any UI work has to be moved to the main thread by the callback. On success the
     * data goes with a null error; otherwise null data goes with whatever error the result holds.
     */
    public static void getBabyListInBackground(final BackendCallback<BabyProfileResult[]> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BackendResult<BabyProfileResult[]> result = getBabyList();
                BabyProfileResult[] profileResults = null;
                BackendError error = null;
                if (result.isOk()) {
                    profileResults = result.getData();
                } else {
                    error = result.getBackendError();
                }
                callback.done(profileResults, error);
            }
        }).start();
    }

    /**
     * Declared after the methods that log with it, which is legal because methods may use a static
     * field declared below them.
     */
    private static final String TAG = "User";

    public static final long ROLE_ID_FOR_ADD_CAREGIVER = 20002;
    public static final long ROLE_ID_FOR_ADMIN = 30001;
    public static final long ROLE_ID_FOR_AD_REMOVAL = 20001;


}
