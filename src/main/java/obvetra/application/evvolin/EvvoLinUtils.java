/*
 * Static date, time and interval helpers that turn epoch milliseconds into inclusive day counts,
 * localized strings and feed intervals for a baby tracking app. daysBetween supplies the inclusive
 * day count. The 30-day, week and total-day age strings pass that count through
 * SettingsUtil.getGrowthDayForUI, then split it into months, weeks or days and format it with
 * string resources. Day boundaries come from Calendar in the default time zone, and
 * getStartMillisFromDayMillis and getEndMillisFromDayMillis pin a moment to the first or last
 * millisecond of its day. getFeedFullPeriodByAge combines settings, stored feed records and widget
 * storage, and writes the computed fullness end time back to the widget data on every call.
 */
package obvetra.application.evvolin;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.model.FullnessPeriod;
import obvetra.application.evvolin.widget.WidgetData;
import obvetra.application.evvolin.widget.WidgetDataHelper;

public class EvvoLinUtils {

    /**
     * Log tag used by the error messages in the day-count and profile lookups below.
     */
    private static final String TAG = "EvvoLinUtils";

    
    /**
     * startMillis, endMillis 사이의 날짜 차이를 구하는 함수 (같은 날이면 1)
     */
    public static long daysBetween(long startMillis, long endMillis) {
        Calendar c = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        
        // Both ends are moved to the start of their day, so the time of day never affects the
        // count.
        c.setTimeInMillis(getStartMillisFromDayMillis(startMillis));
        c2.setTimeInMillis(getStartMillisFromDayMillis(endMillis));
        
        // A reversed range is counted forward and mirrored, so the result is never zero. For a
        // start one day after the end, the inner call gives 2 and the result is -1. For three days
        // after, it gives 4 and the result is -3.
        if (c.after(c2)) {
            return (1 - daysBetween(endMillis, startMillis));
        }

        // c3 is a working copy, so that c stays at the start day while the estimate is corrected.
        Calendar c3 = (Calendar) c.clone();
        // This is an estimate in whole 24-hour blocks, and it can be one short when a
        // daylight-saving change makes a day 23 or 25 hours long. For example, a two-day span that
        // holds a 23-hour day measures 47 hours and divides to 1.
        long dayDiff = (c2.getTimeInMillis() - c.getTimeInMillis()) / (1 * 24 * 60 * 60 * 1000);

        c3.add(Calendar.DAY_OF_YEAR, (int) dayDiff);

        long remainDays = 0;
        // The loops step c3 a calendar day at a time until it meets c2, which corrects the
        // estimate. In the 47-hour case, c3 lands one day short, the loop adds 1, and the result
        // is 1 + 1 + 1 = 3.
        if (c3.before(c2)) {
            while (c3.before(c2)) {
                c3.add(Calendar.DATE, 1);
                remainDays++;
            }
        } else if (c2.before(c3)) {
            while (c2.before(c3)) {
                c3.add(Calendar.DATE, -1);
                remainDays--;
            }
        }

        // The +1 makes the count inclusive: the same day gives 1 and the next day gives 2.
        return dayDiff + remainDays + 1;
    }

    public static String getDDayString(int growthDay) {
        String growthDayText = "";
        // Positive values get an explicit plus sign, so 5 gives "D+5". Zero gives "D0", and -3
        // gives "D-3" because the minus sign comes from the number itself.
        if (growthDay > 0) {
            growthDayText = "D+" + String.valueOf(growthDay);
        } else {
            growthDayText = "D" + String.valueOf(growthDay);
        }
        return growthDayText;
    }

    public static String getDateIso8601StringByAgeDay(Calendar birthCal, int ageDay) {
        String dateString = "";
        // ageDay 1 is the birth day itself, so ageDay 3 maps to two days after birthCal. A null
        // calendar or an ageDay of zero or less yields an empty string.
        if (birthCal != null && ageDay > 0) {
            // The clone keeps the caller's birthCal unchanged.
            Calendar nextCal = (Calendar) birthCal.clone();
            nextCal.add(Calendar.DAY_OF_MONTH, ageDay - 1);
            dateString = BackendUtil.getISO8601StringFromDate(nextCal.getTimeInMillis());
        }
        return dateString;
    }

    public static long getDateMillisByAgeDay(Calendar birthCal, int ageDay) {
        // This has the same day mapping as getDateIso8601StringByAgeDay, but it returns raw
        // millis, with 0 for a null calendar or an ageDay of zero or less.
        if (birthCal != null && ageDay > 0) {
            Calendar nextCal = (Calendar) birthCal.clone();
            nextCal.add(Calendar.DAY_OF_MONTH, ageDay - 1);
            return nextCal.getTimeInMillis();
        }
        return 0;
    }

    public static String getDateStringForKey(long currentMillis) {
        // The two-digit year, month and day form a compact per-day key in the default locale's
        // calendar. Every moment of the same local day gives the same key.
        SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(currentMillis);
        return sdf.format(c.getTime());
    }

