/*
 * Fills the one-day stat tab. showPeriod first shows the last recorded item when one is known. It
 * then loads StatInfo for the selected day and for the day before. For each GROUPS entry whose
 * count is positive on either day, it adds a group title and one row per stat type in that group's
 * range. Each row shows the day's value with its unit and its difference to the day before.
 * getPeriodText extends the base period text with a birth-based day string when a birthday is
 * known.
 */
package obvetra.application.evvolin;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Daily stat tab: one day's totals, counts and averages per record type with the difference to
 * the day before, the day's number since birth and the last record.
 */
public class EvvoLinNewDailyStatFragment extends EvvoLinStatBaseFragment {

    /** StatInfo groups in display order: first and last stat type, the group's count, its title. */
    private static final int[][] GROUPS = {
            {StatInfo.BREAST_FEEDING_START, StatInfo.BREAST_FEEDING_END, StatInfo.TOTAL_MOTHER_MILK_COUNT, R.string.mother_milk},
            {StatInfo.PUMPED_MILK_START, StatInfo.PUMPED_MILK_END, StatInfo.TOTAL_PUMPED_MILK_COUNT, R.string.mother_milk_bottle},
            {StatInfo.DRY_MILK_START, StatInfo.DRY_MILK_END, StatInfo.TOTAL_DRY_MILK_COUNT, R.string.dry_milk},
            {StatInfo.BABY_FOOD_START, StatInfo.BABY_FOOD_END, StatInfo.TOTAL_FOOD_COUNT, R.string.food},
            {StatInfo.DIAPER_START, StatInfo.DIAPER_END, StatInfo.TOTAL_DIAPER_SWAP_COUNT, R.string.diaper},
            {StatInfo.SLEEP_START, StatInfo.SLEEP_END, StatInfo.TOTAL_SLEEP_COUNT, R.string.sleep},
            {StatInfo.PUMPING_START, StatInfo.PUMPING_END, StatInfo.TOTAL_MOTHER_MILK_PUMP_COUNT, R.string.mother_milk_pump},
            {StatInfo.SNACK_START, StatInfo.SNACK_END, StatInfo.TOTAL_SNACK_COUNT, R.string.snack},
            {StatInfo.MILK_START, StatInfo.MILK_END, StatInfo.TOTAL_MILK_COUNT, R.string.milk},
            {StatInfo.WATER_START, StatInfo.WATER_END, StatInfo.TOTAL_WATER_COUNT, R.string.water},
    };

    public static Fragment newInstance() {
        return new EvvoLinNewDailyStatFragment();
    }

    @Override
    protected int getNumberOfDays() {
        return 1;
    }

    @Override
    protected String getPeriodText(long startMillis, long endMillis) {
        String text = super.getPeriodText(startMillis, endMillis);
        // A birth time of 0 or less means no birthday, and the base period text is returned
        // unchanged.
        if (mBirthMillis > 0) {
            text += "  " + EvvoLinUtils.getDaysBasedOnTotalDaysString_daily_stat(mContext, mBirthMillis, startMillis);
        }
        return text;
    }

    @Override
    protected boolean showPeriod(LayoutInflater inflater, LinearLayout content, long startMillis, long endMillis) {
        // When mLastItemMillis is 0 or less, this method leaves the last-record line as it was.
        if (mLastItemMillis > 0) {
            mTvLastItem.setText(getString(R.string.stat_last_record,
                    mDbHelper.getStringByKey(mContext, mLastItemType),
                    EvvoLinUtils.getSimpleDateAndTimeString(mLastItemMillis, DateFormat.is24HourFormat(mContext))));
            mTvLastItem.setVisibility(View.VISIBLE);
        }

        String babyId = getCurrentBabyId();
        StatInfo today = loadStatInfo(mContext, babyId, startMillis, endMillis);
        // The day before runs from the previous day's start to one millisecond before this day's
        // start, so the two ranges never overlap; a record exactly at startMillis counts only for
        // today.
        long prevStartMillis = getDayStartMillis(startMillis, -1);
        StatInfo dayBefore = loadStatInfo(mContext, babyId, prevStartMillis, startMillis - 1);

        boolean hasData = false;
        // group[2] alone decides whether a group is listed. group[0] to group[1] is an inclusive
        // range walked by statType++, so the StatInfo constants of each group must stay
        // consecutive.
        for (int[] group : GROUPS) {
            // a type is listed when it was recorded on this day or the day before
            if (today.getData(group[2]) <= 0 && dayBefore.getData(group[2]) <= 0) {
                continue;
            }
            // The header row with the difference label is added once, above the first listed
            // group. If no group has data on either day, no rows are added and false is returned.
            if (!hasData) {
                addRow(inflater, content, "", "", getString(R.string.stat_diff_to_day_before));
                hasData = true;
            }

            TextView groupTitle = (TextView) inflater.inflate(R.layout.stat_daily_group_title, content, false);
            groupTitle.setText(group[3]);
            content.addView(groupTitle);

            for (int statType = group[0]; statType <= group[1]; statType++) {
                addRow(inflater, content, today.getInfoTitle(statType),
                        today.getDataStringWithUnit(statType),
                        today.getDiffDataString(statType, dayBefore));
            }
        }
        return hasData;
    }

    /**
     * Each row is inflated without attaching and then added, so rows appear in the order addRow is
     * called.
     */
    private void addRow(LayoutInflater inflater, LinearLayout content, String title, String value, String diff) {
        View row = inflater.inflate(R.layout.stat_daily_row, content, false);
        ((TextView) row.findViewById(R.id.tvStatTitle)).setText(title);
        ((TextView) row.findViewById(R.id.tvStatValue)).setText(value);
        ((TextView) row.findViewById(R.id.tvStatDiff)).setText(diff);
        content.addView(row);
    }
}
