/*
 * Robolectric tests that drive the settings screens, the 2x2 home-screen widget, the feeding
 * reminder, the hunger notifications and the purchase screens against a backend started once per
 * class. Before each test, the shared fields receive the application and the id of a freshly
 * signed-up baby. The helpers set up the state the assertions need: they write feed rows into the
 * local table, bind a widget under WIDGET_ID and pick its baby, open SettingsActivity at a chosen
 * screen, tap preference rows and dialogs, and deliver alarms that the shadow AlarmManager holds.
 * The widget is checked through the view that ShadowAppWidgetManager renders for WIDGET_ID. The
 * tests fetch that view again after each change instead of keeping the old reference.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.widget.EvvoLinWidget;
import obvetra.application.evvolin.widget.EvvoLinWidget_2x2;
import obvetra.application.evvolin.iab_util.product.RemoveAdProduct;
import obvetra.application.evvolin.iab_util.product.UnlockCaregiverProduct;
import obvetra.application.evvolin.widget.WidgetConfigurationActivity;
import obvetra.application.evvolin.widget.WidgetDataRefreshService;

import static obvetra.application.evvolin.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings, the home-screen widget, the feeding reminder, the hunger alarm and the purchase
 * screens, each driven through the app's own screens, receivers and alarms.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsWidgetAlarmTest {
    /**
     * The id under which placeWidget binds the widget, sends it to the configure screen and later
     * reads it back; the configure and delete intents must carry this same id.
     */
    private static final int WIDGET_ID = 7;
    /**
     * One minute in milliseconds, as a long, so that an int count multiplied by it is computed in
     * long arithmetic.
     */
    private static final long MINUTE = 60000L;

    /**
     * Set in signUp before every test and used as the context for shadows, system services and
     * string resources.
     */
    private Application mApp;
    /**
     * The baby that signUpWithBaby returns. The widget configure list, the record table and the
     * intent extras are all checked against this id.
     */
    private String mBabyId;

    @BeforeClass
    public static void server() {
        TestBackend.start();
    }

    @Before
    public void signUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Grants the notification permission on the shadow application before any test code posts,
        // so the notification counts reflect what the app posts.
        shadowOf(mApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Runs before the sign-up so that the account and baby are created on top of the settings
        // this call leaves.
        TestBackend.freshSettings(mApp);
        mBabyId = TestBackend.signUpWithBaby(30);
    }

    /**
     * A feed that started 65 minutes ago (1 h 5 min) must show as "1h" on the first row and as "
     * 120" with the ml unit on the second. The leading space is part of the expected text. The 120
     * ml is the whole daily total.
     */
    @Test
    public void placedWidgetShowsLastFeedAndHungerStatus() {
        addFeed(65, 120);
        View widget = placeWidget();

        assertEquals("Baby", text(widget, R.id.tvBabyName));
        assertEquals(mApp.getString(R.string.dry_milk), text(widget, R.id.tv1stTitle));
        assertTrue(text(widget, R.id.tv1stDelay), text(widget, R.id.tv1stDelay).contains("1h"));
        assertEquals(" 120", text(widget, R.id.tv2ndDelay));
        assertEquals(mApp.getString(R.string.unit_ml), text(widget, R.id.tv2ndAdd));
        assertEquals(mApp.getString(R.string.hungry_status_normal_full), text(widget, R.id.tvHungryText));
        assertEquals("120ml", text(widget, R.id.tvTotalAmountOfToday));
    }

    /**
     * The main screen saves a second feed of 80 ml through the editor's result. The widget must
     * then show 80 as the latest amount and 120 + 80 = 200 ml as the total for today.
     */
    @Test
    public void feedSavedOnMainScreenShowsOnWidget() {
        addFeed(65, 120);
        placeWidget();
        ActivityController<EvvoLin> main = Robolectric.buildActivity(EvvoLin.class).setup();
        ShadowLooper.idleMainLooper();
        // Tapping the quick button starts the editor for a result. The shadow records that start
        // instead of opening the editor.
        TestBackend.quickButton(main.get(), R.string.dry_milk).performClick();
        // the editor hands back an 80 ml feed, which the main screen saves
        Intent toEditor = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // The same "DailyRecordItem" extra key is used both to read the item sent to the editor
        // and to return the edited item.
        DailyRecordItem feed = (DailyRecordItem) toEditor.getSerializableExtra("DailyRecordItem");
        // The amount is set in both forms, with its unit and as a standard value, in the same way
        // as addFeed.
        feed.setAmountWithUnit(80, "ml");
        feed.setAmountStd(80);
        shadowOf(main.get()).receiveResult(toEditor, android.app.Activity.RESULT_OK,
                new Intent().putExtra("DailyRecordItem", feed));
        // The widget is read only after the main screen is paused and the main looper has run its
        // queued work.
        main.pause();
        ShadowLooper.idleMainLooper();

        View widget = widgets().getViewFor(WIDGET_ID);
        assertEquals(" 80", text(widget, R.id.tv2ndDelay));
        assertEquals("200ml", text(widget, R.id.tvTotalAmountOfToday));
    }

    /**
     * Chooses the 30-minute interval and switches the volume unit, then redraws through the
     * widget's own alarm. The same 65-minute-old feed then reads as very hungry and is shown in fl
     * oz.
     */
    @Test
    public void settingsChangeUnitAndIntervalOnWidget() {
        addFeed(65, 120);
        placeWidget();

        ActivityController<SettingsActivity> feed = openSettings(R.string.pref_key_screen_for_feed_status);
        clickPreference(feed.get(), mApp.getString(R.string.pref_key_widget_interval));
        chooseInDialog(1); // 30 min
        // Each settings screen is taken through pause, stop and destroy before the next one opens
        // or before any assertion runs.
        feed.pause().stop().destroy();
        ActivityController<SettingsActivity> unit = openSettings(R.string.pref_key_screen_for_unit);
        // This preference is tapped by its literal key, where most other keys come from string
        // resources.
        clickPreference(unit.get(), "pref_key_standard_volume_unit_used");
        unit.pause().stop().destroy();

        // the widget's minute tick redraws it
        fireAlarm(EvvoLinWidget_2x2.class.getName());
        View widget = widgets().getViewFor(WIDGET_ID);
        assertEquals(mApp.getString(R.string.unit_fl_oz), text(widget, R.id.tv2ndAdd));
        assertEquals(" 4", text(widget, R.id.tv2ndDelay)); // 120 ml = 4.06 fl oz
        assertEquals(mApp.getString(R.string.hungry_status_very_hungry), text(widget, R.id.tvHungryText));

        // reset brings the defaults back and redraws the widget
        ActivityController<SettingsActivity> help = openSettings(R.string.pref_key_screen_for_help);
        clickPreference(help.get(), mApp.getString(R.string.pref_key_reset_pref));
        // Confirms the dialog that tapping the reset row opens. The assertion runs after
        // pressPositive has idled the looper.
        pressPositive();
        assertEquals(mApp.getString(R.string.unit_ml), text(widgets().getViewFor(WIDGET_ID), R.id.tv2ndAdd));
    }

    /**
     * Checks the three tap targets on the widget: the body opens the main screen for this baby,
     * the gear opens widget settings, and reload starts the refresh service.
     */
    @Test
    public void widgetTapsOpenAppAndSettingsAndReload() throws Exception {
        addFeed(65, 120);
        View widget = placeWidget();

        // performClick on the rendered widget view fires the pending intent that the widget
        // attached to this view id, and the shadow application records the start.
        widget.findViewById(R.id.ID_LAYOUT).performClick();
        Intent app = shadowOf(mApp).getNextStartedActivity();
        assertEquals(EvvoLin.class.getName(), app.getComponent().getClassName());
        assertEquals(mBabyId, app.getStringExtra(EvvoLinWidget.EXTRA_KEY_SELECTED_BABY_ID));

        widget.findViewById(R.id.ID_SETTING_LAYOUT).performClick();
        assertEquals(SettingsWidgetActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        widget.findViewById(R.id.ID_RELOAD_LAYOUT).performClick();
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(WidgetDataRefreshService.class.getName(), service.getComponent().getClassName());
        // The refresh service receives the baby id under the "BabyName" extra key.
        assertEquals(mBabyId, service.getStringExtra("BabyName"));
        // Robolectric only records a started service, so the test builds the service from the
        // recorded intent and runs onStartCommand with flags 0 and startId 1.
        Robolectric.buildService(WidgetDataRefreshService.class, service).create().startCommand(0, 1);
        final View shown = widgets().getViewFor(WIDGET_ID);
        // Right after start, the widget shows the loading title in its visible error layout. The
        // test then polls until that layout is GONE.
        assertEquals(mApp.getString(R.string.loading___), text(shown, R.id.tvErrorTitle));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.lyErrorMessage).getVisibility());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return widgets().getViewFor(WIDGET_ID).findViewById(R.id.lyErrorMessage).getVisibility() == View.GONE;
            }
        });
        // the refresh uploaded the unsent record
        assertEquals(0, ActivityRecordDatabaseHelper.getInstance(mApp).getDirtyItems(mBabyId).size());
    }

    /**
     * Deletes the bound baby on the server and refreshes the list, so the widget's saved baby no
     * longer exists. The next minute tick must show the re-register message, and a tap must open
     * the configure screen with its help flag.
     */
    @Test
    public void widgetOfRemovedBabyAsksToBeAddedAgain() {
        View widget = placeWidget();
        assertTrue(Baby.deleteBabyProfile(mBabyId).isOk());
        assertTrue(BabyListManager.getInstance().refresh().isOk());
        assertNull(BabyListManager.getInstance().getCurrentBabyId());

        fireAlarm(EvvoLinWidget_2x2.class.getName());
        widget = widgets().getViewFor(WIDGET_ID);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.lyErrorMessage).getVisibility());
        assertEquals(mApp.getString(R.string.need_to_register_widget_again), text(widget, R.id.tvErrorSubtitle));
        widget.findViewById(R.id.ID_LAYOUT).performClick();
        Intent help = shadowOf(mApp).getNextStartedActivity();
        assertEquals(WidgetConfigurationActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getBooleanExtra("show_widget_error_help", false));

        // Sends the delete broadcast straight to a new provider instance, and the saved baby id
        // for WIDGET_ID must then be cleared.
        new EvvoLinWidget_2x2().onReceive(mApp, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(mApp, EvvoLinWidget_2x2.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID));
        assertNull(WidgetConfigurationActivity.getBabyIdForThisWidget(mApp, WIDGET_ID));
    }

    /**
     * The configure screen is already built before the baby list is refreshed, and row 0 must
     * still resolve to the signed-up baby.
     */
    @Test
    public void widgetBabyChosenAfterTheBabyListIsRefreshed() {
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(mApp, WidgetConfigurationActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID);
        WidgetConfigurationActivity config = Robolectric.buildActivity(WidgetConfigurationActivity.class, configure)
                .setup().get();
        // a sync replaces the baby list while the screen is open
        assertTrue(BabyListManager.getInstance().refresh().isOk());
        shadowOf((ListView) config.findViewById(R.id.lvWidgetBabies)).performItemClick(0);
        assertEquals(mBabyId, WidgetConfigurationActivity.getBabyIdForThisWidget(mApp, WIDGET_ID));
    }

    /**
     * Turns off the hunger status, unchecks one row in the multi-choice list and sets the
     * background alpha. It checks each effect on the redrawn widget.
     */
    @Test
    public void widgetSettingsHideHungerStatusAndRows() {
        addFeed(65, 120);
        placeWidget();
        // visible() attaches the window so the preference list can be laid out before
        // clickPreference measures it.
        SettingsWidgetActivity screen = Robolectric.buildActivity(SettingsWidgetActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();

        clickPreference(screen, mApp.getString(R.string.pref_key_widget_show_hunger_status));
        clickPreference(screen, mApp.getString(R.string.pref_key_last_info_type_for_widget));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 3 of the multi-choice list is the sleep row, and unchecking it must hide layout4th
        // on the widget.
        shadowOf(dialog.getListView()).performItemClick(3); // uncheck sleep
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        clickPreference(screen, mApp.getString(R.string.pref_key_widget_bg_alpha));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(50);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        View widget = widgets().getViewFor(WIDGET_ID);
        assertEquals(127, ((ImageView) widget.findViewById(R.id.ivBackground)).getImageAlpha());
        // The hunger text becomes INVISIBLE, not GONE, when its switch is off.
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.tvHungryText).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.layout4th).getVisibility());
    }

    /**
     * Each call to alarmScreenTimePicker builds a new AlarmMain, so the picker shows the time
     * format saved when that screen was created.
     */
    @Test
    public void timeFormatSettingChangesTimePickers() {
        ActivityController<SettingsActivity> age = openSettings(R.string.pref_key_screen_for_age);
        clickPreference(age.get(), mApp.getString(R.string.pref_key_time_expression_by_system));
        age.pause().stop().destroy();
        assertTrue(alarmScreenTimePicker().is24HourView());

        age = openSettings(R.string.pref_key_screen_for_age);
        clickPreference(age.get(), mApp.getString(R.string.pref_key_time_expression_by_user_24h));
        age.pause().stop().destroy();
        assertFalse(alarmScreenTimePicker().is24HourView());
    }

    /**
     * The night-sleep range runs from the start of the current hour to minute 59 of the next hour,
     * so the current time falls inside it. With the minute zeroed, this holds even if the test
     * crosses into the next hour while it runs.
     */
    @Test
    public void hungerNotificationQuietDuringNightSleepOnlyWhenAsked() {
        addFeed(80, 120);
        // Only the hour is used, with the minute set to 0, so both the value passed to the picker
        // and the formatted summary are exact.
        java.util.Calendar start = java.util.Calendar.getInstance();
        start.set(java.util.Calendar.MINUTE, 0);
        int hour = start.get(java.util.Calendar.HOUR_OF_DAY);
        ActivityController<SettingsActivity> sleep = openSettings(R.string.pref_key_screen_for_sleep);
        String startKey = mApp.getString(R.string.pref_key_threshold_of_night_sleep_start_with_minute);
        setNightTime(sleep.get(), startKey, hour, 0);
        // The modulo wraps 23 to 0, so an end time near midnight stays a valid hour.
        setNightTime(sleep.get(), mApp.getString(R.string.pref_key_threshold_of_night_sleep_end_with_minute), (hour + 1) % 24, 59);
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) sleep.get().getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        // The summary is formatted with the same pattern the app chooses: "HH:mm" when
        // Util.is24Format is true, otherwise "a hh:mm", in the default locale.
        assertEquals(new java.text.SimpleDateFormat(Util.is24Format(mApp) ? "HH:mm" : "a hh:mm").format(start.getTime()),
                f.findPreference(startKey).getSummary().toString());
        sleep.pause().stop().destroy();
        // A single notification is already shown, because notifying during night sleep is still on
        // at this point.
        assertEquals(1, notifications().size());

        // not during night sleep: the notification goes
        ActivityController<SettingsActivity> feed = openSettings(R.string.pref_key_screen_for_feed_status);
        clickPreference(feed.get(), mApp.getString(R.string.pref_key_notify_hungry_show_night_sleep));
        feed.pause().stop().destroy();
        assertEquals(0, notifications().size());
    }

    /**
     * Turning off the normal-full switch removes the notification posted for the 80-minute-old
     * feed. A hunger alarm then still posts the hungry status, and the master switch removes that
     * one too.
     */
    @Test
    public void hungerStatusSwitchesStopTheirNotifications() {
        addFeed(80, 120);
        ActivityController<SettingsActivity> feed = openSettings(R.string.pref_key_screen_for_feed_status);
        clickPreference(feed.get(), "pref_key_notify_normal_full_status");
        feed.pause().stop().destroy();
        assertEquals(0, notifications().size());

        fireAlarm(AlarmHungry.class.getName());
        // The title is the status text followed by the baby's name in brackets, and "Baby" is the
        // name asserted on the widget.
        assertEquals(mApp.getString(R.string.hungry_status_hungry) + " (Baby)",
                onlyNotification().extras.getString(Notification.EXTRA_TITLE));

        // all of them off: the shown one goes too
        feed = openSettings(R.string.pref_key_screen_for_feed_status);
        clickPreference(feed.get(), "pref_key_enable_to_notify_hungry_status");
        feed.pause().stop().destroy();
        assertEquals(0, notifications().size());
    }

    /**
     * Tapping the system switch and then the user 24-hour switch gives 12-hour text. Noon and
     * 00:30 are the hours that a 12-hour clock writes as 12, with PM and AM.
     */
    @Test
    public void nightSleepRangeReadsInTwelveHourClock() {
        ActivityController<SettingsActivity> age = openSettings(R.string.pref_key_screen_for_age);
        clickPreference(age.get(), mApp.getString(R.string.pref_key_time_expression_by_system));
        clickPreference(age.get(), mApp.getString(R.string.pref_key_time_expression_by_user_24h));
        age.pause().stop().destroy();
        ActivityController<SettingsActivity> sleep = openSettings(R.string.pref_key_screen_for_sleep);
        setNightTime(sleep.get(), mApp.getString(R.string.pref_key_threshold_of_night_sleep_start_with_minute), 12, 0);
        setNightTime(sleep.get(), mApp.getString(R.string.pref_key_threshold_of_night_sleep_end_with_minute), 0, 30);
        sleep.pause().stop().destroy();

        ActivityController<SettingsActivity> feed = openSettings(R.string.pref_key_screen_for_feed_status);
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) feed.get().getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        assertEquals(mApp.getString(R.string.pref_notify_hungry_show_night_sleep_description, "12:00 PM - 12:30 AM"),
                f.findPreference(mApp.getString(R.string.pref_key_notify_hungry_show_night_sleep)).getSummary());
    }

    /**
     * A screen key of 0 opens the root list. Tapping a sub-screen changes the action bar title,
     * and back restores "settings".
     */
    @Test
    public void settingsScreensOpenFromTheList() {
        ActivityController<SettingsActivity> root = openSettings(0);
        clickPreference(root.get(), mApp.getString(R.string.pref_key_screen_for_feed_status));
        assertEquals(mApp.getString(R.string.pref_feed_status), root.get().getSupportActionBar().getTitle());
        root.get().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(mApp.getString(R.string.settings), root.get().getSupportActionBar().getTitle());

        // The widget entry starts a separate activity instead of opening a sub-screen in place.
        clickPreference(root.get(), mApp.getString(R.string.pref_key_screen_for_app_widget_setting));
        assertEquals(SettingsWidgetActivity.class.getName(),
                shadowOf(root.get()).getNextStartedActivity().getComponent().getClassName());

        ActivityController<SettingsActivity> version = openSettings(R.string.pref_key_screen_for_version_license);
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) version.get().getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        // The version summary is compared with a fixed text.
        assertEquals("Version: 3.12.10 (Code: 339)", f.findPreference(mApp.getString(R.string.pref_key_app_version)).getSummary());

        ActivityController<SettingsActivity> help = openSettings(R.string.pref_key_screen_for_help);
        clickPreference(help.get(), mApp.getString(R.string.pref_key_send_email_to_developer));
        Intent mail = shadowOf(help.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail intent carries the developer address as a mailto URI.
        assertEquals("mailto:" + mApp.getString(R.string.developer_email), mail.getDataString());

        ActivityController<SettingsActivity> keep = openSettings(R.string.pref_key_screen_keep_screen_on_setting);
        clickPreference(keep.get(), mApp.getString(R.string.pref_key_keep_screen_on));
        // After the toggle, the keep-screen-on flag must be clear both on this window and on an
        // AlarmMain created after it.
        assertEquals(0, keep.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AlarmMain screen = Robolectric.buildActivity(AlarmMain.class).setup().get();
        assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * A reminder set 90 minutes ahead must show a toast beginning with "Alarm in 1 h ", since 90
     * minutes is 1 h 30 min. Firing it must post notification 30011 with a full-screen intent and
     * a tap target of AlarmMain.
     */
    @Test
    public void feedingReminderFiresFullScreenNotification() {
        AlarmMain screen = Robolectric.buildActivity(AlarmMain.class).setup().get();
        ((DateTimePicker) screen.findViewById(R.id.DateTimePicker)).setTimeInMillis(System.currentTimeMillis() + 90 * MINUTE);
        screen.findViewById(R.id.SetDateTime).performClick();
        // Setting the alarm finishes the screen.
        assertTrue(screen.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Alarm in 1 h "));

        fireAlarm(Alarm.class.getName());
        Notification n = notifications().getNotification(30011);
        assertNotNull(n);
        assertEquals(mApp.getString(R.string.alarm_notification_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(n.fullScreenIntent);
        assertEquals(AlarmMain.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Row 0 of the method dialog is the status bar. A second AlarmMain shows the same method, so
     * the choice is kept. Cancelling with confirmation removes the scheduled alarm and sets the
     * saved trigger time to 0.
     */
    @Test
    public void statusBarReminderIsKeptAndCancelled() {
        AlarmMain screen = Robolectric.buildActivity(AlarmMain.class).setup().get();
        screen.findViewById(R.id.tvAlarmMethod).performClick();
        chooseInDialog(0);
        assertEquals(mApp.getString(R.string.status_bar), text(screen.getWindow().getDecorView(), R.id.tvAlarmMethod));
        ((DateTimePicker) screen.findViewById(R.id.DateTimePicker)).setTimeInMillis(System.currentTimeMillis() + 90 * MINUTE);
        screen.findViewById(R.id.SetDateTime).performClick();
        assertTrue(hasAlarm(Alarm.class.getName()));

        screen = Robolectric.buildActivity(AlarmMain.class).setup().get();
        assertEquals(mApp.getString(R.string.status_bar), text(screen.getWindow().getDecorView(), R.id.tvAlarmMethod));
        screen.findViewById(R.id.CancelAlarm).performClick();
        pressPositive();
        assertTrue(screen.isFinishing());
        assertFalse(hasAlarm(Alarm.class.getName()));
        assertEquals(0, Alarm.readTriggerTime(mApp));
    }

    @Test
    public void hungerNotificationFollowsTheFeed() {
        addFeed(80, 120);
        // notifying also during night sleep is on by default, so the time of day does not matter
        ActivityController<SettingsActivity> feed = openSettings(R.string.pref_key_screen_for_feed_status);
        clickPreference(feed.get(), mApp.getString(R.string.pref_key_notify_hungry_alarm_type));
        chooseInDialog(0); // silent
        feed.pause().stop().destroy();

        // Closing the settings screen has already posted the normal-full notification for the
        // 80-minute-old feed.
        Notification fed = onlyNotification();
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(nm.getNotificationChannel(fed.getChannelId()).getSound());
        assertEquals(mApp.getString(R.string.hungry_status_normal_full) + " (Baby)", fed.extras.getString(Notification.EXTRA_TITLE));

        fireAlarm(AlarmHungry.class.getName());
        Notification hungry = onlyNotification();
        assertEquals(mApp.getString(R.string.hungry_status_hungry) + " (Baby)", hungry.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the hungry notification opens the main screen with the baby id under
        // "extra_baby_id".
        Intent tap = shadowOf(hungry.contentIntent).getSavedIntent();
        assertEquals(EvvoLin.class.getName(), tap.getComponent().getClassName());
        assertEquals(mBabyId, tap.getStringExtra("extra_baby_id"));
    }

    /**
     * Both purchase screens report a failure that starts with "Purchase failed". Neither product
     * counts as bought, and the ad view stays shown on a visible AlarmMain.
     */
    @Test
    public void purchaseScreensAnswerUnpaidAndAdsStay() {
        ActivityController<SettingsActivity> iab = openSettings(R.string.pref_key_screen_for_iab);
        clickPreference(iab.get(), mApp.getString(R.string.pref_key_iab_remove_ad));
        Intent open = shadowOf(iab.get()).getNextStartedActivity();
        // The purchase screen is built from the intent the settings row recorded, so it receives
        // the extras that the row sets.
        IABRemoveAdActivity removeAd = Robolectric.buildActivity(IABRemoveAdActivity.class, open).setup().get();
        removeAd.findViewById(R.id.btIabPurchase).performClick();
        ShadowLooper.idleMainLooper();
        // The status text is read after the looper is idled, so the purchase result has already
        // been handled.
        assertTrue(text(removeAd.getWindow().getDecorView(), R.id.tvIabStatus).startsWith("Purchase failed"));

        clickPreference(iab.get(), mApp.getString(R.string.pref_key_iab_unlock_caregiver));
        open = shadowOf(iab.get()).getNextStartedActivity();
        IABUnlockCaregiverActivity unlock = Robolectric.buildActivity(IABUnlockCaregiverActivity.class, open).setup().get();
        unlock.findViewById(R.id.btIabPurchase).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(text(unlock.getWindow().getDecorView(), R.id.tvIabStatus).startsWith("Purchase failed"));

        assertFalse(RemoveAdProduct.isPurchased(mApp));
        assertFalse(UnlockCaregiverProduct.isPurchased(mApp));
        // visible() is needed because isShown reports false for any view that is not attached to a
        // visible window.
        AlarmMain screen = Robolectric.buildActivity(AlarmMain.class).setup().visible().get();
        assertTrue(screen.findViewById(R.id.ads).isShown());
    }

    /**
     * Grants two roles to the signed-up user's account. After the profile is saved, both products
     * must count as bought and the ad view must be hidden.
     */
    @Test
    public void purchasesGrantedByTheAccountAreApplied() throws Exception {
        String email = User.getCurrentUserFromCache().getEmail();
        TestBackend.grantRole(email, 20001L);
        TestBackend.grantRole(email, 20002L);

        // saving the account screen reads the profile back from the server
        final ProfileActivity account = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        account.findViewById(R.id.btSave).performClick();
        // The save finishes the account screen only after its server round trip, so the test polls
        // for isFinishing.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return account.isFinishing();
            }
        });
        assertTrue(RemoveAdProduct.isPurchased(mApp));
        assertTrue(UnlockCaregiverProduct.isPurchased(mApp));
        AlarmMain screen = Robolectric.buildActivity(AlarmMain.class).setup().visible().get();
        assertFalse(screen.findViewById(R.id.ads).isShown());
    }

    //////////////////////////////////
    // helpers
    //////////////////////////////////

    /** A bottle of dried milk (ml) that started minutesAgo and took 10 minutes, in the local table. */
    private void addFeed(int minutesAgo, float ml) {
        // int times long is long arithmetic, so large minute counts do not overflow.
        long start = System.currentTimeMillis() - minutesAgo * MINUTE;
        DailyRecordItem item = new DailyRecordItem(mBabyId, "dried_milk", start);
        item.setEndMillis(start + 10 * MINUTE);
        item.setSpentTime(10);
        item.setAmountWithUnit(ml, "ml");
        item.setAmountStd(ml);
        // Marked dirty, so the row counts as not yet uploaded. The refresh test expects
        // getDirtyItems to be empty afterwards.
        item.setDirty(1);
        // insertItem must return a positive value for the row to count as stored.
        assertTrue(ActivityRecordDatabaseHelper.getInstance(mApp).insertItem(item) > 0);
    }

    private ShadowAppWidgetManager widgets() {
        // Each call wraps the same AppWidgetManager instance, so bindings and rendered views
        // persist between calls.
        return shadowOf(AppWidgetManager.getInstance(mApp));
    }

    /** Places a 2x2 widget as a launcher does and picks the baby on its configure screen. */
    private View placeWidget() {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(mApp, EvvoLinWidget_2x2.class);
        info.initialLayout = R.layout.widget_layout_2x2;
        // The provider must be installed before bindAppWidgetId can bind WIDGET_ID to it.
        widgets().addInstalledProvider(info);
        widgets().bindAppWidgetId(WIDGET_ID, info.provider);
        // the system tells the provider that its first widget is placed
        new EvvoLinWidget_2x2().onReceive(mApp, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(info.provider));
        // The enable broadcast must show the size hint toast and schedule the provider's repeating
        // alarm, which fireAlarm later delivers to redraw the widget.
        assertEquals(mApp.getString(R.string.if_wrong_size_then_try_to_adjust), ShadowToast.getTextOfLatestToast());
        assertTrue(hasAlarm(EvvoLinWidget_2x2.class.getName()));

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(mApp, WidgetConfigurationActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID);
        WidgetConfigurationActivity config = Robolectric.buildActivity(WidgetConfigurationActivity.class, configure)
                .setup().get();
        // Row 0 is the baby created in signUp. Picking it saves the mapping, sets RESULT_OK and
        // finishes the screen.
        shadowOf((ListView) config.findViewById(R.id.lvWidgetBabies)).performItemClick(0);
        assertTrue(config.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(config).getResultCode());
        ShadowLooper.idleMainLooper();
        // The returned view is rendered at this moment. Callers fetch it again with getViewFor
        // after any later redraw.
        View widget = widgets().getViewFor(WIDGET_ID);
        assertNotNull(widget);
        return widget;
    }

    private static String text(View root, int id) {
        // Fails with an exception if the id is missing or is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private ActivityController<SettingsActivity> openSettings(int screenKeyRes) {
        Intent intent = new Intent(mApp, SettingsActivity.class);
        if (screenKeyRes != 0) {
            // Without this extra, SettingsActivity shows its root list. The extra holds the key
            // string of the screen to open.
            intent.putExtra("PREFERENCE_SCREEN_KEY", mApp.getString(screenKeyRes));
        }
        // visible() and the idle that follows let the fragment attach and fill its list before the
        // first tap.
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, intent).setup().visible();
        ShadowLooper.idleMainLooper();
        return c;
    }

    /** Taps the row of the preference on the shown settings screen. */
    private static void clickPreference(FragmentActivity activity, String key) {
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        RecyclerView list = f.getListView();
        // The adapter position of the key. A key that is not on this screen gives no row, and the
        // click below then fails.
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        // The list is measured and laid out at a fixed 1080x1920 after scrolling, so the row at
        // that position has a bound view holder. Without this step,
        // findViewHolderForAdapterPosition can return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idling lets the click's posted work run, such as opening a dialog or a sub-screen,
        // before the caller inspects it.
        ShadowLooper.idleMainLooper();
    }

    /** Presses the positive button of the dialog now shown (platform or AppCompat). */
    private static void pressPositive() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // Some preference dialogs are platform AlertDialogs and others are AppCompat ones. Both
        // take the same BUTTON_POSITIVE constant from DialogInterface.
        if (d instanceof AlertDialog) {
            ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Picks the row of the list dialog now shown. */
    private static void chooseInDialog(int row) {
        // Works only with AppCompat list dialogs, since the cast would fail on a platform dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(row);
        ShadowLooper.idleMainLooper();
    }

    /** Sets a night-sleep time on the sleep settings screen through its time dialog. */
    private static void setNightTime(FragmentActivity activity, String key, int hour, int minute) {
        clickPreference(activity, key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The time dialog is searched by view type, not by id, for its TimePicker.
        TimePicker picker = findTimePicker(dialog.getWindow().getDecorView());
        // setHour and setMinute take a 24-hour value, whatever format the picker displays.
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static TimePicker findTimePicker(View v) {
        // A depth-first search that returns the first TimePicker it finds, or null when the tree
        // has none.
        if (v instanceof TimePicker) {
            return (TimePicker) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TimePicker found = findTimePicker(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private TimePicker alarmScreenTimePicker() {
        AlarmMain screen = Robolectric.buildActivity(AlarmMain.class).setup().get();
        // The inner time picker sits under the DateTimePicker view, so it is found in two steps.
        return (TimePicker) screen.findViewById(R.id.DateTimePicker).findViewById(R.id.timePicker);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Notification onlyNotification() {
        // Fails unless exactly one notification is shown, so tests can check "the" notification
        // without choosing among several.
        assertEquals(1, notifications().size());
        return notifications().getAllNotifications().get(0);
    }

    private boolean hasAlarm(String receiverClass) {
        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            // Alarms are matched by the component class name of the intent saved in their
            // PendingIntent.
            if (receiverClass.equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** Delivers the scheduled alarm whose intent names the given receiver class. */
    private void fireAlarm(String receiverClass) {
        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        // Only the first matching alarm is sent, and the scan stops there.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (receiverClass.equals(intent.getComponent().getClassName())) {
                try {
                    // Sends the PendingIntent as the system would when the alarm time arrives. A
                    // cancelled intent fails the test.
                    alarm.operation.send();
                } catch (PendingIntent.CanceledException e) {
                    throw new AssertionError(e);
                }
                // The receiver runs on the main looper, so the idle comes before the caller's
                // assertions.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached only when no scheduled alarm names the receiver, which fails the test.
        throw new AssertionError("no alarm for " + receiverClass);
    }

}
