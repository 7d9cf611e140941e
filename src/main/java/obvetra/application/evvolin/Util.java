package obvetra.application.evvolin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import evvolin.imagepicker.utils.ImageUtils;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.widget.EvvoLinWidget;

/**
 * Static helpers shared by the screens: toasts and dialogs, folders, formats, alarms and logging.
 */
public class Util {
    private static final String TAG = "Util";

    private static final String EVVOLIN_DIR_NAME = "EvvoLin";
    private static final String PREF_DEVICE = "evvolin_device";
    private static final String PREF_KEY_DEVICE_UUID = "device_uuid";

    /** Extra of ProfileActivity: 0 user profile, 1 baby profile, 8 removed-relation notice. */
    private static final String EXTRA_FRAGMENT_ID = "extra_fragment_id";
    private static final int FRAGMENT_ID_USER_PROFILE = 0;
    private static final int FRAGMENT_ID_BABY_PROFILE = 1;
    private static final int FRAGMENT_ID_DELETED_RELATION = 8;

    /** Preference files cleared by removeSharedPreferences; "evvolin_pref" (login) is kept. */
    private static final String[] REMOVABLE_PREFS = {SettingsUtil.SETTINGS_PREF, "BabiTimePref",
            "evvolin_pref_local", "evvolin_growth_pref", "evvolin_pattern_pref", AlarmMain.PREF, AlarmVaccine.PREF};

    private static Toast sToast;

    //////////////////////////////////
    // activity state, toasts, dialogs
    //////////////////////////////////

    public static boolean isActivityAlive(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        return !activity.isDestroyed();
    }

    public static void showToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    /** One toast at a time: a new one replaces the one still showing. */
    public static void showToast(Context context, String message, int duration) {
        if (sToast != null) {
            sToast.cancel();
        }
        sToast = Toast.makeText(context.getApplicationContext(), message, duration);
        sToast.show();
    }

    public static void cancelToast(Context context) {
        if (sToast != null) {
            sToast.cancel();
            sToast = null;
        }
    }

    /** "Sync failed." with the message (e.g. an error code) on the next line. */
    public static String getStringFailedToSyncWithMessage(Context context, String message) {
        String text = context.getString(R.string.failed_to_sync);
        if (message != null && message.trim().length() > 0) {
            text += "\n" + message.trim();
        }
        return text;
    }

    public static void showFailedToSyncToastWithMessage(Context context, String message) {
        showToast(context, getStringFailedToSyncWithMessage(context, message), Toast.LENGTH_LONG);
    }

