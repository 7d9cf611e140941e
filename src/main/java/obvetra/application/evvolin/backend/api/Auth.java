/*
 * Signs users up, in and out of the app's backend and checks emails and the stored session token,
 * each call a blocking HTTP request through BackendApi. Every request method builds a JSON body,
 * sends it, then reads a response envelope whose "result" field decides between the "data" payload
 * and an "error" object. The outcome is wrapped in a BackendResult. A successful sign-in or
 * sign-up writes the login method and user id to shared preferences, and a successful logout
 * removes them together with the access token. Provider flows and the profile lookup also store
 * the access token before their request is sent.
 */
package obvetra.application.evvolin.backend.api;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.model.Auth.SignInProviderParams;
import obvetra.application.evvolin.backend.model.Auth.SignInResult;
import obvetra.application.evvolin.backend.model.Auth.SignUpProviderParams;

public class Auth {

    /**
     * Provider names; provider flows store params.getPt() as the login method, and the email flows
     * store EMAIL, so getLoginMethodFromStore returns one of these kinds of values.
     */
    public static final String PROVIDER_GOOGLE = "google";
    public static final String PROVIDER_FACEBOOK = "facebook";
    public static final String PROVIDER_APPLE = "apple";
    public static final String PROVIDER_NAVER = "naver";

    private static final String TAG = "Auth";

    /**
     * Login method stored after a successful email sign-up or email sign-in.
     */
    public static final String EMAIL = "email";

    // backend api에 로그인 된 상태인지 확인하기 위한 Shared Preference Key
    static final String PREF_KEY_LOGIN_METHOD = "pref_key_login_method";
    /**
     * Both keys are written together by putLoginInfoToStore and removed together by
     * clearLoginInfoFromStore.
     */
    static final String PREF_KEY_LOGIN_ID = "pref_key_login_id";


    public static final String SIGN_IN_STATUS_OK = "ok";
    public static final String SIGN_IN_STATUS_CANCELED = "canceled";
    public static final String SIGN_IN_STATUS_INACTIVE = "inactive";
    public static final String SIGN_IN_STATUS_BLOCKED = "blocked";
    public static final String SIGN_IN_STATUS_NEED_PROFILE = "need_profile";
    public static final String SIGN_IN_STATUS_HAS_NO_BABY = "has_no_baby";

    /**
     * Every endpoint passes through BackendApi.host, so the host actually contacted is whatever
     * that method returns for the given address.
     */
    public static final String CHECK_EMAIL_ENDPOINT = BackendApi.host("https://evvolin.simfler.com/v1/auth/validation/email");
    private static final String CHECK_TOKEN_ENDPOINT = BackendApi.host("https://evvolin.simfler.com/v1/auth/validation/btoken");

    private static final String SIGNUP_EMAIL_ENDPOINT = BackendApi.host("https://evvolin.simfler.com/v1/auth/signup/email");
    private static final String SIGNUP_PROVIDER_ENDPOINT = BackendApi.host("https://evvolin.simfler.com/v1/auth/signup/provider");

    private static final String SIGNIN_EMAIL_ENDPOINT = BackendApi.host("https://evvolin.simfler.com/v1/auth/signin/email");
    private static final String SIGNIN_PROVIDER_ENDPOINT = BackendApi.host("https://evvolin.simfler.com/v1/auth/signin/provider");

    // Signout Request Url
    private static final String LOGOUT_ENDPOINT = BackendApi.host("https://evvolin.simfler.com/v1/auth/signout");


    public static String getLoginMethodFromStore() {
        // SharedPreferences returns the null default when nothing is stored, as before any sign-in
        // or after a successful logout.
        String result =  BackendApi.getSharedPreferences().getString(PREF_KEY_LOGIN_METHOD, null);
        return result;
    }

    public static String getLoginIdFromStore() {
        String result = BackendApi.getSharedPreferences().getString(PREF_KEY_LOGIN_ID, null);
        return result;
    }

    private static void onLoginSuccess(String loginMethod, String loginId) {
        // Shares the store with onRegisterSuccess, so signing in overwrites any method and id left
        // by an earlier registration.
        putLoginInfoToStore(loginMethod, loginId);
    }

    private static void onRegisterSuccess(String loginMethod, String loginId) {
        putLoginInfoToStore(loginMethod, loginId);
    }

    private static void putLoginInfoToStore(String loginMethod, String loginId) {
        // Two separate edits, each applied asynchronously: the in-memory values change at once,
        // but between the two calls a reader can see the new method paired with the old id.
        BackendApi.getSharedPreferences().edit().putString(PREF_KEY_LOGIN_METHOD, loginMethod).apply();
        BackendApi.getSharedPreferences().edit().putString(PREF_KEY_LOGIN_ID, loginId).apply();
    }

    private static void clearLoginInfoFromStore() {
        BackendApi.getSharedPreferences().edit().remove(PREF_KEY_LOGIN_METHOD).apply();
        BackendApi.getSharedPreferences().edit().remove(PREF_KEY_LOGIN_ID).apply();
    }

