package obvetra.application.evvolin;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.ui.StatBarChartView;
import obvetra.application.evvolin.ui.ViewPagerFragmentLifeCycle;

/**
 * Common part of the statistics tabs: a period of getNumberOfDays() days with previous/next,
 * starting on the day of the last record (extra "last_item_millis") or today, and the local records
 * of the current baby summed with StatInfo. Subclasses fill the content of a period.
 */
public abstract class EvvoLinStatBaseFragment extends Fragment implements ViewPagerFragmentLifeCycle {

    protected Context mContext;
    protected ActivityRecordDatabaseHelper mDbHelper;

    /** Extras of EvvoLinStatMainActivity.getIntent: birthday (0 when unset) and the last record. */
    protected long mBirthMillis;
    protected long mLastItemMillis;
    protected String mLastItemType;

    private long mLastDayMillis;

    private TextView mTvPeriod;
    private TextView mTvEmpty;
    private LinearLayout mLyContent;
    protected TextView mTvLastItem;

    /** Days shown at once; previous/next move by this many days. */
    protected abstract int getNumberOfDays();

    /**
     * Adds the views of the period startMillis..endMillis (local days) to content. Returns false
     * when there is nothing to show, which shows the empty text instead.
     */
    protected abstract boolean showPeriod(LayoutInflater inflater, LinearLayout content, long startMillis, long endMillis);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
        SettingsUtil.initializeInstance(mContext);
        mDbHelper = ActivityRecordDatabaseHelper.getInstance(mContext);

        Intent intent = getActivity().getIntent();
        mBirthMillis = intent.getLongExtra("birth_millis", 0L);
        mLastItemMillis = intent.getLongExtra("last_item_millis", 0L);
        mLastItemType = intent.getStringExtra("last_item_type");

