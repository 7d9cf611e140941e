/*
 * Central static gateway to the backend. It keeps the app context and a private SharedPreferences
 * store, builds server URLs, sends HTTP requests, sends server errors to dialogs, toasts and
 * analytics, and runs login and sync checks as AsyncTasks. init must run first: it fills the
 * shared context, the preference store and the platform values that every request sends as
 * headers, and several token-store methods use the preference store without a null check.
 * httpRequest, httpUpload and httpDownload all send the stored access token as a cookie, but only
 * httpRequest reads a new token back from Set-Cookie and stores it. uploadLegacyDbFile shows the
 * usual path: an HttpResult becomes a BackendResult, and the default error helpers pass a failure
 * through handleGeneralError before showing their own message.
 */
package obvetra.application.evvolin.backend.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.LoginActivity;
import obvetra.application.evvolin.LoginIntroActivity;
import obvetra.application.evvolin.ModeChangeActivity;
import obvetra.application.evvolin.ProfileActivity;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.Auth.SignInProviderParams;
import obvetra.application.evvolin.backend.model.Auth.SignInResult;
import obvetra.application.evvolin.backend.model.Auth.SignUpProviderParams;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.backend.model.UserProfileResult;
import obvetra.application.evvolin.data.vaccine.VaccineListProvider;
import obvetra.application.evvolin.net.SimpleMultipartEntity;
import obvetra.application.evvolin.widget.WidgetDataHelper;

/**
 * Every member is static, so the class is used only through its static members and keeps
 * process-wide state in static fields.
 */
public class BackendApi {
    private static final String TAG = "BackendApi";

    public static final boolean IS_TEST_USER_ACCESSTOKEN = false;

    // Base URL (scheme://host[:port]) put in place of the host of every server URL, from system
    // property "evvolin.server"; null keeps the hosts as written.
    public static final String SERVER = System.getProperty("evvolin.server");

    public static String host(String url) {
        if (SERVER == null) {
            return url;
        }
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        return (pathStart < 0) ? SERVER : SERVER + url.substring(pathStart);
    }

    /**
     * These bases are computed once, when the class is initialised, so the system property must be
     * set before BackendApi is first touched. When SERVER is set, the base, image and export URLs
     * all collapse onto the same SERVER value despite their different ports.
     */
    static final String API_BASE_SERVER_URL = host("https://backend.example"); // Target Environment
    static final String API_IMAGE_SERVER_URL = host("https://backend.example:8889"); // Target Environment
    static final String API_VERSION = "v1";
    /**
     * Base URL plus "/v1". The legacy upload endpoints below use the bare base without this
     * version segment.
     */
    static final String API_BASE_SERVER_AND_VERSION_URL = API_BASE_SERVER_URL + "/" + API_VERSION; // Target Environment
    static final String API_DATA_EXPORT_SERVER_URL = host("https://backend.example:5200"); // Target Environment



    /**
     * uploadLegacyDbFile chooses between these two endpoints by the legacy db type string.
     */
    static final String UPLOAD_LEGACY_DIARY_DB_ENDPOINT = API_BASE_SERVER_URL + "/upload/client/db/diary";
    static final String UPLOAD_LEGACY_ACTIVITY_DB_ENDPOINT = API_BASE_SERVER_URL + "/upload/client/db/activity";


    /**
     * Cookie name matched as the prefix of a Set-Cookie header in httpRequest. It must agree with
     * AUTH_COOKIE_EQ, which builds the outgoing Cookie header.
     */
    static final String AUTH_COOKIE = "token";
    public static final String ACCESSTOKEN_TEMP = "";

    public static final String AUTH_COOKIE_EQ = "token=";
    /**
     * Preference keys inside PREF_NAME. The updated-time key holds a System.currentTimeMillis
     * value written at the same time as each token.
     */
    static final String PREF_KEY_ACCESS_TOKEN = "pref_key_access_token";
    static final String PREF_KEY_ACCESS_TOKEN_UPDATED_TIME = "pref_key_access_token_updated_time";

    /**
     * Both are null until init runs. Methods that check for null log an error or skip work; the
     * others throw.
     */
    private static Context sContext = null;
    private static SharedPreferences sharedPreferences = null;

    public static final String PREF_NAME = "evvolin_pref";

    /**
     * Client-side codes, kept apart from the server codes in ResponseErrorCode. uploadLegacyDbFile
     * reports a failed transfer with the network error code.
     */
    public static final String ERROR_CODE_CLIENT_NETWORK_ERROR = "ERROR_CODE_CLIENT_NETWORK_ERROR";
    public static final String ERROR_CODE_CLIENT_INVALID_INPUT_ERROR = "ERROR_CODE_CLIENT_INVALID_INPUT_ERROR";

    public static final String ERROR_CODE_RCV_DATA_NOT_INVALID = "ERROR_CODE_RCV_DATA_NOT_INVALID";

    /**
     * Server error code strings. handleGeneralError compares them with equals, so a match needs
     * exact case.
     */
    public static class ResponseErrorCode {
        public static final String APP_FAULT = "APP_FAULT";
        public static final String CODE_INVALID = "CODE_INVALID";
        public static final String CODE_EXPIRED = "CODE_EXPIRED";
        public static final String EXPIRED_TOKEN = "EXPIRED_TOKEN";
        public static final String INVALID_TOKEN = "INVALID_TOKEN";
        public static final String PERMISSION_ERROR = "PERMISSION_ERROR";
        public static final String NOT_REGISTERED_ACCOUNT = "NOT_REGISTERED_ACCOUNT";
        public static final String ALREADY_EXIST_ACCOUNT = "ALREADY_EXIST_ACCOUNT";
        public static final String CANNOT_INVITE_FOR_ONESELF = "CANNOT_INVITE_FOR_ONESELF";
        public static final String API_DEPRECATED = "API_DEPRECATED";

        public static final String NO_EXIST_THREAD = "NO_EXIST_THREAD";

        public static final String BABY_EXIST = "BABY_EXIST";
        public static final String HAS_NO_BORN_DATA  = "HAS_NO_BORN_DATA";

        // auth error
        public static final String INCORRECT_PASSWORD = "INCORRECT_PASSWORD";
        public static final String NOT_AVAILABLE_EMAIL = "NOT_AVAILABLE_EMAIL";
        public static final String INVALID_EMAIL_ACCOUNT = "INVALID_EMAIL_ACCOUNT";
        public static final String CANCELED_RELATION = "CANCELED_RELATION";
        public static final String PASSWORD_TRY_LIMIT = "PASSWORD_TRY_LIMIT";

        public static final String ALREADY_EXIST_ACCOUNT_FOR_VERIFICATION = "ALREADY_EXIST_ACCOUNT_FOR_VERIFICATION";
        public static final String NOT_PERMITTED = "NOT_PERMITTED";
        public static final String ALREADY_USED_EMAIL_ADDRESS_IN_OTHER_ACCOUNT = "ALREADY_USED_EMAIL_ADDRESS_IN_OTHER_ACCOUNT";

        public static final String UNABLE_TO_CHANGE_PASSWORD = "UNABLE_TO_CHANGE_PASSWORD";

        public static final String HAS_NO_EMAIL = "HAS_NO_EMAIL";
        public static final String INVALID_PARAMETER = "INVALID_PARAMETER";
        public static final String INVALID_REQUEST_HEADER = "INVALID_REQUEST_HEADER";

