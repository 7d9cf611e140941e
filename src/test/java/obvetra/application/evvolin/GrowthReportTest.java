/*
 * Runs the growth report screen and the month information pager under Robolectric against the
 * TestBackend server. Each test resets settings, signs up a baby with 137 and clears stored
 * feedback info. Weights and other records are put on the server before the report opens.
 * openReport waits until the progress view is gone and either the birth-weight form or the shown
 * content title appears; openReportWithBirthWeight then saves a birth weight of 3.4 and waits for
 * the content. Checks read text views, the LineChart's data sets, dialogs, toasts and shared
 * preferences.
 */
package obvetra.application.evvolin;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import obvetra.application.evvolin.backend.api.Activity;
import obvetra.application.evvolin.backend.api.Feedback;
import obvetra.application.evvolin.backend.model.ActivityRecord;

import static obvetra.application.evvolin.GrowthTest.progressShowing;
import static obvetra.application.evvolin.GrowthTest.serverEntry;
import static obvetra.application.evvolin.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Growth report against the peer group, and the month information pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GrowthReportTest {

    /**
     * Application context used for strings, preferences and settings.
     */
    private Application app;
    /**
     * Id of the baby signed up before each test; every server entry is made for it.
     */
    private String babyId;

    @Before
    public void signUp() {
        app = RuntimeEnvironment.getApplication();
        TestBackend.freshSettings(app);
        // An age no other test uses, so the group line on the baby's last day is the baby's own.
        babyId = TestBackend.signUpWithBaby(137);
        // Stored feedback info is cleared so each test starts without it;
        // feedbackAtTheEndOfTheReportGoesToTheServer sets its own before opening.
        Feedback.clearFeedbackInfoFromStore();
    }

    private GrowthReportActivity openReport() throws Exception {
        GrowthReportActivity a = Robolectric.buildActivity(GrowthReportActivity.class).setup().visible().get();
        // The report is ready either with the birth-weight form or with a shown content title, and
        // only once the progress view is gone.
        waitFor(() -> !progressShowing() && (a.findViewById(R.id.etBirthWeight) != null
                || a.findViewById(R.id.content_title) != null && a.findViewById(R.id.content_title).isShown()));
        return a;
    }

    /** Opens the report; the first time it asks for the birth weight. */
    private GrowthReportActivity openReportWithBirthWeight() throws Exception {
        GrowthReportActivity a = openReport();
        ((EditText) a.findViewById(R.id.etBirthWeight)).setText("3.4");
        // Saves 3.4 as the birth weight and then waits for the shown report content.
        a.findViewById(R.id.btSaveBirthWeight).performClick();
        waitFor(() -> !progressShowing() && a.findViewById(R.id.content_title) != null
                && a.findViewById(R.id.content_title).isShown());
        return a;
    }

    /**
     * Reads a TextView's text under any root view; the overload below uses an activity's decor
     * view.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    @Test
    public void reportComparesTheBabyWithItsGroup() throws Exception {
        serverEntry(babyId, 5.0f, "", 10);
        serverEntry(babyId, 6.2f, "", 0);
        ActivityRecord diaper = new ActivityRecord();
        diaper.setBaby_oid(babyId);
        diaper.setType("diaper");
        diaper.setStarted_at(System.currentTimeMillis() / 1000.0 - 3600);
        HashMap<String, Object> option = new HashMap<>();
        option.put("diaper_type", "pee");
        diaper.setOption(option);
        // One pee diaper is put on the server an hour ago, so the diaper statistics have something
        // to count.
        assertTrue(Activity.createActivityRecord(diaper).isOk());

        GrowthReportActivity a = openReportWithBirthWeight();

        assertEquals(app.getString(R.string.growth_report_content_desc_status_good), text(a, R.id.tvStatus));
        // The latest weight minus the birth weight, 6.2 − 3.4 = 2.8, shown with two decimals in
        // the weight unit.
        assertTrue(text(a, R.id.content_title).contains(app.getString(R.string.format_float_value_and_unit_d_point_2,
                2.8f, UnitUtils.getWeightUnit(app))));
        LineChart chart = a.findViewById(R.id.chartLayout);
        assertEquals(2, chart.getData().getDataSetCount());
        assertEquals(3, chart.getData().getDataSetByIndex(1).getValues().size()); // birth, day 128, today
        View pee = a.findViewById(R.id.statDiaperPee);
        // One pee divided by 7 is shown with one decimal.
        assertEquals(app.getString(R.string.format_float_value_d_point_1, 1 / 7f), text(pee, R.id.tvBabyValue));
    }

    /** A last weight too old to compare keeps the group line and adds a dashed line from the baby's last point. */
    @Test
    public void oldLastWeightExtendsTheChartBesideTheGroupLine() throws Exception {
        serverEntry(babyId, 5.0f, "", 30);
        GrowthReportActivity a = openReport();
        ((EditText) a.findViewById(R.id.etBirthWeight)).setText("3.4");
        a.findViewById(R.id.btSaveBirthWeight).performClick();
        // Waits for chart data rather than the content title, because the check here is on the
        // chart.
        waitFor(() -> !progressShowing() && a.findViewById(R.id.chartLayout) != null
                && ((LineChart) a.findViewById(R.id.chartLayout)).getData() != null);

        LineChart chart = a.findViewById(R.id.chartLayout);
        assertEquals(app.getString(R.string.growth_report_content_desc_status_unknown), text(a, R.id.tvStatus));
        // Three data sets: the group line, the baby's points and the dashed extension.
        assertEquals(3, chart.getData().getDataSetCount());
        assertTrue(chart.getData().getDataSetByIndex(0).getValues().size() > 2);
        List<Entry> baby = chart.getData().getDataSetByIndex(1).getValues();
        Entry extension = chart.getData().getDataSetByIndex(2).getValues().get(0);
        // The extension starts one x unit after the baby's last point, at the same weight.
        assertEquals(baby.get(baby.size() - 1).getX() + 1, extension.getX(), 0f);
        assertEquals(baby.get(baby.size() - 1).getY(), extension.getY(), 0f);
    }

    @Test
    public void inputGrowthPickSpeedAndCloseInfo() throws Exception {
        serverEntry(babyId, 6.0f, "", 3);
        GrowthReportActivity a = openReportWithBirthWeight();

        a.findViewById(R.id.btInputGrowth).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.etWeight)).setText("6.4");
        input.findViewById(R.id.btOk_button).performClick();
        // Waits until the input dialog is closed and the progress view is gone before checking
        // that the latest weight shows 6.4.
        waitFor(() -> !input.isShowing() && !progressShowing());
        assertTrue(text(a, R.id.tvLatestWeight).contains("6.4"));

        a.findViewById(R.id.statBreastFeedingSpeed).findViewById(R.id.ibStatSetting).performClick();
        AlertDialog speed = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks list position 3, the fast speed, and OK then stores that speed's key id in the
        // Growth.PREF file.
        speed.getListView().performItemClick(null, 3, 3); // FAST
        speed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        SharedPreferences pref = app.getSharedPreferences(Growth.PREF, Context.MODE_PRIVATE);
        assertEquals(GrowthReportFragment.BreastFeedingSpeed.FAST.getKeyId(),
                pref.getInt("pref_key_mothermilk_feed_speed_id", 0));

        a.findViewById(R.id.closeInfo).performClick();
        ShadowLooper.idleMainLooper();
        // Closing the info both records it in Feedback and hides the info layout.
        assertTrue(Feedback.isCloseInformation());
        assertEquals(View.GONE, a.findViewById(R.id.infoLayout).getVisibility());
    }

    @Test
    public void feedbackAtTheEndOfTheReportGoesToTheServer() throws Exception {
        serverEntry(babyId, 6.0f, "", 1);
        // The close-information time is stored as now before the report opens.
        Feedback.putCloseInformation(System.currentTimeMillis());
        GrowthReportActivity a = openReportWithBirthWeight();

        ScrollView scroll = a.findViewById(R.id.scrollView);
        // Scrolls to the bottom of the content.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        // the next drawn frame reports the scroll; Robolectric draws no frames
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        Dialog rate = ShadowDialog.getLatestDialog();
        assertNotNull(rate.findViewById(R.id.rgRate));
        ((RadioGroup) rate.findViewById(R.id.rgRate)).check(R.id.rbPoor);
        rate.findViewById(R.id.btOk_button).performClick();
        Dialog poor = ShadowDialog.getLatestDialog();
        ((EditText) poor.findViewById(R.id.etOpinion)).setText("more charts");
        poor.findViewById(R.id.btOk_button).performClick();
        waitFor(() -> !poor.isShowing());

        assertTrue(Feedback.isUploadFeedback()); // set only when the server took it
        // The toast is the last sign that the feedback was sent.
        assertEquals(app.getString(R.string.group_feedback_done_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerOffersRetry() throws Exception {
        ProxySelector direct = ProxySelector.getDefault();
        // The proxy points at port 1 on the local host, where the connection fails, and
        // connectFailed is left empty.
        ProxySelector.setDefault(new ProxySelector() { // every connection fails
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        GrowthReportActivity a;
        try {
            a = Robolectric.buildActivity(GrowthReportActivity.class).setup().visible().get();
            waitFor(() -> !progressShowing() && a.findViewById(R.id.btRetry) != null);
        } finally {
            // The default selector is restored even if the wait fails, so the retry and later
            // tests connect directly.
            ProxySelector.setDefault(direct);
        }
        // While the retry button is shown, the report view is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.reportView).getVisibility());

        a.findViewById(R.id.btRetry).performClick();
        waitFor(() -> !progressShowing() && a.findViewById(R.id.etBirthWeight) != null); // reached the server
    }

    @Test
    public void legacySpeedSettingIsMigrated() {
        SharedPreferences pref = app.getSharedPreferences("evvolin_growth_pref", Context.MODE_PRIVATE);
        // The old setting was a JSON string; 0.85 must map to the slow speed's key id, and the old
        // key must be removed.
        pref.edit().putString("pref_key_mothermilk_feed_speed", "{\"value\":0.85}").commit();
        GrowthReportFragment.migrateMotherMilkSpeedSettingOfReport(app);
        assertEquals(GrowthReportFragment.BreastFeedingSpeed.SLOW.getKeyId(),
                pref.getInt("pref_key_mothermilk_feed_speed_id", 0));
        assertFalse(pref.contains("pref_key_mothermilk_feed_speed"));
    }

    @Test
    public void monthPagesPageThroughTheMonths() {
        EvvoLinDaysActivity a = Robolectric.buildActivity(EvvoLinDaysActivity.class).setup().visible().get();
        ViewPager pager = a.findViewById(R.id.view_pager);
        assertEquals(4, pager.getCurrentItem()); // 137 days old
        assertEquals(app.getString(R.string.n_months, 4), text(a, R.id.tvMonthTitle));

        // Jumps straight to page 13 without smooth scrolling, and idling lets the title follow.
        pager.setCurrentItem(13, false);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.n_months, 13), text(a, R.id.tvMonthTitle));
        View page = findShownPage(pager);
        // Page 13 shows 10.41 through the growth_days_weight format.
        assertEquals(String.format(app.getString(R.string.growth_days_weight), 10.41), text(page, R.id.tvBoyWeight));
        // Page 13 shows the first entry of the growth_month_12 array.
        assertEquals(app.getResources().getStringArray(R.array.growth_month_12)[0], text(page, R.id.tvDetailBodyInfo));
        assertEquals(View.GONE, page.findViewById(R.id.tvDetailSleep).getVisibility());
    }

    /**
     * Returns the page whose left edge equals the pager's scroll position, the one in view; with
     * none it fails the test.
     */
    private static View findShownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX()) {
                return child;
            }
        }
        throw new AssertionError("no page shown");
    }
}