        mLastDayMillis = EvvoLinUtils.getStartMillisFromDayMillis(
                mLastItemMillis > 0 ? mLastItemMillis : System.currentTimeMillis());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.evvolin_stat_page, container, false);
        mTvPeriod = view.findViewById(R.id.tvStatPeriod);
        mTvEmpty = view.findViewById(R.id.tvStatEmpty);
        mLyContent = view.findViewById(R.id.lyStatContent);
        mTvLastItem = view.findViewById(R.id.tvStatLastItem);

        view.findViewById(R.id.btStatPrev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveDays(-getNumberOfDays());
            }
        });
        view.findViewById(R.id.btStatNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveDays(getNumberOfDays());
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        mTvPeriod = null;
        mTvEmpty = null;
        mLyContent = null;
        mTvLastItem = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onResumeFragment() {
        refresh();
    }

    @Override
    public void onPauseFragment() {
    }

    /**
     * Moves the period; it never goes past today.
     */
    private void moveDays(int days) {
        mLastDayMillis = moveDay(mLastDayMillis, days);
        refresh();
    }

    private void refresh() {
        if (mLyContent == null) {
            return;
        }
        long startMillis = getDayStartMillis(mLastDayMillis, -(getNumberOfDays() - 1));
        long endMillis = EvvoLinUtils.getEndMillisFromDayMillis(mLastDayMillis);

        mTvPeriod.setText(getPeriodText(startMillis, endMillis));

        mLyContent.removeAllViews();
        boolean hasData = showPeriod(LayoutInflater.from(getActivity()), mLyContent, startMillis, endMillis);
        mTvEmpty.setVisibility(hasData ? View.GONE : View.VISIBLE);
    }

    protected String getPeriodText(long startMillis, long endMillis) {
        return getPeriodText(mContext, startMillis, endMillis, getNumberOfDays());
    }

    /**
     * The day of a one-day period, otherwise its first and last day. Also the header of the
     * pattern pages.
     */
    static String getPeriodText(Context context, long startMillis, long endMillis, int days) {
        if (days == 1) {
            return EvvoLinUtils.getDayStringLong(context, startMillis);
        }
        return context.getString(R.string.stat_period,
                EvvoLinUtils.getDayStringShort(context, startMillis),
                EvvoLinUtils.getDayStringShort(context, endMillis));
    }

    protected String getCurrentBabyId() {
        return BabyListManager.getInstance().getCurrentBabyId();
    }

    /**
     * Start of the day that lies days days away from the day of lastDayMillis, never past today.
     * Previous/next of the statistics and pattern pages.
     */
    static long moveDay(long lastDayMillis, int days) {
        long today = EvvoLinUtils.getStartMillisFromDayMillis(System.currentTimeMillis());
        return Math.min(getDayStartMillis(lastDayMillis, days), today);
    }

    /**
     * Start of the local day that lies days days away from the day of dayMillis.
     */
    protected static long getDayStartMillis(long dayMillis, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dayMillis);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return EvvoLinUtils.getStartMillisFromDayMillis(cal.getTimeInMillis());
    }

    /** "M/d" of each day from startMillis, for the chart labels. */
    protected static String[] getDayLabels(long startMillis, int days) {
        SimpleDateFormat format = new SimpleDateFormat("M/d", Locale.getDefault());
        String[] labels = new String[days];
        for (int d = 0; d < days; d++) {
            labels[d] = format.format(new Date(getDayStartMillis(startMillis, d)));
        }
        return labels;
    }

    /** A whole number without decimals, otherwise one decimal. */
    protected static String formatCompact(float value) {
        if (value == Math.round(value)) {
            return String.valueOf(Math.round(value));
        }
        return String.format(Locale.getDefault(), "%.1f", value);
    }

    /**
     * Settings "sleep across midnight": 0 splits a sleep at midnight, 1 counts it on its own day.
     */
    private static int getModeOfCutSleepStat(Context context) {
        String value = context.getSharedPreferences(SettingsUtil.SETTINGS_PREF, Context.MODE_PRIVATE)
                .getString(context.getString(R.string.pref_key_mode_of_cut_sleep_stat), "0");
        return "1".equals(value) ? 1 : 0;
    }

    /**
     * Sums the baby's local records of startMillis..endMillis: records that start in the period,
     * and sleep as the sleep setting decides (cut at the period bounds or counted on its day).
     */
    public static StatInfo loadStatInfo(Context context, String babyId, long startMillis, long endMillis) {
        ActivityRecordDatabaseHelper dbHelper = ActivityRecordDatabaseHelper.getInstance(context);
        StatInfo statInfo = new StatInfo(context);
        statInfo.isValid = true;

        Cursor cursor = dbHelper.getReadableDb().query(ActivityRecordDatabaseHelper.TABLE_ACTIVITY, null,
                "baby_id = ? AND millis >= ? AND millis <= ?",
                new String[]{babyId, String.valueOf(startMillis), String.valueOf(endMillis)},
                null, null, "millis ASC");
        try {
            if (cursor.moveToFirst()) {
                statInfo.initStatInfoByCursor(cursor);
            }
        } finally {
            cursor.close();
        }

        boolean cutAtMidnight = getModeOfCutSleepStat(context) == 0;
        // counted on its day, a sleep of the period may start the day before or end the day after
        long dayMillis = 24L * 60 * 60 * 1000;
        Cursor sleepCursor = cutAtMidnight
                ? dbHelper.getCursor(babyId, startMillis, endMillis)
                : dbHelper.getCursor(babyId, startMillis - dayMillis, endMillis + dayMillis);
        try {
            sleepCursor.moveToFirst();
            // a sleep is clipped at the next day's start, so 22:00-06:00 leaves 120 minutes, not 119
            statInfo.initStatInfoByCursorForSleep(sleepCursor, startMillis, endMillis + 1, cutAtMidnight, !cutAtMidnight);
        } finally {
            sleepCursor.close();
        }
        return statInfo;
    }

    /**
     * loadStatInfo of each of the days days from startMillis.
     */
    protected StatInfo[] loadStatInfoPerDay(String babyId, long startMillis, int days) {
        StatInfo[] statInfos = new StatInfo[days];
        for (int d = 0; d < days; d++) {
            long dayStart = getDayStartMillis(startMillis, d);
            statInfos[d] = loadStatInfo(mContext, babyId, dayStart, EvvoLinUtils.getEndMillisFromDayMillis(dayStart));
        }
        return statInfos;
    }

    /**
     * Number of the baby's records of one type that start in startMillis..endMillis.
     */
    protected static long countRecords(Context context, String babyId, String type, long startMillis, long endMillis) {
        return DatabaseUtils.queryNumEntries(ActivityRecordDatabaseHelper.getInstance(context).getReadableDb(),
                ActivityRecordDatabaseHelper.TABLE_ACTIVITY,
                "baby_id = ? AND type = ? AND millis >= ? AND millis <= ?",
                new String[]{babyId, type, String.valueOf(startMillis), String.valueOf(endMillis)});
    }

    /**
     * Adds one bar chart: values[day][series] in colours[series], valueTexts[day] above the bars,
     * and a legend when legendLabels is not null.
     */
    protected void addChart(LayoutInflater inflater, LinearLayout content, String title, String average,
                            String[] dayLabels, float[][] values, int[] colors, String[] valueTexts,
                            String[] legendLabels) {
        View chartItem = inflater.inflate(R.layout.stat_chart_item, content, false);
        ((TextView) chartItem.findViewById(R.id.tvStatChartTitle)).setText(title);
        ((TextView) chartItem.findViewById(R.id.tvStatChartAverage)).setText(average);
        ((StatBarChartView) chartItem.findViewById(R.id.statBarChart)).setData(dayLabels, values, colors, valueTexts);

        if (legendLabels != null) {
            SpannableStringBuilder legend = new SpannableStringBuilder();
            for (int i = 0; i < legendLabels.length; i++) {
                int start = legend.length();
                legend.append("\u25A0 ").append(legendLabels[i]).append("   ");
                legend.setSpan(new ForegroundColorSpan(colors[i]), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            TextView tvLegend = chartItem.findViewById(R.id.tvStatChartLegend);
            tvLegend.setText(legend);
            tvLegend.setVisibility(View.VISIBLE);
        }
        content.addView(chartItem);
    }
}