        public static final String CODE_TRY_LIMIT = "CODE_TRY_LIMIT";
        public static final String CODE_RETRY_WARNING = "CODE_RETRY_WARNING";
    }

    /**
     * Extra codes that refine a main error code. authErrorDialog passes the error's extra code to
     * BackendError.getErrorMessage along with the main code.
     */
    public static class ResponseErrorExtraCode {
        public static final String EXIST_IN_EMAIL_ACCOUNT = "EXIST_IN_EMAIL_ACCOUNT";
        public static final String EXIST_IN_SNS_NAVER_ACCOUNT = "EXIST_IN_SNS_NAVER_ACCOUNT";
        public static final String EXIST_IN_SNS_GOOGLE_ACCOUNT = "EXIST_IN_SNS_GOOGLE_ACCOUNT";
        public static final String EXIST_IN_SNS_FACEBOOK_ACCOUNT = "EXIST_IN_SNS_FACEBOOK_ACCOUNT";
        public static final String EXIST_IN_SNS_APPLE_ACCOUNT = "EXIST_IN_SNS_APPLE_ACCOUNT";
    }

    /**
     * httpUpload picks the multipart part from this value. Any value other than UPLOAD_TYPE_IMAGE
     * is sent as a database file.
     */
    public static final String UPLOAD_TYPE_IMAGE = "image";
    public static final String UPLOAD_TYPE_SQLITE = "legacy_db";

    /**
     * These select the upload endpoint in uploadLegacyDbFile. Any other string makes it return
     * without a request.
     */
    public static final String LEGACY_DB_TYPE_ACTIVITY = "activity";
    public static final String LEGACY_DB_TYPE_DIARY = "diary";

    /**
     * Returns null when no token is stored, or when init has not run, because getStringFromStore
     * returns null in that case.
     */
    public static String getAccessTokenFromStore() {
        String accessToken = getStringFromStore(PREF_KEY_ACCESS_TOKEN);
        return accessToken;
    }
    /**
     * Needs init first. putStringToStore only logs when the store is missing, but the timestamp
     * write on the next line uses sharedPreferences directly.
     */
    public static void putAccessTokenToStore(String accessToken) {
        putStringToStore(PREF_KEY_ACCESS_TOKEN, accessToken);
        // A separate edit stamps the time of every token write, including a token refreshed from
        // Set-Cookie in httpRequest. getAccessTokenUpdateTime reads it back.
        sharedPreferences.edit().putLong(PREF_KEY_ACCESS_TOKEN_UPDATED_TIME, System.currentTimeMillis()).apply();
    }
    /**
     * Removes only the token. The update time stays until clearAccessTokenUpdateTime is called.
     */
    public static void clearAccessTokenFromStore() {
        sharedPreferences.edit().remove(PREF_KEY_ACCESS_TOKEN).apply();
    }

    /**
     * Returns 0 when no token has been written since the key was last cleared.
     */
    public static long getAccessTokenUpdateTime() {
        long time = sharedPreferences.getLong(PREF_KEY_ACCESS_TOKEN_UPDATED_TIME, 0);
        return time;
    }

    public static void clearAccessTokenUpdateTime() {
        sharedPreferences.edit().remove(PREF_KEY_ACCESS_TOKEN_UPDATED_TIME).apply();
    }

    // one week in milliseconds
    static final long INTERVAL_MILLIS_FOR_FORCE_TOKEN_CHECK = 604800000;

    /**
     * Returns false before init, so a missing store reads the same as a missing key.
     */
    public static boolean containsKeyInStore(String key) {
        if (sharedPreferences != null && sharedPreferences.contains(key)) {
            return true;
        } else {
            return false;
        }
    }

    public static String getStringFromStore(String key) {
        String result = null;
        if (sharedPreferences != null) {
            result = sharedPreferences.getString(key, null);
        } else {
            Log.e(TAG, "getStringFromStore error!");
        }
        return result;
    }

    /**
     * An empty or null key is only logged. SharedPreferences treats a null value as removal of the
     * key.
     */
    public static void putStringToStore(String key, String value) {
        if (sharedPreferences != null && !TextUtils.isEmpty(key)) {
            sharedPreferences.edit().putString(key, value).apply();
        } else {
            Log.e(TAG, "setStringToStore error!");
        }
    }

    /**
     * Receives the error code the handler saw, or null when handleGeneralError got no error at
     * all.
     */
    public interface OnGeneralErrorCompleteListener {
        void handleErrorComplete(String error_code);
    }

    public static boolean handleGeneralError(Activity activity, BackendError error) {
        return handleGeneralError(activity, error, null);
    }
    /**
     * Returns true when it has already shown something to the user; then the caller should not
     * show its own message. A null error calls the listener with null and returns false. A known
     * code is logged to analytics first, and then one of the branches below runs.
     */
    public static boolean handleGeneralError(Activity activity, BackendError error, OnGeneralErrorCompleteListener listener) {
        if (error == null) {
            if (listener != null) {
                listener.handleErrorComplete(null);
            }
          return false;
        }

        String errorCode = error.getCode();

        // Skips analytics for empty codes and the literal "UNKNOWN_ERROR_CODE". Every other code
        // becomes an event named "API_ERROR_" plus the code, for example
        // "API_ERROR_EXPIRED_TOKEN".
        if (!TextUtils.isEmpty(errorCode) && !"UNKNOWN_ERROR_CODE".equals(errorCode)) {
            Bundle bundle = new Bundle();
            bundle.putString("error_code", errorCode);

            // For INVALID_TOKEN the event also records whether the stored token contains a comma.
            // This is added only when a non-empty token is stored.
            if (ResponseErrorCode.INVALID_TOKEN.equals(errorCode)) {
                String token = BackendApi.getAccessTokenFromStore();
                if (!TextUtils.isEmpty(token)) {
                    if (token.contains(",")) {
                        bundle.putString("token_has_comma", "true");
                    } else {
                        bundle.putString("token_has_comma", "false");
                    }
                }

            }

            // Uses the context saved by init rather than the activity.
            FirebaseAnalytics.getInstance(BackendApi.getContext()).logEvent("API_ERROR_" + errorCode, bundle);
        }

        // This branch returns without calling the listener, unlike every other branch that returns
        // true.
        if (ResponseErrorCode.CANCELED_RELATION.equals(errorCode)) {
            Util.showDeleteRelationConfirmActivity(activity);
            // handled error ! return true and return
            return true;
        }
        else if (ResponseErrorCode.APP_FAULT.equals(errorCode)
        || ResponseErrorCode.API_DEPRECATED.equals(errorCode)
        || ResponseErrorCode.NOT_PERMITTED.equals(errorCode)
        || ResponseErrorCode.INVALID_PARAMETER.equals(errorCode)
        || ResponseErrorCode.INVALID_REQUEST_HEADER.equals(errorCode)
        || ResponseErrorCode.ALREADY_EXIST_ACCOUNT.equals(errorCode)) {
            // not handled here. do on other listener
        }
        else if (ResponseErrorCode.EXPIRED_TOKEN.equals(errorCode) || ResponseErrorCode.INVALID_TOKEN.equals(errorCode)){
            // The listener is handed to the dialog helper rather than called here, so when it
            // fires depends on that helper.
            Util.showErrorDefaultDialog(activity, error.getCode(), error.getErrorMessage(activity), listener);
            return true;
        }
        else if (ResponseErrorCode.PERMISSION_ERROR.equals(errorCode)) {
            // As with the token errors, the listener goes to the dialog helper instead of being
            // called here.
            Util.showNeedSyncBabyDialog(activity, listener);
            return true;
        }
        else if (ResponseErrorCode.INCORRECT_PASSWORD.equals(errorCode)
        || ResponseErrorCode.NOT_AVAILABLE_EMAIL.equals(errorCode)
        || ResponseErrorCode.INVALID_EMAIL_ACCOUNT.equals(errorCode)
        || ResponseErrorCode.UNABLE_TO_CHANGE_PASSWORD.equals(errorCode)) {
            /*
             * show toast for here case.
             */
            Toast.makeText(activity, error.getErrorMessage(activity), Toast.LENGTH_LONG).show();

            // The toast branch calls the listener at once, right after showing the toast.
            if (listener != null) {
                listener.handleErrorComplete(errorCode);
            }
            return true;
        }

        // Reached by the six pass-through codes (APP_FAULT through ALREADY_EXIST_ACCOUNT) and by
        // any code not listed. The listener gets the code, and false tells the caller to show its
        // own message.
        if (listener != null) {
            listener.handleErrorComplete(errorCode);
        }

        return false;
    }


