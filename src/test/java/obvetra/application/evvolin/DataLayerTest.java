/*
 * Tests the local record store and the settings that steer it by writing DailyRecordItem rows
 * straight into the activity table and reading them back through StatInfo, the last-event queries,
 * the fullness period, the hunger alarms and the settings screen. Before each test fresh() resets
 * the helper singletons and the settings, and each test object has its own baby id, so rows from
 * other tests are not counted. Amounts are stored as entered with their unit and also converted to
 * the standard unit; expected totals are derived from OZ.
 */
package obvetra.application.evvolin;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.db.LastEventInfo;
import obvetra.application.evvolin.model.FullnessPeriod;
import obvetra.application.evvolin.widget.WidgetDataHelper;

import static android.text.format.DateUtils.MINUTE_IN_MILLIS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The local data layer: records saved in the activity table as read back by the day's totals, the
 * last-event queries, the fullness period and the hunger alarms; the settings screen as read by
 * SettingsUtil; the feeding reminder set on AlarmMain.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DataLayerTest {
    /**
     * Millilitres in one fluid ounce: 4 oz is about 118.29 ml, so 120 ml plus 4 oz totals 238.29,
     * shown as 238 ml.
     */
    private static final float OZ = 29.5735f;

    private Application mApp;
    private ActivityRecordDatabaseHelper mDb;
    /**
     * JUnit makes a new object for each test, so each test gets its own id from nanoTime; one test
     * replaces it with a real baby's id.
     */
    private String mBabyId = "baby" + System.nanoTime();

    @BeforeClass
    public static void server() {
        TestBackend.start();
    }

    /** The singletons of this area keep the context of the first test's application: start them anew. */
    @Before
    public void fresh() {
        // Clears the static instance fields by name, so the next getInstance builds new helpers
        // bound to this test's application.
        ReflectionHelpers.setStaticField(ActivityRecordDatabaseHelper.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WidgetDataHelper.class, "sInstance", null);
        mApp = RuntimeEnvironment.getApplication();
        TestBackend.freshSettings(mApp);
        // Taken after the reset; a reference taken earlier would still be the previous test's
        // helper.
        mDb = ActivityRecordDatabaseHelper.getInstance(mApp);
    }

    /**
     * Builds a record with both spent times and the amount twice, as entered with its unit and
     * converted to the standard volume unit by UnitUtils.
     */
    private DailyRecordItem record(String type, long millis, int spent, int spent2, float amount, String unit) {
        DailyRecordItem item = new DailyRecordItem(mBabyId, type, millis);
        item.setSpentTime(spent);
        item.setSpentTime2(spent2);
        item.setAmountWithUnit(amount, unit);
        item.setAmountStd(UnitUtils.getVolumeValueInStandardUnit(mApp, amount, unit));
        return item;
    }

    private void insert(DailyRecordItem item) {
        // A result of zero or less from insertItem fails the test at the insert itself.
        assertTrue(mDb.insertItem(item) > 0);
    }

    /**
     * Today's date at the given local time, with seconds and milliseconds zeroed so the millis
     * match across calls.
     */
    private static long todayAt(int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private StatInfo dayStat() {
        // Noon is used only to pick today; the helpers widen it to the day's start and end.
        long start = EvvoLinUtils.getStartMillisFromDayMillis(todayAt(12, 0));
        long end = EvvoLinUtils.getEndMillisFromDayMillis(todayAt(12, 0));
        StatInfo stat = new StatInfo(mApp);
        // The flag is set by hand before the cursor readers fill the totals.
        stat.isValid = true;
        Cursor c = mDb.getCursor(mBabyId, start, end);
        try {
            c.moveToFirst();
            stat.initStatInfoByCursor(c);
            // The first reader walks the cursor forward, so it is rewound before the sleep pass
            // reads the same rows within the day's range.
            c.moveToFirst();
            stat.initStatInfoByCursorForSleep(c, start, end, false, true);
        } finally {
            c.close();
        }
        return stat;
    }

    // stats (E): rows of the local table give the day's totals and the last events
    @Test
    public void savedRecordsGiveDayTotalsAndLastEvents() {
        DailyRecordItem breast = record("breast_feeding", todayAt(6, 0), 10, 15, 0, null);
        breast.setPosition("LTR");
        // Left and right spent times of 10 and 15 minutes are later read back as a total of 25.
        insert(breast);
        insert(record("dried_milk", todayAt(9, 0), 0, 0, 120, "ml"));
        insert(record("dried_milk", todayAt(11, 0), 0, 0, 4, "oz"));
        DailyRecordItem pee = record("diaper", todayAt(10, 0), 0, 0, 0, null);
        pee.setWaste("pee");
        insert(pee);
        DailyRecordItem both = record("diaper", todayAt(11, 30), 0, 0, 0, null);
        both.setWaste("both");
        insert(both);
        DailyRecordItem nap = record("sleep", todayAt(7, 0), 90, 0, 0, null);
        nap.setEndMillis(todayAt(8, 30));
        nap.setSleep("day");
        // The sleep's target date comes from the helper, so the nap is counted on the day the
        // helper assigns it.
        nap.setTargetDate(ActivityRecordDatabaseHelper.getTargetDateOfSleep(nap.getMillis(), 90, "day"));
        insert(nap);

        StatInfo stat = dayStat();
        assertEquals(10, stat.getData(StatInfo.TOTAL_LEFT_MOTHER_MILK_TIME), 0);
        assertEquals(15, stat.getData(StatInfo.TOTAL_RIGHT_MOTHER_MILK_TIME), 0);
        // Both bottles count, whatever unit each was saved in.
        assertEquals(2, stat.getData(StatInfo.TOTAL_DRY_MILK_COUNT), 0);
        assertEquals(120 + 4 * OZ, stat.getData(StatInfo.TOTAL_DRY_MILK_AMOUNT), 0.01);
        assertEquals("238" + mApp.getString(R.string.unit_ml), stat.getDataStringWithUnit(StatInfo.TOTAL_DRY_MILK_AMOUNT));
        assertEquals(2, stat.getData(StatInfo.TOTAL_DIAPER_SWAP_COUNT), 0);
        // The pee and the both diapers each count as urine, giving 2.
        assertEquals(2, stat.getData(StatInfo.URINE_SWAP), 0);
        assertEquals(90, stat.getData(StatInfo.TOTAL_DAY_SLEEP_TIME), 0);

        // The last feed is the 11:00 bottle, not the 6:00 breast feed, and its amount is returned
        // as saved, 4 oz, not converted.
        LastEventInfo feed = mDb.getLastFeedTime(mBabyId);
        assertEquals("dried_milk", feed.type);
        assertEquals(todayAt(11, 0), feed.millis);
        assertEquals(4, feed.amount, 0);
        assertEquals("oz", feed.amountUnit);
        assertEquals(25, mDb.getLastItemTime(mBabyId, "breast_feeding").spentTime);
        assertEquals("both", mDb.getLastWasteTime(mBabyId).type);
        assertEquals("day", mDb.getLastSleepTime(mBabyId).type);
        // The last item of any type is the 11:30 diaper.
        assertEquals(todayAt(11, 30), mDb.getLastItemTime(mBabyId).millis);
    }

    // J51, J52, J76: the last feed gives the fullness end, the hunger alarms and their notifications
    @Test
    public void savedFeedSchedulesHungerAlarms() {
        // A real baby is needed here, because the age in days is derived from its birth date.
        mBabyId = TestBackend.signUpWithBaby(30);
        int age = (int) EvvoLinUtils.getDaysFromBirth(mBabyId);
        long feedMillis = System.currentTimeMillis() - 30 * MINUTE_IN_MILLIS;
        insert(record("dried_milk", feedMillis, 0, 0, 200, "ml"));

        AlarmHungry.setHungryAlarms(mApp, mBabyId);

        // The fullness end is the feed time plus the formula interval for the baby's age.
        long full = feedMillis + EvvoLinUtils.getFeedIntervalForDryMilkByAge(age);
        assertEquals(full, WidgetDataHelper.getInstance(mApp).loadFromStore(mBabyId).getLastFeedFullMillis());
        long interval = EvvoLinUtils.getFeedIntervalByAge(age);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(3, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm hungry = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            int status = shadowOf(alarm.operation).getSavedIntent().getIntExtra("extra_hungry_status", 0);
            // Status 2 fires 0.67 of the general interval before full, status 3 fires 0.2 before,
            // others at full; with a 3-hour interval (10,800,000 ms) these are 7,236,000 ms and
            // 2,160,000 ms before full.
            double ratio = status == 2 ? 0.67 : status == 3 ? 0.2 : 0;
            assertEquals(full - (long) (interval * ratio), alarm.getTriggerAtMs());
            if (status == 3) {
                hungry = alarm;
            }
        }
        // Scheduling alone already shows the full status with the baby's name.
        assertEquals(mApp.getString(R.string.format_string_and_bracket_string,
                mApp.getString(R.string.hungry_status_full), "Baby"), onlyNotificationTitle());

        assertNotNull(hungry);
        // Firing the status 3 alarm turns the single notification to hungry; onlyNotificationTitle
        // requires exactly one, so the title is replaced, not added.
        alarms.fireAlarm(hungry);
        ShadowLooper.idleMainLooper();
        assertEquals(mApp.getString(R.string.format_string_and_bracket_string,
                mApp.getString(R.string.hungry_status_hungry), "Baby"), onlyNotificationTitle());
    }

    private String onlyNotificationTitle() {
        List<Notification> shown = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, shown.size());
        return String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    // J62: what the settings screens write is what SettingsUtil (and the units, time format) read
    @Test
    public void settingsScreenWritesWhatSettingsUtilReads() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();

        openScreen(activity, R.string.pref_key_screen_for_unit);
        current(activity).findPreference("pref_key_standard_volume_unit_used").performClick();
        // One tap on the switch turns the standard volume unit off, so the system volume unit
        // becomes oz.
        assertFalse(SettingsUtil.getInstance().getStandardVolumeUnitUsed());
        assertEquals(UnitUtils.UNIT_OZ, UnitUtils.getSystemVolumeUnit(mApp));
        // Converting 4 * OZ millilitres into the system unit gives 4 oz.
        assertEquals(4, UnitUtils.convertVolumeUnitValue(4 * OZ, "ml"), 0.001);
        // Back returns to the root screen; idling lets the fragment change finish before the next
        // lookup.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();

        openScreen(activity, R.string.pref_key_screen_for_age);
        current(activity).findPreference(mApp.getString(R.string.pref_key_time_expression_by_system)).performClick();
        current(activity).findPreference(mApp.getString(R.string.pref_key_time_expression_by_user_24h)).performClick();
        // Tapping the system-time switch and then the 24-hour switch leaves the 12-hour format in
        // use.
        assertFalse(Util.is24Format(mApp));
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();

        openScreen(activity, R.string.pref_key_screen_for_feed_status);
        pickListValue(activity, R.string.pref_key_widget_interval, "120");
        pickListValue(activity, R.string.pref_key_widget_feed_base, "1");
        pickListValue(activity, R.string.pref_key_notify_hungry_alarm_type, "2");
        // The list values are stored as strings and SettingsUtil reads the interval back as the
        // int 120.
        assertEquals(120, SettingsUtil.getInstance().getWidgetIntervalInt());
        assertTrue(SettingsUtil.getInstance().getWidgetFeedBase());
        // the hunger notifications now go to a channel that vibrates without sound
        NotificationChannel channel = ((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(NotificationHelper.getHungryChannelId());
        assertTrue(channel.shouldVibrate());
        assertEquals(null, channel.getSound());
        // The screen is taken through pause, stop and destroy at the end.
        controller.pause().stop().destroy();
    }

    private static PreferenceFragmentCompat current(SettingsActivity activity) {
        // The fragment in the container changes after openScreen, so it is looked up on every
        // call.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    private void openScreen(SettingsActivity activity, int keyResId) {
        // The key must belong to a nested PreferenceScreen, not a plain preference.
        Preference screen = current(activity).findPreference(mApp.getString(keyResId));
        assertTrue(screen instanceof PreferenceScreen);
        screen.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the list preference and the row with the value in its dialog. */
    private void pickListValue(SettingsActivity activity, int keyResId, String value) {
        ListPreference pref = current(activity).findPreference(mApp.getString(keyResId));
        pref.performClick();
        ShadowLooper.idleMainLooper();
        // The list dialog is found by the tag androidx.preference gives its dialog fragment.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
        ListView list = dialog.getListView();
        int index = pref.findIndexOfValue(value);
        // Position and id are both the value's index, as the dialog's list reads the chosen row
        // from them.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        ShadowLooper.idleMainLooper();
    }

    // rules: interval setting, feed base and recorded duration decide the fullness end; the night notice switch
    @Test
    public void hungerRulesFollowFeedSettings() {
        // Age is given directly; this test's baby id has no baby on the server, only local rows.
        int age = 31;
        long start = System.currentTimeMillis() - 60 * MINUTE_IN_MILLIS;
        // a 20-minute breast feeding recorded without its end time
        insert(record("breast_feeding", start, 20, 0, 0, null));
        // By default the fullness period runs one age interval from the feed's start.
        assertEquals(start + EvvoLinUtils.getFeedIntervalByAge(age), fullnessEnd(age));

        setting(R.string.pref_key_widget_feed_base, "1");
        // With feed base 1 it counts from the feed's end, start plus 20 minutes.
        assertEquals(start + 20 * MINUTE_IN_MILLIS + EvvoLinUtils.getFeedIntervalByAge(age), fullnessEnd(age));

        setting(R.string.pref_key_widget_interval, "120");
        // The interval setting of 120 minutes replaces the age interval: 20 plus 120 gives 140
        // minutes after start.
        assertEquals(start + 140 * MINUTE_IN_MILLIS, fullnessEnd(age));

        // a small bottle later on (a fifth of a feed, its 24 minutes are over): counted by amount it
        // changes nothing; with the fixed interval only its time counts
        long bottle = start + 30 * MINUTE_IN_MILLIS;
        insert(record("dried_milk", bottle, 0, 0, 17, "ml"));
        assertEquals(start + 140 * MINUTE_IN_MILLIS, fullnessEnd(age));
        mApp.getSharedPreferences(SettingsUtil.SETTINGS_PREF, 0).edit()
                .putBoolean(mApp.getString(R.string.pref_key_hunger_alarm_manual_interval_with_feeding), false).commit();
        // With the manual interval counted from the latest feed, only the bottle's time counts:
        // bottle plus 120 minutes.
        assertEquals(bottle + 120 * MINUTE_IN_MILLIS, fullnessEnd(age));

        // the night-sleep notice: on, hunger notifications also come during night sleep
        Calendar now = Calendar.getInstance();
        // Night sleep is set from one hour before the current hour to one hour after, so now falls
        // inside it; at 0:xx the modulo gives 23:00 to 1:00.
        SettingsUtil.getInstance().setThresholdOfNightSleepStartFull((now.get(Calendar.HOUR_OF_DAY) + 23) % 24, 0);
        SettingsUtil.getInstance().setThresholdOfNightSleepEndFull((now.get(Calendar.HOUR_OF_DAY) + 1) % 24, 0);
        assertTrue(SettingsUtil.getInstance().isAvailableHungryAlarmTime());
        mApp.getSharedPreferences(SettingsUtil.SETTINGS_PREF, 0).edit()
                .putBoolean(mApp.getString(R.string.pref_key_notify_hungry_show_night_sleep), false).commit();
        assertFalse(SettingsUtil.getInstance().isAvailableHungryAlarmTime());
    }

    private long fullnessEnd(int age) {
        // Computed anew on each call from the stored records and the settings as they are now.
        FullnessPeriod period = EvvoLinUtils.getFeedFullPeriodByAge(mApp, mBabyId, age);
        return period.getFullnessEndTime();
    }

    private void setting(int keyResId, String value) {
        // commit writes at once, so the next read in the test sees the value.
        mApp.getSharedPreferences(SettingsUtil.SETTINGS_PREF, 0).edit().putString(mApp.getString(keyResId), value).commit();
    }

    // rules: amounts are totalled in the unit of the settings, whatever unit they were saved in
    @Test
    public void savedAmountsAreTotalledInSettingsUnit() {
        DailyRecordItem pumping = record("pumping", todayAt(8, 0), 10, 10, 0, "ml");
        // The pumping amounts come from the left and right sides, 60 and 50 ml, giving 110 ml.
        pumping.setPosition("BL=R");
        pumping.setLeftAmount(60);
        pumping.setRightAmount(50);
        insert(pumping);
        insert(record("pumping", todayAt(9, 0), 15, 0, 1, "oz"));
        DailyRecordItem food = record("weaning", todayAt(10, 0), 0, 0, 50, "g");
        insert(food);
        insert(record("dried_milk", todayAt(11, 0), 0, 0, 120, "ml"));

        StatInfo stat = dayStat();
        // Adding the 1 oz pumping gives 110 + 29.57, about 139.57 ml.
        assertEquals(110 + OZ, stat.getData(StatInfo.TOTAL_MOTHER_MILK_PUMP_AMOUNT), 0.01);
        assertEquals(50, stat.getData(StatInfo.TOTAL_FOOD_AMOUNT), 0);

        // Both standard-unit switches are turned off, so totals are now given in fl oz.
        mApp.getSharedPreferences(SettingsUtil.SETTINGS_PREF, 0).edit()
                .putBoolean("pref_key_standard_volume_unit_used", false)
                .putBoolean("pref_key_standard_weaning_unit_used", false).commit();
        stat = dayStat();
        // 120 ml is about 4.058 fl oz, shown with one decimal as 4.1.
        assertEquals(120 / OZ, stat.getData(StatInfo.TOTAL_DRY_MILK_AMOUNT), 0.001);
        assertEquals("4.1" + mApp.getString(R.string.unit_fl_oz), stat.getDataStringWithUnit(StatInfo.TOTAL_DRY_MILK_AMOUNT));
        // The ml pumping is converted, 110 / OZ, about 3.72, and the oz pumping is added as saved:
        // about 4.72.
        assertEquals(110 / OZ + 1, stat.getData(StatInfo.TOTAL_MOTHER_MILK_PUMP_AMOUNT), 0.001);
        // Food keeps its gram amount and unit after the switch.
        assertEquals("50g", stat.getDataStringWithUnit(StatInfo.TOTAL_FOOD_AMOUNT));
    }

    // J48: the reminder set on AlarmMain is scheduled and posts its notification when it fires
    @Test
    public void feedingReminderPostsNotification() {
        long wanted = System.currentTimeMillis() + 90 * MINUTE_IN_MILLIS;
        Intent intent = new Intent(mApp, AlarmMain.class).putExtra("extra_key_recommended_time", wanted);
        AlarmMain screen = Robolectric.buildActivity(AlarmMain.class, intent).setup().get();
        screen.findViewById(R.id.SetDateTime).performClick();
        // Setting the reminder closes the screen.
        assertTrue(screen.isFinishing());

        // The trigger is rounded down to a whole minute: 10:31:45.300 becomes 10:31:00.000.
        long minute = wanted - wanted % MINUTE_IN_MILLIS;
        assertEquals(minute, Alarm.readTriggerTime(mApp));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(minute, alarm.getTriggerAtMs());

        // Firing the alarm posts the reminder notification and clears the stored trigger time to
        // 0.
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        Notification shown = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(30011);
        assertNotNull(shown);
        assertEquals(mApp.getString(R.string.alarm_notification_title), String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(0, Alarm.readTriggerTime(mApp));
    }
}
