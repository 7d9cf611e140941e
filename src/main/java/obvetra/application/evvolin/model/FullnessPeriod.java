/*
 * Estimates when fullness from recent feeding records runs out, as an absolute millisecond time,
 * or how long remains until then. A Builder collects the age in days, two base intervals, a
 * reference time and one event list per feeding category, stretching each event's end time to
 * cover its recorded duration; build() sorts those lists newest first and merges them into one
 * list. getFullnessEndTime either adds a fixed interval to the newest feeding, or scales the
 * interval per feed by how much was given against age-indexed minimums, sums the parts still
 * running and trims overlapping margins. getRemainFullnessTime turns that end time into a
 * duration, and getFullnessHashValue summarizes the qualifying events as a string.
 */
package obvetra.application.evvolin.model;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.db.LastEventInfo;

import static android.text.format.DateUtils.HOUR_IN_MILLIS;
import static android.text.format.DateUtils.MINUTE_IN_MILLIS;

public class FullnessPeriod {
    private static final String TAG = "FullnessPeriod";

    public static final double RATIO_OF_VERY_HUNGRY = 0;
    public static final double RATIO_OF_LITTLE_HUNGRY = 0.2;
    public static final double RATIO_OF_FINE_HUNGRY = 0.67;


    /**
     * Passed to UnitUtils for volume conversion and to the date formatter in log lines; it is null
     * when the three-argument Builder constructor is used.
     */
    private final Context context;

    /**
     * Base duration added directly to millisecond timestamps; it drives every category except dry
     * milk, and is the whole interval in the forced-interval path of getFullnessEndTime.
     */
    private final long intervalByAge;
    /**
     * Used only for dry milk events, in place of intervalByAge.
     */
    private final long intervalForDryMilkByAge;
    /**
     * Age in days; getFullnessEndTime turns it into a month index into the tables below.
     */
    private final int days;
    /**
     * Reference "now" for every remaining-time calculation, so repeated calls on one instance give
     * the same result.
     */
    private final long curMillis;
    private final ArrayList<LastEventInfo> motherMilkList; // newest first
    private final ArrayList<LastEventInfo> dryMilkList; // newest first
    private final ArrayList<LastEventInfo> milkList; // newest first
    private final ArrayList<LastEventInfo> pumpedList; // newest first
    private final ArrayList<LastEventInfo> foodList; // newest first
    /**
     * Union of the five lists, rebuilt in the constructor; the forced-interval path reads only its
     * first element and the hash walks all of it.
     */
    private final ArrayList<LastEventInfo> allFeedingsList; // newest first

    // 월령(0~23개월)별 최소 포만 기준값
    private final int[] minFullAmountsOfDryMilk = {40, 85, 112, 133, 148, 160, 170, 177, 184, 191, 196, 201,
            205, 210, 214, 219, 223, 227, 231, 234, 238, 244, 248, 251};
    /**
     * Each table has 24 entries, indexed by ageInMonths 0 to 23. The amount tables are compared
     * with volumes converted by UnitUtils; minFullTimesOfMilkFeed is compared with spentTime,
     * which the builder treats as minutes.
     */
    private final int[] minFullAmountsOfMilk = {40, 85, 112, 133, 148, 160, 170, 177, 184, 191, 196, 201,
            205, 210, 214, 219, 223, 227, 231, 234, 238, 244, 248, 251};
    private final int[] minFullAmountsOfFood = {40, 40, 40,40,40, 50, 60, 70, 80, 100, 120, 140, 150,
            160, 180, 180, 180, 180, 180,180,180,180,180,180};
    private final int[] minFullTimesOfMilkFeed = {10, 14, 16, 15, 14, 13, 12, 11, 10, 10, 10,
            10, 10, 10, 10, 10, 10, 10, 10, 10, 10,10, 10, 10};

    /**
     * Multiplied into the table value before the ratio is taken; 0.6 lowers the threshold so a
     * smaller or shorter feed already counts as full, while 1 uses the table value as is. Example:
     * food at month 0 needs 40 * 0.6 = 24 to reach ratio 1.
     */
    private final double SCALE_DOWN_RATIO_OF_MIN_VALUE_FOR_MOTHER_MILK = 0.6;
    private final double SCALE_DOWN_RATIO_OF_MIN_VALUE_FOR_FOOD = 0.6;
    private final double SCALE_DOWN_RATIO_OF_MIN_VALUE_FOR_DRY_MILK = 1;
    private final double SCALE_DOWN_RATIO_OF_MIN_VALUE_FOR_MILK = 1;
    private final double SCALE_DOWN_RATIO_OF_MIN_VALUE_FOR_MOTHER_MILK_BOTTLE = 1;