    public static String getDateTimeNumberStringFromMillis(Context context, long millis) {
        Calendar calCurrent = Calendar.getInstance();
        calCurrent.setTimeInMillis(millis);

        int year = calCurrent.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added before the month is passed to the resource
        // format. The values are passed in the order year, month, day, hour, minute, second.
        int month = calCurrent.get(Calendar.MONTH) + 1;
        int day = calCurrent.get(Calendar.DAY_OF_MONTH);

        int hour = calCurrent.get(Calendar.HOUR_OF_DAY);
        int min = calCurrent.get(Calendar.MINUTE);
        int sec = calCurrent.get(Calendar.SECOND);

        return context.getString(R.string.format_date_full_day_time, year, month, day, hour, min, sec);
    }

    public static String getDayString(Context context, long dateInMillis) {
        // These overloads all format through the eight-argument getDayString, and they differ only
        // in flags. This one uses abbrev without weekday, and omits the year for dates in the
        // current year.
        return getDayString(context, dateInMillis, Locale.getDefault(), true, false, null);
    }

    public static String getDayStringLong(Context context, long dateInMillis) {
        // abbrev false adds the weekday "(E)" to the skeleton.
        return getDayString(context, dateInMillis, Locale.getDefault(), false, false, null);
    }

    public static String getDayStringLongWithYear(Context context, long dateInMillis) {
        // forceYear and fourDigitsYear always put a four-digit year in the skeleton. abbrev true
        // leaves the weekday out.
        return getDayString(context, dateInMillis, Locale.getDefault(), true, false, true, true, null);
    }

    public static String getDayStringShort(Context context, long dateInMillis) {
        // forceAbbrev drops the year even when the date is not in the current year.
        return getDayString(context, dateInMillis, Locale.getDefault(), true, true, null);
    }

    public static String getDaysBasedOn30DdaysString(Context context, long startMillis, long endMillis) {
        // A start after the end is shown as a plain "n days ago" count, without a month split.
        if (startMillis > endMillis) {
            return getDaysNumberString(context, startMillis, endMillis);
        }

        String dayString = "";
        long diffDayCount = getDaysBetween(startMillis, endMillis);
        long growthDay = SettingsUtil.getInstance().getGrowthDayForUI((int) diffDayCount);
        int MONTH_DAY_COUNT = 30;
        // Months here are fixed 30-day blocks, not calendar months. A growth day of 75 gives 2
        // months and 15 days, and 29 gives 0 months, so only "29 days" is shown.
        int month = (int) (growthDay / MONTH_DAY_COUNT);

        String monthText = context.getString(R.string.n_months, month);
        if (month < 1)
            monthText = "";

        // The remainder after whole 30-day months is always in the range 0 to 29 here. The month
        // and day texts are joined with no separator.
        long day = growthDay - month * MONTH_DAY_COUNT;
        String dayText = context.getString(R.string.n_days, (int) day);

        dayString = monthText + dayText;

        return dayString;
    }
    
    public static String getDaysBasedOnDaysOfMonthString(Context context, long startMillis, long endMillis) {
        Calendar birthCal = Calendar.getInstance();
        Calendar curCal = Calendar.getInstance();
        
        // This path counts in calendar months, unlike the 30-day variant above.
        if (startMillis > endMillis) {
            return getDaysNumberString(context, startMillis, endMillis);
        }
        
        birthCal.setTimeInMillis(startMillis);
        curCal.setTimeInMillis(endMillis);
        
        int birthYear = birthCal.get(Calendar.YEAR);
        int birthMonth = birthCal.get(Calendar.MONTH);
        int birthDay = birthCal.get(Calendar.DAY_OF_MONTH);
        
        
        int curYear = curCal.get(Calendar.YEAR);
        int curMonth = curCal.get(Calendar.MONTH);
        int curDay = curCal.get(Calendar.DAY_OF_MONTH);
        
        
        
        // diffMonth counts month boundaries between the two dates and ignores the day of the month
        // until the borrow step below.
        int diffMonth = (curYear - birthYear) * 12 + (curMonth - birthMonth);
        // The +1 makes the count inclusive. When the birth base-day setting is 0, the decrement
        // below makes it exclusive, so a matching day of the month gives 1 or 0.
        int diffDay = curDay - birthDay + 1;
        
        if( SettingsUtil.getInstance().getBirthBaseDayInt() == 0) {
            diffDay--;
        }
        
        
        // A negative day count borrows a month. The days are then measured from the birth day of
        // the month in the month before the current one.
        if( diffDay < 0) {
            Calendar cal = Calendar.getInstance();
            int yearIdx = curYear;  
            int monthIdx = curMonth - 1;
            if( diffMonth < 0) {
                monthIdx = 11;
                yearIdx = yearIdx - 1;  
            }
            cal.setTimeInMillis(startMillis);
            // Only year, month and day are set, so cal keeps the time of day from startMillis. The
            // division below then truncates any partial day.
            cal.set(yearIdx , monthIdx, birthDay);
            
            // Example with base day 1: the birth is on the 20th of a month, and today is the 5th,
            // two months later, after a 30-day month. diffDay is -14. The borrow measures 15 days
            // from the 20th of the previous month, giving 16 days and 1 month.
            long diffMillis = curCal.getTimeInMillis() - cal.getTimeInMillis();
            int day = (int) (diffMillis / (24*60*60*1000) + 1);
            if( SettingsUtil.getInstance().getBirthBaseDayInt() == 0) {
                day--;
            }
            
            
            diffDay = day;
            diffMonth--;
        }
        
        String monthText = context.getString(R.string.n_months, diffMonth);
        // With less than one full month, only the day text is shown. The month and day texts are
        // joined with a space.
        if (diffMonth < 1)
            monthText = "";

        String dayText = context.getString(R.string.n_days, diffDay);

        String dayString = monthText + " " + dayText;
        

        return dayString;
    }
    
