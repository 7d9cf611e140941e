/*
 * Draws one period of the current baby's records as a pattern chart. The period ends on the day in
 * mLastDayMillis and spans getNumberOfDays() days. loadChart reads records from mDbHelper, turns
 * each into a start and end pair grouped by type, and maps each enabled strip button that has
 * records to one lane of mChartView. Prev/next, onResume, page resume and strip changes all
 * rebuild the chart from the database. Subclasses only pick the chart mode, the day count and the
 * file name prefix.
 */
package obvetra.application.evvolin;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.model.DailyItemButtons;
import obvetra.application.evvolin.model.PatternHelper;
import obvetra.application.evvolin.ui.PatternChartView;

/**
 * Common part of the three pattern pages: a period header with previous/next, the records of the
 * current baby in that period drawn on a PatternChartView, one lane per record type that the
 * strip enables for this page's pattern type, and the page image for save and share.
 */
public abstract class EvvoLinPatternChartFragment extends EvvoLinPatternFragment {

    /**
     * Set in onCreateView and cleared in onDestroyView; loadChart returns early while mChartView
     * is null, so reloads that arrive without a view are skipped.
     */
    private TextView mTvDate;
    private PatternChartView mChartView;

    /** Start of the last day shown; today at first. */
    private long mLastDayMillis = EvvoLinUtils.getStartMillisFromDayMillis(System.currentTimeMillis());

    /** PatternChartView mode of the page. */
    protected abstract int getChartMode();

    /** Days shown at once; previous/next move by this many days. */
    protected abstract int getNumberOfDays();

    /** Start of the saved image's file name. */
    protected abstract String getFileNamePrefix();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.evvolin_pattern_page, container, false);
        mTvDate = view.findViewById(R.id.tvPatternDate);
        mChartView = view.findViewById(R.id.patternChart);

        // Moves by a whole period, so a one-day page steps one day at a time.
        view.findViewById(R.id.btPatternPrev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveDays(-getNumberOfDays());
            }
        });
        view.findViewById(R.id.btPatternNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveDays(getNumberOfDays());
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // Dropping the references keeps the destroyed view hierarchy from being held by the
        // fragment.
        mTvDate = null;
        mChartView = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up records changed while the page was away.
        loadChart();
    }

    /**
     * Moves the period; it never goes past today.
     */
    private void moveDays(int days) {
        // moveDay keeps the value a day start and clamps it to today, so next on today's period
        // reloads the same period.
        mLastDayMillis = EvvoLinStatBaseFragment.moveDay(mLastDayMillis, days);
        loadChart();
    }

    private void loadChart() {
        if (mChartView == null) {
            return;
        }

        int days = getNumberOfDays();
        // The last day's start moved back days - 1 days: with 1 day the offset is 0 and the period
        // is that day alone; with 7 days it starts six days earlier and ends at the end of
        // mLastDayMillis's day.
        long startMillis = EvvoLinStatBaseFragment.getDayStartMillis(mLastDayMillis, -(days - 1));
        long endMillis = EvvoLinUtils.getEndMillisFromDayMillis(mLastDayMillis);
        mTvDate.setText(EvvoLinStatBaseFragment.getPeriodText(mContext, startMillis, endMillis, days));

        // records of the period grouped by type, oldest first
        HashMap<String, ArrayList<long[]>> recordsByType = new HashMap<>();
        String babyId = BabyListManager.getInstance().getCurrentBabyId();
        Cursor cursor = mDbHelper.getCursor(babyId, startMillis, endMillis);
        try {
            while (cursor.moveToNext()) {
                String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
                long millis = cursor.getLong(cursor.getColumnIndexOrThrow("millis"));
                long end = cursor.getLong(cursor.getColumnIndexOrThrow("end_millis"));
                // With spent_time 20 and spent_time2 10, the record gets 30 minutes, so end =
                // millis + 1,800,000.
                if (end <= millis) {
                    // spent times are minutes
                    int spentTime = cursor.getInt(cursor.getColumnIndexOrThrow("spent_time"))
                            + cursor.getInt(cursor.getColumnIndexOrThrow("spent_time2"));
                    // The long literal makes the multiplication long, so a large minute count
                    // cannot overflow int.
                    end = millis + spentTime * 60000L;
                }
                ArrayList<long[]> list = recordsByType.get(type);
                if (list == null) {
                    list = new ArrayList<>();
                    recordsByType.put(type, list);
                }
                list.add(new long[]{millis, end});
            }
        } finally {
            cursor.close();
        }

        // one lane per enabled type that has records, in the order of the strip
        PatternHelper patternHelper = PatternHelper.getInstance(mContext);
        ArrayList<PatternChartView.Item> items = new ArrayList<>();
        ArrayList<String> laneLabels = new ArrayList<>();
        ArrayList<Integer> laneColors = new ArrayList<>();
        // Lanes follow the strip order, not the order of the records.
        for (DailyItemButtons.DailyItemButton button : DailyItemButtons.getOrderedButtonsForPattern(mContext)) {
            // The link button has no lane; types whose button is disabled for this pattern type
            // are never drawn, even with records.
            if (button.buttonId == DailyItemButtons.SPECIAL_BUTTON_ID_LINK
                    || !patternHelper.isEnabled(getPatternType(), button.buttonId)) {
                continue;
            }
            ArrayList<long[]> records = recordsByType.get(button.activityType);
            if (records == null) {
                continue;
            }
            // Lanes are numbered by how many were already added, so they stay 0, 1, 2… with no
            // gaps for skipped buttons, and index laneLabels and laneColors.
            int lane = laneLabels.size();
            // One colour per type, used for both its items and its lane.
            int color = mDbHelper.getColorByKey(mContext, button.activityType);
            laneLabels.add(mDbHelper.getStringByKey(mContext, button.activityType));
            laneColors.add(color);
            for (long[] record : records) {
                items.add(new PatternChartView.Item(record[0], record[1], color, lane));
            }
        }

        mChartView.setData(getChartMode(), startMillis, days, items, laneLabels, laneColors);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // the strip shows the enable states of the page in view
        if (isVisibleToUser && mPatternActivity != null) {
            mPatternActivity.onPatternTypeChanged(getPatternType());
        }
    }

    @Override
    public void onResumeFragment() {
        // Besides setting the flag, tells the activity which pattern type is in view before
        // reloading.
        mIsVisibleOnScreen = true;
        mPatternActivity.onPatternTypeChanged(getPatternType());
        loadChart();
    }

    @Override
    public void onPauseFragment() {
        mIsVisibleOnScreen = false;
    }

    @Override
    public void onChangedPatternDailyItemButtons() {
        loadChart();
    }

    @Override
    public void onToggleDailyItemButton(int buttonId, boolean enabled) {
        // buttonId and enabled go unused: loadChart reads every enable state again from
        // PatternHelper.
        loadChart();
    }

    @Override
    protected String getSavedFileName(long timestamp) {
        // Locale.US keeps the digits ASCII on any device, giving names such as
        // "pattern_timeline_<date>_<time>.png".
        return getFileNamePrefix() + "_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(timestamp)) + ".png";
    }

    @Override
    protected boolean saveChartAsFile(String fullFilePath) {
        // Saves the whole page view, so the image includes the period header, not only the chart.
        return PatternChartView.saveViewAsFile(getView(), fullFilePath);
    }
}