    /**
     * When true, getFullnessEndTime skips SettingsUtil and Log, so all setting flags stay false
     * and only the proportional path runs.
     */
    private final boolean isUnitTestMode; // UnitTest 전용 모드를 자체적으로 사용함.

    /**
     * The builder's lists are stored by reference and sorted in place here, so a list handed to a
     * recent...List setter is reordered for the caller as well.
     */
    private FullnessPeriod(Builder builder) {
        // 최신 기록이 앞에 오도록 정렬
        Comparator<LastEventInfo> lastEventInfoComparator = new Comparator<LastEventInfo>() {
            @Override
            public int compare(LastEventInfo o1, LastEventInfo o2) {
                // Orders by millis descending using comparisons rather than subtracting two longs,
                // which could overflow and flip the sign.
                return o2.millis < o1.millis ? -1 : (o2.millis == o1.millis ? 0 : 1);
            }
        };

        context = builder.context;
        intervalByAge = builder.intervalByAge;
        intervalForDryMilkByAge = builder.intervalForDryMilkByAge;
        days = builder.days;
        curMillis = builder.curMillis;
        motherMilkList = builder.motherMilkList;
        dryMilkList = builder.dryMilkList;
        milkList = builder.milkList;
        pumpedList = builder.pumpedList;
        foodList = builder.foodList;
        Collections.sort(motherMilkList, lastEventInfoComparator);
        Collections.sort(dryMilkList, lastEventInfoComparator);
        Collections.sort(milkList, lastEventInfoComparator);
        Collections.sort(pumpedList, lastEventInfoComparator);
        Collections.sort(foodList, lastEventInfoComparator);

        // Collections.sort is stable, so events with equal millis keep the order mother milk, dry
        // milk, milk, pumped, food; that decides which one is first on a tie.
        allFeedingsList = new ArrayList<>();
        allFeedingsList.addAll(motherMilkList);
        allFeedingsList.addAll(dryMilkList);
        allFeedingsList.addAll(milkList);
        allFeedingsList.addAll(pumpedList);
        allFeedingsList.addAll(foodList);
        Collections.sort(allFeedingsList, lastEventInfoComparator);

        isUnitTestMode = builder.isUnitTestMode;
    }

    /**
     * Every list defaults to a new empty list, so build() works even when no setter is called.
     */
    public static class Builder {
        private final Context context;
        private final long intervalByAge;
        private final long intervalForDryMilkByAge;
        private final int days;
        /**
         * The only builder field that can change after construction besides the lists and the test
         * flag, through curMillis(long).
         */
        private long curMillis;
        private ArrayList<LastEventInfo> motherMilkList;
        private ArrayList<LastEventInfo> dryMilkList;
        private ArrayList<LastEventInfo> milkList;
        private ArrayList<LastEventInfo> pumpedList;
        private ArrayList<LastEventInfo> foodList;

        private boolean isUnitTestMode = false; // UnitTest 전용 모드를 자체적으로 사용함.


        /**
         * Leaves context null; UnitUtils and the date formatter then receive null.
         */
        public Builder(int days, long intervalByAge, long intervalForDryMilkByAge) {
            this(null, days, intervalByAge, intervalForDryMilkByAge);
        }

        public Builder(Context context, int days, long intervalByAge, long intervalForDryMilkByAge) {
            this.context = context;
            this.days = days;
            this.intervalByAge = intervalByAge;
            this.intervalForDryMilkByAge = intervalForDryMilkByAge;
            // Captured when the builder is created, not when build() runs; call curMillis(long) to
            // fix a different reference time.
            this.curMillis = System.currentTimeMillis();
            this.motherMilkList = new ArrayList<>();
            this.dryMilkList = new ArrayList<>();
            this.milkList = new ArrayList<>();
            this.pumpedList = new ArrayList<>();
            this.foodList = new ArrayList<>();
            this.isUnitTestMode = false;
        }