    public static String getDaysBasedOnDaysOfWeekString(Context context, long startMillis, long endMillis) {
        // Both ends are moved to their day's end, but daysBetween then normalizes them to the
        // start of the day, so only the calendar dates matter. No early return exists here, so a
        // negative count flows into the "ago" handling below.
        long diffDayCount = daysBetween(getEndMillisFromDayMillis(startMillis), getEndMillisFromDayMillis(endMillis));
        
        long growthDay = SettingsUtil.getInstance().getGrowthDayForUI((int) diffDayCount);

        // Zero and negative values both take the "ago" path. The sign is removed before the value
        // is split into weeks.
        boolean dDayComing = growthDay > 0 ? true : false;

        if (dDayComing == false) {
            growthDay = -1 * growthDay;
        }
        int WEEK_DAY_COUNT = 7;

        // A growth day of 17 gives 2 weeks and 3 days. Values under 7 give 0 weeks and are shown
        // as days only.
        long childDays = growthDay % WEEK_DAY_COUNT;
        int childWeek = (int) (growthDay / WEEK_DAY_COUNT);

        String childText = "";
        if (childWeek <= 0) {
            childText = context.getString(R.string.n_days, (int) childDays);
        } else {
            childText = context.getString(R.string.n_week_n_days, childWeek, (int) childDays);
        }

        // Past values are wrapped in the "ago" resource after the week and day text is built, so
        // -10 becomes the "1 week 3 days" text inside that resource.
        if (dDayComing == false) {
            childText = context.getString(R.string.n_text_ago, childText);
        }

        return childText;
    }

    public static String getDaysBasedOnTotalDaysString(Context context, long startMillis, long endMillis) {
        
        // This uses the same reversed-range fallback as the other age strings. Otherwise the
        // adjusted total day count is shown without any month or week split.
        if (startMillis > endMillis) {
            return getDaysNumberString(context, startMillis, endMillis);
        }
        
        long diffDayCount = getDaysBetween(startMillis, endMillis);
        long growthDay = SettingsUtil.getInstance().getGrowthDayForUI((int) diffDayCount);
        return context.getString(R.string.n_days, growthDay);
    }
    
    public static String getDaysBasedOnTotalDaysString_daily_stat(Context context, long startMillis, long endMillis) {
        
        // This is identical to getDaysBasedOnTotalDaysString except for the string resource used
        // in the daily statistics view.
        if (startMillis > endMillis) {
            return getDaysNumberString(context, startMillis, endMillis);
        }
        
        long diffDayCount = getDaysBetween(startMillis, endMillis);
        long growthDay = SettingsUtil.getInstance().getGrowthDayForUI((int) diffDayCount);
        return context.getString(R.string.n_days_daily_stat, growthDay);
    }

    /**
     * startMillis, endMillis 사이의 날짜 차이를 구하는 함수
     */
    public static long getDaysBetween(long startMillis, long endMillis) {
        // Because daysBetween never returns zero, callers can reserve 0 to mean that no date is
        // available, as getDaysFromBirth does.
        return daysBetween(startMillis, endMillis);
    }
    
    /**
     * startMillis, endMillis 사이의 날짜 차이를 하루씩 세어서 구하는 함수
     */
    public static long getDaysBetweenDeprecated(long startMillis, long endMillis) {
        long days = 0;
        // Each branch walks one calendar day at a time and stops after 9999 steps.
        if (startMillis <= endMillis) {
            Calendar startCal = Calendar.getInstance();
            Calendar endCal = Calendar.getInstance();
            startCal.setTimeInMillis(getStartMillisFromDayMillis(startMillis));
            endCal.setTimeInMillis(getStartMillisFromDayMillis(endMillis));

            while (startCal.before(endCal)) {
                startCal.add(Calendar.DATE, 1);
                days++;
                if (Math.abs(days) >= 9999) { // Too much difference. stop counting
                    Log.e(TAG, "Too much difference between two days! : " + days);
                    break;
                }
            }
            // Only the forward branch adds 1. Same-day input therefore returns 1, and an end one
            // day before the start returns -1, which matches daysBetween.
            return days + 1;
        } else {
            Calendar startCal = Calendar.getInstance();
            Calendar endCal = Calendar.getInstance();
            startCal.setTimeInMillis(getStartMillisFromDayMillis(startMillis));
            endCal.setTimeInMillis(getStartMillisFromDayMillis(endMillis));

            while (endCal.before(startCal)) {
                endCal.add(Calendar.DATE, 1);
                days--;
                if (Math.abs(days) >= 9999) { // Too much difference. stop counting
                    Log.e(TAG, "Too much difference between two days! : " + days);
                    break;
                }
            }
        }
        
        return days;
    }

