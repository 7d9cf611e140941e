/*
 * Resolves the current baby's birthday and due date as Calendars and converts between Date values
 * and ISO 8601 text for the backend. A date comes from the profile of the item BabyListManager
 * marks as current, or else from the values saved in SettingsUtil. isBirthdaySet and isDueDateSet
 * check the same sources in the same order as the calendar getters, so they agree on which source
 * wins. Parsing tries three offset patterns in turn and returns null only when all of them fail,
 * while formatting uses just the first pattern with Locale.US.
 */
package obvetra.application.evvolin.backend.api;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.model.BabyListItem;

public class BackendUtil {
    public static final String TAG = "BackendUtil";

    /**
     * Picks the birth time of the loaded profile, else the settings value if its flag is set, else
     * the current moment. Because of that last fallback, a caller cannot tell an unset birthday
     * from "now" without isBirthdaySet.
     */
    public static Calendar getBirthdayCalendar() {
        Calendar cal = Calendar.getInstance();
        BabyListItem currentBabyListItem = BabyListManager.getInstance().getCurrentBabyListItem();
        if (currentBabyListItem != null && currentBabyListItem.getBabyProfileResult() != null) {
            cal.setTimeInMillis(currentBabyListItem.getBabyProfileResult().getBirthMillisInCurrentTimezone());
        } else {
            SettingsUtil settings = SettingsUtil.getInstance();
            long millis = settings.getBirthdayMillis();
            boolean birthdaySet = settings.getBirthdayMillisSet();
            if (birthdaySet) {
                cal.setTimeInMillis(millis);
            } else {
                cal = Calendar.getInstance();
            }
        }

        return cal;
    }

    /**
     * Each pattern is tried only after the one before it throws ParseException. Each failure
     * writes the input string to the crash log through Util.addLogForCrash, and null comes back
     * after the third failure.
     */
    public static Date getDateFromISO8601String(String dateString){
        // The parsers use the device default locale, unlike the formatters below, which use
        // Locale.US.
        SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());
        try {
            return isoDateFormat.parse(dateString);
        } catch (ParseException e) {
            Log.getStackTraceString(e);
            Util.addLogForCrash(TAG + "[1st try] getDateFromISO8601String(" + dateString + ") => null");
            // A single X targets an ISO offset written as hours only, such as +09, or as Z.
            isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.getDefault());
            try {
                return isoDateFormat.parse(dateString);
            } catch (ParseException ex) {
                Log.e(TAG, Log.getStackTraceString(ex));
                Util.addLogForCrash(TAG + "[2nd try] getDateFromISO8601String(" + dateString + ") => null");
                // XXX targets the colon form of the offset, such as +09:00, or Z.
                isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault());
                try {
                    return isoDateFormat.parse(dateString);
                } catch (ParseException exc) {
                    Log.e(TAG, Log.getStackTraceString(exc));
                    Util.addLogForCrash(TAG + "[3rd try] getDateFromISO8601String(" + dateString + ") => null");
                }
            }
        }

        return null;
    }

    /**
     * Uses the same three-level fallback as getBirthdayCalendar, but reads the due-date fields.
     */
    public static Calendar getDueDateCalendar() {
        Calendar cal = Calendar.getInstance();
        BabyListItem currentBabyListItem = BabyListManager.getInstance().getCurrentBabyListItem();
        if (currentBabyListItem != null && currentBabyListItem.getBabyProfileResult() != null) {
            cal.setTimeInMillis(currentBabyListItem.getBabyProfileResult().getDueDateMillisInCurrentTimezone());
        } else {
            long millis = SettingsUtil.getInstance().getDueDateMillis();
            boolean dueDateSet = SettingsUtil.getInstance().getDueDateMillisSet();
            if (dueDateSet) {
                cal.setTimeInMillis(millis);
            } else {
                cal = Calendar.getInstance();
            }
        }

        return cal;
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device locale is. The offset is written for
     * the formatter's default time zone.
     */
    public static String getISO8601StringFromDate(Date date) {
        SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
        return isoDateFormat.format(date);
    }

    /**
     * SimpleDateFormat.format accepts a Number and reads it as epoch milliseconds, so no Date
     * object is needed.
     */
    public static String getISO8601StringFromDate(long dateMillis) {
        SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
        return isoDateFormat.format(dateMillis);
    }

    /**
     * A stored or loaded value that is a positive epoch value counts as set. Zero and pre-1970 values do not.
     */
    public static boolean isBirthdaySet() {
        BabyListItem item = BabyListManager.getInstance().getCurrentBabyListItem();
        // Returns false early only when no profile is loaded and the settings flag is clear.
        // Otherwise the resolved millis must be positive, so a loaded profile whose birth millis
        // are 0 still counts as unset.
        if ((item == null || item.getBabyProfileResult() == null) && !SettingsUtil.getInstance().getBirthdayMillisSet()) {
            return false;
        }
        long millis = getBirthdayCalendar().getTimeInMillis();
        return isBirthdayValid(millis);
    }

    public static boolean isDueDateSet() {
        BabyListItem item = BabyListManager.getInstance().getCurrentBabyListItem();
        // Mirrors isBirthdaySet: with no loaded profile and no stored flag it returns false before
        // resolving any calendar.
        if ((item == null || item.getBabyProfileResult() == null) && !SettingsUtil.getInstance().getDueDateMillisSet()) {
            return false;
        }
        long millis = getDueDateCalendar().getTimeInMillis();
        return isDueDateValid(millis);
    }

    private static boolean isBirthdayValid(long millis) {
        return (millis > 0);
    }

    private static boolean isDueDateValid(long millis) {
        return (millis > 0);
    }
}
