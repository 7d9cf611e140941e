package obvetra.application.evvolin;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import obvetra.application.evvolin.backend.api.Vaccine;
import obvetra.application.evvolin.backend.api.VaccineRecordSyncManager;
import obvetra.application.evvolin.backend.model.Vaccine.VaccineItemResult;
import obvetra.application.evvolin.backend.model.Vaccine.VaccineUpdateParams;
import obvetra.application.evvolin.data.vaccine.VaccineRecordItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The vaccination screen: doses marked done or given a reminder reach the stand-in server, the
 * server's doses reach the screen, and reminders fire and survive a restart of the phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VaccineTest {
    // rows of the bundled schedule
    private static final int BCG = 0;
    /**
     * The rows for HEPB_1 and HEPB_2 hold the doses the server knows as "hepb" with index 1 and
     * index 2.
     */
    private static final int HEPB_1 = 1;
    private static final int HEPB_2 = 2;

    private Application mApp;
    private String mBabyId;
    private String mListId;

    /**
     * This runs once per class, and TestBackend.start itself starts the server only once per JVM.
     */
    @BeforeClass
    public static void server() {
        TestBackend.start();
    }

    @Before
    public void signUp() {
        mApp = RuntimeEnvironment.getApplication();
        // The permission is granted up front so that posting the reminder notification is not
        // blocked.
        shadowOf(mApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The settings are reset before signing up, so the sign-up writes into this test's
        // Application and not an earlier one's.
        TestBackend.freshSettings(mApp);
        mBabyId = TestBackend.signUpWithBaby(30);
        // The list id depends on the locale's country. Both serverDose and the first-sync checks
        // need the same id.
        mListId = Vaccine.getVaccineListId(Locale.getDefault().getCountry());
    }

    @Test
    public void doseDoneOnPickedDateAndItsMemoAreSentToServer() {
        VaccineActivity screen = open();
        doseAction(screen, HEPB_1, 0); // mark as done
        Calendar given = Calendar.getInstance();
        // Three days back, so the status line shows a date other than today.
        given.add(Calendar.DAY_OF_MONTH, -3);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(given.get(Calendar.YEAR), given.get(Calendar.MONTH), given.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntilNoProgress();

        // The status line uses the MEDIUM date format of the day that was picked.
        assertEquals("Done on " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(given.getTime()),
                status(screen, HEPB_1));
        VaccineItemResult onServer = serverDose("hepb", 1);
        assertNotNull(onServer);
        assertEquals("done", onServer.getStatus());
        // The server value is compared as seconds with 60 s of leeway. The stored time must
        // therefore be the picked day at about the current time of day.
        assertEquals(given.getTimeInMillis() / 1000.0, onServer.getShot_millis(), 60);
        // No dirty rows left for this baby means the local change was uploaded.
        assertEquals(0, countDirty());

        // On a dose already marked done, action 1 of the menu opens the memo dialog. On a dose not
        // yet done, it sets a reminder instead.
        memo(screen, HEPB_1, "left thigh");
        assertEquals("left thigh", row(screen, HEPB_1, R.id.tvVaccineMemo));
        assertEquals("left thigh", serverDose("hepb", 1).getMemo());
        // Changing the memo must leave the dose marked done.
        assertEquals("done", serverDose("hepb", 1).getStatus());
        // An empty memo must clear the memo on both the server and the row.
        memo(screen, HEPB_1, "");
        assertEquals("", serverDose("hepb", 1).getMemo());
        assertTrue(row(screen, HEPB_1, R.id.tvVaccineMemo).isEmpty());
    }

    @Test
    public void syncBringsDosesFromServer() {
        // Twenty days back, so the shot falls within the baby's 30 days.
        long shot = System.currentTimeMillis() - 20L * 86400000L;
        // The dose is written straight to the server, so only the sync on opening the screen can
        // bring it to the row.
        assertTrue(Vaccine.updateVaccineStatus(new VaccineUpdateParams(new VaccineRecordItem(-1L, mBabyId, mListId,
                "bcg", 1, "done", null, shot, 0, shot))).isOk());

        VaccineActivity screen = open();
        assertTrue(status(screen, BCG).startsWith("Done on "));
        VaccineRecordSyncManager sync = VaccineRecordSyncManager.getInstance();
        assertTrue(sync.getFirstSyncDone(mBabyId, mListId));
        // The first-sync flag is kept per baby and list, so a list that was never synced reads
        // false.
        assertFalse(sync.getFirstSyncDone(mBabyId, "zz_vaccine_list"));
    }

    @Test
    public void doseReminderFiresAndIsSetAgainAfterRestart() throws Exception {
        VaccineActivity screen = open();
        doseAction(screen, HEPB_2, 1); // set a reminder
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time picker is only shown after the date is confirmed and the main looper runs.
        ShadowLooper.idleMainLooper();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        idleUntilNoProgress();
        assertTrue(status(screen, HEPB_2).startsWith("Reminder: "));
        assertEquals("alarm", serverDose("hepb", 2).getStatus());

        // the phone restarts: its alarms are gone until the boot broadcast
        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        PendingIntent scheduled = vaccineAlarm();
        // A phone restart is simulated by cancelling the alarm, as a reboot would drop it.
        am.cancel(scheduled);
        assertNull(vaccineAlarm());
        // The boot broadcast must schedule the reminder again from what the app saved.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        PendingIntent again = vaccineAlarm();
        assertNotNull(again);

        // Sending the PendingIntent fires the AlarmVaccine alarm as the system would.
        again.send();
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        // "(2/3)" comes from dose index 2 of the three-dose Hepatitis B series.
        assertEquals("Vaccination: Hepatitis B (2/3)", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(VaccineActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("hepb", tap.getStringExtra("extra_vaccine_id"));
        assertEquals(2, tap.getIntExtra("extra_vaccine_index", 0));
        // A fired reminder must be removed from the saved alarm list.
        assertTrue(AlarmVaccine.getAlarmListFromShared(mApp).isEmpty());
    }

    //////////////////////////////////
    // helpers
    //////////////////////////////////

    /** Opens the screen for the current baby and waits for its sync with the server. */
    private VaccineActivity open() {
        // setup runs the activity through create, start and resume. The wait that follows lets the
        // opening sync finish.
        VaccineActivity screen = Robolectric.buildActivity(VaccineActivity.class).setup().visible().get();
        idleUntilNoProgress();
        return screen;
    }

    /** Taps the dose's row and picks an action of its menu. */
    private static void doseAction(VaccineActivity screen, int row, int action) {
        // The click goes to the row at this position in the list.
        shadowOf((ListView) screen.findViewById(R.id.lvVaccine)).performItemClick(row);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The position in the menu's list picks the action.
        shadowOf(menu.getListView()).performItemClick(action);
        ShadowLooper.idleMainLooper();
    }

    /** The status line the row of the dose shows. */
    private static String status(VaccineActivity screen, int row) {
        return row(screen, row, R.id.tvVaccineStatus);
    }

    private static String row(VaccineActivity screen, int row, int viewId) {
        ListView list = (ListView) screen.findViewById(R.id.lvVaccine);
        // Passing null as the convertView makes the adapter build a new row from its current data,
        // even for rows not on screen.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(viewId)).getText().toString();
    }

    /** Types the memo of a done dose in its memo dialog. */
    private static void memo(VaccineActivity screen, int row, String memo) {
        doseAction(screen, row, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText(memo);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntilNoProgress();
    }

    private VaccineItemResult serverDose(String vaccineId, int index) {
        // The list is fetched from the server on every call, so each call reflects the server's
        // state at that moment.
        for (VaccineItemResult r : Vaccine.getVaccineStatusList(mBabyId, mListId).getData()) {
            if (vaccineId.equals(r.getVaccine_id()) && r.getVaccine_index() == index) {
                return r;
            }
        }
        // null means the server has no record of this dose.
        return null;
    }

    private int countDirty() {
        return obvetra.application.evvolin.db.VaccineDatabaseHelper.getInstance(mApp)
                .getCursorOfDirtyItems(mBabyId, 0).getCount();
    }

    /**
     * The alarm is found by the component its PendingIntent targets. It returns null when no
     * AlarmVaccine alarm is scheduled.
     */
    private PendingIntent vaccineAlarm() {
        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (AlarmVaccine.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm.operation;
            }
        }
        return null;
    }

    /** Waits (bounded) for the server round trips behind the progress dialogs. */
    private static void idleUntilNoProgress() {
        // waitFor idles the main looper before every check, so dialogs posted by the click are
        // shown before the first check runs.
        TestBackend.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d instanceof ProgressDialog && d.isShowing()) {
                        return false;
                    }
                }
                return true;
            }
        });
    }
}
