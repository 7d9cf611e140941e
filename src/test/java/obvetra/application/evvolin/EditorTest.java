/*
 * Drives the daily record editor through the main screen under Robolectric. Each test opens the
 * editor from a quick button or from the day's only list row, builds the editor activity from the
 * intent the main screen started for a result, works its views, and then hands the editor's result
 * code and intent back to the main screen. Checks read today's rows of the local activity table
 * and the TestBackend records for the signed-up baby. Server checks run only after no dirty local
 * rows remain. The backend starts once per class, and each test resets settings, signs up a new
 * baby and rebuilds the main screen.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import evvolin.imagepicker.ImagePicker;
import evvolin.imagepicker.ImagePickerActivity;
import obvetra.application.evvolin.backend.model.ActivityRecordListParams;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.ui.thread.PhotoAlbumManager;

import static obvetra.application.evvolin.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The daily record editor as the main screen uses it: a quick button opens a new record, the
 * editor's views fill it, save hands it back, and the main screen writes it to the local table and
 * uploads it; a row of the day's list opens it again for a change. The local table and the
 * stand-in server are read back each time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditorTest {

    /**
     * Id returned by signUpWithBaby; every local query, dirty-row check and server lookup is
     * scoped to it.
     */
    private String mBabyId;
    /**
     * Main screen that starts the editor for a result and receives its result through
     * finishEditor; startEditor reads its queue of started intents.
     */
    private EvvoLin mMain;

    @BeforeClass
    public static void server() {
        // Runs once before any test, so every signUp below talks to the same running backend.
        TestBackend.start();
    }

    @Before
    public void signUp() {
        TestBackend.freshSettings(RuntimeEnvironment.getApplication());
        // The picker refuses to open twice within a second of SystemClock, which restarts with each test.
        ReflectionHelpers.setStaticField(PhotoAlbumManager.class, "mLastImagePickerLoadTime", 0L);
        // Sign-up comes before the main screen is built, so the screen starts with this baby.
        mBabyId = TestBackend.signUpWithBaby(30);
        // setup() runs create, start and resume, and idling then runs what those steps posted.
        mMain = Robolectric.buildActivity(EvvoLin.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The main screen starts nothing on launch, so the next intent taken from its queue is the
        // editor's.
        assertNull(shadowOf(mMain).getNextStartedActivity());
    }

    @Test
    public void breastFeedingLeftAndRight() {
        EvvoLinEditActivity editor = openNew(R.string.mother_milk);
        // The more-positions view is tapped before the left-to-right position is picked.
        editor.findViewById(R.id.tvMorePositions).performClick();
        editor.findViewById(R.id.rbPositionLeftToRight).performClick();
        type(editor, R.id.etLeftSpentTime, "10");
        type(editor, R.id.etRightSpentTime, "15");
        save(editor);

        DailyRecordItem local = onlyLocal();
        assertEquals(10, local.getSpentTime());
        assertEquals(15, local.getSpentTime2());
        // 10 + 15 = 25 minutes, so the end is the start plus 25 × 60000 ms.
        assertEquals(local.getMillis() + 25 * 60000L, local.getEndMillis());
        JsonObject option = onlyServer().getAsJsonObject("option");
        // The server option keeps seconds: 10 minutes become 600 and 15 become 900.
        assertEquals(600, option.get("left_duration").getAsInt());
        assertEquals(900, option.get("right_duration").getAsInt());
        assertEquals("LTR", option.get("direction").getAsString());

        editor = openRow();
        // Minus one on the right turns 15 minutes into 14 (840 s) while the left stays at 600, so
        // the local sum below is 10 + 14 = 24.
        editor.findViewById(R.id.btRightMinus1).performClick();
        editor.findViewById(R.id.rbPositionRightToLeft).performClick();
        save(editor);

        option = onlyServer().getAsJsonObject("option");
        assertEquals(600, option.get("left_duration").getAsInt());
        assertEquals(840, option.get("right_duration").getAsInt());
        assertEquals("RTL", option.get("direction").getAsString());
        assertEquals(24, onlyLocal().getSpentTime() + onlyLocal().getSpentTime2());

        // both sides at once: the longer side is the feed's time
        editor = openRow();
        editor.findViewById(R.id.rbPositionBoth).performClick();
        save(editor);
        option = onlyServer().getAsJsonObject("option");
        assertEquals("BL=R", option.get("direction").getAsString());
        // The right side's 14 minutes (840 s) beat the left side's 600 s.
        assertEquals(840, option.get("duration").getAsInt());
    }

    @Test
    public void bottleFeedInOunces() {
        // Turns the standard volume unit off before the editor opens, so it shows and sends
        // ounces.
        mMain.getSharedPreferences(SettingsUtil.SETTINGS_PREF, 0).edit()
                .putBoolean("pref_key_standard_volume_unit_used", false).commit();
        assertFalse(SettingsUtil.getInstance().getStandardVolumeUnitUsed());

        EvvoLinEditActivity editor = openNew(R.string.dry_milk);
        assertEquals(UnitUtils.UNIT_OZ, ((TextView) editor.findViewById(R.id.tvUnit)).getText().toString());
        type(editor, R.id.etAmount, "4");
        save(editor);

        JsonObject option = onlyServer().getAsJsonObject("option");
        assertEquals("oz", option.get("unit").getAsString());
        assertEquals(4f, option.get("amount").getAsFloat(), 0.001f);
        // 4 oz × about 29.57 ml per fluid ounce gives about 118.3, within the 0.1 tolerance.
        assertEquals(118.3f, option.get("amount_std").getAsFloat(), 0.1f);

        editor = openRow();
        assertEquals("4", ((EditText) editor.findViewById(R.id.etAmount)).getText().toString());
        // The small plus step takes 4 to 4.1, and both the server and the local row carry the new
        // amount.
        editor.findViewById(R.id.btAmountPlusSmall).performClick();
        save(editor);

        assertEquals(4.1f, onlyServer().getAsJsonObject("option").get("amount").getAsFloat(), 0.001f);
        assertEquals(4.1f, onlyLocal().getAmount(), 0.001f);
    }

    @Test
    public void diaperTypeAndColour() {
        // The diaper quick button writes a record without opening the editor, so the test waits
        // for the upload before reading the row, which defaults to pee.
        TestBackend.quickButton(mMain, R.string.diaper).performClick();
        waitForUpload();
        assertEquals("pee", onlyLocal().getWaste());

        EvvoLinEditActivity editor = openRow();
        editor.findViewById(R.id.rbDiaperPoo).performClick();
        ViewGroup pooColors = editor.findViewById(R.id.pooTypeView);
        pooColors.getChildAt(3).performClick(); // the third colour box, brown
        save(editor);

        DailyRecordItem local = onlyLocal();
        assertEquals("poo", local.getWaste());
        // The colour is kept as a six-digit hex string without a leading sign, the same locally
        // and on the server.
        assertEquals("795548", local.getPooColor());
        JsonObject option = onlyServer().getAsJsonObject("option");
        assertEquals("poo", option.get("diaper_type").getAsString());
        assertEquals("795548", option.get("color").getAsString());
    }

    @Test
    public void diaperQuickButtonSetting() {
        TestBackend.quickButton(mMain, R.string.diaper).performClick();
        EvvoLinEditActivity editor = openRow();
        editor.findViewById(R.id.ibDiaperSetting).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first radio group in the settings dialog sets what a short tap records, and its
        // third child picks both.
        RadioGroup shortClick = (RadioGroup) findAll(dialog.getWindow().getDecorView(), RadioGroup.class).get(0);
        shortClick.getChildAt(2).performClick(); // both
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Cancelling leaves the one record as it was; only the quick-button setting changed.
        cancel(editor);

        TestBackend.quickButton(mMain, R.string.diaper).performClick();
        waitForUpload();
        // The second tap adds a row, so today holds two and the second row from the cursor is the
        // new one, recorded as both.
        ArrayList<DailyRecordItem> rows = localRows();
        assertEquals(2, rows.size());
        assertEquals("both", rows.get(1).getWaste());
    }

    @Test
    public void sleepNightThenDayWithEndTime() {
        EvvoLinEditActivity editor = openNew(R.string.sleep);
        editor.findViewById(R.id.rbSleepNight).performClick();
        type(editor, R.id.etSpentTime, "90");
        save(editor);

        DailyRecordItem local = onlyLocal();
        assertEquals("night", local.getSleep());
        // 90 minutes put the end at start + 5,400,000 ms, and the server gets 90 × 60 = 5400
        // seconds.
        assertEquals(local.getMillis() + 90 * 60000L, local.getEndMillis());
        JsonObject option = onlyServer().getAsJsonObject("option");
        assertEquals("night", option.get("sleep_type").getAsString());
        assertEquals(5400, option.get("duration").getAsInt());

        // The end-time dialog moves the end to two hours after the start, the spent time following.
        editor = openRow();
        editor.findViewById(R.id.rbSleepDay).performClick();
        editor.findViewById(R.id.tvEndTime).performClick();
        Dialog endDialog = ShadowDialog.getLatestDialog();
        DateTimePicker picker = endDialog.findViewById(R.id.dateTimePicker);
        picker.setTimeInMillis(local.getMillis() + 121 * 60000L);
        endDialog.findViewById(R.id.cbSyncSpentTime).performClick();
        endDialog.findViewById(R.id.btOk_button).performClick();
        assertEquals("120", ((EditText) editor.findViewById(R.id.etSpentTime)).getText().toString());
        save(editor);

        option = onlyServer().getAsJsonObject("option");
        assertEquals("day", option.get("sleep_type").getAsString());
        // 120 minutes × 60 = 7200 seconds.
        assertEquals(7200, option.get("duration").getAsInt());
        assertEquals("day", onlyLocal().getSleep());
    }

    @Test
    public void temperature() {
        EvvoLinEditActivity editor = openNew(R.string.temperature);
        // A new temperature record opens at 36.5.
        assertEquals("36.5", ((EditText) editor.findViewById(R.id.etTemp)).getText().toString());
        // The two buttons add 0.5 and then 0.1, so 36.5 becomes 37.1, and the first favourite puts
        // its default text into the record's description.
        editor.findViewById(R.id.btAmountPlus5).performClick();
        editor.findViewById(R.id.btAmountPlus1).performClick();
        editor.findViewById(R.id.btFavorite1).performClick();
        save(editor);

        JsonObject option = onlyServer().getAsJsonObject("option");
        assertEquals(37.1f, option.get("amount").getAsFloat(), 0.001f);
        assertEquals("C", option.get("unit").getAsString());
        assertEquals(editor.getString(R.string.temper_favorite_default_1), onlyServer().get("desc").getAsString());

        editor = openRow();
        // Typing straight into the field replaces the value, and the row and the server both take
        // 38.4.
        type(editor, R.id.etTemp, "38.4");
        save(editor);

        assertEquals(38.4f, onlyServer().getAsJsonObject("option").get("amount").getAsFloat(), 0.001f);
        assertEquals(38.4f, onlyLocal().getAmount(), 0.001f);
    }

    @Test
    public void photoAttachedThenRemoved() throws Exception {
        // A real 40 × 30 JPEG is written to the cache so the picked path points at a readable
        // file.
        File photo = new File(mMain.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        EvvoLinEditActivity editor = openNew(R.string.temperature);
        pickPhoto(editor, photo);
        final EvvoLinEditActivity uploading = editor;
        // The save button is tapped directly instead of through save(): the photo upload finishes
        // only later, so the test polls isFinishing before handing the result over.
        saveButton(editor).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return uploading.isFinishing();
            }
        });
        finishEditor(editor);

        // The server record's first image id must equal the image id kept on the local row.
        String imageId = onlyServer().getAsJsonArray("images").get(0).getAsJsonObject().get("_id").getAsString();
        assertEquals(imageId, onlyLocal().getImageId());

        editor = openRow();
        // Removing the picture and saving clears the local image id and leaves the server record
        // with no images.
        buttonWithText(editor, R.string.editor_delete_picture).performClick();
        save(editor);

        assertNull(onlyLocal().getImageId());
        assertEquals(0, onlyServer().getAsJsonArray("images").size());
    }

    @Test
    public void photoUploadFailureThenCancel() {
        final EvvoLinEditActivity editor = openNew(R.string.temperature);
        // The picked path names a file that was never written, so the upload fails and the editor
        // shows the error dialog instead of closing.
        pickPhoto(editor, new File(editor.getCacheDir(), "gone.jpg"));
        saveButton(editor).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Only the error dialog is waited for; it is recognised by having a dialog_title
                // view while showing.
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.dialog_title) != null;
            }
        });
        Dialog failed = ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.error_upload_image_title),
                ((TextView) failed.findViewById(R.id.dialog_title)).getText().toString());
        assertFalse(editor.isFinishing());

        // Cancel gives the photo up; the next save keeps the record without it.
        failed.findViewById(R.id.btCancel_button).performClick();
        // Moving the clock two seconds lets the next save through the editor's one-second guard.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        save(editor);
        assertNull(onlyLocal().getImageId());
        assertEquals(0, onlyServer().getAsJsonArray("images").size());
    }

    @Test
    public void addAlarmRecommendsNextFeed() {
        // The widget interval is set to 180 minutes before the editor opens, and the recommended
        // alarm time depends on it.
        mMain.getSharedPreferences(SettingsUtil.SETTINGS_PREF, 0).edit()
                .putString(mMain.getString(R.string.pref_key_widget_interval), "180").commit();
        EvvoLinEditActivity editor = openNew(R.string.dry_milk);
        // The start time is read from the intent the editor was built with.
        long millis = ((DailyRecordItem) editor.getIntent().getSerializableExtra("DailyRecordItem")).getMillis();
        editor.findViewById(R.id.btAddAlarm).performClick();

        Intent alarm = shadowOf(editor).getNextStartedActivity();
        assertEquals(AlarmMain.class.getName(), alarm.getComponent().getClassName());
        // 180 + 5 = 185 minutes, so the recommended time is the record's start + 11,100,000 ms.
        assertEquals(millis + (180 + 5) * 60000L, alarm.getLongExtra("extra_key_recommended_time", 0));
    }

    @Test
    public void deleteRecord() {
        EvvoLinEditActivity editor = openNew(R.string.temperature);
        save(editor);
        // Called only to wait for the upload and to check that the one server record matches the
        // local row.
        onlyServer();

        editor = openRow();
        shadowOf(editor).clickMenuItem(R.id.action_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming deletes the record and finishes the editor, whose result the main screen then
        // receives.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishEditor(editor);

        // The local row is gone at once, but the server deletion is asynchronous, so the test
        // polls until the baby's server list is empty.
        assertTrue(localRows().isEmpty());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return serverRecords().isEmpty();
            }
        });
    }

    @Test
    public void leavingWithoutSavingChangesNothing() {
        EvvoLinEditActivity editor = openNew(R.string.temperature);
        save(editor);
        // A snapshot of the server record, compared whole as a string at the end.
        JsonObject before = onlyServer();

        editor = openRow();
        type(editor, R.id.etTemp, "39.0");
        // Back once only warns; the second press leaves.
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        editor.onBackPressed();
        finishEditor(editor);

        // The typed 39.0 was never saved: the row keeps 36.5, is not dirty, and the server record
        // is unchanged.
        assertEquals(36.5f, onlyLocal().getAmount(), 0.001f);
        assertEquals(0, onlyLocal().getDirty());
        assertEquals(before.toString(), onlyServer().toString());
    }

    @Test
    public void futureStartTimeWarns() {
        EvvoLinEditActivity editor = openNew(R.string.temperature);
        editor.findViewById(R.id.tvStartDate).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Moves the start date one day ahead, keeping the time of day.
        datePicker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        saveButton(editor).performClick();
        ShadowLooper.idleMainLooper();
        // The save is held back by the future-time warning, so the editor stays open.
        assertFalse(editor.isFinishing());
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.err_activity_edit_future_time),
                ((TextView) warning.findViewById(R.id.dialog_title)).getText().toString());
        // Confirming the warning saves anyway and closes the editor.
        warning.findViewById(R.id.btOk_button).performClick();
        finishEditor(editor);

        // The record is dated tomorrow, outside today's bounds in localRows, so all days are read.
        assertTrue(localRowsAnyDay().get(0).getMillis() > System.currentTimeMillis());
    }

    //////////////////////////////////
    // helpers
    //////////////////////////////////


    private EvvoLinEditActivity openNew(int titleRes) {
        // The quick button with this title starts the editor for a new record.
        TestBackend.quickButton(mMain, titleRes).performClick();
        return startEditor();
    }

    /** Taps the only row of the day's list. */
    private EvvoLinEditActivity openRow() {
        // Idling lets the main screen rebuild its list from the last result before the test checks
        // for exactly one row.
        ShadowLooper.idleMainLooper();
        ViewGroup rows = mMain.findViewById(R.id.lyRecords);
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).performClick();
        return startEditor();
    }

    private EvvoLinEditActivity startEditor() {
        // Takes the next intent the main screen started for a result; with none queued this throws
        // before the assertion.
        Intent intent = shadowOf(mMain).getNextStartedActivityForResult().intent;
        assertEquals(EvvoLinEditActivity.class.getName(), intent.getComponent().getClassName());
        // The editor is built with the same intent so that finishEditor can pass it back as the
        // request the result answers.
        EvvoLinEditActivity editor = Robolectric.buildActivity(EvvoLinEditActivity.class, intent).setup().get();
        // The editor drops a save tapped within a second of the last one.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return editor;
    }

    /**
     * Searches every Button under the editor's decor view depth first and returns the first whose
     * text equals the string resource; with no match it fails the test.
     */
    private static Button buttonWithText(EvvoLinEditActivity editor, int textRes) {
        for (android.view.View view : findAll(editor.getWindow().getDecorView(), Button.class)) {
            if (editor.getString(textRes).contentEquals(((Button) view).getText())) {
                return (Button) view;
            }
        }
        throw new AssertionError("no button " + editor.getString(textRes));
    }

    /** Taps the photo button and returns the file from the picker it opens. */
    private void pickPhoto(EvvoLinEditActivity editor, File file) {
        // All three permissions are granted so the button's permission checks pass and the picker
        // can start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Empties the editor's queue so the next poll returns the intent started by the photo
        // button.
        while (shadowOf(editor).getNextStartedActivityForResult() != null) {
            // the screens started before, this editor among them
        }
        buttonWithText(editor, R.string.editor_add_picture).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(ImagePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        ArrayList<String> picked = new ArrayList<>();
        picked.add(file.getAbsolutePath());
        // Delivers RESULT_OK with the path list under the picker's own result key, as the picker
        // activity would.
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(ImagePicker.getResultExtra(), picked));
    }

    private static void type(EvvoLinEditActivity editor, int id, String text) {
        ((EditText) editor.findViewById(id)).setText(text);
    }

    private static Button saveButton(EvvoLinEditActivity editor) {
        // The save button is the second child of saveView; cancel is the first.
        return (Button) ((ViewGroup) editor.findViewById(R.id.saveView)).getChildAt(1);
    }

    private void save(EvvoLinEditActivity editor) {
        // The order matters: the main screen writes and uploads the record only after it gets the
        // editor's result, so the wait for the upload comes last.
        saveButton(editor).performClick();
        finishEditor(editor);
        waitForUpload();
    }

    private void cancel(EvvoLinEditActivity editor) {
        ((ViewGroup) editor.findViewById(R.id.saveView)).getChildAt(0).performClick();
        finishEditor(editor);
    }

    /** Hands the editor's result to the main screen as Android does when the editor closes. */
    private void finishEditor(EvvoLinEditActivity editor) {
        // Idling runs the editor's own finish first; the assertion fails if the editor stayed
        // open.
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());
        // The main screen gets the editor's start intent, result code and result intent, as if the
        // editor had returned.
        shadowOf(mMain).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    private void waitForUpload() {
        // Polls through TestBackend.waitFor until the baby has no dirty local rows left, which is
        // taken as the upload being done.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ActivityRecordDatabaseHelper.getInstance(mMain).getDirtyItems(mBabyId).isEmpty();
            }
        });
    }

    private ArrayList<DailyRecordItem> localRows() {
        long now = System.currentTimeMillis();
        // Only rows between the start and end of the current day are returned.
        return rows(EvvoLinUtils.getStartMillisFromDayMillis(now), EvvoLinUtils.getEndMillisFromDayMillis(now));
    }

    private ArrayList<DailyRecordItem> localRowsAnyDay() {
        // The bounds 0 and Long.MAX_VALUE take every row of the baby, whatever its day.
        return rows(0, Long.MAX_VALUE);
    }

    private ArrayList<DailyRecordItem> rows(long start, long end) {
        ActivityRecordDatabaseHelper helper = ActivityRecordDatabaseHelper.getInstance(mMain);
        ArrayList<DailyRecordItem> items = new ArrayList<>();
        android.database.Cursor cursor = helper.getCursor(mBabyId, start, end);
        while (cursor.moveToNext()) {
            items.add(helper.getItem(cursor));
        }
        // The cursor is closed after every row has been turned into an item.
        cursor.close();
        return items;
    }

    private DailyRecordItem onlyLocal() {
        ArrayList<DailyRecordItem> rows = localRows();
        // Fails unless today holds exactly one row.
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    private ArrayList<JsonObject> serverRecords() {
        ArrayList<JsonObject> list = new ArrayList<>();
        // Fetches the baby's records from the server through the app's API, with false as the
        // second argument.
        ActivityRecordResult[] records = obvetra.application.evvolin.backend.api.Activity.getActivityRecord(
                new ActivityRecordListParams(mBabyId), false).getData().getActivityRecordResults();
        for (ActivityRecordResult record : records) {
            // Each result is turned into a Gson tree so the tests read server fields such as
            // option, desc and images by their serialized names.
            list.add(new Gson().toJsonTree(record).getAsJsonObject());
        }
        return list;
    }

    /** The baby's only record on the server, once the local row is uploaded. */
    private JsonObject onlyServer() {
        // Waiting first makes sure the local row has been sent before the server is read.
        waitForUpload();
        ArrayList<JsonObject> records = serverRecords();
        assertEquals(1, records.size());
        // The one server record must carry the same id as today's only local row.
        assertEquals(onlyLocal().getActivityId(), records.get(0).get("_id").getAsString());
        return records.get(0);
    }

    /**
     * Collects every view of the given class, the root included, in depth-first pre-order.
     */
    private static ArrayList<android.view.View> findAll(android.view.View root, Class<?> type) {
        ArrayList<android.view.View> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static void collect(android.view.View view, Class<?> type, ArrayList<android.view.View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