    public static long getDaysFromBirth(String babyKey) {
        long childDays = 0;
        // Missing list items, missing profiles and a non-positive birth time all return 0.
        // daysBetween never produces 0, so the 0 cannot be confused with a real count.
        BabyListItem babyListItem = BabyListManager.getInstance().getBabyListItem(babyKey, false);
        if (babyListItem == null) {
            Log.e(TAG, "babyListItem is null! babyId = " + babyKey);
            return 0;
        }
        BabyProfileResult babyProfileResult = babyListItem.getBabyProfileResult();
        if (babyProfileResult == null) {
            Log.e(TAG, "babyProfileResult is null! babyId = " + babyKey);
            return 0;
        }
        long birthDateMillis = babyProfileResult.getBirthMillisInCurrentTimezone();
        if (birthDateMillis > 0) {
            long curDateMillis = System.currentTimeMillis();
            // The count is inclusive up to now, so the birth day itself is day 1. A birth time in
            // the future gives a negative count.
            childDays = getDaysBetween(birthDateMillis, curDateMillis);
        }

        return childDays;
    }

    public static long getDaysFromDueDate(String babyKey) {
        long childDays = 0;
        // This mirrors getDaysFromBirth, but it counts from the profile's due date, so it returns
        // 0 when that date is unset or the lookup fails.
        BabyListItem babyListItem = BabyListManager.getInstance().getBabyListItem(babyKey,  false);
        if (babyListItem == null) {
            Log.e(TAG, "babyListItem is null! babyId = " + babyKey);
            return 0;
        }
        BabyProfileResult babyProfileResult = babyListItem.getBabyProfileResult();
        if (babyProfileResult == null) {
            Log.e(TAG, "babyProfileResult is null! babyId = " + babyKey);
            return 0;
        }
        long dueDateMillis = babyProfileResult.getDueDateMillisInCurrentTimezone();
        if (dueDateMillis > 0) {
            long curDateMillis = System.currentTimeMillis();
            childDays = getDaysBetween(dueDateMillis, curDateMillis);
        }

        return childDays;
    }
    
    public static String getDaysNumberString(Context context, long startMillis, long endMillis) {
        long childDays = 0;
        childDays = getDaysBetween(startMillis, endMillis);
        // A start after the end gives a negative count, which is shown as a positive "days ago"
        // value. For example, -2 becomes "2 days ago".
        if (childDays < 0) {
            return context.getString(R.string.n_days_ago, Math.abs(childDays));
        }

        return context.getString(R.string.n_days, childDays);
    }
    
    public static long getEndMillisFromDayMillis(long dateImMillis) {
        Calendar calTo = Calendar.getInstance();
        calTo.setTimeInMillis(dateImMillis);
        // Each field is set to its actual maximum, giving the last millisecond of that local day:
        // 23:59:59.999.
        calTo.set(Calendar.HOUR_OF_DAY, calTo.getActualMaximum(Calendar.HOUR_OF_DAY));
        calTo.set(Calendar.MINUTE, calTo.getActualMaximum(Calendar.MINUTE));
        calTo.set(Calendar.SECOND, calTo.getActualMaximum(Calendar.SECOND));
        calTo.set(Calendar.MILLISECOND, calTo.getActualMaximum(Calendar.MILLISECOND));
        return calTo.getTimeInMillis();
    }

