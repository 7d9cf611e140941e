package obvetra.application.evvolin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Calendar;

import obvetra.application.evvolin.db.LastEventInfoHelper;

/**
 * Reads and writes the user settings. They live in the one preferences file SETTINGS_PREF, which
 * is also the file the settings screens (R.xml.settings, R.xml.settings_widget) write, so the keys
 * are the same strings. List preferences store their values as strings and switches as booleans
 * (true when unset, as on the settings screens).
 */
public class SettingsUtil {
    public static final String SETTINGS_PREF = "evvolin_settings";

    // keys of items without a string resource (the settings XML uses the same literals)
    private static final String KEY_STANDARD_VOLUME_UNIT_USED = "pref_key_standard_volume_unit_used";
    private static final String KEY_STANDARD_WEANING_UNIT_USED = "pref_key_standard_weaning_unit_used";
    private static final String KEY_STANDARD_TEMP_UNIT_USED = "pref_key_standard_temp_unit_used";
    private static final String KEY_USE_AUTO_SYNC = "pref_key_use_auto_sync";
    private static final String KEY_BIRTH_BASE_DAY = "pref_key_birth_base_day";
    private static final String KEY_ENABLE_TO_NOTIFY_HUNGRY_STATUS = "pref_key_enable_to_notify_hungry_status";
    private static final String KEY_NOTIFY_FULL_STATUS = "pref_key_notify_full_status";
    private static final String KEY_NOTIFY_NORMAL_FULL_STATUS = "pref_key_notify_normal_full_status";
    private static final String KEY_NOTIFY_HUNGRY_STATUS = "pref_key_notify_hungry_status";
    private static final String KEY_NOTIFY_VERY_HUNGRY_STATUS = "pref_key_notify_very_hungry_status";
    // birthday and due date of the local (pre-account) mode
    private static final String KEY_BIRTHDAY_MILLIS = "pref_key_birthday_millis";
    private static final String KEY_DUE_DATE_MILLIS = "pref_key_due_date_millis";

    private static final int DEFAULT_NIGHT_SLEEP_START = 20 * 60; // minutes of the day
    private static final int DEFAULT_NIGHT_SLEEP_END = 7 * 60;

    /** Widget font size steps 0..4; 2 is the layout's own size, each step 10 % more or less. */
    private static final int DEFAULT_WIDGET_FONT_SIZE_STEP = 2;

    private static SettingsUtil sInstance;

    private final Context mContext;
    private final SharedPreferences mPref;