    /**
     * The error must not be null: on the unhandled path its code and extra code are read to build
     * the dialog message.
     */
    public static void authErrorDialog(Activity activity, BackendError error) {
        if (!handleGeneralError(activity, error)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setMessage(BackendError.getErrorMessage(activity, error.getCode(), error.getExtra_code()));
            builder.show();
        }
    }
    /**
     * Shows the extra code in the message by default.
     */
    public static void defaultCheckErrorDialog(Activity activity, BackendError error) {
        defaultCheckErrorDialog(activity, error, true);
    }
    /**
     * Same flow as authErrorDialog, but the message comes from the error's own getErrorMessage
     * with the showExtraCode flag. The error must not be null.
     */
    public static void defaultCheckErrorDialog(Activity activity, BackendError error, boolean showExtraCode) {
        if(!handleGeneralError(activity, error)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setMessage(error.getErrorMessage(activity, showExtraCode));
            builder.show();
        }
    }


    /**
     * The toast is built with the context saved by init, not the activity. The activity is used
     * only to resolve the message text.
     */
    public static void defaultCheckErrorAndToast(Activity activity, BackendError error) {
        if (!handleGeneralError(activity, error)) {
            Toast.makeText(sContext, error.getErrorMessage(activity), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns false when there is no active network, or when the active one is not connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null &&
                activeNetwork.isConnected());
    }

    /**
     * Header values sent with each backend request. appVersionCode, udid and lang keep their
     * placeholder defaults until init overwrites them.
     */
    private static class AndroidPlatform {
        public static String name = "android";
        public static String version = Build.VERSION.RELEASE;
        public static String sdkVersion = Integer.toString(Build.VERSION.SDK_INT);
        public static String appVersionCode = "-1";
        public static String udid = "-1";
        public static String lang = "unknown";
        public static String userAgent = "Android " + Build.MODEL;
        /**
         * Because Accept-Encoding is set by hand, each request method checks Content-Encoding
         * itself and wraps the stream in GZIPInputStream when it is "gzip".
         */
        public static String acceptEncoding = "gzip";
    };

    // for error of REST API and network
    public enum ClientError {
        /**
         * httpRequest puts these codes into HttpResult.errorCode. toString joins code and message,
         * for example "-10: Network is not available.".
         */
        OK(0, "OK."),
        UNKNOWN_ERROR(-1, "Unknown Error."),
        NETWORK_DISCONNECTED(-10, "Network is not available."),
        NETWORK_IO_ERROR(-11, "Error while using network."),
        HTTP_RESPONSE_ERROR(-12, "HTTP Response Error.");

        private final int code;
        private final String message;

        ClientError(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return code + ": " + message;
        }
    }

    // reports tokens parsed from Set-Cookie that are null or contain a comma
    static void addInvalidTokenEventTracking(String token, String cookieString, String startPoint, String end_point) {
        // Auth, validation, password-mail, count and notification endpoints are matched by
        // substring and return early, so they never log a token event.
        if (end_point != null) {
            if (end_point.contains("https://backend.example/v1/auth/validation/email")
                || end_point.contains("/auth/signin/")
                || end_point.contains("/auth/signup/")
                || end_point.contains("https://backend.example/v1/users/password/mail")) {
                return;
            }
            else if (end_point.contains("https://backend.example/ext/count/activity")
            || end_point.contains("https://s3-us-west-2.amazonaws.com/evvolin-notification/evvolin_notification.json")) {
                return;
            }
        }

        // httpRequest calls this after every HTTP 200, so a response with no matching Set-Cookie
        // cookie also arrives here with a null token. It is logged unless the endpoint was skipped
        // above.
        if (token == null) {
            Bundle bundle = new Bundle();
            bundle.putString("api", startPoint);
            bundle.putString("end_point", end_point);
            bundle.putString("reason", "null");
            // The raw cookie string is stored with a leading space. The event name embeds the full
            // endpoint path and the reason, for example "WrongToken_<path>_by_null".
            bundle.putString("cookie_string", " " + cookieString);
            String eventName = "WrongToken_" + end_point + "_by_" + bundle.getString("reason");
            FirebaseAnalytics.getInstance(BackendApi.getContext()).logEvent(eventName, bundle);
        }
        else if (token.contains(",")) {
            // A token containing a comma is reported with reason "comma". Its bundle has the same
            // fields as the null case.
            Bundle bundle = new Bundle();
            bundle.putString("api", startPoint);
            bundle.putString("end_point", end_point);
            bundle.putString("reason", "comma");
            bundle.putString("cookie_string", " " + cookieString);
            String eventName = "WrongToken_" + end_point + "_by_" + bundle.getString("reason");
            FirebaseAnalytics.getInstance(BackendApi.getContext()).logEvent(eventName, bundle);
        }
    }

    /**
     * Must run before any store access, request or task in this class. It saves the context
     * statically, opens the private "evvolin_pref" store, fills the platform header values and
     * then initialises each sync and data manager with the same context.
     */
    public static void init(@NonNull Context context) {
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        sContext = context;

        try
        {
            // If the package lookup fails, appVersionCode keeps "-1" and the bt-app-ver header
            // sends that value.
            AndroidPlatform.appVersionCode = Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        // Locale.toString gives forms such as "en_US". This string becomes the bt-lang header.
        AndroidPlatform.lang = context.getResources().getConfiguration().locale.toString();
        AndroidPlatform.udid = Util.getDeviceUUID(context);

        // The managers are initialised after the store and context are set, so their init code can
        // use getContext and getSharedPreferences.
        StatusCheckManager.init(context);
        BabyListManager.init(context);
        ActivityRecordSyncManager.init(context);
        BabyApiManager.init(context);
        DiaryRecordSyncManager.init(context);
        VaccineRecordSyncManager.init(context);
        QuickNoteRecordSyncManager.init(context);

        /**
         * Init UserSyncManager(Middle Sync Manager) and AccountSyncManager(Heavy Sync Manager)
         */
        UserSyncManager.init(context);
        AccountSyncManager.init(context);
    }

    public static void connectSsl() {
    }

    /**
     * True when the baby has a birthday or a due date. A null baby, or one with neither date,
     * returns false.
     */
    public static boolean isExistOldBaby(BabyProfile baby) {
        if(baby == null) {
            return false;
        }

        // If one date exists, it's automatically "Old Baby"
        String birthDay = baby.getBirthday();
        String dueDate = baby.getDue_date();

        // A baby with a due date but no birthday returns true. Only both dates null gives false.
        return !(birthDay == null && dueDate == null);

    }

    // next action codes for the force-login flow
    public static int getNextActionForceLogin(BabyProfile baby){
        // Returns 1 when isExistOldBaby is false, 5 when the baby was born, and 4 otherwise.
        if(!isExistOldBaby(baby)){
            return 1;
        }else{
            if(baby.isWas_born()){
                return 5;
            }else{
                return 4;
            }
        }
    }

    /**
     * Signs in, then lets fetchAvailableData load the profile data the sign-in status allows.
     * ForceLoginTask calls this from doInBackground.
     */
    public static BackendResult<SignInResult> forceLoginByEmail(String email, String password) {
        BackendResult<SignInResult> result = Auth.signInByEmail(email, password);
        return fetchAvailableData(result, email);
    }

    public static BackendResult<SignInResult> forceLoginByProvider(SignInProviderParams signInProviderParams) {
        BackendResult<SignInResult> result = Auth.signInByProvider(signInProviderParams);
        // The email from the provider parameters is cached when the sign-in status does not allow
        // profile loading.
        return fetchAvailableData(result, signInProviderParams.getEmail());
    }

    /**
     * A failed sign-in is returned as it is. Status "ok" loads the user profile and refreshes the
     * baby list. "has_no_baby" loads only the profile. Any other status, including null, skips the
     * network calls and puts the email into the cached user profile.
     */
    private static BackendResult<SignInResult> fetchAvailableData(BackendResult<SignInResult> result, String email){
        if(!result.isOk()) return result;

        boolean collectData = false;
        boolean needRefreshBabyList = false;

        String status = result.getData().getStatus();

        if("ok".equals(status)){
            collectData = true;
            needRefreshBabyList = true;
        }else if("has_no_baby".equals(status)){
            collectData = true;
        }

        if(collectData){
            BackendResult<UserProfileResult> userProfileBackendResult = User.getUserProfile();
            if(!userProfileBackendResult.isOk()){

                // If the profile fetch fails, the sign-in data is dropped and a new result carries
                // only the profile error.
                return makeLoginResultForForceLoginApi(userProfileBackendResult.getBackendError());
            } else {
                if(needRefreshBabyList){
                    BabyListManager.getInstance().refresh();
                }
            }
        }else{
            // When there is no cached profile, a blank one is created so the email can still be
            // cached.
            UserProfile userProfile = User.getCurrentUserFromCache();

            if(userProfile == null){
                userProfile = new UserProfile();
            }

            userProfile.setEmail(email);
            User.setCurrentUserToCache(userProfile);
        }
        return result;
    }

    /**
     * Wraps an error in an empty SignInResult result, so callers get the same type as a real
     * sign-in.
     */
    public static BackendResult<SignInResult> makeLoginResultForForceLoginApi(BackendError error){
        BackendResult<SignInResult> result = new BackendResult<>();
        result.setBackendError(error);

        return result;
    }

    public static Context getContext() {
        return sContext;
    }

    public static SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    /**
     * Clears the token, feedback info, board group, user, vaccine, notice, baby caches, downloaded
     * baby images, quick notes, vaccine records and widget cache every time, then resets units.
     * The four flags add status reset, activity and diary cache cleanup, alarm removal and shared
     * preference cleanup.
     */
    public static void deleteUserAndBabyDatas(Context context, boolean doNotificationAndSdcardCleanUp, boolean doLocalCacheClean,
                                              boolean needAlarmSchedule, boolean needSharedPreferenceCleanUp) {
        /**
         * When logout, clear status check manager
         */
        if (doNotificationAndSdcardCleanUp)
            StatusCheckManager.reset();

        // Only the token is removed here. Its update time stays in the store.
        BackendApi.clearAccessTokenFromStore();
        Feedback.clearFeedbackInfoFromStore();
        Board.clearGroupFromStore();

        /**
         * When logout, clear user profile and baby list
         */
        User.clear();
        Vaccine.clear();
        Notice.clear();
        BabyListManager.getInstance().clear();
        BabyApiManager.getInstance().clear();

        // Empties the baby image download directory. The boolean passed to Util.deleteAllFiles is
        // defined by that helper.
        File downloadDir = new File(ImageApi.getBabyImageDownloadDirectoryPath());
        Util.deleteAllFiles(downloadDir, false);

        /**
         * When logout, clear activity records sync manager, activity pattern manager and activity ranking local db
         */
        if(doLocalCacheClean) {
            // The activity and diary sync caches are cleared only when doLocalCacheClean is set.
            ActivityRecordSyncManager.getInstance().clearActivityAndPatternCacheData();

            // When logout, clear diary records sync manager
            DiaryRecordSyncManager.getInstance().clearDiaryData();
        }


        /**
         * When logout, clear quick note records sync manager and cached quick note data
         */
        QuickNoteRecordSyncManager.getInstance().clear();

        /**
         * When logout, clear vaccine records sync manager and cache date in vaccine list provider
         */
        VaccineRecordSyncManager.getInstance().clear();
        VaccineListProvider.getInstance(context).clear();

        if(needAlarmSchedule) {
            // when logout, clear alarm schedule
            Util.removeAllAlarm(context);
        }

        if(needSharedPreferenceCleanUp) {
            Util.removeSharedPreferences(context);
        }

        // when logout, clear widget cache data
        WidgetDataHelper.getInstance(context).clear();

        // Runs after all cleanup, so units go back to their defaults even when preferences are
        // kept.
        SettingsUtil.getInstance().initializeUnits();
    }

    public static String getDeviceToken() {
        return "test-device-token-string";
    }

    /**
     * GET is special-cased: httpRequest never writes a body for it and adds a no-cache header.
     */
    static final String POST = "POST";
    static final String PUT = "PUT";
    static final String GET = "GET";
    static final String DELETE = "DELETE";

    /**
     * isOK is false until a request returns HTTP 200. In httpRequest errorCode holds a ClientError
     * code, while the other request methods store the raw HTTP status. body holds the response
     * text, except in httpDownload, where it holds a file path or a server error code.
     */
    static class HttpResult {
        public boolean isOK = false;
        public String token = null;
        public String body = null;
        public int errorCode;
        public String errorMessage;

        public HttpResult() {
            errorCode = ClientError.OK.getCode();
            errorMessage = ClientError.OK.getMessage();
        }
    }

    // Sends a request with the stored token as cookie; on HTTP 200 the body is returned
    // and a token from "Set-Cookie" is stored unless the login id changed meanwhile.
    static HttpResult httpRequest(String path, String reqBody, String method) {

        // The crash log line drops the query string. "…/x?a=1" with GET is logged as "httpRequest
        // GET …/x".
        String str;
        String methodStr =  "httpRequest " + method + " " + path;
        String crashMsg;
        if (path.length() > 0 && path.contains("?")) {
            crashMsg =  "httpRequest " + method + " " + path.substring(0, path.indexOf("?"));
        } else {
            crashMsg =  "httpRequest " + method + " " + path;
        }

        Util.addLogForCrash(crashMsg);

        HttpResult result = new HttpResult();

        // The connectivity check runs only after init. Without a saved context the request is
        // attempted anyway.
        if (sContext != null && !isNetworkConnected(sContext)) {
            result.isOK = false;
            result.errorCode = ClientError.NETWORK_DISCONNECTED.getCode();
            result.errorMessage = ClientError.NETWORK_DISCONNECTED.getMessage();
            Log.e(TAG, "Error: " + ClientError.NETWORK_DISCONNECTED.toString());
            return result;
        }

        // Login id taken before the request, so a login change while the request runs can be
        // detected before a returned token is stored.
        String loginId = Auth.getLoginIdFromStore();
        str = "dummy " + System.currentTimeMillis();

        long t0 = System.currentTimeMillis();

        HttpURLConnection conn = null;
        try {
            URL url = new URL(path);

            // Both branches end as an HttpURLConnection. The https cast only confirms the
            // connection type.
            if (url.getProtocol().toLowerCase().equals("https")) {
                conn = (HttpsURLConnection) url.openConnection();
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            // Platform headers come from the values init filled in.
            conn.setRequestProperty("User-Agent", AndroidPlatform.userAgent);

            // to identify pf-ver for build releases
            conn.setRequestProperty("bt-pf", AndroidPlatform.name);
            conn.setRequestProperty("bt-pf-ver", AndroidPlatform.version);
            conn.setRequestProperty("bt-app-ver", AndroidPlatform.appVersionCode);
            conn.setRequestProperty("bt-udid", AndroidPlatform.udid);

            conn.setRequestProperty("bt-lang", AndroidPlatform.lang);

            conn.setRequestProperty("Accept-Encoding", AndroidPlatform.acceptEncoding);

            // Without a stored token, no Cookie header is sent.
            String token = BackendApi.getAccessTokenFromStore();
            if (token != null) {
                conn.setRequestProperty("Cookie", BackendApi.AUTH_COOKIE_EQ + token);
            }

            if (GET.equals(method)) {
                conn.addRequestProperty("Cache-Control", "no-cache");
            }

            conn.setDoInput(true);

            // 17 s to connect and 25 s per read. A timeout raises an IOException and is reported
            // as NETWORK_IO_ERROR.
            conn.setConnectTimeout(17000);
            conn.setReadTimeout(25000);
            conn.setRequestMethod(method);

            // setting request body
            if (!GET.equals(method) && reqBody != null) {
                // The body is written before getResponseCode, which sends the request. getBytes
                // uses the platform default charset.
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(reqBody.getBytes());
                os.flush();
                os.close();
            }

            int responseCode = conn.getResponseCode();
            // Only HTTP 200 counts as success. A 201 or 204 goes to the error branch with the
            // message "HttpResponseError: 201" or "HttpResponseError: 204".
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Util.addLogForCrash("OK for " + methodStr);

                result.isOK = true;
                result.errorCode = ClientError.OK.getCode();
                result.errorMessage = ClientError.OK.getMessage();

                // getHeaderField returns the last value when the server sends several Set-Cookie
                // headers, so only that one is checked for the token.
                String cookieString = conn.getHeaderField("Set-Cookie");

                InputStream ins;
                String tokenValue = null;
                String cookiePrefix = BackendApi.AUTH_COOKIE + "=";

                // The cookie must begin exactly with "token=". Any other cookie leaves tokenValue
                // null.
                if (cookieString != null && cookieString.startsWith(cookiePrefix)) {
                    // parse token value
                    String tokenString = cookieString.substring(cookiePrefix.length());
                    // For "token=abc123; Path=/; HttpOnly" the prefix is cut to give "abc123;
                    // Path=/; HttpOnly". The ';' is at index 6, so tokenValue is "abc123".
                    // Without a ';' the whole text after the prefix is the value.
                    int semiColonIndex = tokenString.indexOf(";");
                    if (semiColonIndex > -1) {
                        tokenValue = tokenString.substring(0, semiColonIndex);
                    } else {
                        tokenValue = tokenString;
                    }

                    // A bare "token=" gives an empty tokenString, so nothing is stored and the
                    // empty value goes to the tracking call.
                    if (tokenString.length() > 0) {
                        result.token = tokenValue;

                        String newShortId = Auth.getLoginIdFromStore();

                        // Storing is skipped only when both login ids are known and differ. If
                        // either is null, the new token is stored.
                        if (loginId != null && newShortId != null && !loginId.equals(newShortId)) {
                            // skip updating token because the login id changed during the request
                            Bundle bundle = new Bundle();
                            bundle.putString("userId", loginId + "->" + newShortId);
                            bundle.putString("end_point", path);
                            FirebaseAnalytics.getInstance(BackendApi.getContext()).logEvent("TokenChanged", bundle);
                        } else {
                            BackendApi.putAccessTokenToStore(tokenValue);
                        }
                    }
                }

                // Runs for every 200 response, with or without a cookie.
                addInvalidTokenEventTracking(tokenValue, cookieString, "httpRequest", path);

                // Reads the whole body into memory in 1024-byte chunks and decodes it with the
                // platform default charset.
                boolean isGzip = "gzip".equals(conn.getContentEncoding());
                if (isGzip) {
                    ins = new GZIPInputStream(conn.getInputStream());
                } else {
                    ins = conn.getInputStream();
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte buf[] = new byte[1024];
                int len;
                while ((len = ins.read(buf, 0, buf.length)) != -1) {
                    out.write(buf, 0, len);
                }

                buf = out.toByteArray();
                result.body = new String(buf);
            } else {
                // Non-200 answers leave body null. The status appears only in errorMessage.
                result.isOK = false;
                result.errorCode = ClientError.HTTP_RESPONSE_ERROR.getCode();
                result.errorMessage = "HttpResponseError: " + responseCode;

                Log.e(TAG, "HTTP NOT_OK! responseCode=" + responseCode);
                Util.addLogForCrash("NOT_OK for " + methodStr);
            }
        } catch (IOException ie) {
            // IOException covers timeouts, refused connections and malformed URLs, and all of them
            // become NETWORK_IO_ERROR. Any other exception becomes UNKNOWN_ERROR.
            Util.addLogForCrash("IOException for " + methodStr);

            result.isOK = false;
            result.errorCode = ClientError.NETWORK_IO_ERROR.getCode();
            result.errorMessage = ClientError.NETWORK_IO_ERROR.getMessage();

            Log.e(TAG, "IOException: " + ie);
        } catch (Exception e) {
            Util.addLogForCrash("Exception for " + methodStr);

            result.isOK = false;
            result.errorCode = ClientError.UNKNOWN_ERROR.getCode();
            result.errorMessage = ClientError.UNKNOWN_ERROR.getMessage();

            Log.e(TAG, "Exception: " + e);
        } finally {
            // The connection is released on every path, including after exceptions.
            if (conn != null) {
                conn.disconnect();
            }
        }

        t0 = System.currentTimeMillis() - t0;

        str = "httpRequest() time:" + t0;
        return result;
    }

    // Sends a request with the stored token as bearer authorization.
    static HttpResult httpRequestForNaver(String path, String reqBody, String method) {
        // Crash log lines for this method use the label "httpRequestForCommon". It skips the
        // connectivity check, the platform headers, the Cookie header and Set-Cookie handling.
        Util.addLogForCrash("httpRequestForCommon " + method);

        HttpResult result = new HttpResult();

        String str;
        str = "dummy " + System.currentTimeMillis();

        long t0 = System.currentTimeMillis();

        HttpURLConnection conn = null;
        try {
            URL url = new URL(path);

            if (url.getProtocol().toLowerCase().equals("https")) {
                conn = (HttpsURLConnection) url.openConnection();
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            // The token is sent as a bearer Authorization header instead of a cookie.
            conn.setRequestProperty("Authorization", "Bearer " + BackendApi.getAccessTokenFromStore());

            conn.setConnectTimeout(17000);
            conn.setReadTimeout(25000);
            conn.setRequestMethod(method);

            if (!GET.equals(method) && reqBody != null) {
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(reqBody.getBytes());
                os.flush();
                os.close();
            }

            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Util.addLogForCrash("OK for httpRequestForCommon " + method);

                result.isOK = true;
                result.errorCode = ClientError.OK.getCode();

                InputStream ins;
                boolean isGzip = "gzip".equals(conn.getContentEncoding());
                if (isGzip) {
                    ins = new GZIPInputStream(conn.getInputStream());
                } else {
                    ins = conn.getInputStream();
                }

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte buf[] = new byte[1024];
                int len;
                while ((len = ins.read(buf, 0, buf.length)) != -1) {
                    out.write(buf, 0, len);
                }

                buf = out.toByteArray();

                result.body = new String(buf);
            } else {
                // errorCode holds the raw HTTP status here, not a ClientError code.
                result.isOK = false;
                result.errorCode = responseCode;

                Log.e(TAG, "HTTP NOT_OK! responseCode=" + responseCode);
                Util.addLogForCrash("NOT_OK for httpRequestForCommon " + method);
            }
        } catch (Exception e) {
            Util.addLogForCrash("Exception for httpRequestForCommon " + method);

            result.isOK = false;
            // Every failure, including network errors, gets -1 and the exception's message.
            result.errorCode = -1;
            result.errorMessage = e.getMessage();

            Log.e(TAG, Log.getStackTraceString(e));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        t0 = System.currentTimeMillis() - t0;

        str = "time:" + t0;

        return result;
    }

    /**
     * Loads the whole file into memory before uploading, with the size cast to int. Missing and
     * unreadable files become FILE_NOT_FOUND and FILE_READ_ERROR results without a request being
     * sent.
     */
    public static BackendResult<Void> uploadLegacyDbFile(String type, File imageFile){
        if(!imageFile.exists()){
            BackendResult<Void> result = new BackendResult<>();
            result.setBackendError(new BackendError("FILE_NOT_FOUND", "Image file not found"));

            return result;
        }

        int size = (int) imageFile.length();

        byte[] bytes = new byte[size];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(imageFile));
            try {
                buf.read(bytes, 0, size);
            } finally {
                // The stream is closed in finally even when the read fails.
                buf.close();
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));

            BackendResult<Void> result = new BackendResult<>();
            result.setBackendError(new BackendError("FILE_READ_ERROR", "Cannot read file"));

            return result;
        }

        return uploadLegacyDbFile(type, bytes);
    }

    /**
     * An unknown type is only logged, and the result comes back with neither data nor an error
     * set.
     */
    public static BackendResult<Void> uploadLegacyDbFile(String type, byte[] file) {
        BackendResult<Void> backendResult = new BackendResult<>();
        String endpointUrl;
        if(LEGACY_DB_TYPE_ACTIVITY.equals(type)) {
            endpointUrl = UPLOAD_LEGACY_ACTIVITY_DB_ENDPOINT;
        } else if(LEGACY_DB_TYPE_DIARY.equals(type)) {
            endpointUrl = UPLOAD_LEGACY_DIARY_DB_ENDPOINT;
        } else {
            Log.e(TAG, "Unknown type: " + type);
            return backendResult;
        }

        // Sent as multipart with UPLOAD_TYPE_SQLITE, so httpUpload uses the database part.
        HttpResult res = httpUpload(endpointUrl, UPLOAD_TYPE_SQLITE, null, POST, file);

        if (res.isOK) {
            String bodyString = res.body;

            try {
                JSONObject bodyJsonObject = new JSONObject(bodyString);

                // Android's JSONObject.getString coerces a JSON boolean true to "true". A missing
                // key throws and is logged below.
                String result = bodyJsonObject.getString("result");
                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    backendResult.setOk(null);
                }else {
                    // Any other result value means the body carries an "error" object, which is
                    // parsed into the BackendError.
                    JSONObject errorObject = bodyJsonObject.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(errorObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            // Every transport failure, whatever its code, is reported as
            // ERROR_CODE_CLIENT_NETWORK_ERROR with the HttpResult message.
            Log.e(TAG,"httpRequest Failed! errorCode = " + res.errorCode + ": " + res.errorMessage);
            BackendError backendError = new BackendError(ERROR_CODE_CLIENT_NETWORK_ERROR, res.errorMessage);
            backendResult.setBackendError(backendError);
        }

        return backendResult;
    }

    /**
     * Sends the same platform headers and token cookie as httpRequest, but has no connectivity
     * check and does not read Set-Cookie. The bytes go into one multipart part whose name and file
     * name depend on uploadType.
     */
    static HttpResult httpUpload(String path, String uploadType, String media, String method, byte[] uploadBytes) {
        String methodStr =  "httpUpload " + method + " " + path;
        Util.addLogForCrash(methodStr);

        HttpResult result = new HttpResult();

        String str;
        str = "dummy " + System.currentTimeMillis();

        long t0 = System.currentTimeMillis();

        HttpURLConnection conn = null;
        try {
            URL url = new URL(path);

            if (url.getProtocol().toLowerCase().equals("https")) {
                conn = (HttpsURLConnection) url.openConnection();
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            conn.setRequestProperty("User-Agent", AndroidPlatform.userAgent);
            // to identify pf-ver for build releases
            conn.setRequestProperty("bt-pf", AndroidPlatform.name);
            conn.setRequestProperty("bt-pf-ver", AndroidPlatform.version);
            conn.setRequestProperty("bt-app-ver", AndroidPlatform.appVersionCode);
            conn.setRequestProperty("bt-udid", AndroidPlatform.udid);

            conn.setRequestProperty("bt-lang", AndroidPlatform.lang);
            conn.setRequestProperty("Accept-Encoding", AndroidPlatform.acceptEncoding);

            String token = BackendApi.getAccessTokenFromStore();
            if (token != null) {
                conn.setRequestProperty("Cookie", BackendApi.AUTH_COOKIE_EQ + token);
            }

            conn.setDoOutput(true);
            conn.setDoInput(true);

            conn.setConnectTimeout(17000);
            conn.setReadTimeout(25000);
            conn.setRequestMethod(method);

            SimpleMultipartEntity entity = new SimpleMultipartEntity();
            if(UPLOAD_TYPE_IMAGE.equals(uploadType)) {
                entity.addPart("data", "image.jpg", uploadBytes, "image/jpg");
            } else {
                entity.addPart("db", "evvolin.db", uploadBytes, "binary/octet-stream");
            }

            // The Content-Type value comes from the entity, so it matches the part layout the
            // entity writes. The length header is set from the entity's own length.
            conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
            conn.setRequestProperty("Content-length", "" + entity.getContentLength());

            OutputStream os = conn.getOutputStream();

            // The stream is closed even when writing fails. The request is only sent when
            // getResponseCode is called afterwards.
            try {
                entity.writeTo(os);
                os.flush();
            } finally {
                os.close();
            }

            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Util.addLogForCrash("OK for " + methodStr);

                result.isOK = true;
                result.errorCode = ClientError.OK.getCode();

                InputStream ins;
                boolean isGzip = "gzip".equals(conn.getContentEncoding());

                if (isGzip) {
                    ins = new GZIPInputStream(conn.getInputStream());
                } else {
                    ins = conn.getInputStream();
                }

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte buf[] = new byte[1024];
                int len;
                while ((len = ins.read(buf, 0, buf.length)) != -1) {
                    out.write(buf, 0, len);
                }

                buf = out.toByteArray();

                result.body = new String(buf);
            } else {
                result.isOK = false;
                // Raw HTTP status, as in httpRequestForNaver.
                result.errorCode = responseCode;

                Log.e(TAG, "HTTP NOT_OK! responseCode=" + responseCode);
                Util.addLogForCrash("NOT_OK for " + methodStr);
            }
        } catch (Exception e) {

            Util.addLogForCrash("Exception for " + methodStr);

            result.isOK = false;
            result.errorCode = -1;
            result.errorMessage = e.getMessage();

            Log.e(TAG, Log.getStackTraceString(e));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        t0 = System.currentTimeMillis() - t0;

        str = "time:" + t0;

        return result;
    }

    /**
     * A null body makes the download a GET.
     */
    static HttpResult httpDownload(String path, File destinationFile) {
        return httpDownload(path, null, destinationFile);
    }

    /**
     * A non-empty reqBody switches to POST with a UTF-8 body. On 200 the response is streamed to
     * destinationFile and body holds its absolute path. On other statuses body holds the
     * "Error-Code" header value, or "" when the header is absent.
     */
    static HttpResult httpDownload(String path, String reqBody, File destinationFile) {
        String methodStr =  "httpDownload " + path;
        Util.addLogForCrash(methodStr);

        HttpResult result = new HttpResult();

        String str;
        str = "dummy " + System.currentTimeMillis();

        long t0 = System.currentTimeMillis();

        HttpURLConnection conn = null;
        try {
            URL url = new URL(path);

            if (url.getProtocol().toLowerCase().equals("https")) {
                conn = (HttpsURLConnection) url.openConnection();
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            conn.setRequestProperty("User-Agent", AndroidPlatform.userAgent);

            // to identify pf-ver for build releases
            conn.setRequestProperty("bt-pf", AndroidPlatform.name);
            conn.setRequestProperty("bt-pf-ver", AndroidPlatform.version);
            conn.setRequestProperty("bt-app-ver", AndroidPlatform.appVersionCode);
            conn.setRequestProperty("bt-udid", AndroidPlatform.udid);

            conn.setRequestProperty("bt-lang", AndroidPlatform.lang);
            conn.setRequestProperty("Accept-Encoding", AndroidPlatform.acceptEncoding);

            String token = BackendApi.getAccessTokenFromStore();
            if (token != null) {
                conn.setRequestProperty("Cookie", BackendApi.AUTH_COOKIE_EQ + token);
            }

            conn.setDoInput(true);
            conn.setConnectTimeout(17000);
            conn.setReadTimeout(25000);

            if (!TextUtils.isEmpty(reqBody) )  {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(reqBody);

                writer.flush();
                writer.close();
                os.close();
            }
            else {
                conn.setRequestMethod("GET");
                conn.setDoOutput(false);
            }

            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Util.addLogForCrash("OK for " + methodStr);

                result.isOK = true;
                result.errorCode = ClientError.OK.getCode();

                long fileSizeInBytes = conn.getContentLength();
                str = "File size = " + fileSizeInBytes;

                InputStream input = null;
                boolean isGzip = "gzip".equals(conn.getContentEncoding());
                if (isGzip) {
                    input = new GZIPInputStream(conn.getInputStream());
                } else {
                    input = conn.getInputStream();
                }

                // Replaces any earlier file at the destination path before writing.
                if (destinationFile.exists()) {
                    destinationFile.delete();
                }
                destinationFile.createNewFile();
                OutputStream output = new FileOutputStream(destinationFile);
                try {

                byte[] data = new byte[1024];
                long total = 0;
                int count;

                while ((count = input.read(data)) != -1 ) {
                    total += count;
                    long postPercent = total * 100 / fileSizeInBytes;
                    str = postPercent + " % downloaded";

                    output.write(data, 0, count);
                }

                } finally {
                    // The file stream is closed in finally. The input stream is closed only after
                    // a successful copy.
                    output.close();
                }
                input.close();

                // body is set only if the file still exists after writing.
                if (destinationFile.exists()) {
                    result.body = destinationFile.getAbsolutePath();
                }
            } else {
                result.isOK = false;
                result.errorCode = responseCode;

                Log.e(TAG, "HTTP NOT_OK! responseCode=" + responseCode);
                Util.addLogForCrash("NOT_OK for " + methodStr);

                // Searches the header map for the exact key "Error-Code". The first value of the
                // last matching entry is used.
                Map<String, List<String>> map = conn.getHeaderFields();

                // the server reports the error code in the "Error-Code" header
                String errCode = "";
                for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                    if ("Error-Code".equals(entry.getKey())) {
                        errCode = entry.getValue().get(0);
                    }
                }

                result.body = errCode;
            }
        } catch (Exception e) {
            Util.addLogForCrash("Exception for " + methodStr);

            result.isOK = false;
            // Any exception, including a failed file write, gives -1 and the exception's message.
            result.errorCode = -1;
            result.errorMessage = e.getMessage();

            Log.e(TAG, Log.getStackTraceString(e));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        t0 = System.currentTimeMillis() - t0;

        str = "time:" + t0;

        return result;
    }

    /**
     * The cast selects the listener overload with no listener.
     */
    public static void runCheckLoginTask(Activity activity) {
        runCheckLoginTask(activity, (CheckLoginTask.OnTaskCompleted) null);
    }

    /**
     * AsyncTask must be created and executed on the main thread, so this helper must be called
     * from there.
     */
    public static void runCheckLoginTask(Activity activity, CheckLoginTask.OnTaskCompleted listener) {
        new CheckLoginTask(activity, listener).execute();
    }

    /**
     * Shows a progress dialog and runs six status checks in the background, in a fixed order:
     * convert, register, login, user profile, baby profile and disconnected baby. The first
     * failing check stores an intent, and onPostExecute starts it on the main thread.
     */
    public static class CheckLoginTask extends AsyncTask<Void, Void, Boolean> {
        private Activity activity;
        private OnTaskCompleted listener;
        private ProgressDialog dialog;

        boolean needToRunActivity = false;
        Intent runIntent = null;


        public CheckLoginTask(Activity activity) {
           this.activity = activity;
           this.dialog = new ProgressDialog(activity);
           this.listener = null;
        }

        public CheckLoginTask(Activity activity, OnTaskCompleted listener) {
            this(activity);
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage(activity.getString(R.string.doing_login));
            this.dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            StatusCheckManager manager = StatusCheckManager.getInstance();
            // Each early return gives false and sets runIntent, so only one activity is started
            // per run.
            if (manager.needConvert()) {
                // old data needs to be converted first
                needToRunActivity = true;
                runIntent = new Intent(activity, ModeChangeActivity.class);
                runIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (listener != null) {
                    // Called from doInBackground, so listeners run on the background thread, not
                    // the main thread.
                    listener.onModeChangeStarted();
                }
                return false;
            }

            else if (manager.needRegister()) {
                needToRunActivity = true;
                runIntent = new Intent(activity, LoginIntroActivity.class);
                runIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                return false;
            }

            else if (manager.needLogin(true)) {
                needToRunActivity = true;
                runIntent = new Intent(activity, LoginActivity.class);
                runIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                return false;
            }

            // If user profile is not ready, goto ProfileActivity
            if (manager.needUserProfile()) {
                boolean needUserProfile;

                // The profile is fetched and the check is repeated, so a profile loaded by this
                // call clears the need. A failed fetch counts as still needed.
                BackendResult<UserProfileResult> userProfileResult = User.getUserProfile();

                if (userProfileResult.isOk()) {
                    needUserProfile = manager.needUserProfile();
                }
                else {
                    Log.e(TAG, "getUserProfile() error while CheckLoginTask");
                    needUserProfile = true;
                }
                if (needUserProfile) {
                    needToRunActivity = true;
                    runIntent = new Intent(activity, ProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT).putExtra("extra_fragment_id", 0);
                    return false;
                }
                else if (listener != null) {
                    // Like onModeChangeStarted, this callback runs on the background thread.
                    listener.onUserProfileCompleted(userProfileResult);
                }

            }

            // If baby profile is not ready, goto ProfileActivity
            if (manager.needBabyProfile()) {
                // The baby list is refreshed first, and ProfileActivity is opened only if the
                // check still fails after the refresh.
                BabyListManager.getInstance().refresh();
                if (manager.needBabyProfile()) {
                    // If still no proper baby profile, goto ProfileActivity
                    needToRunActivity = true;
                    runIntent = new Intent(activity, ProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT).putExtra("extra_fragment_id", 1);
                    return false;
                }
                else if (listener != null) {
                    // Passes null instead of the refresh result.
                    listener.onBabyProfilesCompleted(null);
                }

            }

            if (manager.needShowDisconnectBaby()) {
                needToRunActivity = true;
                runIntent = new Intent(activity, ProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT).putExtra("extra_fragment_id", 8);
                return false;
            }

            // True only when all six checks pass. In that case no activity is started.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // If the activity is gone, the task returns before dismissing the dialog or starting
            // anything.
            if (!Util.isActivityAlive(activity)) {
                return;
            }

            if (dialog != null && dialog.isShowing())
                try {
                dialog.dismiss();
            }
            catch (Exception e) {
                Log.getStackTraceString(e);
            }

            // False is only logged, and the stored intent is still started below.
            if (!result) {
                Log.e(TAG, "CheckLoginTask return Error!");
            }

            if (needToRunActivity && runIntent != null) {
                this.activity.startActivity(runIntent);
            }

        }


        public interface OnTaskCompleted {
            void onBabyProfilesCompleted(BackendResult result);
            void onUserProfileCompleted(BackendResult result);
            void onModeChangeStarted();
        }
    }

    /**
     * shortId is passed as the email argument of forceLoginByEmail.
     */
    public static void runForceLoginTask(Activity activity, String shortId, String password,  ForceLoginTask.OnTaskCompleted listener){
        new ForceLoginTask(activity, listener).execute(shortId, password);
    }

    /**
     * The one-argument constructor leaves the listener null, so results are then dropped.
     */
    public static class ForceLoginTask extends AsyncTask<String, Void, BackendResult<SignInResult>> {
        private Activity activity;
        private OnTaskCompleted listener;
        private ProgressDialog dialog;

        public ForceLoginTask(Activity activity){
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            this.dialog = EvvoLinUtils.showCircleProgressDialog(this.activity);
        }

        @Override
        protected BackendResult<SignInResult> doInBackground(String... strings) {
            // Both the id and the password must be passed to execute.
            return forceLoginByEmail(strings[0], strings[1]);
        }

        @Override
        protected void onPostExecute(BackendResult<SignInResult> result) {
            if (!Util.isActivityAlive(activity)) {
                return;
            }

            if (dialog != null && dialog.isShowing())
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }

            // The listener gets both successful and failed results. Error display is left to it.
            if(this.listener != null){
                this.listener.onForceLoginComplete(result);
            }
        }

        public ForceLoginTask(Activity activity, OnTaskCompleted listener){
            this.activity = activity;
            this.listener = listener;
        }

        public interface OnTaskCompleted {
            void onForceLoginComplete(BackendResult<SignInResult> result);
        }
    }

    /**
     * The task passes params[0] to forceLoginByProvider, which takes SignInProviderParams.
     */
    public static void runForceLoginProviderTask(Activity activity, SignUpProviderParams params,  ForceLoginProviderTask.OnTaskCompleted listener){
        new ForceLoginProviderTask(activity, listener).execute(params);
    }

    public static class ForceLoginProviderTask extends AsyncTask<SignUpProviderParams, Void, BackendResult<SignInResult>> {
        private Activity activity;
        private OnTaskCompleted listener;
        private ProgressDialog dialog;

        public ForceLoginProviderTask(Activity activity){
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            this.dialog = EvvoLinUtils.showCircleProgressDialog(this.activity);
        }

        @Override
        protected BackendResult<SignInResult> doInBackground(SignUpProviderParams... params) {
            return forceLoginByProvider(params[0]);
        }

        @Override
        protected void onPostExecute(BackendResult<SignInResult> result) {
            if (!Util.isActivityAlive(activity)) {
                return;
            }

            if (dialog != null && dialog.isShowing())
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }

            // Only successful results reach the listener. Failures are shown through
            // defaultCheckErrorDialog.
            if(result.isOk()) {
                if(this.listener != null){
                    this.listener.onForceLoginComplete(result);
                }
            } else {
                BackendApi.defaultCheckErrorDialog(activity, result.getBackendError());
            }
        }

        public ForceLoginProviderTask(Activity activity, OnTaskCompleted listener){
            this.activity = activity;
            this.listener = listener;
        }

        public interface OnTaskCompleted {
            void onForceLoginComplete(BackendResult<SignInResult> result);
        }
    }


    /**
     * Refreshes the baby list behind a progress dialog. Success goes to the listener, and failure
     * goes through defaultCheckErrorAndToast.
     */
    public static class BabyListTask extends AsyncTask<String, Void, BackendResult<BabyProfileResult[]>> {
        private Activity activity;
        private OnTaskCompleted listener;
        private ProgressDialog dialog;

        public BabyListTask(Activity activity) {
            this.activity = activity;
            this.dialog = new ProgressDialog(activity);
        }

        public BabyListTask(Activity activity, OnTaskCompleted listener) {
            this(activity);
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage(this.activity.getString(R.string.doing_sync));
            this.dialog.show();
        }

        @Override
        protected BackendResult<BabyProfileResult[]> doInBackground(String... strings) {
            // Any strings given to execute are ignored.
            return BabyListManager.getInstance().refresh();
        }

        @Override
        protected void onPostExecute(BackendResult<BabyProfileResult[]> result) {
            if (!Util.isActivityAlive(activity)) {
                return;
            }

            if (dialog != null && dialog.isShowing())
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }

            if (result.isOk()) {
                if(listener != null){
                    listener.onBabySyncCompleted(result);
                }
            } else {
                BackendApi.defaultCheckErrorAndToast(activity, result.getBackendError());
            }
        }

        /**
         * Receives only successful refresh results.
         */
        public interface OnTaskCompleted {
            void onBabySyncCompleted(BackendResult result);
        }
    }
}
