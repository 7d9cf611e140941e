/*
 * Draws a week of per-day charts for the record type given in the fragment arguments.
 * getChartStats maps the type key to the StatInfo types to chart. If it returns none, showPeriod
 * counts that type's records day by day and draws one chart of record counts. Otherwise it loads
 * one StatInfo per day and draws one chart per stat type, in array order. Every chart uses the
 * type's color and a seven-day average, and mActivityType must be read in onCreate before
 * showPeriod runs.
 */
package obvetra.application.evvolin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/**
 * Chart tab of one record type: over a week, one chart per count, amount or duration of that type
 * per day. Types that StatInfo does not sum (play) show the number of records per day.
 */
public class EvvoLinNewStatChartFragment extends EvvoLinStatBaseFragment {

    private static final String ARG_ACTIVITY_TYPE = "activity_type";
    private static final int NUMBER_OF_DAYS = 7;

    private String mActivityType;

    /**
     * The type key is kept in the arguments bundle, so onCreate can read it again after the
     * fragment is recreated.
     */
    public static Fragment newInstance(String activityType) {
        EvvoLinNewStatChartFragment fragment = new EvvoLinNewStatChartFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ACTIVITY_TYPE, activityType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * StatInfo types charted for the record type, or an empty array when StatInfo does not sum it.
     */
    private static int[] getChartStats(String activityType) {
        // Keys not listed here, play for example, fall to the default empty array; the key must be
        // non-null, because a String switch throws on null.
        switch (activityType) {
            case "breast_feeding":
                return new int[]{StatInfo.TOTAL_MOTHER_MILK_COUNT, StatInfo.TOTAL_MOTHER_MILK_TIME};
            case "pumped_milk":
                return new int[]{StatInfo.TOTAL_PUMPED_MILK_COUNT, StatInfo.TOTAL_PUMPED_MILK_AMOUNT};
            case "pumping":
                return new int[]{StatInfo.TOTAL_MOTHER_MILK_PUMP_COUNT, StatInfo.TOTAL_MOTHER_MILK_PUMP_TIME,
                        StatInfo.TOTAL_MOTHER_MILK_PUMP_AMOUNT};
            case "dried_milk":
                return new int[]{StatInfo.TOTAL_DRY_MILK_COUNT, StatInfo.TOTAL_DRY_MILK_AMOUNT};
            case "weaning":
                return new int[]{StatInfo.TOTAL_FOOD_COUNT, StatInfo.TOTAL_FOOD_AMOUNT};
            case "snack":
                return new int[]{StatInfo.TOTAL_SNACK_COUNT, StatInfo.TOTAL_SNACK_AMOUNT};
            case "milk":
                return new int[]{StatInfo.TOTAL_MILK_COUNT, StatInfo.TOTAL_MILK_AMOUNT};
            case "water":
                return new int[]{StatInfo.TOTAL_WATER_COUNT, StatInfo.TOTAL_WATER_AMOUNT};
            case "diaper":
                return new int[]{StatInfo.TOTAL_DIAPER_SWAP_COUNT, StatInfo.URINE_SWAP, StatInfo.FECES_SWAP};
            case "sleep":
                return new int[]{StatInfo.TOTAL_SLEEP_TIME, StatInfo.TOTAL_DAY_SLEEP_TIME,
                        StatInfo.TOTAL_NIGHT_SLEEP_TIME, StatInfo.TOTAL_SLEEP_COUNT};
            default:
                return new int[0];
        }
    }

    /**
     * Only these three sleep durations are written in hours. TOTAL_SLEEP_COUNT, which sits in the
     * same sleep list, stays a plain number.
     */
    private static boolean isSleepTime(int statType) {
        return statType == StatInfo.TOTAL_SLEEP_TIME || statType == StatInfo.TOTAL_DAY_SLEEP_TIME
                || statType == StatInfo.TOTAL_NIGHT_SLEEP_TIME;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are always present when the fragment comes from newInstance.
        mActivityType = getArguments().getString(ARG_ACTIVITY_TYPE);
    }

    @Override
    protected int getNumberOfDays() {
        return NUMBER_OF_DAYS;
    }

    @Override
    protected boolean showPeriod(LayoutInflater inflater, LinearLayout content, long startMillis, long endMillis) {
        String babyId = getCurrentBabyId();
        String[] dayLabels = getDayLabels(startMillis, NUMBER_OF_DAYS);
        // Every chart on this tab has a single series, so one color, the record type's own, serves
        // them all.
        int[] colors = new int[]{mDbHelper.getColorByKey(mContext, mActivityType)};
        int[] stats = getChartStats(mActivityType);

        // For an unsummed type, the chart counts records per day instead of reading StatInfo
        // values.
        if (stats.length == 0) {
            float[][] values = new float[NUMBER_OF_DAYS][1];
            String[] valueTexts = new String[NUMBER_OF_DAYS];
            float sum = 0;
            for (int d = 0; d < NUMBER_OF_DAYS; d++) {
                // Day d starts d days after startMillis and ends at the end EvvoLinUtils computes
                // from that day's start.
                long dayStart = getDayStartMillis(startMillis, d);
                values[d][0] = countRecords(mContext, babyId, mActivityType, dayStart,
                        EvvoLinUtils.getEndMillisFromDayMillis(dayStart));
                valueTexts[d] = formatCompact(values[d][0]);
                sum += values[d][0];
            }
            // For example, 3 records on each of 2 days sum to 6; the average is 6/7, written
            // compactly followed by the times unit.
            String average = getString(R.string.stat_daily_average,
                    formatCompact(sum / NUMBER_OF_DAYS) + " " + getString(R.string.unit_times));
            // No legend labels are passed, since the chart has only one series.
            addChart(inflater, content, getString(R.string.stat_records_per_day), average,
                    dayLabels, values, colors, valueTexts, null);
            return sum > 0;
        }

        StatInfo[] days = loadStatInfoPerDay(babyId, startMillis, NUMBER_OF_DAYS);

        boolean hasData = false;
        for (int statType : stats) {
            float[][] values = new float[NUMBER_OF_DAYS][1];
            String[] valueTexts = new String[NUMBER_OF_DAYS];
            float sum = 0;
            for (int d = 0; d < NUMBER_OF_DAYS; d++) {
                // values[d] is a one-element row, because each chart holds a single series.
                values[d][0] = days[d].getData(statType);
                // sleep is summed in minutes and written in hours above the bars
                valueTexts[d] = isSleepTime(statType)
                        ? formatCompact(values[d][0] / 60f) + getString(R.string.unit_hour)
                        : formatCompact(values[d][0]);
                sum += values[d][0];
            }
            // hasData turns true if any charted stat has a positive weekly sum. Charts whose sums
            // are zero are still added.
            hasData |= sum > 0;
            // sum stays in the stat's own unit, so for sleep it counts minutes, and StatInfo
            // formats the average with the unit of statType. For example, 90 minutes a day shows
            // 1.5 plus the hour unit above each bar, while the average is passed as 90.
            String average = getString(R.string.stat_daily_average,
                    days[0].getDataStringWithUnit(statType, sum / NUMBER_OF_DAYS));
            addChart(inflater, content, days[0].getInfoTitle(statType), average,
                    dayLabels, values, colors, valueTexts, null);
        }
        return hasData;
    }
}