    public static synchronized void initializeInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SettingsUtil(context.getApplicationContext());
        }
    }

    public static SettingsUtil getInstance() {
        return sInstance;
    }

    private SettingsUtil(Context context) {
        mContext = context;
        mPref = context.getSharedPreferences(SETTINGS_PREF, Context.MODE_PRIVATE);
    }

    private String key(int resId) {
        return mContext.getString(resId);
    }

    private int getIntFromString(String key, int defaultValue) {
        String value = mPref.getString(key, null);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    //////////////////////////////////
    // units
    //////////////////////////////////

    /** true: ml, false: fl oz. */
    public boolean getStandardVolumeUnitUsed() {
        return mPref.getBoolean(KEY_STANDARD_VOLUME_UNIT_USED, true);
    }

    /** true: weaning food by volume (ml or fl oz as the volume unit), false: by weight (g). */
    public boolean getStandardWeaningUnitUsed() {
        return mPref.getBoolean(KEY_STANDARD_WEANING_UNIT_USED, true);
    }

    /** true: °C, false: °F. */
    public boolean getStandardTempUnitUsed() {
        return mPref.getBoolean(KEY_STANDARD_TEMP_UNIT_USED, true);
    }

    /** Back to the standard units (after logout). */
    public void initializeUnits() {
        mPref.edit()
                .remove(KEY_STANDARD_VOLUME_UNIT_USED)
                .remove(KEY_STANDARD_WEANING_UNIT_USED)
                .remove(KEY_STANDARD_TEMP_UNIT_USED)
                .apply();
    }

    //////////////////////////////////
    // age
    //////////////////////////////////

    /** 1: the birth day is day 1, 0: the birth day is day 0. */
    public int getBirthBaseDayInt() {
        return getIntFromString(KEY_BIRTH_BASE_DAY, 1);
    }

    /**
     * Day of age as shown: days counts the birth day as 1 (EvvoLinUtils.daysBetween) and is moved
     * down by one when the birth day counts as day 0. Days before birth are unchanged.
     */
    public int getGrowthDayForUI(int days) {
        if (getBirthBaseDayInt() == 0 && days > 0) {
            return days - 1;
        }
        return days;
    }

    /** 0: calendar months, 1: 30-day months. */
    public int getTypeOfAgeExpressionInt() {
        return getIntFromString(key(R.string.pref_key_type_of_age_expression), 0);
    }

    public long getBirthdayMillis() {
        return mPref.getLong(KEY_BIRTHDAY_MILLIS, 0);
    }

    public boolean getBirthdayMillisSet() {
        return mPref.contains(KEY_BIRTHDAY_MILLIS);
    }

    public long getDueDateMillis() {
        return mPref.getLong(KEY_DUE_DATE_MILLIS, 0);
    }

    public boolean getDueDateMillisSet() {
        return mPref.contains(KEY_DUE_DATE_MILLIS);
    }

    //////////////////////////////////
    // sync
    //////////////////////////////////

    public boolean getAutoSyncAvailable() {
        return mPref.getBoolean(KEY_USE_AUTO_SYNC, true);
    }

    //////////////////////////////////
    // feeding interval and hunger notifications
    //////////////////////////////////

    /** Feeding interval in minutes; 0 or less means by age. */
    public int getWidgetIntervalInt() {
        return getIntFromString(key(R.string.pref_key_widget_interval), 0);
    }

    public boolean getHungerAlarmManualIntervalWithFeeding() {
        return mPref.getBoolean(key(R.string.pref_key_hunger_alarm_manual_interval_with_feeding), true);
    }

    /** 0: time counts from the feeding start, 1: from its end. */
    public int getWidgetFeedBaseInt() {
        return getIntFromString(key(R.string.pref_key_widget_feed_base), 0);
    }

    /** True when time counts from the feeding end. */
    public boolean getWidgetFeedBase() {
        return getWidgetFeedBaseInt() == 1;
    }

    public boolean getEnableToNotifyHungryStatus() {
        return mPref.getBoolean(KEY_ENABLE_TO_NOTIFY_HUNGRY_STATUS, true);
    }

    public boolean getNotifyFullStatusFromWidget() {
        return mPref.getBoolean(KEY_NOTIFY_FULL_STATUS, true);
    }

    public boolean getNotifyNormalFullStatus() {
        return mPref.getBoolean(KEY_NOTIFY_NORMAL_FULL_STATUS, true);
    }

    public boolean getNotifyHungryStatus() {
        return mPref.getBoolean(KEY_NOTIFY_HUNGRY_STATUS, true);
    }

    public boolean getNotifyVeryHungryStatus() {
        return mPref.getBoolean(KEY_NOTIFY_VERY_HUNGRY_STATUS, true);
    }

    /** One of NotificationHelper.NotifyType: 0 silent, 1 sound, 2 vibrate, 3 sound and vibrate. */
    public int getNotifyHungryAlarmTypeInt() {
        return getIntFromString(key(R.string.pref_key_notify_hungry_alarm_type), 3);
    }

    /**
     * False while hunger notifications are to stay quiet: the switch to notify also during night
     * sleep is off and the time of day lies in the night-sleep range.
     */
    public boolean isAvailableHungryAlarmTime() {
        if (mPref.getBoolean(key(R.string.pref_key_notify_hungry_show_night_sleep), true)) {
            return true;
        }
        Calendar now = Calendar.getInstance();
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int start = getThresholdOfNightSleepStart();
        int end = getThresholdOfNightSleepEnd();
        boolean inNight;
        if (start <= end) {
            inNight = (minutes >= start && minutes < end);
        } else {
            inNight = (minutes >= start || minutes < end);
        }
        return !inNight;
    }

    //////////////////////////////////
    // night sleep range (minutes of the day)
    //////////////////////////////////

    private int getThresholdOfNightSleepStart() {
        return mPref.getInt(key(R.string.pref_key_threshold_of_night_sleep_start_with_minute), DEFAULT_NIGHT_SLEEP_START);
    }

    private int getThresholdOfNightSleepEnd() {
        return mPref.getInt(key(R.string.pref_key_threshold_of_night_sleep_end_with_minute), DEFAULT_NIGHT_SLEEP_END);
    }

    public int getThresholdOfNightSleepStartHour() {
        return getThresholdOfNightSleepStart() / 60;
    }

    public int getThresholdOfNightSleepStartMinute() {
        return getThresholdOfNightSleepStart() % 60;
    }

    public int getThresholdOfNightSleepEndHour() {
        return getThresholdOfNightSleepEnd() / 60;
    }

    public int getThresholdOfNightSleepEndMinute() {
        return getThresholdOfNightSleepEnd() % 60;
    }

    public void setThresholdOfNightSleepStartFull(int hour, int minute) {
        mPref.edit().putInt(key(R.string.pref_key_threshold_of_night_sleep_start_with_minute), hour * 60 + minute).apply();
    }

    public void setThresholdOfNightSleepEndFull(int hour, int minute) {
        mPref.edit().putInt(key(R.string.pref_key_threshold_of_night_sleep_end_with_minute), hour * 60 + minute).apply();
    }

    //////////////////////////////////
    // widget
    //////////////////////////////////

    /** LastEventInfoHelper row types, stored as "1,2,3". */
    public int[] getLastInfoTypeForWidget() {
        String saved = mPref.getString(key(R.string.pref_key_last_info_type_for_widget), null);
        if (saved == null) {
            return new int[]{LastEventInfoHelper.FEED_TYPE_2, LastEventInfoHelper.FEED_AMOUNT,
                    LastEventInfoHelper.DIAPER, LastEventInfoHelper.SLEEP};
        }
        if (saved.length() == 0) {
            return new int[0];
        }
        String[] parts = saved.split(",");
        int[] types = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            types[i] = Integer.parseInt(parts[i]);
        }
        return types;
    }

    public void setLastInfoTypeForWidget(int[] types) {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < types.length; i++) {
            if (i > 0) value.append(',');
            value.append(types[i]);
        }
        mPref.edit().putString(key(R.string.pref_key_last_info_type_for_widget), value.toString()).apply();
    }

    /** Row of R.array.pref_widget_background: 0 light, 1 dark. */
    public int getWidgetBackgroundInt() {
        return getIntFromString(key(R.string.pref_key_widget_background), 0);
    }

    public void setWidgetBackground(String index) {
        mPref.edit().putString(key(R.string.pref_key_widget_background), index).apply();
    }

    /** Opacity of the widget background, 0..100. */
    public int getWidgetBgAlphaPercent() {
        return mPref.getInt(key(R.string.pref_key_widget_bg_alpha), 100);
    }

    public void setWidgetBgAlphaPercent(int percent) {
        mPref.edit().putInt(key(R.string.pref_key_widget_bg_alpha), percent).apply();
    }

    /** Font size step 0..4 as chosen in the font size dialog. */
    public int getWidgetFontTypeInt() {
        return getIntFromString(key(R.string.pref_key_widget_font_size_step), DEFAULT_WIDGET_FONT_SIZE_STEP);
    }

    /** Font size level as shown to the user, 1..5. */
    public int getWidgetFontType() {
        return getWidgetFontTypeInt() + 1;
    }

    public void setWidgetFontSize(String step) {
        mPref.edit().putString(key(R.string.pref_key_widget_font_size_step), step).apply();
    }

    /** A widget text size in px scaled by the font size step. */
    public float makeWidgetFontSize(Context context, float px) {
        return px * (1.0f + (getWidgetFontTypeInt() - DEFAULT_WIDGET_FONT_SIZE_STEP) * 0.1f);
    }

    public boolean getShowHungerStatusOnWidget() {
        return mPref.getBoolean(key(R.string.pref_key_widget_show_hunger_status), true);
    }
}
