/*
 * Static helpers that move between a record's start time, end time and spent minutes.
 * getTotalSpentTime merges the two side durations of breast_feeding and pumping records by
 * position. getEndTime and getStartTime add or subtract that total as milliseconds. getSpentTime
 * turns a time span back into minutes held within per-type limits from getMinSpentTime and
 * getMaxSpentTime.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.util.Log;

import obvetra.application.evvolin.data.DailyRecordItem;

public class TimeChangedHelper {

    private static final String TAG = "TimeChangedHelper";

    public static final int TYPE_NO_CHANGE = 0;
    public static final int TYPE_SPENT_TIME = 1;
    public static final int TYPE_START_TIME = 2;
    public static final int TYPE_END_TIME = 3;

    /**
     * Only breast_feeding and pumping use both durations. Positions B, LTR and RTL add them, BL=R
     * takes the larger and R uses only spentTime_2. Any other position or type returns spentTime.
     * Example with 10 and 15: B gives 25, BL=R gives 15, R gives 15.
     */
    public static int getTotalSpentTime(String mType, String position, int spentTime, int spentTime_2) {

        int totalSpentTime = spentTime;

        if ("breast_feeding".equals(mType)
                || "pumping".equals(mType)) {

            if ("B".equals(position) ||
                    "LTR".equals(position) ||
                    "RTL".equals(position)) {

                totalSpentTime = spentTime + spentTime_2;

            } else if ("BL=R".equals(position)) {

                totalSpentTime = spentTime > spentTime_2 ? spentTime : spentTime_2;

            } else if ("R".equals(position)) {
                totalSpentTime = spentTime_2;
            }

        }

        return totalSpentTime;
    }

    public static int getTotalSpentTime(DailyRecordItem dailyRecordItem) {
        return getTotalSpentTime(dailyRecordItem.getType(), dailyRecordItem.getPosition(),dailyRecordItem.getSpentTime(), dailyRecordItem.getSpentTime2());
    }

    /**
     * Upper limit in minutes: 960 for sleep, 360 for play, 1080 for etc, 60 for bath and snack,
     * and 120 for the feeding and drink types. An unknown type is logged and also gets 120.
     */
    public static int getMaxSpentTime(String type) {
        if ("breast_feeding".equals(type)) {
            return 120;
        } else if ("pumping".equals(type)) {
            return 120;
        } else if ("pumped_milk".equals(type)) {
            return 120;
        }else if ("dried_milk".equals(type)) {
            return 120;
        } else if ("milk".equals(type)) {
            return 120;
        } else if ("water".equals(type)) {
            return 120;
        } else if ("weaning".equals(type)) {
            return 120;
        } else if ("sleep".equals(type)) {   // 16시간
            return 960;
        } else if ("bath".equals(type)) {
            return 60;
        } else if ("snack".equals(type)) {
            return 60;
        } else if ("play".equals(type)) {    // 6시간
            return 360;
        } else if ("etc".equals(type)) { // 18시간
            return 1080;
        } else {
            Log.e(TAG, "Unknown type: " + type);
        }

        return 120;
    }

    public static int getMinSpentTime(String type) {
        return 0;
    }

    public static int getSpentTime(String type, long startTime, long endTime) {
        // An end before the start gives a span of 0. The difference is in milliseconds; dividing
        // by 1000 and then 60 gives whole minutes, truncated.
        long spentTimeSec = (endTime < startTime? startTime : endTime) - startTime;
        long spentTime = spentTimeSec / 1000 / 60;    // spent time in minute

        int minDurationTime = getMinSpentTime(type);
        int maxDurationTime = getMaxSpentTime(type);

        // Example: a 90-minute bath span is cut to the 60-minute bath limit.
        if (spentTime < minDurationTime) {
            spentTime = minDurationTime;
        } else if (spentTime > maxDurationTime) {
            spentTime = maxDurationTime;
        }

        return (int) spentTime;
    }

    /**
     * End is start plus the total minutes times 60,000 ms, so a 25-minute total adds 1,500,000. A
     * total of zero or less leaves the end at the start.
     */
    public static long getEndTime(DailyRecordItem dailyRecordItem, long startTime) {
        long endTime;
        int totalSpentTime = getTotalSpentTime(dailyRecordItem);
        if (totalSpentTime <= 0) {
            endTime = startTime;
        }else {
            endTime = startTime + (60 * 1000 * totalSpentTime);
        }

        return endTime;
    }

    public static long getEndTime(DailyRecordItem dailyRecordItem, MotherMilkSpentTimeView.MotherMilkSpentTime time) {
        return getEndTime(dailyRecordItem, time.time, time.time2);
    }

    /**
     * Takes the durations from the arguments rather than the item. The item still supplies the
     * type, the position and the start time from getMillis.
     */
    public static long getEndTime(DailyRecordItem dailyRecordItem, int spentTime, int spentTime2) {

        long endTime;
        int totalSpentTime = getTotalSpentTime(dailyRecordItem.getType(), dailyRecordItem.getPosition(), spentTime, spentTime2);

        long startTime = dailyRecordItem.getMillis();
        if (totalSpentTime <= 0) {
            endTime = startTime;
        }else {
            endTime = startTime + (60 * 1000 * totalSpentTime);
        }

        return endTime;
    }

    /**
     * Inverse of getEndTime: subtracts the total minutes as milliseconds. A total of zero or less
     * returns the end unchanged.
     */
    public static long getStartTime(long endTime, int totalSpentTime) {

        long startTime;
        if (totalSpentTime <= 0) {
            startTime = endTime;
        }else {
            startTime = endTime - (60 * 1000 * totalSpentTime);
        }

        return startTime;
    }

    public static long getStartTime(DailyRecordItem dailyRecordItem, long endTime) {

        int totalSpentTime = getTotalSpentTime(dailyRecordItem);
        return getStartTime(endTime, totalSpentTime);
    }

    /**
     * Whole minutes from start to end; a span of zero or less returns 0.
     */
    public static int getExplicitSpentTime(long endTime, long startTime) {
        int spentTime = (int) (endTime - startTime) / (60 * 1000);
        if (spentTime <= 0) {
            spentTime = 0;
        }
        return spentTime;
    }
}