        /**
         * Sorting and merging happen here, so lists must be set before this call; later setter
         * calls do not affect an instance already built.
         */
        public FullnessPeriod build() {
            return new FullnessPeriod(this);
        }

        public Builder curMillis(long curMillis) {
            this.curMillis = curMillis;
            return this;
        }

        /**
         * For each event, end time becomes at least start plus spentTime minutes; example: start
         * 10:00, spentTime 15, endMillis 10:05 gives endMillis 10:15, and an end already later is
         * kept. Null or empty input is replaced by a new empty list; non-empty input is kept by
         * reference with its events changed in place.
         */
        public Builder recentMotherMilkList(ArrayList<LastEventInfo> motherMilkList) {
            if(motherMilkList != null && !motherMilkList.isEmpty()) {
                for (LastEventInfo info : motherMilkList) {
                    if(info.endMillis < (info.millis + info.spentTime * MINUTE_IN_MILLIS)) {
                        info.endMillis = info.millis + info.spentTime * MINUTE_IN_MILLIS; // 시간을 정확히 계산하기 위해 endMillis 필드를 보정한다.
                    }
                }
                this.motherMilkList = motherMilkList;
            } else {
                this.motherMilkList = new ArrayList<>();
            }

            return this;
        }

        /**
         * Same end-time correction and null/empty handling as recentMotherMilkList, for dry milk
         * events.
         */
        public Builder recentDryMilkList(ArrayList<LastEventInfo> dryMilkList) {
            if(dryMilkList != null && !dryMilkList.isEmpty()) {
                for (LastEventInfo info : dryMilkList) {
                    if(info.endMillis < (info.millis + info.spentTime * MINUTE_IN_MILLIS)) {
                        info.endMillis = info.millis + info.spentTime * MINUTE_IN_MILLIS; // 시간을 정확히 계산하기 위해 endMillis 필드를 보정한다.
                    }
                }
                this.dryMilkList = dryMilkList;
            } else {
                this.dryMilkList = new ArrayList<>();
            }

            return this;
        }

        /**
         * Same end-time correction and null/empty handling as recentMotherMilkList, for milk
         * events.
         */
        public Builder recentMilkList(ArrayList<LastEventInfo> milkList) {
            if(milkList != null && !milkList.isEmpty()) {
                for (LastEventInfo info : milkList) {
                    if(info.endMillis < (info.millis + info.spentTime * MINUTE_IN_MILLIS)) {
                        info.endMillis = info.millis + info.spentTime * MINUTE_IN_MILLIS; // 시간을 정확히 계산하기 위해 endMillis 필드를 보정한다.
                    }
                }
                this.milkList = milkList;
            } else {
                this.milkList = new ArrayList<>();
            }

            return this;
        }

        /**
         * Same end-time correction and null/empty handling as recentMotherMilkList, for pumped
         * milk events.
         */
        public Builder recentPumpedList(ArrayList<LastEventInfo> pumpedList) {
            if(pumpedList!= null && !pumpedList.isEmpty()) {
                for (LastEventInfo info : pumpedList) {
                    if(info.endMillis < (info.millis + info.spentTime * MINUTE_IN_MILLIS)) {
                        info.endMillis = info.millis + info.spentTime * MINUTE_IN_MILLIS; // 시간을 정확히 계산하기 위해 endMillis 필드를 보정한다.
                    }
                }
                this.pumpedList = pumpedList;
            } else {
                this.pumpedList = new ArrayList<>();
            }

            return this;
        }

        /**
         * Same end-time correction and null/empty handling as recentMotherMilkList, for food
         * events.
         */
        public Builder recentFoodList(ArrayList<LastEventInfo> foodList) {
            if(foodList != null && !foodList.isEmpty()) {
                for (LastEventInfo info : foodList) {
                    if(info.endMillis < (info.millis + info.spentTime * MINUTE_IN_MILLIS)) {
                        info.endMillis = info.millis + info.spentTime * MINUTE_IN_MILLIS; // 시간을 정확히 계산하기 위해 endMillis 필드를 보정한다.
                    }
                }
                this.foodList = foodList;
            } else {
                this.foodList = new ArrayList<>();
            }

            return this;
        }

        /** UnitTest 전용 모드를 자체적으로 사용함.
         *
         * @param isUnitTestMode 필요할때만 설정함. 기본값은 false(not tests) 임.
         * @return this builder
         */
        public Builder isUnitTestMode(boolean isUnitTestMode) {
            this.isUnitTestMode = isUnitTestMode;
            return this;
        }

    }

