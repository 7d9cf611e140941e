/*
 * Builds the all-feedings chart tab for one week. showPeriod loads one StatInfo per day through
 * the base class, then calls addStackedChart twice: once for the counts of five feeding types and
 * once for the bottle amounts of three types. Each call turns the stats into a matrix of days by
 * types, looks up colors and legend labels by type key, and hands them to addChart. The tab counts
 * as having data when either chart's weekly sum is positive.
 */
package obvetra.application.evvolin;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/**
 * All-feedings chart tab: over a week, the feedings per day stacked by feeding type and the
 * bottle amount per day stacked by what was in the bottle.
 */
public class EvvoLinFeedingStatChartFragment extends EvvoLinStatBaseFragment {

    private static final int NUMBER_OF_DAYS = 7;

    /**
     * FEEDING_TYPES and FEEDING_COUNT_STATS are parallel arrays: key i gives the color and legend
     * label for stat i. Both must keep the same length and order.
     */
    private static final String[] FEEDING_TYPES = {"breast_feeding", "pumped_milk", "dried_milk", "milk", "weaning"};
    private static final int[] FEEDING_COUNT_STATS = {StatInfo.TOTAL_MOTHER_MILK_COUNT, StatInfo.TOTAL_PUMPED_MILK_COUNT,
            StatInfo.TOTAL_DRY_MILK_COUNT, StatInfo.TOTAL_MILK_COUNT, StatInfo.TOTAL_FOOD_COUNT};

    /**
     * These are parallel like the feeding arrays; BOTTLE_TYPES[i] names the series whose amount is
     * BOTTLE_AMOUNT_STATS[i].
     */
    private static final String[] BOTTLE_TYPES = {"pumped_milk", "dried_milk", "milk"};
    private static final int[] BOTTLE_AMOUNT_STATS = {StatInfo.TOTAL_PUMPED_MILK_AMOUNT, StatInfo.TOTAL_DRY_MILK_AMOUNT,
            StatInfo.TOTAL_MILK_AMOUNT};

    public static Fragment newInstance() {
        return new EvvoLinFeedingStatChartFragment();
    }

    @Override
    protected int getNumberOfDays() {
        return NUMBER_OF_DAYS;
    }

    @Override
    protected boolean showPeriod(LayoutInflater inflater, LinearLayout content, long startMillis, long endMillis) {
        String babyId = getCurrentBabyId();
        StatInfo[] days = loadStatInfoPerDay(babyId, startMillis, NUMBER_OF_DAYS);
        String[] dayLabels = getDayLabels(startMillis, NUMBER_OF_DAYS);

        // Every series of a chart shares one unit for its average: the mother milk count unit for
        // feedings, the dry milk amount unit for bottles.
        float countSum = addStackedChart(inflater, content, days, dayLabels, getString(R.string.stat_feedings_per_day),
                FEEDING_TYPES, FEEDING_COUNT_STATS, StatInfo.TOTAL_MOTHER_MILK_COUNT);
        float amountSum = addStackedChart(inflater, content, days, dayLabels, getString(R.string.stat_bottle_amount_per_day),
                BOTTLE_TYPES, BOTTLE_AMOUNT_STATS, StatInfo.TOTAL_DRY_MILK_AMOUNT);
        // A week with three feedings and no bottle amounts still returns true, because only one
        // sum has to be above zero.
        return countSum > 0 || amountSum > 0;
    }

    /**
     * One chart with a series per type (stat of stats[i] for types[i]); the daily average is
     * written with the unit of unitStatType. Returns the sum over the period.
     */
    private float addStackedChart(LayoutInflater inflater, LinearLayout content, StatInfo[] days, String[] dayLabels,
                                  String title, String[] types, int[] stats, int unitStatType) {
        // Row d holds one value per series. For example, 2 breast feedings and 1 weaning give
        // {2,0,0,0,1}, and the text above that bar is the day sum 3.
        float[][] values = new float[days.length][types.length];
        String[] valueTexts = new String[days.length];
        float sum = 0;
        for (int d = 0; d < days.length; d++) {
            float daySum = 0;
            for (int t = 0; t < types.length; t++) {
                values[d][t] = days[d].getData(stats[t]);
                daySum += values[d][t];
            }
            valueTexts[d] = formatCompact(daySum);
            sum += daySum;
        }

        int[] colors = new int[types.length];
        String[] legendLabels = new String[types.length];
        for (int t = 0; t < types.length; t++) {
            colors[t] = mDbHelper.getColorByKey(mContext, types[t]);
            legendLabels[t] = mDbHelper.getStringByKey(mContext, types[t]);
        }

        // The average divides by days.length with empty days included, so 14 feedings over 7 days
        // gives 2. days[0] only supplies unit formatting, so days needs at least one entry.
        String average = getString(R.string.stat_daily_average,
                days[0].getDataStringWithUnit(unitStatType, sum / days.length));
        addChart(inflater, content, title, average, dayLabels, values, colors, valueTexts, legendLabels);
        return sum;
    }
}