    public static long getEndOfDay(Calendar calendar) {
        // This edits the caller's calendar in place and also returns the resulting millis.
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));

        long endTime = calendar.getTimeInMillis();
        return endTime;
    }
    
    public static FullnessPeriod getFeedFullPeriodByAge(Context context, String babyKey, int ageDays) {
        long curTime = System.currentTimeMillis();
        // Negative ages are clamped to 0 before the interval formulas and the builder see them.
        if (ageDays < 0) {
            ageDays = 0;
        }
        
        // The settings singleton is initialized with this context before getInstance is called
        // just below.
        SettingsUtil.initializeInstance(context);
        
        long confFeedIntervalMillis;
        long confDryMilkIntervalMillis;
        
        long intervalFromWidget = SettingsUtil.getInstance().getWidgetIntervalInt();
        // A widget interval from 30 to 360 minutes overrides the age formulas, and it is used for
        // both breast and formula feeding. For example, 120 minutes becomes 7,200,000 ms. Any
        // value outside that range falls back to the age-based intervals.
        if( intervalFromWidget >= 30 &&  intervalFromWidget <= 360) {
            confFeedIntervalMillis = intervalFromWidget * 60 * 1000;
            confDryMilkIntervalMillis = confFeedIntervalMillis;
        }
        else {
            confFeedIntervalMillis = EvvoLinUtils.getFeedIntervalByAge(ageDays);
            confDryMilkIntervalMillis = EvvoLinUtils.getFeedIntervalForDryMilkByAge(ageDays);
        }
        
        FullnessPeriod.Builder fullnessPeriodBuilder = new FullnessPeriod.Builder(context, ageDays, confFeedIntervalMillis, confDryMilkIntervalMillis);
        fullnessPeriodBuilder.curMillis(curTime);

        ActivityRecordDatabaseHelper ardbHelper = ActivityRecordDatabaseHelper.getInstance(context);
        // For each of the five feed record types, the builder receives the two most recent feed
        // times for this baby from the activity database.
        fullnessPeriodBuilder.recentMotherMilkList(ardbHelper.getLastFeedTime(babyKey, new String[] {
                "breast_feeding"
        }, 2));
        fullnessPeriodBuilder.recentFoodList(ardbHelper.getLastFeedTime(babyKey, new String[] {
                "weaning"
        }, 2));
        fullnessPeriodBuilder.recentPumpedList(ardbHelper.getLastFeedTime(babyKey, new String[] {
                "pumped_milk"
        }, 2));
        fullnessPeriodBuilder.recentDryMilkList(ardbHelper.getLastFeedTime(babyKey, new String[] {
                "dried_milk"
        }, 2));
        fullnessPeriodBuilder.recentMilkList(ardbHelper.getLastFeedTime(babyKey, new String[] { "milk" }, 2));
        

        FullnessPeriod fullnessPeriod = fullnessPeriodBuilder.build();

        // Widget에 포만감 정보 보여주기 위한 코드
        long fullMillis = fullnessPeriod.getFullnessEndTime();
        
        
        WidgetDataHelper widgetDataHelper = WidgetDataHelper.getInstance(context);
        // The widget data is loaded, changed and stored back, so other fields in this baby's
        // widget data are kept.
        WidgetData data = widgetDataHelper.loadFromStore(babyKey);
        data.setLastFeedFullMillis(fullMillis);
        widgetDataHelper.putToStore(babyKey, data);
        
        
        return fullnessPeriod;
    }
    
    public static long getFeedIntervalByAge(int daysSinceBirth) {
        // The interval is in minutes: 90 for negative ages, then 90 plus 1.28 per day up to day
        // 119, then 210 plus 0.278 per day. For example, day 60 gives 166.8 minutes, which is
        // 10,008,000 ms.
        double intervalMin = 90;
        if (daysSinceBirth >= 120) {
            intervalMin = (210 + daysSinceBirth * 0.278);
        } else if (daysSinceBirth >= 0) {
            intervalMin = (90 + daysSinceBirth * 1.28);
        }
        // The later formula reaches the 260-minute cap at day 180, where 210 + 50.04 is clamped to
        // 260. Day 179 gives 259.762 minutes.
        if (intervalMin > 260) {
            intervalMin = 260;
        }
        return (long) (intervalMin * 60 * 1000);
    }

    public static long getFeedIntervalForDryMilkByAge(int daysSinceBirth) {
        // This follows the same scheme as getFeedIntervalByAge, but with a base of 120 minutes and
        // a slope of 1.025 per day before day 120. For example, day 40 gives 161 minutes, which is
        // 9,660,000 ms. From day 120 it uses the shared formula and cap.
        double intervalMin = 120;

        if (daysSinceBirth >= 120) {
            intervalMin = (210 + daysSinceBirth * 0.278);
        } else if (daysSinceBirth >= 0) {
            intervalMin = (120 + daysSinceBirth * 1.025);
        }

        if (intervalMin > 260) {
            intervalMin = 260;
        }

        return (long) (intervalMin * 60 * 1000);
    }

    public static long getMillisByAgeDay(Context context, Calendar birthCal, int ageDay) {

        // ageDay 1 maps to birthCal's own instant, and each further age day adds one calendar day.
        // A null calendar or an ageDay of zero or less returns 0.
        if (birthCal != null && ageDay > 0) {
            Calendar nextCal = (Calendar) birthCal.clone();
            nextCal.add(Calendar.DAY_OF_MONTH, ageDay - 1);
            long millis = nextCal.getTimeInMillis();
            return millis;
        }

        return 0;
    }

    public static long getNextDayStartMillis(long curDateMillis) {
        Calendar nextCal = Calendar.getInstance();
        nextCal.setTimeInMillis(curDateMillis);

        // The last day of the year is handled explicitly: it moves to day 1 of the next year
        // instead of relying on field rollover.
        boolean isLastDayOfYear = nextCal.get(Calendar.DAY_OF_YEAR) == nextCal.getActualMaximum(Calendar.DAY_OF_YEAR);
        if (isLastDayOfYear) {
            nextCal.set(Calendar.YEAR, nextCal.get(Calendar.YEAR) + 1);
            nextCal.set(Calendar.DAY_OF_YEAR, nextCal.getActualMinimum(Calendar.DAY_OF_YEAR));
        } else {
            nextCal.set(Calendar.DAY_OF_YEAR, nextCal.get(Calendar.DAY_OF_YEAR) + 1);
        }

        // The result is the first millisecond of the following local day.
        return getStartMillisFromDayMillis(nextCal.getTimeInMillis());
    }

    public static String getNotificationTimeStringFromMillis(Context context, long millis, boolean is24hFormat) {
        Calendar calCurrent = Calendar.getInstance();
        calCurrent.setTimeInMillis(millis);

        int month = calCurrent.get(Calendar.MONTH) + 1;
        int day = calCurrent.get(Calendar.DAY_OF_MONTH);

        int hour = calCurrent.get(Calendar.HOUR_OF_DAY);
        int AM_PM_STATE = calCurrent.get(Calendar.AM_PM);

        int min = calCurrent.get(Calendar.MINUTE);

        // In 12-hour mode, PM hours above 12 are reduced, so 13:05 is shown as pm 1:05. Noon stays
        // 12, and AM hours are passed through unchanged.
        if (is24hFormat == false) {
            String ampm;
            if (AM_PM_STATE == Calendar.AM) {
                ampm = context.getString(R.string.am);
            } else {
                ampm = context.getString(R.string.pm);
                if (hour > 12) {
                    hour = hour - 12;
                }
            }

            return String.format(context.getString(R.string.n_month_n_day_am_pm_n_hour_n_minute), month, day, ampm, hour, min);

        } else {
            return String.format(context.getString(R.string.n_month_n_day_n_hour_n_minute_digit), month, day, hour, min);
        }
    }

    public static long getPrevDayStartMillis(long curDateMillis) {
        Calendar nextCal = Calendar.getInstance();
        nextCal.setTimeInMillis(curDateMillis);

        // On the first day of the year, the year is decremented first. The maximum day of the year
        // is then read for that earlier year, so both 365-day and 366-day years land on 31
        // December.
        boolean isFirstDayOfYear = nextCal.get(Calendar.DAY_OF_YEAR) == nextCal.getActualMinimum(Calendar.DAY_OF_YEAR);
        if (isFirstDayOfYear) {
            nextCal.set(Calendar.YEAR, nextCal.get(Calendar.YEAR) - 1);
            nextCal.set(Calendar.DAY_OF_YEAR, nextCal.getActualMaximum(Calendar.DAY_OF_YEAR));
        } else {
            nextCal.set(Calendar.DAY_OF_YEAR, nextCal.get(Calendar.DAY_OF_YEAR) - 1);
        }

        return getStartMillisFromDayMillis(nextCal.getTimeInMillis());
    }

    public static String getSimpleDateAndTimeString(long millis, boolean is24hFormat) {
        SimpleDateFormat dateFormat = null;
        // Neither pattern passes a locale, so the formatter uses the default locale, including for
        // the AM/PM marker "a".
        if (is24hFormat) {
            dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        } else {
            dateFormat = new SimpleDateFormat("yyyy.MM.dd a hh:mm");
        }

        Date aDate = new Date(millis);
        String s = dateFormat.format(aDate);

        return s;
    }

    public static long getStartMillisFromDayMillis(long dateImMillis) {
        Calendar calFrom = Calendar.getInstance();
        calFrom.setTimeInMillis(dateImMillis);
        calFrom.set(Calendar.HOUR_OF_DAY, calFrom.getActualMinimum(Calendar.HOUR_OF_DAY));
        calFrom.set(Calendar.MINUTE, calFrom.getActualMinimum(Calendar.MINUTE));
        calFrom.set(Calendar.SECOND, calFrom.getActualMinimum(Calendar.SECOND));
        calFrom.set(Calendar.MILLISECOND, calFrom.getActualMinimum(Calendar.MILLISECOND));
        return calFrom.getTimeInMillis();
    }

    public static long getStartOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));

        long startTime = calendar.getTimeInMillis();
        return startTime;
    }

    public static String getTimeAmPm(Context context, Calendar calendar) {
        // These return the English AM/PM resources, whatever the hour format.
        if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
            return context.getString(R.string.AM_english);
        } else {
            return context.getString(R.string.PM_english);
        }
    }

    public static String getTimeDigitalClockString(Context context, Calendar calendar, boolean is24hFormat) {
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // Only hours above 12 are reduced, and no AM/PM marker is added here. Callers pair this
        // with getTimeAmPm when they need one.
        if (is24hFormat == false) {
            if (hour > 12) {
                hour = hour - 12;
            }
        }

        return context.getString(R.string.format_time_digital_clock_hour_min, hour, minute);
    }

    public static String getTimeDigitalClockStringFromMillisAndDuration(Context context, long startTimeMillis, long endTimeMillis,  boolean showDate, boolean is24Hour) {
        Calendar startCal;
        startCal = Calendar.getInstance();
        startCal.setTimeInMillis(startTimeMillis);
        int month = startCal.get(Calendar.MONTH) + 1;
        int day = startCal.get(Calendar.DAY_OF_MONTH);
        int hour = startCal.get(Calendar.HOUR_OF_DAY);
        int min = startCal.get(Calendar.MINUTE);
        String amPmText = "";
        int AM_PM_STATE = startCal.get(Calendar.AM_PM);
        
        // The AM/PM text is only filled in 12-hour mode. In 24-hour mode the hour stays 0 to 23.
        if (is24Hour == false) {
            if (AM_PM_STATE == Calendar.AM) {
                amPmText = context.getString(R.string.AM_english);
            } else {
                amPmText = context.getString(R.string.PM_english);
                if (hour > 12) {
                    hour = hour - 12;
                }
            }
        }

        String startTimeString = "";
        
        if( showDate ) {
            // The brackets are added around the month-day pattern before it is formatted, so a
            // single String.format fills month and day inside them.
            startTimeString += "[" + context.getString(R.string.n_month_n_day);
            startTimeString = String.format(startTimeString + "]", month, day) + " ";
        }
        
        if( is24Hour == false) {
            startTimeString += String.format(context.getString(R.string.n_hour_n_minute_ampm_in_digital_style), hour, min, amPmText);
        }
        else {
            startTimeString += String.format(context.getString(R.string.format_time_digital_clock_hour_min), hour, min);
        }
        
        
        // The " ~ end" part is only added when the end is strictly after the start. An equal or
        // earlier end shows the start time alone.
        if (endTimeMillis > startTimeMillis) {
            Calendar endCal = Calendar.getInstance();
            endCal.setTimeInMillis(endTimeMillis);
            int endHour = endCal.get(Calendar.HOUR_OF_DAY);
            int endMin = endCal.get(Calendar.MINUTE);
            String endText = "";
            int endAM_PM_STATE = endCal.get(Calendar.AM_PM);
            if (is24Hour == false) {
                if (endAM_PM_STATE == Calendar.AM) {
                    endText = context.getString(R.string.AM_english);
                } else {
                    endText = context.getString(R.string.PM_english);
                    if (endHour > 12) {
                        endHour = endHour - 12;
                    }
                }
            }

            if (is24Hour == false) {
                startTimeString += " ~ " + String.format(context.getString(R.string.n_hour_n_minute_ampm_in_digital_style), endHour, endMin, endText);
            } else {
                startTimeString += " ~ " + String.format(context.getString(R.string.format_time_digital_clock_hour_min), endHour, endMin);
            }
        }

        return startTimeString;
    }

    public static String getTimeIntervalStringFromMillis(Context context, long millis) {
        long minute = 60 * 1000;
        long hour = minute * 60;

        // The duration is split into whole hours and the leftover minutes. Seconds are dropped.
        long hours = millis / hour;
        long mins = (millis - hours * hour) / minute;

        // Only more than 24 hours switches to days, and the minutes are dropped there. For
        // example, 90,000,000 ms is 25 hours, which shows as 1 day 1 hour. Exactly 24 hours stays
        // "24 hours".
        if (hours > 24) {
            long day_divide = hours / 24;
            long hour_divide = hours - 24 * day_divide;
            if (hour_divide != 0) {
                return String.format(context.getString(R.string.n_days_n_hours), day_divide, hour_divide);
            } else {
                return String.format(context.getString(R.string.n_days), day_divide);
            }
        } else if (hours <= 0) {
            return String.format(context.getString(R.string.n_minutes), mins);
        } else {
            if (mins != 0) {
                return String.format(context.getString(R.string.n_hours_n_minutes), hours, mins);
            } else {
                return String.format(context.getString(R.string.n_hours), hours);
            }
        }
    }

    public static String getTimeStringFromMillis(Context context, long millis, boolean is24hFormat) {
        Calendar calCurrent = Calendar.getInstance();
        calCurrent.setTimeInMillis(millis);

        int month = calCurrent.get(Calendar.MONTH) + 1;
        int day = calCurrent.get(Calendar.DAY_OF_MONTH);
        int hour = calCurrent.get(Calendar.HOUR_OF_DAY);
        String ampm;
        int AM_PM_STATE = calCurrent.get(Calendar.AM_PM);
        if (AM_PM_STATE == Calendar.AM) {  // is24hFormat == true 일때는 ampm 은 쓰이지 않는다.
            ampm = context.getString(R.string.am);
        } else {
            ampm = context.getString(R.string.pm);
            if (is24hFormat == false && hour > 12) {
                hour = hour - 12;
            }
        }

        int min = calCurrent.get(Calendar.MINUTE);

        // A "(month/day) " prefix is always present, and after it comes either a 24-hour time or
        // the am/pm label with the 12-hour value.
        return "(" + context.getString(R.string.n_month_n_day, month, day) + ") " 
                + (is24hFormat ? context.getString(R.string.n_hour_n_minute, hour, min) : context.getString(R.string.ampm_n_hour_n_minute, ampm, hour, min));
    }    
    
    public static String getVaccineDateAndTimeString(long millis, boolean is24hFormat) {
        SimpleDateFormat dateFormat = null;
        if (is24hFormat) {
            // "(E)" adds the weekday name in the default locale after the date.
            dateFormat = new SimpleDateFormat("yyyy.MM.dd(E) HH:mm");
        } else {
            dateFormat = new SimpleDateFormat("yyyy.MM.dd(E) a hh:mm");
        }

        Date aDate = new Date(millis);
        String s = dateFormat.format(aDate);

        return s;
    }
    
    public static String getVaccineDateString(long millis) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd(E)");

        Date aDate = new Date(millis);
        String s = dateFormat.format(aDate);

        return s;
    }
    
    public static String getVaccineDateStringOnlyDate(long millis) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
        Date aDate = new Date(millis);
        String s = dateFormat.format(aDate);
        return s;
    }
    
    public static Calendar setDaysAfter(Calendar cal, int day) {
        // The calendar is moved forward one day per iteration and returned as the same mutated
        // object. A day count of zero or less leaves it unchanged.
        int count = day;

        while (count > 0) {

            // At the year's last day, the calendar moves to day 1 of the next year. Other days
            // increment the day of the year within the current year.
            boolean isLastDayOfYear = cal.get(Calendar.DAY_OF_YEAR) == cal.getActualMaximum(Calendar.DAY_OF_YEAR);
            if (isLastDayOfYear) {
                cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
                cal.set(Calendar.DAY_OF_YEAR, cal.getActualMinimum(Calendar.DAY_OF_YEAR));
            } else {
                cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) + 1);
            }

            count--;
        }

        return cal;
    }

    public static Calendar setDaysBefore(Calendar cal, int day) {
        int count = day;

        while (count > 0) {

            // The mirror of setDaysAfter: on the first day of the year it moves to the last day of
            // the previous year, whose length is read after the year changes.
            boolean isFirstDayOfYear = cal.get(Calendar.DAY_OF_YEAR) == cal.getActualMinimum(Calendar.DAY_OF_YEAR);
            if (isFirstDayOfYear) {
                cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 1);
                cal.set(Calendar.DAY_OF_YEAR, cal.getActualMaximum(Calendar.DAY_OF_YEAR));
            } else {
                cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) - 1);
            }

            count--;
        }

        return cal;
    }
    
    public static ProgressDialog showCircleProgressDialog(Context context) {
        ProgressDialog mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setIndeterminate(true);
        // The dialog cannot be cancelled by the user, so the caller must dismiss the returned
        // instance.
        mProgressDialog.setCancelable(false);

        mProgressDialog.show();
        // The content view is replaced only after show(), because the ProgressDialog builds its
        // own layout when it is first shown, and that layout would replace a view set earlier.
        mProgressDialog.setContentView(R.layout.progress_circle);
        mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        return mProgressDialog;
    }
    
    public static String getDayString(Context context, long dateInMillis, boolean abbrev) {
        return getDayString(context, dateInMillis, Locale.getDefault(), abbrev, false, null);
    }
    
    public static String getDayString(Context context, long dateInMillis, String predefinedFormat) {
        return getDayString(context, dateInMillis, Locale.getDefault(), true, false, predefinedFormat);
    }
    
    /**
     * This adds forceYear and fourDigitsYear as false, so the year depends only on whether the
     * date is in the current year.
     */
    private static String getDayString(Context context, long dateInMillis, Locale locale, boolean abbrev, boolean forceAbbrev, String predefinedFormat) {
        return getDayString(context, dateInMillis, locale, abbrev, forceAbbrev, false, false, predefinedFormat);
    }
    
    private static String getDayString(Context context, long dateInMillis, Locale locale, boolean abbrev, boolean forceAbbrev, boolean forceYear, boolean fourDigitsYear, String predefinedFormat) {
        // Time.set with millis resolves the year in the default time zone, for both the date and
        // now.
        Time t = new Time();
        t.set(dateInMillis);
        int year = t.year;

        Time now = new Time();
        now.set(System.currentTimeMillis());
        int currentYear = now.year;

        String inputFormatString = predefinedFormat;
        // A non-empty predefined format is used as given. Otherwise the year is left out for
        // current-year dates, or whenever forceAbbrev is set, unless forceYear is true. abbrev
        // controls the weekday "(E)".
        if (TextUtils.isEmpty(predefinedFormat)) {
            if (forceYear == false && (year == currentYear || forceAbbrev)) {
                if (abbrev) {
                    inputFormatString = "MMM dd";
                } else {
                    inputFormatString = "MMM dd(E)";
                }
            } else {
                if(abbrev) {
                    if(fourDigitsYear)
                        inputFormatString = "yyyy MMM dd";
                    else
                        inputFormatString = "yy MMM dd";
                }
                else {
                    if(fourDigitsYear)
                        inputFormatString = "yyyy MMM dd(E)";
                    else
                        inputFormatString = "yy MMM dd(E)";
                }
            }
        }

        Date currentDate = new Date(dateInMillis);
        
        // On API 18 and later the chosen string is treated as a skeleton, and the locale's best
        // pattern reorders it, for example to place the day before the month.
        if( Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
            String bestDateTimePattern = DateFormat.getBestDateTimePattern(locale, inputFormatString);
            return new SimpleDateFormat(bestDateTimePattern, locale).format(currentDate);
        }

        // On older APIs the skeleton is not used. Only whether the date is in the current year
        // decides between a no-year system format and the long date format.
        if (year == currentYear) {
            return DateUtils.formatDateTime(context, dateInMillis, DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE);
        } else {
            return DateFormat.getLongDateFormat(context).format(currentDate);
        }

    }
    
    

}