    private static void showMessageDialog(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /** Shows the error; the listener is told when the dialog goes away. */
    public static void showErrorDefaultDialog(Activity activity, String code, String message,
                                              BackendApi.OnGeneralErrorCompleteListener listener) {
        showErrorDialog(activity, R.string.error, message, code, listener);
    }

    /** Asks to sync the baby information after a permission error. */
    public static void showNeedSyncBabyDialog(Activity activity, BackendApi.OnGeneralErrorCompleteListener listener) {
        showErrorDialog(activity, R.string.notification, activity.getString(R.string.sync_baby_info_or_check_permission),
                BackendApi.ResponseErrorCode.PERMISSION_ERROR, listener);
    }

    private static void showErrorDialog(Activity activity, int titleResId, String message, final String code,
                                        final BackendApi.OnGeneralErrorCompleteListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(titleResId)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (listener != null) {
                    listener.handleErrorComplete(code);
                }
            }
        });
        dialog.show();
    }

    private static void showProfileActivity(Activity activity, int fragmentId) {
        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_ID, fragmentId);
        activity.startActivity(intent);
    }

    /** Opens the notice that a caregiver relation was removed. */
    public static void showDeleteRelationConfirmActivity(Activity activity) {
        showProfileActivity(activity, FRAGMENT_ID_DELETED_RELATION);
    }

    public static void showBabyProfileActivity(Activity activity) {
        showProfileActivity(activity, FRAGMENT_ID_BABY_PROFILE);
    }

    public static void showUserProfileActivity(Activity activity) {
        showProfileActivity(activity, FRAGMENT_ID_USER_PROFILE);
    }

    public static void showAppInfoDialog(Activity activity) {
        showMessageDialog(activity, activity.getString(R.string.app_name),
                activity.getString(R.string.app_info_message, BuildConfig.VERSION_NAME));
    }

    public static void showOpensourceDialog(Activity activity) {
        showMessageDialog(activity, activity.getString(R.string.opensource_title),
                activity.getString(R.string.opensource_message));
    }

    public static void showCclDialog(Activity activity) {
        showMessageDialog(activity, activity.getString(R.string.ccl_title), activity.getString(R.string.ccl_message));
    }

    public static void showChangeLogForce(Activity activity) {
        showMessageDialog(activity, activity.getString(R.string.change_log_title, BuildConfig.VERSION_NAME),
                activity.getString(R.string.change_log_message));
    }

    public static void showTermsDialog(Activity activity) {
        showMessageDialog(activity, activity.getString(R.string.terms_title), activity.getString(R.string.terms_message));
    }

    public static void showPrivatePolicyDialog(Activity activity) {
        showMessageDialog(activity, activity.getString(R.string.private_policy_title),
                activity.getString(R.string.private_policy_message));
    }

    /**
     * Resets every setting to its default, after asking when needConfirm. The screen is recreated
     * so it shows the defaults.
     */
    public static void showResetPreferencesDialog(final Activity activity, boolean needConfirm) {
        if (!needConfirm) {
            resetPreferences(activity);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.reset_preferences_title)
                .setMessage(R.string.reset_preferences_message)
                .setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetPreferences(activity);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private static void resetPreferences(Activity activity) {
        activity.getSharedPreferences(SettingsUtil.SETTINGS_PREF, Context.MODE_PRIVATE).edit().clear().commit();
        refreshWidgetImmediately(activity);
        showToast(activity, activity.getString(R.string.reset_preferences_done));
        activity.recreate();
    }

    public static void sendEmailIntent(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.developer_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME);
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(activity, activity.getString(R.string.no_activity_found_error));
        }
    }

    /** Keeps the screen on while the setting is on. */
    public static void setFlagFromKeepScreenOn(Activity activity) {
        SharedPreferences pref = activity.getSharedPreferences(SettingsUtil.SETTINGS_PREF, Context.MODE_PRIVATE);
        if (pref.getBoolean(activity.getString(R.string.pref_key_keep_screen_on), true)) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** True when the cached user has the admin role. */
    public static boolean isAdmin() {
        UserProfile user = User.getCurrentUserFromCache();
        if (user == null || user.getRoles() == null) {
            return false;
        }
        for (Long role : user.getRoles()) {
            if (role != null && role == User.ROLE_ID_FOR_ADMIN) {
                return true;
            }
        }
        return false;
    }

    //////////////////////////////////
    // locale and formats
    //////////////////////////////////

    /** The time format of the settings: the system's, or the user's 24-hour choice. */
    public static boolean is24Format(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SettingsUtil.SETTINGS_PREF, Context.MODE_PRIVATE);
        if (pref.getBoolean(context.getString(R.string.pref_key_time_expression_by_system), true)) {
            return DateFormat.is24HourFormat(context);
        }
        return pref.getBoolean(context.getString(R.string.pref_key_time_expression_by_user_24h), true);
    }

    public static boolean isKoreanUser(Context context) {
        return Locale.KOREAN.getLanguage().equals(Locale.getDefault().getLanguage());
    }

    public static boolean isChineseUser(Context context) {
        return Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage());
    }

    public static String getDefaultTimezoneId() {
        return TimeZone.getDefault().getID();
    }

    /** Reads a number written in the default locale ("36,5" in German); 0 when it is not one. */
    public static float parseFloatByLocale(String text) {
        try {
            return NumberFormat.getInstance(Locale.getDefault()).parse(text).floatValue();
        } catch (ParseException e) {
            return 0f;
        }
    }

    /** "120 ml"; whole amounts without decimals. */
    public static String getStringOfAmount(float amount, String unit) {
        return UnitUtils.getStandardValueString(amount) + " " + (unit != null ? unit : "");
    }

    //////////////////////////////////
    // colours and sizes
    //////////////////////////////////

    public static boolean isDarkTheme(Context context) {
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /** The colour with its brightness lowered by factor (0.1 = 10 % darker). */
    public static int getColorDarker(int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= (1f - factor);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /** The colour with the given opacity (0..1). */
    public static int getColorWithAlpha(float alpha, int color) {
        return Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static float dpToPx(Context context, int dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int getStatusBarHeight(Resources resources) {
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return (resourceId > 0) ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    //////////////////////////////////
    // files and folders
    //////////////////////////////////

    private static String makeDir(File dir) {
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** The app's public folder on external storage (created when missing). */
    public static String getEvvoLinDir() {
        return makeDir(new File(Environment.getExternalStorageDirectory(), EVVOLIN_DIR_NAME));
    }

    /** A sub folder of the app's folder in its external files directory (created when missing). */
    public static String getEvvoLinAppDir(Context context, String subDir) {
        return makeDir(new File(context.getExternalFilesDir(null), subDir));
    }

    /** A sub folder of the app's private files directory (created when missing). */
    public static String getAppDir(Context context, String subDir) {
        return makeDir(new File(context.getFilesDir(), subDir));
    }

    /** The app's folder in the public Pictures folder. */
    public static String getSaveToGalleryDir(boolean create) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), EVVOLIN_DIR_NAME);
        if (create) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /** Folder for files handed to other apps through the FileProvider. */
    public static String getShareDir() {
        return makeDir(new File(getEvvoLinDir(), "Share"));
    }

    /** Deletes everything inside dir, and dir too when deleteDirItself. */
    public static void deleteAllFiles(File dir, boolean deleteDirItself) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteAllFiles(file, true);
                } else {
                    file.delete();
                }
            }
        }
        if (deleteDirItself) {
            dir.delete();
        }
    }

    /** The file path behind a file or media content Uri, or null. */
    public static String getPathFromUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The largest power of two that keeps the decoded image at least reqWidth x reqHeight. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        return ImageUtils.calculateInSampleSize(options, reqWidth, reqHeight);
    }

    /** Android 5.0/5.1 date pickers crash in some themes; they get a plain dialog theme there. */
    public static Context getSafeContextForDatePicker(Activity activity) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            return new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog);
        }
        return activity;
    }

    //////////////////////////////////
    // system
    //////////////////////////////////

    /** A random id made once per installation. */
    public static synchronized String getDeviceUUID(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_DEVICE, Context.MODE_PRIVATE);
        String uuid = pref.getString(PREF_KEY_DEVICE_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            pref.edit().putString(PREF_KEY_DEVICE_UUID, uuid).apply();
        }
        return uuid;
    }

    /**
     * An exact alarm that also fires in doze. Where exact alarms are not allowed (Android 12+
     * without the permission) an inexact one is set.
     */
    public static void setExactAndAllowWhileIdleWithoutAppKill(AlarmManager alarmManager, int type, long triggerAtMillis,
                                                               PendingIntent operation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(type, triggerAtMillis, operation);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
        } else {
            alarmManager.setExact(type, triggerAtMillis, operation);
        }
    }

    /** Cancels the vaccine alarms, the feeding reminder and the hunger alarms of every baby. */
    public static void removeAllAlarm(Context context) {
        AlarmVaccine.removeAllAlarmFromShared(context);
        new Alarm().cancelAlarm(context);
        Alarm.removeTriggerTime(context);
        ArrayList<BabyListItem> babies = BabyListManager.getInstance().getBabyListItems();
        if (babies != null) {
            for (BabyListItem baby : babies) {
                AlarmHungry.cancelAllAlarm(context, baby.getBabyId());
            }
        }
    }

    /** Clears the settings and the screens' saved states; the login store is kept. */
    public static void removeSharedPreferences(Context context) {
        for (String name : REMOVABLE_PREFS) {
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
        }
    }

    /** Redraws every home-screen widget now. */
    public static void refreshWidgetImmediately(Context context) {
        Intent intent = new Intent(context, EvvoLinWidget.class);
        intent.setAction(EvvoLinWidget.ACTION_RELOAD);
        context.sendBroadcast(intent);
    }

    //////////////////////////////////
    // logging (no analytics service in this build: events go to the log)
    //////////////////////////////////

    public static void addLogForCrash(String message) {
        Log.d(TAG, message);
    }

    public static void addExceptionLogForCrash(Exception e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }

    public static void sendGAEvent(String category, String action, String label) {
        Log.d(TAG, "event: " + category + " / " + action + " / " + label);
    }

    public static void sendGAScreenName(Application application, String screenName) {
        Log.d(TAG, "screen: " + screenName);
    }
}