    /**
     * Returns an absolute millisecond time, or 0 when no feed in the proportional path still has
     * time left; getRemainFullnessTime depends on that 0 being below curMillis.
     */
    public long getFullnessEndTime() {
        // Truncating division; example: 100 days / 30.4 = 3.29, giving month index 3.
        int ageInMonths = (int) ((double) days / 30.4);

        ageInMonths = ageInMonths > 23 ? 23 : ageInMonths; // 기준값은 24개월까지만 있다.

        boolean isForceTypeConstantInterval = false;
        boolean isForceConstantIntervalWithFeeding = false;
        boolean isFeedBase = false;
        // Settings are read on every call, so a change in settings alters the next result without
        // rebuilding.
        if (isUnitTestMode == false) {
            isForceTypeConstantInterval = SettingsUtil.getInstance().getWidgetIntervalInt() > 1;
            isForceConstantIntervalWithFeeding = SettingsUtil.getInstance().getHungerAlarmManualIntervalWithFeeding();
            isFeedBase = SettingsUtil.getInstance().getWidgetFeedBase();
        }

        // Forced interval applies only when the widget interval setting is above 1 and the
        // with-feeding option is off; other feeds and amounts are ignored.
        if(isForceTypeConstantInterval && !isForceConstantIntervalWithFeeding) {
            long remainFullnessTimeByForceType = 0;
            long lastFeedTime = 0;

            if(!allFeedingsList.isEmpty()) {
                // Newest feeding of any category; with feed base on, counting starts from its
                // corrected end. With no feedings, lastFeedTime stays 0 and the result is just
                // intervalByAge.
                lastFeedTime = isFeedBase ?  allFeedingsList.get(0).endMillis : allFeedingsList.get(0).millis;
            }

            remainFullnessTimeByForceType += intervalByAge;

            long endFullnessTime = lastFeedTime + remainFullnessTimeByForceType;

            if(!isUnitTestMode) {
                Log.d(TAG, "remainTime by Force Manual Interval = " + (remainFullnessTimeByForceType / MINUTE_IN_MILLIS));
            }

            return  endFullnessTime;
        }

        // Despite its name, this accumulates the positive remaining time of every category, not
        // only mother milk.
        long remainFullnessTimeByMotherMilk = 0;
        double largestMargin = 0;
        double reducedMargin = 0;
        // Each active feed sets aside 15% of its remaining time as a margin; only the largest
        // margin survives the final combination.
        double marginRatio = 0.15; // 15%를 기본으로 한다.

        for(LastEventInfo info : motherMilkList) {
            if (info.errorCode == -10) {
                // 통합 메시지 표시용 예외 데이타임. 시간 계산에서 제외한다.
                continue;
            }
            long eventMillis = info.millis;
            long eventEndMillis = info.endMillis;
            long spentTime = info.spentTime;

            double spentDoubleTime = (float) spentTime;
            // Example: month 0 gives 10 * 0.6 = 6 minutes; a 3-minute feed gives ratio 0.5, so
            // with intervalByAge 7,200,000 the feed counts for 3,600,000.
            double minTimeWithScaleDown = minFullTimesOfMilkFeed[ageInMonths] * SCALE_DOWN_RATIO_OF_MIN_VALUE_FOR_MOTHER_MILK;

            double ratio = spentDoubleTime / minTimeWithScaleDown;
            // A spentTime of 0 or less gives ratio 0 or below and is treated as a full feed, the
            // same as one longer than the minimum.
            if (ratio > 1.0 || ratio <= 0.0) {
                ratio = 1.0; // 범위를 벗어나면 충분히 수유한 것으로 본다.
            }

            long remainFullnessTimePerFeed;
            // Feed base measures from the corrected end time set by the builder, otherwise from
            // the start.
            if(isFeedBase) {
                remainFullnessTimePerFeed = eventEndMillis + (long) (intervalByAge * ratio);
            } else {
                remainFullnessTimePerFeed = eventMillis + (long) (intervalByAge * ratio);
            }
            // Converted to time remaining from curMillis; example: started 20 minutes ago with 60
            // minutes of fullness leaves 2,400,000 ms.
            remainFullnessTimePerFeed -= curMillis;

            // Feeds whose window already ended add nothing and add no margin.
            if(remainFullnessTimePerFeed > 0) {
                if (!isUnitTestMode) {
                    Log.d(TAG, "remainTime by MotherMilk(" + EvvoLinUtils.getDateTimeNumberStringFromMillis(context, eventMillis) +
                            ") = " + (remainFullnessTimePerFeed / MINUTE_IN_MILLIS) + "m, ratio = " + ratio);
                }
                remainFullnessTimeByMotherMilk += remainFullnessTimePerFeed;

                double doubleRemainFullnessTimePerFeed = remainFullnessTimePerFeed;
                double currentMaxMargin = doubleRemainFullnessTimePerFeed * marginRatio;

                if (currentMaxMargin > largestMargin) {
                    largestMargin = currentMaxMargin;
                }

                reducedMargin += currentMaxMargin;
            }
        }

        for(LastEventInfo info : foodList) {
            if (info.errorCode == -10) {
                // 통합 메시지 표시용 예외 데이타임. 시간 계산에서 제외한다.
                continue;
            }
            long eventMillis = info.millis;
            long eventEndMillis = info.endMillis;
            // Amount is converted to the standard volume unit before dividing by the scaled food
            // minimum; an amount of 0 is treated as full, as in the other categories.
            double foodAmountToMl = UnitUtils.getVolumeValueInStandardUnit(context, info.amount, info.amountUnit);
            double minAmountWithScaleDown = minFullAmountsOfFood[ageInMonths] * SCALE_DOWN_RATIO_OF_MIN_VALUE_FOR_FOOD;

            double ratio = foodAmountToMl / minAmountWithScaleDown;
            if (ratio > 1.0 || ratio <= 0.0) {
                ratio = 1.0;
            }

            long remainFullnessTimePerFeed;
            if(isFeedBase) {
                // Same remaining-time rule as mother milk, written in one expression.
                remainFullnessTimePerFeed = eventEndMillis + (long) (intervalByAge * ratio) - curMillis;
            } else {
                remainFullnessTimePerFeed = eventMillis + (long) (intervalByAge * ratio) - curMillis;
            }

            if(remainFullnessTimePerFeed > 0) {
                if (!isUnitTestMode) {
                    Log.d(TAG, "remainTime by Food(" + EvvoLinUtils.getDateTimeNumberStringFromMillis(context, info.millis) +
                            ") = " + (remainFullnessTimePerFeed / MINUTE_IN_MILLIS) + "m, ratio = " + ratio);
                }
                remainFullnessTimeByMotherMilk += remainFullnessTimePerFeed;

                double doubleRemainFullnessTimePerFeed = remainFullnessTimePerFeed;
                double currentMaxMargin = doubleRemainFullnessTimePerFeed * marginRatio;

                if (currentMaxMargin > largestMargin) {
                    largestMargin = currentMaxMargin;
                }

                reducedMargin += currentMaxMargin;
            }
        }

        for(LastEventInfo info : pumpedList) {
            if (info.errorCode == -10) {
                // 통합 메시지 표시용 예외 데이타임. 시간 계산에서 제외한다.
                continue;
            }
            long eventMillis = info.millis;
            long eventEndMillis = info.endMillis;
            double mlForPumped = UnitUtils.getVolumeValueInStandardUnit(context, info.amount, info.amountUnit);

            // Pumped milk is measured against the dry milk table with scale 1, but its interval is
            // intervalByAge, not the dry milk interval.
            double minDryMilkWithScaleDown = minFullAmountsOfDryMilk[ageInMonths];
            minDryMilkWithScaleDown *= SCALE_DOWN_RATIO_OF_MIN_VALUE_FOR_MOTHER_MILK_BOTTLE;

            double ratio = mlForPumped / minDryMilkWithScaleDown;
            if (ratio > 1.0 || ratio <= 0.0) {
                ratio = 1.0;
            }

            long remainFullnessTimePerFeed;
            if(isFeedBase) {
                remainFullnessTimePerFeed = eventEndMillis + (long) (intervalByAge * ratio) - curMillis;
            } else {
                remainFullnessTimePerFeed = eventMillis + (long) (intervalByAge * ratio) - curMillis;
            }

            if(remainFullnessTimePerFeed > 0) {
                if(!isUnitTestMode) {
                    Log.d(TAG, "remainTime by MotherMilkBottle(" + EvvoLinUtils.getDateTimeNumberStringFromMillis(context, info.millis) +
                            ") = " + (remainFullnessTimePerFeed / MINUTE_IN_MILLIS) + "m, ratio = " + ratio);
                }
                remainFullnessTimeByMotherMilk += remainFullnessTimePerFeed;

                double doubleRemainFullnessTimePerFeed = remainFullnessTimePerFeed;
                double currentMaxMargin = doubleRemainFullnessTimePerFeed * marginRatio;

                if (currentMaxMargin > largestMargin) {
                    largestMargin = currentMaxMargin;
                }

                reducedMargin += currentMaxMargin;
            }
        }

        for(LastEventInfo info : dryMilkList) {
            if (info.errorCode == -10) {
                // 통합 메시지 표시용 예외 데이타임. 시간 계산에서 제외한다.
                continue;
            }
            long eventMillis = info.millis;
            long eventEndMillis = info.endMillis;
            // Example: month 2 threshold is 112; 56 gives ratio 0.5, so half of
            // intervalForDryMilkByAge is counted.
            double mlForDryMilk = UnitUtils.getVolumeValueInStandardUnit(context, info.amount, info.amountUnit);

            double minDryMilkWithScaleDown = minFullAmountsOfDryMilk[ageInMonths];
            minDryMilkWithScaleDown *= SCALE_DOWN_RATIO_OF_MIN_VALUE_FOR_DRY_MILK;

            double ratio = mlForDryMilk / minDryMilkWithScaleDown;
            if (ratio > 1.0 || ratio <= 0.0) {
                ratio = 1.0;
            }

            long remainFullnessTimePerFeed;
            if(isFeedBase) {
                // Dry milk is the only category using intervalForDryMilkByAge.
                remainFullnessTimePerFeed = eventEndMillis + (long) (intervalForDryMilkByAge * ratio) - curMillis;
            } else {
                remainFullnessTimePerFeed = eventMillis + (long) (intervalForDryMilkByAge * ratio) - curMillis;
            }

            if(remainFullnessTimePerFeed > 0) {
                if(!isUnitTestMode) {
                    Log.d(TAG, "remainTime by DryMilk(" + EvvoLinUtils.getDateTimeNumberStringFromMillis(context, info.millis) +
                            ") = " + (remainFullnessTimePerFeed / MINUTE_IN_MILLIS) + "m, ratio = " + ratio);
                }
                remainFullnessTimeByMotherMilk += remainFullnessTimePerFeed;

                double doubleRemainFullnessTimePerFeed = remainFullnessTimePerFeed;
                double currentMaxMargin = doubleRemainFullnessTimePerFeed * marginRatio;

                if (currentMaxMargin > largestMargin) {
                    largestMargin = currentMaxMargin;
                }

                reducedMargin += currentMaxMargin;
            }
        }

        for(LastEventInfo info : milkList) {
            if (info.errorCode == -10) {
                // 통합 메시지 표시용 예외 데이타임. 시간 계산에서 제외한다.
                continue;
            }
            long eventMillis = info.millis;
            long eventEndMillis = info.endMillis;
            // Milk uses its own table and scale 1 with intervalByAge.
            double mlForMilk = UnitUtils.getVolumeValueInStandardUnit(context, info.amount, info.amountUnit);

            double minMilkWithScaleDown = minFullAmountsOfMilk[ageInMonths];
            minMilkWithScaleDown *= SCALE_DOWN_RATIO_OF_MIN_VALUE_FOR_MILK;

            double ratio = mlForMilk / minMilkWithScaleDown;
            if (ratio > 1.0 || ratio <= 0.0) {
                ratio = 1.0;
            }

            long remainFullnessTimePerFeed;
            if(isFeedBase) {
                remainFullnessTimePerFeed = eventEndMillis + (long) (intervalByAge * ratio) - curMillis;
            } else {
                remainFullnessTimePerFeed = eventMillis + (long) (intervalByAge * ratio) - curMillis;
            }

            if(remainFullnessTimePerFeed > 0) {
                if(!isUnitTestMode) {
                    Log.d(TAG, "remainTime by Milk(" + EvvoLinUtils.getDateTimeNumberStringFromMillis(context, info.millis) +
                            ") = " + (remainFullnessTimePerFeed / MINUTE_IN_MILLIS) + "m, ratio = " + ratio);
                }
                remainFullnessTimeByMotherMilk += remainFullnessTimePerFeed;

                double doubleRemainFullnessTimePerFeed = remainFullnessTimePerFeed;
                double currentMaxMargin = doubleRemainFullnessTimePerFeed * marginRatio;

                if (currentMaxMargin > largestMargin) {
                    largestMargin = currentMaxMargin;
                }

                reducedMargin += currentMaxMargin;
            }
        }

        // Example: feeds with 60 and 20 minutes left give margins 9 and 3; total 80 - 12 + 9 = 77
        // minutes. Each margin is truncated to a long separately, so the result can differ from
        // exact arithmetic by a millisecond.
        if(remainFullnessTimeByMotherMilk > 0) {
            if(reducedMargin > 0) {
                // 모든 여유분을 빼고 가장 큰 여유분 하나만 남긴다.
                remainFullnessTimeByMotherMilk -= (long) reducedMargin;
                remainFullnessTimeByMotherMilk += (long) largestMargin;
                if(!isUnitTestMode) {
                    // Hours are taken modulo 24 for display only; the value returned is not
                    // affected.
                    int nextDurationMinutes = (int) ((remainFullnessTimeByMotherMilk / MINUTE_IN_MILLIS) % 60);
                    int nextDurationHours = (int) ((remainFullnessTimeByMotherMilk / HOUR_IN_MILLIS) % 24);
                    Log.d(TAG, "final total fullRemainTime = " + remainFullnessTimeByMotherMilk +
                            String.format(Locale.getDefault(), "(%dh%dm)", nextDurationHours, nextDurationMinutes) +
                            ", maxOneMargin = " + (int) (largestMargin / 60000.0) +
                            "m, reducedMargin = " + (int) ((reducedMargin - largestMargin) / 60000.0) +
                            "m, interval = " + intervalByAge + "s");
                }
            }
            // Converts the combined duration back to an absolute time from the same reference.
            remainFullnessTimeByMotherMilk += curMillis;
        }

        // When nothing is active the sum stays 0 and 0 is returned, not curMillis.
        return remainFullnessTimeByMotherMilk;

    }