    // 서비스 제공자로 부터 발급받은 access token을 기기 인증을 위하여 서버로 전달한다.
    public static BackendResult<SignInResult> signInByProvider(@NonNull SignInProviderParams params) {

        BackendResult<SignInResult> rst = new BackendResult<>();

        // access token, 기기 관련 정보를 json으로 만듦
        JSONObject paramJson = null;
        // Gson serializes params by field name and leaves out null fields, so the request keys are
        // exactly the non-null fields of SignInProviderParams.
        try {
            Gson gson = new Gson();
            paramJson = new JSONObject(gson.toJson(params));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            // On conversion failure this returns before the token is stored and before any request
            // is sent.
            rst.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity recent parameters  to json"));
            return rst;
        }

        String data = paramJson.toString();

        // The provider access token is stored before the request and is not removed if sign-in
        // fails, so it stays in the store afterwards.
        BackendApi.putAccessTokenToStore(params.getAt());

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(SIGNIN_PROVIDER_ENDPOINT, data, "POST");
        if (httpResult.isOK) {
            String response = httpResult.body;

            try {
                JSONObject responseObject = new JSONObject(response);
                // Android's org.json getString turns a JSON boolean into text, so both "true" and
                // true in the response take the success branch; a missing key throws and lands in
                // the catch below.
                String result = responseObject.getString("result");
                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    JSONObject dataObject = responseObject.getJSONObject("data");

                    // The data object is re-serialized and parsed by Gson so its keys map onto
                    // SignInResult fields.
                    SignInResult signInResult = (new Gson()).fromJson(dataObject.toString(), SignInResult.class);
                    rst.setOk(signInResult);

                    // Login info is saved only after setOk, and only on server success, using the
                    // provider type from params as the login method.
                    onLoginSuccess(params.getPt(), signInResult.getId());

                } else {
                    // Any result other than "true", for example "false", is treated as a server
                    // error, and the error object is passed to BackendResult as raw JSON text.
                    rst.setBackendErrorWithJsonString(responseObject.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                // A malformed body or missing key is only logged here, and rst is returned without
                // setOk or setBackendError having been called on it.
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            // Transport failures are reported under a fixed client-side error code with the HTTP
            // layer's message.
            rst.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return rst;
    }

    // 전달받은 email이 existing email인지 확인한다
    public static BackendResult<Void> checkEmail(String email) {
        // The single key put here cannot fail in practice, so the catch only logs and the request
        // still goes out.
        JSONObject paramJson = new JSONObject();
        try {
            paramJson.put("email", email);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        String data = paramJson.toString();

        BackendResult<Void> rst = new BackendResult<>();
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(CHECK_EMAIL_ENDPOINT, data, "POST");
        if (httpResult.isOK) {
            String body = httpResult.body;

            try {
                JSONObject resObj = new JSONObject(body);
                String result = resObj.getString("result");
                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    // Success carries no payload; callers only check whether the result is ok or
                    // an error.
                    rst.setOk(null);
                } else {
                    rst.setBackendErrorWithJsonString(resObj.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            rst.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return rst;
    }

    public static BackendResult<String> signUpByEmail(String email, String password, String tzString){
        JSONObject paramJson = new JSONObject();
        try {
            paramJson.put("email", email);
            paramJson.put("password", password);
            // The device token from BackendApi is sent with the credentials and the timezone
            // string, so the new account is tied to this device.
            paramJson.put("dt", BackendApi.getDeviceToken());
            paramJson.put("timezone", tzString);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        String data = paramJson.toString();

        BackendResult<String> rst = new BackendResult<>();
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(SIGNUP_EMAIL_ENDPOINT, data, "POST");
        if (httpResult.isOK) {
            String response = httpResult.body;

            try {
                JSONObject responseObject = new JSONObject(response);
                String result = responseObject.getString("result");
                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    // Only the new user's "_id" is read from data; on success it becomes both the
                    // returned value and the stored login id.
                    String userId = responseObject.getJSONObject("data").getString("_id");

                    rst.setOk(userId); // NOTE : user id
                    onRegisterSuccess(EMAIL, userId);

                } else {
                    rst.setBackendErrorWithJsonString(responseObject.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            rst.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return rst;
    }

    // 서비스 제공자로 부터 발급받은 access token을 기기 인증을 위하여 서버로 전달한다.
    public static BackendResult<SignInResult> signUpByProvider(@NonNull SignUpProviderParams params) {

        BackendResult<SignInResult> rst = new BackendResult<>();

        // access token, 기기 관련 정보를 json으로 만듦
        JSONObject paramJson = null;
        try {
            Gson gson = new Gson();
            paramJson = new JSONObject(gson.toJson(params));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            rst.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity recent parameters  to json"));
            return rst;
        }

        String data = paramJson.toString();

        // As in signInByProvider, the token is stored before the request regardless of its
        // outcome.
        BackendApi.putAccessTokenToStore(params.getAt());

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(SIGNUP_PROVIDER_ENDPOINT, data, "POST");
        if (httpResult.isOK) {
            String response = httpResult.body;

            try {
                JSONObject responseObject = new JSONObject(response);
                String result = responseObject.getString("result");
                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    JSONObject dataObject = responseObject.getJSONObject("data");

                    SignInResult signInResult = (new Gson()).fromJson(dataObject.toString(), SignInResult.class);
                    rst.setOk(signInResult);

                    // The response is parsed as a SignInResult, the same type sign-in returns, so
                    // a caller gets the same data from sign-up as from sign-in.
                    onRegisterSuccess(params.getPt(), signInResult.getId());

                } else {
                    rst.setBackendErrorWithJsonString(responseObject.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            rst.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return rst;
    }

    public static BackendResult<SignInResult> signInByEmail(String email, String password){
        JSONObject paramJson = new JSONObject();
        try {
            paramJson.put("email", email);
            paramJson.put("password", password);
            // Unlike signUpByEmail, no timezone is sent; only the credentials and the device
            // token.
            paramJson.put("dt", BackendApi.getDeviceToken());
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        String data = paramJson.toString();

        BackendResult<SignInResult> rst = new BackendResult<>();
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(SIGNIN_EMAIL_ENDPOINT, data, "POST");
        if (httpResult.isOK) {
            String response = httpResult.body;

            try {
                JSONObject responseObject = new JSONObject(response);
                String result = responseObject.getString("result");
                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    JSONObject dataObject = responseObject.getJSONObject("data");

                    SignInResult signInResult = (new Gson()).fromJson(dataObject.toString(), SignInResult.class);
                    rst.setOk(signInResult);

                    onLoginSuccess(EMAIL, signInResult.getId());

                } else {
                    rst.setBackendErrorWithJsonString(responseObject.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            rst.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return rst;
    }

    /**
     * Starts a new thread on each call and runs signInByEmail on it; the callback runs on that
     * worker thread, so any UI work in it has to be moved to the main thread by the caller.
     */
    public static void signInByEmailInBackground(final String email, final String password, final BackendCallback<SignInResult> callback) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                BackendResult<SignInResult> result = signInByEmail(email, password);
                BackendError error = null;
                SignInResult data = null;
                // data is filled only when the result is ok; otherwise error takes
                // getBackendError, which may be null when parsing failed and neither setter ran.
                if (result.isOk()) {
                    data = result.getData();
                } else {
                    error = result.getBackendError();
                }
                callback.done(data, error);
            }
        })).start();
    }
    /**
     * Sends a GET with no body to the token validation endpoint; success leaves rst ok with a null
     * payload.
     */
    public static BackendResult<Void> checkEvvoLinToken() {
        BackendResult<Void> rst = new BackendResult<>();

        // No token is passed in, so the check depends on what BackendApi.httpRequest attaches from
        // its own state.
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(CHECK_TOKEN_ENDPOINT, null, "GET");
        if (httpResult.isOK) {
            String response = httpResult.body;

            try {
                JSONObject responseObject = new JSONObject(response);
                String result = responseObject.getString("result");
                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    rst.setOk(null);
                } else {
                    rst.setBackendErrorWithJsonString(responseObject.getJSONObject("error").toString());

                    // 토큰 유무와 함께 이벤트를 보낸다.
                    String token = BackendApi.getAccessTokenFromStore();
                    Bundle bundle = new Bundle();
                    bundle.putString("reason", "Invalid Token from server");
                    bundle.putString("token", token == null ? "null" : "present");
                    // The analytics event is logged only for a server-side rejection, not for
                    // network failures or unparseable responses.
                    FirebaseAnalytics.getInstance(BackendApi.getContext()).logEvent("NeedLogin_invalidTokenFromServer", bundle);
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            rst.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return rst;
    }

    /**
     * Overwrites the shared access token store with the given token before calling the Naver
     * profile endpoint through httpRequestForNaver, so that token replaces any value stored
     * earlier in the same slot.
     */
    public static BackendResult<String> getUserProfileFromNaver(String token){
        BackendApi.putAccessTokenToStore(token);

        BackendResult<String> rst = new BackendResult<>();
        BackendApi.HttpResult httpResult = BackendApi.httpRequestForNaver(BackendApi.host("https://openapi.naver.com/v1/nid/me"), "", "GET");
        if (httpResult.isOK) {
            String response = httpResult.body;

            // A null or empty body leaves rst untouched; a non-empty body is returned as raw text
            // without any JSON parsing.
            if (response != null && response.length() > 0) {
                try {
                    rst.setOk(response);
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            rst.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return rst;
    }

    public static BackendResult<Void> logout() {
        BackendResult<Void> rst = new BackendResult<>();

        // A POST with no body; the session to end is whatever the HTTP layer attaches.
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(LOGOUT_ENDPOINT, null, "POST");
        if (httpResult.isOK) {
            String response = httpResult.body;

            try {
                JSONObject responseObject = new JSONObject(response);
                String result = responseObject.getString("result");
                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    // Local login info and the access token are cleared only after the server
                    // confirms; on a network failure or error response both stay stored and the
                    // user still appears logged in locally.
                    clearLoginInfoFromStore();
                    BackendApi.clearAccessTokenFromStore();
                    rst.setOk(null);
                } else {
                    rst.setBackendErrorWithJsonString(responseObject.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            rst.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return rst;
    }
}
