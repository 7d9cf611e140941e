/*
 * Drives the statistics, pattern and button-order screens under Robolectric with native graphics.
 * setUp rebinds cached singletons, signs up with a baby and fixes the midnights of today and
 * yesterday. Each test then inserts records into the local database or saves an order, and starts
 * a screen. Results are read from visible text, collected depth first and joined with '|', and
 * from exact pixel counts of drawn bitmaps against the colour the database gives each record type.
 * idle mixes looper drains with real sleeps so background work can post back before assertions
 * run.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.DailyItemButtons;
import obvetra.application.evvolin.model.PatternHelper;
import obvetra.application.evvolin.ui.SlidingTabLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Statistics (daily totals, per-type charts), pattern pages (24 hours, week, timeline, saved image)
 * and the button / stat-tab order, driven through the screens with records in the local table.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StatsPatternTest {
    /**
     * One hour in milliseconds; records are placed at hour offsets from the day starts.
     */
    private static final long HOUR = 3600000L;

    private Application app;
    private ActivityRecordDatabaseHelper db;
    private String babyId;
    private long today;
    private long yesterday;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // these singletons keep the first test's Application; bind them to this one
        TestBackend.freshSettings(app);
        // Nulling sInstance makes the next getInstance call construct a new helper.
        ReflectionHelpers.setStaticField(ActivityRecordDatabaseHelper.class, "sInstance", null);
        ReflectionHelpers.setStaticField(PatternHelper.class, "sInstance", null);
        // The returned baby id is used for every inserted record and every stat query below.
        babyId = TestBackend.signUpWithBaby(100);
        db = ActivityRecordDatabaseHelper.getInstance(app);
        today = EvvoLinUtils.getStartMillisFromDayMillis(System.currentTimeMillis());
        // Twelve hours before today's midnight always falls inside the previous day, so its day
        // start is yesterday's midnight even when that day is 23 or 25 hours long.
        yesterday = EvvoLinUtils.getStartMillisFromDayMillis(today - 12 * HOUR);
    }

    /**
     * End time is start plus minutes in milliseconds, e.g. 90 min gives start + 5,400,000. The
     * long literal keeps the product from overflowing int.
     */
    private DailyRecordItem record(String type, long millis, int minutes) {
        DailyRecordItem item = new DailyRecordItem(babyId, type, millis);
        item.setEndMillis(millis + minutes * 60000L);
        item.setSpentTime(minutes);
        return item;
    }

    /** Today: breast 10+5 min, formula 120 ml, a pee, a 90-min nap. Yesterday: breast 20 min, formula 80 ml. */
    private void addRecords() {
        DailyRecordItem breast = record("breast_feeding", today + 9 * HOUR, 10);
        breast.setSpentTime2(5);
        breast.setPosition("B");
        // The end is reset after the second side's 5 minutes are added, so the record spans all 15
        // minutes. Against yesterday's 20 minutes this shows as 15min and -5.
        breast.setEndMillis(today + 9 * HOUR + 15 * 60000L);
        db.insertItem(breast);
        // Zero minutes, because formula is measured by amount. 120 ml today against 80 ml
        // yesterday gives the +40 checked later.
        DailyRecordItem formula = record("dried_milk", today + 11 * HOUR, 0);
        formula.setAmountWithUnit(120, "ml");
        db.insertItem(formula);
        DailyRecordItem diaper = record("diaper", today + 12 * HOUR, 0);
        diaper.setWaste("pee");
        db.insertItem(diaper);
        // 90 minutes is the "1 h 30 min" the daily tab must show.
        DailyRecordItem nap = record("sleep", today + 13 * HOUR, 90);
        nap.setSleep("day");
        db.insertItem(nap);

        DailyRecordItem oldBreast = record("breast_feeding", yesterday + 9 * HOUR, 20);
        oldBreast.setPosition("L");
        db.insertItem(oldBreast);
        DailyRecordItem oldFormula = record("dried_milk", yesterday + 10 * HOUR, 0);
        oldFormula.setAmountWithUnit(80, "ml");
        db.insertItem(oldFormula);
    }

    /**
     * Loops at least once, even for 0 ms, and sleeps 20 ms between drains so worker threads get
     * real time. The final drain catches anything posted during the last sleep.
     */
    private static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Pre-order walk. Only a match itself must be VISIBLE, and children of invisible groups are
     * still searched. It fills and returns the list the caller passes in.
     */
    private static <T extends View> List<T> find(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                find(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /**
     * Each visible TextView's text is followed by '|', in tree order, so assertions can match
     * adjacent label, value and difference, such as "Total formula|120ml|+40|".
     */
    private static String texts(View root) {
        StringBuilder text = new StringBuilder();
        for (TextView tv : find(root, TextView.class, new ArrayList<TextView>())) {
            text.append(tv.getText()).append('|');
        }
        return text.toString();
    }

    /**
     * Counts exact ARGB matches only, so blended edge pixels never count. Any count above zero
     * means something was drawn in that colour.
     */
    private static int countColor(Bitmap bitmap, int color) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int count = 0;
        for (int pixel : pixels) {
            if (pixel == color) count++;
        }
        return count;
    }

    /**
     * The view must already be laid out; the bitmap takes its current width and height.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The chart without its legend (bottom) and lane labels (left). */
    private static Bitmap drawChart(View chart) {
        Bitmap bitmap = draw(chart);
        // Crops 150 px off the left and the bottom; at xhdpi that is 75 dp. Legend swatches and
        // lane labels in the same colours are excluded, so a count above zero comes from the
        // chart's own marks.
        return Bitmap.createBitmap(bitmap, 150, 0, bitmap.getWidth() - 150, bitmap.getHeight() - 150);
    }

    private int color(String type) {
        // The colour the pixel counts are matched against for a record type key.
        return db.getColorByKey(app, type);
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // Builds the activity through resume and makes it visible, then idles 100 ms so
        // asynchronous loads can finish.
        T activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
        idle(100);
        return activity;
    }

    private EvvoLinStatMainActivity startStats() {
        // A bare Activity gives the intent factory a Context.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        return start(EvvoLinStatMainActivity.class, EvvoLinStatMainActivity.getIntent(host));
    }

    /** Lays the order list out tall enough that every row has its view. */
    private static void layoutAllRows(View list) {
        // At 4000 px tall every row gets a view, so getChildAt(i) is the row at adapter position
        // i. A real-height list would create views only for the rows on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    private static View currentPage(ViewPager pager) {
        // Gets the fragment for the selected tab from the adapter and returns its view.
        return ((SlidingTabLayout.SlidingTabPagerAdapter) pager.getAdapter())
                .getPageFragment(pager.getCurrentItem()).getView();
    }

    private static List<String> tabTitles(Activity activity) {
        List<String> titles = new ArrayList<>();
        // The strip is the tab layout's first child. Only TextView children are titles, so the
        // trailing control clicked in statTabOrderSavedAndShownAsTabs is skipped.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (strip.getChildAt(i) instanceof TextView) {
                titles.add(((TextView) strip.getChildAt(i)).getText().toString());
            }
        }
        return titles;
    }

    /** E: the daily tab shows today's totals against yesterday; the formula tab charts both days. */
    @Test
    public void statsShowDayTotalsAndTypeCharts() {
        addRecords();
        EvvoLinStatMainActivity stats = startStats();
        assertEquals(List.of("Daily stats", "Breast feeding", "Formula"), tabTitles(stats));

        ViewPager pager = stats.findViewById(R.id.view_pager);
        String daily = texts(currentPage(pager));
        // Breast feeding is 15 min today against 20 yesterday, giving -5; formula is 120 ml
        // against 80, giving +40; the nap of 90 min appears as 1 h 30 min.
        assertTrue(daily, daily.contains("Total breast feeding time|15min|-5|"));
        assertTrue(daily, daily.contains("Total formula|120ml|+40|"));
        assertTrue(daily, daily.contains("1 h 30 min|"));

        ((ViewGroup) ((ViewGroup) stats.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(2).performClick();
        idle(100);
        View formulaPage = currentPage(pager);
        String charts = texts(formulaPage);
        // 200 ml over the week: 28.6 a day, shown as a whole ml
        assertTrue(charts, charts.contains("Total formula|Daily average: 29ml|"));
        // Pixels are counted on the drawn content area, so at least one bar must use the formula
        // colour.
        Bitmap bars = draw(formulaPage.findViewById(R.id.lyStatContent));
        assertTrue(countColor(bars, color("dried_milk")) > 0);
    }

    /** F: the three pattern pages draw the day's records; a page saves as an image file. */
    @Test
    public void patternPagesDrawRecordsAndSaveImage() {
        addRecords();
        // Granted up front so saving to the gallery needs no permission prompt.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EvvoLinPatternActivity pattern = start(EvvoLinPatternActivity.class, EvvoLinPatternActivity.getIntent(
                Robolectric.buildActivity(Activity.class).setup().get()));
        ViewPager pager = pattern.findViewById(R.id.view_pager);
        // Each of the three pages, once idled, must draw all four record types inside the cropped
        // chart area.
        for (int page = 0; page < 3; page++) {
            pager.setCurrentItem(page);
            idle(50);
            Bitmap bitmap = drawChart(currentPage(pager).findViewById(R.id.patternChart));
            for (String type : new String[]{"breast_feeding", "dried_milk", "diaper", "sleep"}) {
                assertTrue("page " + page + " " + type, countColor(bitmap, color(type)) > 0);
            }
        }

        ShadowActivity shadow = Shadows.shadowOf(pattern);
        assertTrue(shadow.clickMenuItem(R.id.actionSaveToGallery));
        idle(50);
        // Exactly one file must be present, so the gallery directory has to start empty. listFiles
        // returns null if the directory does not exist.
        File[] saved = new File(Util.getSaveToGalleryDir(false)).listFiles();
        assertNotNull(saved);
        assertEquals(1, saved.length);
        // After the loop the pager is on page 2, so the file name shows that the current page was
        // the one saved.
        assertTrue(saved[0].getName(), saved[0].getName().startsWith("pattern_timeline_"));
        // Decoding the written PNG proves the file holds the drawn chart and not a blank image.
        Bitmap image = BitmapFactory.decodeFile(saved[0].getPath());
        assertTrue(countColor(image, color("sleep")) > 0);

        assertTrue(shadow.clickMenuItem(R.id.actionShare));
        // Share starts a chooser; the wrapped intent must carry an image type and a stream extra.
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** F: a tap on a strip button hides that type on the page; a long press shows it alone. */
    @Test
    public void patternStripHidesAndSolosTypes() {
        addRecords();
        EvvoLinPatternActivity pattern = start(EvvoLinPatternActivity.class, EvvoLinPatternActivity.getIntent(
                Robolectric.buildActivity(Activity.class).setup().get()));
        ViewPager pager = pattern.findViewById(R.id.view_pager);
        RecyclerView strip = pattern.findViewById(R.id.recycler_daily_item);
        // Stays -1 if sleep is not in the pattern order; the view-holder lookups below would then
        // return null.
        int sleepPosition = -1;
        List<DailyItemButtons.DailyItemButton> buttons =
                DailyItemButtons.getOrderedButtonsForPattern(app);
        for (int i = 0; i < buttons.size(); i++) {
            if ("sleep".equals(buttons.get(i).activityType)) sleepPosition = i;
        }
        // findViewHolderForAdapterPosition returns null for rows off screen, so the strip is
        // scrolled there first.
        strip.scrollToPosition(sleepPosition);
        idle(50);

        strip.findViewHolderForAdapterPosition(sleepPosition).itemView.performClick();
        idle(50);
        Bitmap bitmap = drawChart(currentPage(pager).findViewById(R.id.patternChart));
        // With sleep hidden none of its colour is left in the chart, while formula still draws.
        assertEquals(0, countColor(bitmap, color("sleep")));
        assertTrue(countColor(bitmap, color("dried_milk")) > 0);

        // A second tap on the same button comes before the long press. The long press must then
        // leave sleep drawn and formula gone.
        strip.findViewHolderForAdapterPosition(sleepPosition).itemView.performClick();
        idle(50);
        strip.findViewHolderForAdapterPosition(sleepPosition).itemView.performLongClick();
        idle(50);
        bitmap = drawChart(currentPage(pager).findViewById(R.id.patternChart));
        assertTrue(countColor(bitmap, color("sleep")) > 0);
        assertEquals(0, countColor(bitmap, color("dried_milk")));
    }

    /** D: the main screen's settings button opens the order screen; a dragged and hidden button shows there after Save. */
    @Test
    public void buttonOrderSavedAndShownOnMainScreen() {
        EvvoLin main = start(EvvoLin.class, new Intent(app, EvvoLin.class));
        GridLayout grid = main.findViewById(R.id.gridDailyButtons);
        // The last grid child is the settings button that opens the order screen.
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(DailyItemReorderActivity.class.getName(), next.getComponent().getClassName());

        DailyItemReorderActivity reorder = start(DailyItemReorderActivity.class, next);
        DragSortListView list = reorder.findViewById(R.id.listView);
        // After moving row 4 to the top, the former top row is at index 1, which is the row hidden
        // next.
        list.moveItem(4, 0); // sleep to the top
        layoutAllRows(list);
        list.getChildAt(1).findViewById(R.id.item_img).performClick(); // hide breast feeding
        assertTrue(Shadows.shadowOf(reorder).clickMenuItem(R.id.ID_SAVE));
        assertTrue(reorder.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(reorder).getResultCode());

        // Robolectric does not return results by itself; this delivers RESULT_OK for the recorded
        // intent to the main screen.
        Shadows.shadowOf(main).receiveResult(next, Activity.RESULT_OK, null);
        idle(50);
        assertEquals("Sleep", ((TextView) grid.getChildAt(0)).getText().toString());
        assertEquals("Formula", ((TextView) grid.getChildAt(1)).getText().toString());
        // 15 buttons plus the trailing settings button, with breast feeding no longer among them.
        assertEquals(15 + 1, grid.getChildCount());
        assertFalse(texts(grid).contains("Breast feeding"));
    }

    /** D+E: the settings tab icon opens the stat-tab order; after Save the tabs follow it. */
    @Test
    public void statTabOrderSavedAndShownAsTabs() {
        EvvoLinStatMainActivity stats = startStats();
        ViewGroup strip = (ViewGroup) ((ViewGroup) stats.findViewById(R.id.sliding_tabs)).getChildAt(0);
        strip.getChildAt(strip.getChildCount() - 1).performClick();
        Intent next = Shadows.shadowOf(stats).getNextStartedActivity();
        assertEquals(DailyItemReorderActivity.class.getName(), next.getComponent().getClassName());

        DailyItemReorderActivity reorder = start(DailyItemReorderActivity.class, next);
        DragSortListView list = reorder.findViewById(R.id.listView);
        // Row 11 moves to index 0. The earlier rows shift down by one, and index 6 then holds
        // formula.
        list.moveItem(11, 0); // sleep to the front
        layoutAllRows(list);
        list.getChildAt(0).findViewById(R.id.item_img).performClick(); // show sleep
        list.getChildAt(6).findViewById(R.id.item_img).performClick(); // hide formula
        assertTrue(Shadows.shadowOf(reorder).clickMenuItem(R.id.ID_SAVE));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(reorder).getResultCode());

        Shadows.shadowOf(stats).receiveResult(next, Activity.RESULT_OK, null);
        idle(100);
        // Sleep now leads and formula is gone, in the saved order.
        assertEquals(List.of("Sleep", "Daily stats", "Breast feeding"), tabTitles(stats));
    }

    /** D: Reset shows the default order without saving it; one back press stays, a second leaves unsaved. */
    @Test
    public void reorderResetAndBackLeaveOrderUnsaved() {
        DailyItemReorderActivity reorder = start(DailyItemReorderActivity.class,
                DailyItemReorderActivity.getIntentForActivityIconOrder(Robolectric.buildActivity(Activity.class).setup().get()));
        DragSortListView list = reorder.findViewById(R.id.listView);
        // A change before Reset; confirming the dialog must put the default order back in the
        // list, which starts with the mother-milk button.
        list.moveItem(4, 0);
        assertTrue(Shadows.shadowOf(reorder).clickMenuItem(R.id.ID_RESET));
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk_button).performClick();
        assertEquals(DailyItemButtons.BUTTON_ID_MOTHER_MILK,
                ((DailyItemButtons.DailyItemButton) list.getInputAdapter().getItem(0)).buttonId);

        // A fresh change makes the screen unsaved again before the back presses.
        list.moveItem(4, 0);
        reorder.onBackPressed();
        assertFalse(reorder.isFinishing());
        reorder.onBackPressed();
        assertTrue(reorder.isFinishing());
        // setUp gave a fresh preference file, so an absent key proves neither Reset nor Back wrote
        // the order.
        assertFalse(app.getSharedPreferences("evvolin_pref", 0).contains("ButtonsOrderStringMain"));
    }

    /** E: with every stat tab hidden the screen shows the empty view, whose button opens the tab order. */
    @Test
    public void statTabsAllHiddenShowEmptyView() {
        // Every default stat button is marked hidden and saved before the screen starts, so the
        // screen reads this order on create.
        ArrayList<DailyItemButtons.DailyItemModel> hidden = new ArrayList<>();
        for (DailyItemButtons.DailyItemButton button : DailyItemButtons.getDefaultOrderedStatButtons()) {
            hidden.add(new DailyItemButtons.DailyItemModel(button.buttonId, false));
        }
        DailyItemButtons.saveStatOrder(app, hidden);
        EvvoLinStatMainActivity stats = startStats();
        assertEquals(View.VISIBLE, stats.findViewById(R.id.lyEmptyView).getVisibility());
        stats.findViewById(R.id.lyAddChart).performClick();
        assertEquals(DailyItemReorderActivity.class.getName(),
                Shadows.shadowOf(stats).getNextStartedActivity().getComponent().getClassName());
    }

    /** E: a night sleep over midnight is split at midnight, or counted whole on its day when set so. */
    @Test
    public void sleepOverMidnightSplitOrCountedOnItsDay() {
        // Starts 2 h before today's midnight and lasts 480 min, so it ends 6 h after. Split at
        // midnight, that gives 360 min today and 120 min yesterday.
        DailyRecordItem night = record("sleep", today - 2 * HOUR, 480);
        night.setSleep("night");
        db.insertItem(night);
        long todayEnd = EvvoLinUtils.getEndMillisFromDayMillis(today);
        assertEquals(360f, EvvoLinStatBaseFragment.loadStatInfo(app, babyId, today, todayEnd)
                .getData(StatInfo.TOTAL_SLEEP_TIME), 0f);
        // yesterday to today - 1 is the whole previous day, ending one millisecond before today's
        // midnight.
        assertEquals(120f, EvvoLinStatBaseFragment.loadStatInfo(app, babyId, yesterday, today - 1)
                .getData(StatInfo.TOTAL_SLEEP_TIME), 0f);

        // In mode "1" all 480 min count on today, the day the sleep ends, and none count on
        // yesterday.
        app.getSharedPreferences(SettingsUtil.SETTINGS_PREF, 0).edit()
                .putString(app.getString(R.string.pref_key_mode_of_cut_sleep_stat), "1").commit();
        assertEquals(480f, EvvoLinStatBaseFragment.loadStatInfo(app, babyId, today, todayEnd)
                .getData(StatInfo.TOTAL_SLEEP_TIME), 0f);
        assertEquals(0f, EvvoLinStatBaseFragment.loadStatInfo(app, babyId, yesterday, today - 1)
                .getData(StatInfo.TOTAL_SLEEP_TIME), 0f);
    }

    /** A sleep that starts before a day and ends after it counts only that day's minutes. */
    @Test
    public void sleepAcrossAWholeDayCountsOnlyThatDay() {
        // Starts 1 h before yesterday's midnight and runs 26 h, ending 1 h after today's midnight.
        // The expected value is yesterday's length in minutes: 1440, or 1380 or 1500 on a
        // clock-change day.
        DailyRecordItem sleep = record("sleep", yesterday - HOUR, 26 * 60);
        sleep.setSleep("night");
        db.insertItem(sleep);
        assertEquals((today - yesterday) / 60000, EvvoLinStatBaseFragment.loadStatInfo(app, babyId, yesterday, today - 1)
                .getData(StatInfo.TOTAL_SLEEP_TIME), 0f);
    }
}