    /**
     * Negative amounts format as 0.00; the default locale decides the decimal separator, so the
     * same events can give different strings under different locales.
     */
    private String getFloatStringOfFullness(float value) {
        float floatValue = value < 0 ? 0f : value;
        return String.format(Locale.getDefault(), "%.2f", floatValue);
    }

    /**
     * Built from the merged newest-first list; curMillis, the intervals and the settings are not
     * part of the string, so only the qualifying events decide it.
     */
    public String getFullnessHashValue() {
        StringBuilder hashStringBuilder = new StringBuilder();
        hashStringBuilder.append("fullness");

        for(LastEventInfo eventInfo : allFeedingsList) {
            if (eventInfo.errorCode == -10) {
                // 통합 메시지 표시용 예외 데이타임. 해시 계산에서 제외한다.
                continue;
            }
            // Volume-type events contribute their amount; all other types, including breast feeds,
            // contribute their duration.
            switch (eventInfo.type) {
                case "milk":
                case "dried_milk":
                case "pumping":
                case "weaning":
                    // Events with no positive start time add nothing, in either branch.
                    if(eventInfo.millis > 0) {
                        hashStringBuilder.append(eventInfo.millis);
                        hashStringBuilder.append(getFloatStringOfFullness(eventInfo.amount));
                    }
                    break;
                default:
                    if(eventInfo.millis > 0) {
                        hashStringBuilder.append(eventInfo.millis);
                        // Negative durations are written as 0.
                        hashStringBuilder.append(Math.max(eventInfo.spentTime, 0));
                    }
                    break;

            }
        }
        return hashStringBuilder.toString();
    }

    /**
     * Calls getFullnessEndTime, so it reads settings and writes logs the same way.
     */
    public long getRemainFullnessTime() {
        long remainFullnessTime = 0;

        long fullnessEndTime = getFullnessEndTime();

        // An end time of 0 or one already passed yields 0 rather than a negative duration.
        if(fullnessEndTime > curMillis) {
            remainFullnessTime = fullnessEndTime - curMillis;
        }

        return remainFullnessTime;
    }
}
