/*
 * Drives the growth-diary screens under Robolectric against the test backend and checks both what
 * the list shows and what Diary reads back from the server. Each test signs up a fresh account
 * with one baby, seeds server entries through the app's own Diary API where needed, then opens
 * Growth and waits for its first sync to finish. A screen that Growth starts for a result is only
 * recorded by Robolectric, so the test builds it from the recorded intent and later replays the
 * stop, result and resume sequence through finishInto. Before each click that the screens guard
 * against double taps, later() advances the main looper by 1.1 s.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.Diary;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.DiaryRecord;
import obvetra.application.evvolin.backend.model.GrowthData;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.DiaryRecordResult;
import obvetra.application.evvolin.db.DiaryDatabaseHelper;
import obvetra.application.evvolin.model.BabyListItem;

import static obvetra.application.evvolin.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Growth diary: list, entry screens, sync with the stand-in server, chart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GrowthTest {

    private Application app;
    /**
     * Id of the baby created in signUp; the short serverEntry overload files entries under it.
     */
    private String babyId;

    /**
     * Runs before each test: grants the storage and camera permissions the photo paths ask for,
     * resets settings, drops the cached database helper and signs up a new account with one baby.
     */
    @Before
    public void signUp() {
        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        TestBackend.freshSettings(app);
        // Static fields outlive a test, so the helper's static instance is cleared and the next
        // use builds a new one.
        ReflectionHelpers.setStaticField(DiaryDatabaseHelper.class, "sInstance", null);
        babyId = TestBackend.signUpWithBaby(30);
    }

    /** Moves the clock past the screens' 1 s double-tap guard. */
    static void later() {
        // The extra 100 ms over the 1 s guard keeps the next click from landing exactly on its
        // edge.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
    }

    /** Starts Growth as the drawer does and waits for its first sync. */
    private ActivityController<Growth> openGrowth() throws Exception {
        // Growth is built from a plain intent, with no extras, and runs through its lifecycle to
        // resumed and visible.
        ActivityController<Growth> c = Robolectric.buildActivity(Growth.class, new Intent(app, Growth.class))
                .setup().visible();
        // progressShowing looks only at the newest dialog, so this waits until the sync's progress
        // dialog has closed, or another dialog has replaced it.
        waitFor(() -> !progressShowing());
        return c;
    }

    /**
     * True only when the most recently created dialog is a ProgressDialog that is still showing.
     */
    static boolean progressShowing() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof ProgressDialog && d.isShowing();
    }

    private static ListView list(Activity a) {
        ListView lv = a.findViewById(R.id.GrowthIndexList);
        // populateItems makes the ListView create its row views without a layout pass, so
        // getChildAt and getCount work in the test.
        Shadows.shadowOf(lv).populateItems();
        return lv;
    }

    /** Entries of the list, without header and footer. */
    private static int rows(Activity a) {
        ListView lv = list(a);
        // Example: a count of 22 with one header and one footer gives 20 entries.
        return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    /** Text of a view in the first row. */
    private static String firstRowText(Activity a, int viewId) {
        ListView lv = list(a);
        // Children are indexed by visible position and headers come first, so the child at the
        // header count is the first entry while the list is at its top.
        return ((TextView) lv.getChildAt(lv.getHeaderViewsCount()).findViewById(viewId)).getText().toString();
    }

    /** Hands the result of child back to the parent as Android does: parent stopped, result, resume. */
    private static void finishInto(ActivityController<? extends Activity> parent, Activity child,
                                   Intent started) throws Exception {
        // The child calls finish itself, for example after an upload, so this waits for that
        // before anything is handed back.
        waitFor(child::isFinishing);
        ShadowActivity sc = Shadows.shadowOf(child);
        // The parent is paused and stopped first, as when the child covered it; a result delivered
        // to a resumed activity would skip the onRestart and onResume work.
        parent.pause().stop();
        Shadows.shadowOf(parent.get()).receiveResult(started, sc.getResultCode(), sc.getResultIntent());
        // restart and resume run the parent's refresh code after the result, and the idle runs
        // whatever that code posted.
        parent.restart().resume();
        ShadowLooper.idleMainLooper();
    }

    private static DiaryRecordResult[] serverEntries(String babyId) {
        // Reads straight from the server through Diary rather than from the app's local database,
        // so tests see what was actually uploaded or removed.
        return Diary.getDiaryRecord(babyId, 50, null).getData().getDiaryRecordResults();
    }

    /** An entry made on the server through the app's Diary API, daysAgo days back. */
    private String serverEntry(float weightKg, String text, int daysAgo) {
        return serverEntry(babyId, weightKg, text, daysAgo);
    }

    /**
     * Creates one record on the server with only a weight and a description, dated daysAgo days
     * back, and returns the id the server gives it.
     */
    static String serverEntry(String babyId, float weightKg, String text, int daysAgo) {
        DiaryRecord r = new DiaryRecord();
        r.setBaby_oid(babyId);
        // The long literal keeps the product from overflowing: 25 days is 2,160,000,000 ms, more
        // than an int can hold.
        r.setDateAsISO8601(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
        r.setDesc(text);
        GrowthData g = new GrowthData();
        // Only a weight in kg is set and never a height; the chart test depends on there being no
        // heights.
        g.setWeight(new GrowthData.ValueWithUnit(weightKg, "kg"));
        r.setGrowth(g);
        BackendResult<String> created = Diary.createDiaryRecord(r);
        // The seed must succeed, or every later check would fail for the wrong reason.
        assertTrue(created.isOk());
        return created.getData();
    }

    /** Picks a command from the item menu of the first row. */
    private static void rowMenu(Activity a, int labelRes) {
        // The row's menu button is one of the guarded clicks, so the clock moves on first.
        later();
        ListView lv = list(a);
        lv.getChildAt(lv.getHeaderViewsCount()).findViewById(R.id.ibGrowthItemMenu).performClick();
        // The row menu shows as an AlertDialog whose list holds the command labels, and each label
        // is matched against the string resource's text.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (a.getString(labelRes).equals(items.getItemAtPosition(i))) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        // Throws when no command carries the label, for example when the row offers another share
        // variant.
        throw new AssertionError("no menu command " + a.getString(labelRes));
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private File photo() throws Exception {
        // Each call writes a 40×30 JPEG to the same cache file and so replaces the previous one.
        File f = new File(app.getCacheDir(), "growth_photo.jpg");
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        return f;
    }

    /**
     * Creates an entry through GrowthEdit with a weight, a description and a photo, then checks
     * the toast, the list row and the uploaded record with its image.
     */
    @Test
    public void addEntryWithWeightAndPhoto() throws Exception {
        ActivityController<Growth> growth = openGrowth();
        assertEquals(0, rows(growth.get()));

        later();
        growth.get().findViewById(R.id.btActionNew).performClick();
        // Growth only records the start request; the test builds GrowthEdit itself from that same
        // intent.
        Intent editIntent = Shadows.shadowOf(growth.get()).getNextStartedActivityForResult().intent;
        GrowthEdit edit = Robolectric.buildActivity(GrowthEdit.class, editIntent).setup().visible().get();
        ((EditText) edit.findViewById(R.id.etWeight)).setText("4.5");
        ((EditText) edit.findViewById(R.id.etGrowth)).setText("first smile");

        edit.findViewById(R.id.btAddPhoto).performClick();
        // The photo button asks for a picker result, which the test answers the way the image
        // picker does, with the chosen paths under "extra_result".
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(edit).getNextStartedActivityForResult();
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo().getAbsolutePath());
        Shadows.shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("extra_result", picked));

        // Menu item id 1 saves the entry, as the toast and server checks after it show.
        Shadows.shadowOf(edit).clickMenuItem(1);
        finishInto(growth, edit, editIntent);

        assertEquals(app.getString(R.string.growth_item_added), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(growth.get()));
        assertEquals("first smile", firstRowText(growth.get(), R.id.tvGrowth));
        DiaryRecordResult[] onServer = serverEntries(babyId);
        assertEquals(1, onServer.length);
        assertEquals(4.5f, onServer[0].getGrowth().getWeight().getValue(), 0.001f);
        // The image carries a server id, so the photo was uploaded and not just kept locally.
        assertEquals(1, onServer[0].getImages().length);
        assertNotNull(onServer[0].getImages()[0].get_id());
    }

    /**
     * Edits a seeded entry's weight, shares it publicly, then opens it in GrowthDetail and removes
     * it, checking the server after each step.
     */
    @Test
    public void editShareAndRemoveEntry() throws Exception {
        serverEntry(4.0f, "bath", 1);
        ActivityController<Growth> growth = openGrowth();
        assertEquals(1, rows(growth.get()));

        rowMenu(growth.get(), R.string.edit_growth_item);
        Intent editIntent = Shadows.shadowOf(growth.get()).getNextStartedActivityForResult().intent;
        GrowthEdit edit = Robolectric.buildActivity(GrowthEdit.class, editIntent).setup().visible().get();
        // The seeded weight 4.0 is shown as "4", without a trailing zero.
        assertEquals("4", ((EditText) edit.findViewById(R.id.etWeight)).getText().toString());
        ((EditText) edit.findViewById(R.id.etWeight)).setText("5.25");
        Shadows.shadowOf(edit).clickMenuItem(1);
        finishInto(growth, edit, editIntent);
        assertEquals(5.25f, serverEntries(babyId)[0].getGrowth().getWeight().getValue(), 0.001f);
        ListView lv = list(growth.get());
        // The value sits in the second child of the weight row, after its label.
        assertEquals("5.25", ((TextView) ((ViewGroup) lv.getChildAt(lv.getHeaderViewsCount())
                .findViewById(R.id.lyWeight)).getChildAt(1)).getText().toString());

        rowMenu(growth.get(), R.string.share_growth_item_to_server);
        confirm(); // the sharing policy, asked once
        // Sharing runs in the background, so the loop polls the server until the record's scope
        // becomes "public" and the progress dialog has gone.
        waitFor(() -> "public".equals(serverEntries(babyId)[0].getShared_scope()) && !progressShowing());
        assertEquals("B", serverEntries(babyId)[0].getShare_type());
        // Position 1 is used as the first entry, which holds while the list has exactly one header
        // row.
        assertEquals(View.VISIBLE, list(growth.get()).getChildAt(1).findViewById(R.id.tvShared).getVisibility());

        later();
        lv = list(growth.get());
        // Tapping the row is another guarded click, and it opens GrowthDetail for a result.
        lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
        Intent detailIntent = Shadows.shadowOf(growth.get()).getNextStartedActivityForResult().intent;
        assertEquals(GrowthDetail.class.getName(), detailIntent.getComponent().getClassName());
        GrowthDetail detail = Robolectric.buildActivity(GrowthDetail.class, detailIntent).setup().visible().get();
        assertEquals("bath", ((TextView) detail.findViewById(R.id.tvGrowth)).getText().toString());
        // Menu item id 5 asks to remove the entry; the confirmation that follows is accepted and
        // GrowthDetail finishes.
        Shadows.shadowOf(detail).clickMenuItem(5);
        confirm();
        finishInto(growth, detail, detailIntent);
        assertEquals(0, serverEntries(babyId).length);
        assertEquals(0, rows(growth.get()));
        assertEquals(app.getString(R.string.removed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * An entry made before Growth opens arrives through the first sync, and a later one arrives
     * through the manual down-sync command and is listed first.
     */
    @Test
    public void serverEntriesSyncDown() throws Exception {
        serverEntry(3.9f, "from the other parent", 2);
        ActivityController<Growth> growth = openGrowth();
        assertEquals(1, rows(growth.get()));
        assertEquals("from the other parent", firstRowText(growth.get(), R.id.tvGrowth));
        assertEquals(app.getString(R.string.success_sync), ShadowToast.getTextOfLatestToast());

        serverEntry(4.2f, "newer", 0);
        later();
        Shadows.shadowOf(growth.get()).clickMenuItem(R.id.ID_DOWN_SYNC);
        // The down-sync runs in the background, so this polls until the second row appears and the
        // progress dialog is gone.
        waitFor(() -> rows(growth.get()) == 2 && !progressShowing());
        assertEquals("newer", firstRowText(growth.get(), R.id.tvGrowth));
    }

    /**
     * Seeds 25 entries and checks that the first load shows 20 and that scrolling to the last row
     * fetches the remaining 5.
     */
    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        for (int i = 0; i < 25; i++) {
            // Entry i is 25 − i days old with weight 3.50 + 0.01·i kg, so entry 24 is the newest,
            // one day old at 3.74 kg.
            serverEntry(3.5f + i * 0.01f, "entry " + i, 25 - i);
        }
        ActivityController<Growth> growth = openGrowth();
        assertEquals(20, rows(growth.get()));

        ListView lv = list(growth.get());
        // The last position is the footer, and selecting it is what makes the list request the
        // next page.
        lv.setSelection(lv.getCount() - 1);
        waitFor(() -> rows(growth.get()) == 25);
        // Once the last page is in, the loading footer is hidden again.
        assertEquals(View.GONE, growth.get().findViewById(R.id.layoutFooterLoading).getVisibility());
    }

    /**
     * Picking a date three days back limits the list to entries up to that day, and the
     * back-to-recent bar restores the full list.
     */
    @Test
    public void pastDateShowsEntriesUpToThatDay() throws Exception {
        serverEntry(3.6f, "last week", 7);
        serverEntry(4.1f, "today", 0);
        ActivityController<Growth> growth = openGrowth();
        assertEquals(2, rows(growth.get()));

        later();
        Shadows.shadowOf(growth.get()).clickMenuItem(R.id.ID_SET_DATE);
        Calendar day = Calendar.getInstance();
        // Three days back falls between the seeded 7-day-old and 0-day-old entries, so only the
        // older one should stay.
        day.add(Calendar.DAY_OF_MONTH, -3);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(growth.get()) == 1);
        assertEquals("last week", firstRowText(growth.get(), R.id.tvGrowth));
        View back = growth.get().findViewById(R.id.backToRecentLayout);
        assertEquals(View.VISIBLE, back.getVisibility());

        back.performClick();
        // No wait is used here, so the full list must already be back by the time the click
        // returns.
        assertEquals(2, rows(growth.get()));
        assertEquals(View.GONE, back.getVisibility());
    }

    /**
     * Two seeded weights open in the growth chart as two points in date order, and switching to
     * height clears the chart.
     */
    @Test
    public void growthChartShowsTheWeights() throws Exception {
        serverEntry(3.8f, "", 20);
        serverEntry(4.4f, "", 2);
        ActivityController<Growth> growth = openGrowth();
        later();
        Shadows.shadowOf(growth.get()).clickMenuItem(R.id.ID_GROWTH_GRAPH);
        Intent chartIntent = Shadows.shadowOf(growth.get()).getNextStartedActivity();
        GrowthStatChartActivity chart = Robolectric.buildActivity(GrowthStatChartActivity.class, chartIntent)
                .setup().visible().get();
        LineChart lineChart = chart.findViewById(R.id.chart);
        waitFor(() -> lineChart.getData() != null);
        List<Entry> points = lineChart.getData().getDataSetByIndex(0).getValues();
        assertEquals(2, points.size());
        assertEquals(3.8f, points.get(0).getY(), 0.001f);
        assertEquals(4.4f, points.get(1).getY(), 0.001f);
        // X grows with the date, so the 20-day-old entry's x is smaller than the 2-day-old one's.
        assertTrue(points.get(0).getX() < points.get(1).getX());

        ((RadioButton) chart.findViewById(R.id.rbHeight)).setChecked(true); // no heights kept
        // The seeded records hold no heights, so after the radio switch the chart ends up with no
        // data at all.
        waitFor(() -> lineChart.getData() == null && !progressShowing());
    }

    /**
     * Seeds one entry for each of two babies, and checks that picking the second baby from the
     * baby list shows only its entry and stores it as the current baby.
     */
    @Test
    public void pickingAnotherBabyReloadsTheList() throws Exception {
        serverEntry(3.9f, "first baby", 1);
        String second = TestBackend.addBaby("Second", 5);
        serverEntry(second, 3.1f, "second baby", 0);
        // Makes the first baby current before Growth opens, so the list starts with the first
        // baby's entry.
        BabyListManager.getInstance().setCurrentBabyId(babyId);
        ActivityController<Growth> growth = openGrowth();
        assertEquals("first baby", firstRowText(growth.get(), R.id.tvGrowth));

        growth.get().findViewById(R.id.babyIcon).performClick();
        ListView babies = growth.get().findViewById(R.id.baby_change_list);
        for (int i = 0; i < babies.getAdapter().getCount(); i++) {
            Object b = babies.getAdapter().getItem(i);
            // Null items are skipped, and the row is matched by baby id rather than by position.
            if (b != null && second.equals(((BabyListItem) b).getBabyId())) {
                babies.performItemClick(null, i, i);
                break;
            }
        }
        waitFor(() -> !progressShowing() && rows(growth.get()) == 1
                && "second baby".equals(firstRowText(growth.get(), R.id.tvGrowth)));
        assertEquals(second, BabyListManager.getInstance().getCurrentBabyId());
    }

    /**
     * With auto sync off, resuming only tints the down-sync icon when the server holds newer data;
     * with auto sync back on, resuming pulls that data in.
     */
    @Test
    public void withAutoSyncOffNewerServerDataOnlyTintsTheSyncIcon() throws Exception {
        serverEntry(3.9f, "mine", 1);
        ActivityController<Growth> growth = openGrowth();
        // The server timestamp the app stored after its first sync is remembered here.
        double seen = Diary.getServerTimestampFromStore();
        serverEntry(4.0f, "from another phone", 0);
        // Creating the record through Diary may move the stored timestamp, so the remembered value
        // is put back and the app still counts the new record as unseen.
        Diary.putServerTimestampToStore(seen); // written elsewhere: this phone has not seen it
        app.getSharedPreferences(SettingsUtil.SETTINGS_PREF, 0).edit()
                .putBoolean("pref_key_use_auto_sync", false).commit();

        // A full stop and restart runs the resume-time check that compares timestamps.
        growth.pause().stop().restart().resume();
        Menu menu = Shadows.shadowOf(growth.get()).getOptionsMenu();
        waitFor(() -> {
            // The menu is prepared again on each poll because the tint is applied only when the
            // options menu is prepared.
            growth.get().onPrepareOptionsMenu(menu);
            return menu.findItem(R.id.ID_DOWN_SYNC).getIcon().getCurrent().getColorFilter() != null;
        });
        // With auto sync off, the newer record is not loaded; only the icon changes.
        assertEquals(1, rows(growth.get()));

        app.getSharedPreferences(SettingsUtil.SETTINGS_PREF, 0).edit()
                .putBoolean("pref_key_use_auto_sync", true).commit();
        growth.pause().stop().restart().resume();
        // Turning auto sync back on and resuming downloads the newer record, making two rows.
        waitFor(() -> rows(growth.get()) == 2 && !progressShowing());
    }

    /**
     * A new entry left unsaved when GrowthEdit is destroyed comes back as a draft the next time
     * the same intent is opened, and nothing reaches the server.
     */
    @Test
    public void unsavedNewEntryIsKeptAsDraft() throws Exception {
        ActivityController<Growth> growth = openGrowth();
        later();
        growth.get().findViewById(R.id.btActionNew).performClick();
        Intent editIntent = Shadows.shadowOf(growth.get()).getNextStartedActivityForResult().intent;
        ActivityController<GrowthEdit> edit = Robolectric.buildActivity(GrowthEdit.class, editIntent).setup();
        ((EditText) edit.get().findViewById(R.id.etWeight)).setText("4.1");
        // The screen goes straight to destroyed without saving, which is where the draft must be
        // kept.
        edit.pause().stop().destroy();

        GrowthEdit again = Robolectric.buildActivity(GrowthEdit.class, editIntent).setup().get();
        assertEquals("4.1", ((EditText) again.findViewById(R.id.etWeight)).getText().toString());
        assertEquals(app.getString(R.string.growth_edit_draft_restored), ShadowToast.getTextOfLatestToast());
        assertEquals(0, serverEntries(babyId).length);
    }

    /**
     * A record holding only a photo: declining the share policy stores no consent, and after
     * consenting, the share-without-photo command leaves nothing to share and shares nothing.
     */
    @Test
    public void photoOnlyEntryIsNotSharedWithoutItsPhoto() throws Exception {
        DiaryRecord r = new DiaryRecord();
        r.setBaby_oid(babyId);
        // No description or weight is set, so without its image the record has no content.
        r.setDateAsISO8601(new Date());
        Image photo = ImageApi.uploadDiaryImage(photo()).getData();
        r.setImages(new Image[]{photo});
        assertTrue(Diary.createDiaryRecord(r).isOk());
        ActivityController<Growth> growth = openGrowth();

        rowMenu(growth.get(), R.string.share_growth_item_without_photo_to_server);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper(); // policy declined: nothing is shared
        // The declined policy is not remembered as confirmed, so the next attempt asks again.
        assertFalse(GrowthDetail.isShareDiaryPolicyConfirmed(growth.get()));

        rowMenu(growth.get(), R.string.share_growth_item_without_photo_to_server);
        confirm();
        ShadowLooper.idleMainLooper();
        // After the policy is accepted, the toast explains that there was nothing to share, and
        // the server scope stays other than "public".
        assertEquals(app.getString(R.string.not_shared_because_of_no_content_to_share), ShadowToast.getTextOfLatestToast());
        assertNotEquals("public", serverEntries(babyId)[0].getShared_scope());
    }
}
