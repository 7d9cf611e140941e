/*
 * Fetches one app notice description from a remote JSON file and decides whether this device
 * should show it. getNotice does the GET, records the check time in shared preferences and maps
 * the body onto NoticeItem with Gson, whose field names match the JSON keys.
 * needToShowNoticeDialog filters the item by the Android flag, the stored notice id, the time
 * window and the app's build range. putNoticeIdToStore records an id that later suppresses that
 * notice, shouldWaitForIntervalToCheckNotice reports whether 30 minutes have passed since the last
 * recorded check, and clear removes both stored values.
 */
package obvetra.application.evvolin.backend.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import org.json.JSONObject;

public class Notice {
    private static final String TAG = "Notice";

    static final String API_NOTICE_BASE_URL =
            BackendApi.host("https://s3-us-west-2.amazonaws.com/app-notification/app_notification.json");

    private static final String PREF_SAVED_NOTICE_ID = "pref_notice_message_id";
    private static final String PREF_KEY_LAST_NOTICE_CHECK_TIME = "LastNoticeCheckTime";

    /**
     * 30 minutes in milliseconds: 30 * 60 * 1000 = 1,800,000.
     */
    private static final long CHECK_INTERVAL_MILLIS = 30 * 60 * 1000L;

    /**
     * An in-memory copy of the stored notice id, filled lazily by getSavedNoticeId and kept in
     * step by putNoticeIdToStore and clear.
     */
    private static String sSavedNoticeId = null;

    // Debug trace; intentionally produces no output.
    private static void LOG(String message) {
    }

    /**
     * The field names follow the JSON key spelling because Gson maps keys to fields by name; the
     * explicit constructor is for building items in code.
     */
    public static class NoticeItem {
        public final String message_id;
        public final boolean for_android;
        public final int android_build_min;
        public final int android_build_max;
        /**
         * The period bounds are in seconds and may be fractional; the getters below multiply them
         * by 1000 to get epoch milliseconds.
         */
        public final double android_period_timestamp_start;
        public final double android_period_timestamp_end;

        public final String android_title_ko;
        public final String android_message_ko;
        public final String android_target_url_ko;
        public final String android_title_en;
        public final String android_message_en;
        public final String android_target_url_en;

        public NoticeItem(String messageId, boolean forAndroid, int buildMin, int buildMax,
                          double periodStart, double periodEnd,
                          String titleKo, String messageKo, String targetUrlKo,
                          String titleEn, String messageEn, String targetUrlEn) {
            message_id = messageId;
            for_android = forAndroid;
            android_build_min = buildMin;
            android_build_max = buildMax;
            android_period_timestamp_start = periodStart;
            android_period_timestamp_end = periodEnd;
            android_title_ko = titleKo;
            android_message_ko = messageKo;
            android_target_url_ko = targetUrlKo;
            android_title_en = titleEn;
            android_message_en = messageEn;
            android_target_url_en = targetUrlEn;
        }

        public long getNoticeStartMillis() {
            // The cast happens before the multiplication, so fractional seconds are dropped first:
            // 12.9 gives 12000, not 12900.
            return (long) android_period_timestamp_start * 1000;
        }

        public long getNoticeEndMillis() {
            return (long) android_period_timestamp_end * 1000;
        }

        /**
         * The checks run in order and the first failing one returns false: a notice not for
         * Android, an id equal to the stored id, a current time outside [start, end] inclusive,
         * then an app versionCode outside [android_build_min, android_build_max] inclusive. With
         * min 100 and max 120, versionCode 120 passes and 121 does not.
         */
        public boolean needToShowNoticeDialog(@NonNull Context context) {
            if (!for_android) {
                return false;
            }
            String savedNoticeId = getSavedNoticeId();
            // message_id is the receiver of equals here, so a stored id of null simply never
            // matches.
            if (message_id.equals(savedNoticeId)) {
                return false;
            }
            long now = System.currentTimeMillis();
            if (now < getNoticeStartMillis() || now > getNoticeEndMillis()) {
                return false;
            }
            try {
                int appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                return appVersionCode >= android_build_min && appVersionCode <= android_build_max;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, Log.getStackTraceString(e));
                return false;
            }
        }
    }

    // This method should not be used on main thread
    public static BackendResult<NoticeItem> getNotice() {
        BackendResult<NoticeItem> result = new BackendResult<>();

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(API_NOTICE_BASE_URL, null, "GET");
        // The check time is saved before the response is examined, so a failed fetch also restarts
        // the 30-minute wait.
        saveLastCheckTime(System.currentTimeMillis());
        if (httpResult.isOK) {
            final String response = httpResult.body;
            LOG("BackendApi.httpRequest response = " + response);
            try {
                // Parsing into a JSONObject first rejects a body that is not a JSON object before
                // Gson reads it, and the catch reports that as ERROR_CODE_RCV_DATA_NOT_INVALID.
                final JSONObject responseJson = new JSONObject(response);
                NoticeItem noticeItem = new Gson().fromJson(responseJson.toString(), NoticeItem.class);
                result.setOk(noticeItem);
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                Log.e(TAG, "httpRequest json fail");
                result.setBackendError(new BackendError("ERROR_CODE_RCV_DATA_NOT_INVALID", "ERROR_CODE_RCV_DATA_NOT_INVALID"));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": "+httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return result;
    }

    private static String getSavedNoticeId() {
        // Preferences are read only while the cache is null or empty; once the cache holds an id,
        // later calls return it without touching preferences.
        if (TextUtils.isEmpty(sSavedNoticeId)) {
            String savedNoticeId = BackendApi.getSharedPreferences().getString(PREF_SAVED_NOTICE_ID, null);
            sSavedNoticeId = savedNoticeId;
        }
        return sSavedNoticeId;
    }

    public static void putNoticeIdToStore(@NonNull NoticeItem noticeItem) {
        LOG("putNoticeIdToStore() : " + noticeItem.message_id);
        sSavedNoticeId = noticeItem.message_id;
        // apply() writes to storage asynchronously, but the static cache is set at once, so
        // needToShowNoticeDialog sees the new id immediately in this process.
        BackendApi.getSharedPreferences().edit().putString(PREF_SAVED_NOTICE_ID, noticeItem.message_id).apply();
    }

    public static void saveLastCheckTime(long lastCheckTime) {
        LOG("saveLastCheckTime("+lastCheckTime+")");
        BackendApi.getSharedPreferences().edit().putLong(PREF_KEY_LAST_NOTICE_CHECK_TIME, lastCheckTime).apply();
    }

    private static long getSavedLastCheckTime() {
        return BackendApi.getSharedPreferences().getLong(PREF_KEY_LAST_NOTICE_CHECK_TIME, 0L);
    }

    public static boolean shouldWaitForIntervalToCheckNotice() {
        final long lastCheckTime = getSavedLastCheckTime();
        // True while at most CHECK_INTERVAL_MILLIS have passed since the last check. When no time
        // is stored it reads 0, so the elapsed time is far above 30 minutes, the result is false
        // and a check is due.
        return System.currentTimeMillis() - lastCheckTime <= CHECK_INTERVAL_MILLIS;
    }

    public static void clear() {
        sSavedNoticeId = null;
        SharedPreferences sharedPreferences = BackendApi.getSharedPreferences();
        // The two keys are removed in two separate edits, each applied on its own.
        sharedPreferences.edit().remove(PREF_SAVED_NOTICE_ID).apply();
        sharedPreferences.edit().remove(PREF_KEY_LAST_NOTICE_CHECK_TIME).apply();
    }
}
