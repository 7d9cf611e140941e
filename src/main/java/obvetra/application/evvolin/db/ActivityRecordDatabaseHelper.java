/*
 * Stores baby activity records in SQLite through the RecordDatabaseHelper base, which is given
 * both table names, one shared column list and "millis" as the time column. toContentValues and
 * getItem map a DailyRecordItem to and from a row column by column, and the queries here pass a
 * null column list so every name they look up is present. The main table serves inserts, edits,
 * range cursors and the last-event queries. The pattern table is only filled, cleared and read by
 * range. Static helpers turn record types into colours and labels and work out which day a sleep
 * counts for.
 */
package obvetra.application.evvolin.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.model.DailyItemButtons;

/**
 * Local table of the daily activity records (one row per DailyRecordItem) and a second table of
 * the same shape that caches records downloaded for the pattern screens.
 */
public class ActivityRecordDatabaseHelper extends RecordDatabaseHelper<DailyRecordItem> {
    private static final String TAG = "ActivityRecordDB";

    private static final String DB_NAME = "activity_record.db";
    private static final int DB_VERSION = 1;

    public static final String TABLE_ACTIVITY = "activity_record";
    public static final String TABLE_PATTERN = "activity_record_pattern";

    /**
     * Used for both tables, so a pattern row reads back through the same getItem. type is the only
     * NOT NULL column, so an item without a type fails to insert and insert returns -1.
     */
    private static final String COLUMNS_DEFINITION = "("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "baby_id TEXT, "
            + "activity_id TEXT, "
            + "temp_id TEXT, "
            + "type TEXT NOT NULL, "
            + "millis INTEGER DEFAULT 0, "
            + "end_millis INTEGER DEFAULT 0, "
            + "spent_time INTEGER DEFAULT 0, "
            + "spent_time2 INTEGER DEFAULT 0, "
            + "position TEXT, "
            + "amount REAL DEFAULT 0, "
            + "amount_unit TEXT, "
            + "amount_std REAL DEFAULT 0, "
            + "left_amount REAL DEFAULT 0, "
            + "left_amount_std REAL DEFAULT 0, "
            + "right_amount REAL DEFAULT 0, "
            + "right_amount_std REAL DEFAULT 0, "
            + "item_name TEXT, "
            + "memo TEXT, "
            + "image_id TEXT, "
            + "diaper_type TEXT, "
            + "poo_color TEXT, "
            + "sleep_type TEXT, "
            + "target_date TEXT, "
            + "hospital_details TEXT, "
            + "second_info TEXT, "
            + "dirty INTEGER DEFAULT 0, "
            + "updated_at INTEGER DEFAULT 0)";

    /** Record types that count as a feeding. */
    public static final String[] FEED_TYPES = {"breast_feeding", "pumped_milk", "dried_milk", "milk", "weaning"};

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static ActivityRecordDatabaseHelper sInstance;

    /**
     * synchronized so two threads calling at once cannot build two helpers over the same file. The
     * application context is kept so the singleton does not hold on to an activity.
     */
    public static synchronized ActivityRecordDatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ActivityRecordDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private ActivityRecordDatabaseHelper(Context context) {
        // Private, so getInstance is the only way to get a helper.
        super(context, DB_NAME, DB_VERSION, TABLE_ACTIVITY, TABLE_PATTERN, COLUMNS_DEFINITION, "millis");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
        // The index on (baby_id, millis) fits the per-baby filter and millis ordering of the range
        // and last-event queries. Only the main table gets it.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_activity_baby_millis ON " + TABLE_ACTIVITY + " (baby_id, millis)");
    }

    //////////////////////////////////
    // rows
    //////////////////////////////////

    private static ContentValues toContentValues(DailyRecordItem item) {
        // No _id is put, so insert lets AUTOINCREMENT pick the id and update leaves the row's id
        // alone. Every other column is written, so updateItem replaces the whole row with the
        // item's current state, nulls included.
        ContentValues values = new ContentValues();
        values.put("baby_id", item.getBabyId());
        values.put("activity_id", item.getActivityId());
        values.put("temp_id", item.getTempId());
        values.put("type", item.getType());
        values.put("millis", item.getMillis());
        values.put("end_millis", item.getEndMillis());
        values.put("spent_time", item.getSpentTime());
        values.put("spent_time2", item.getSpentTime2());
        values.put("position", item.getPosition());
        values.put("amount", item.getAmount());
        values.put("amount_unit", item.getVolumeUnit());
        values.put("amount_std", item.getAmountStd());
        values.put("left_amount", item.getLeftAmount());
        values.put("left_amount_std", item.getLeftAmountStd());
        values.put("right_amount", item.getRightAmount());
        values.put("right_amount_std", item.getRightAmountStd());
        values.put("item_name", item.getItemName());
        values.put("memo", item.getMemo());
        values.put("image_id", item.getImageId());
        values.put("diaper_type", item.getWaste());
        values.put("poo_color", item.getPooColor());
        values.put("sleep_type", item.getSleep());
        values.put("target_date", item.getTargetDate());
        values.put("hospital_details", item.getHospitalDetails());
        values.put("second_info", item.getSecondInfo());
        values.put("dirty", item.getDirty());
        values.put("updated_at", item.getUpdatedAt());
        return values;
    }

    @Override
    public DailyRecordItem getItem(Cursor c) {
        // Columns are found by name with getColumnIndexOrThrow, so a cursor missing any of them
        // throws IllegalArgumentException.
        DailyRecordItem item = new DailyRecordItem();
        item.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
        item.setBabyId(c.getString(c.getColumnIndexOrThrow("baby_id")));
        item.setActivityId(c.getString(c.getColumnIndexOrThrow("activity_id")));
        item.setTempId(c.getString(c.getColumnIndexOrThrow("temp_id")));
        item.setType(c.getString(c.getColumnIndexOrThrow("type")));
        item.setMillis(c.getLong(c.getColumnIndexOrThrow("millis")));
        item.setEndMillis(c.getLong(c.getColumnIndexOrThrow("end_millis")));
        item.setSpentTime(c.getInt(c.getColumnIndexOrThrow("spent_time")));
        item.setSpentTime2(c.getInt(c.getColumnIndexOrThrow("spent_time2")));
        item.setPosition(c.getString(c.getColumnIndexOrThrow("position")));
        // Amount and unit go in through one call, so the pair stays as it was stored.
        item.setAmountWithUnit(c.getFloat(c.getColumnIndexOrThrow("amount")), c.getString(c.getColumnIndexOrThrow("amount_unit")));
        item.setAmountStd(c.getFloat(c.getColumnIndexOrThrow("amount_std")));
        item.setLeftAmount(c.getFloat(c.getColumnIndexOrThrow("left_amount")));
        item.setLeftAmountStd(c.getFloat(c.getColumnIndexOrThrow("left_amount_std")));
        item.setRightAmount(c.getFloat(c.getColumnIndexOrThrow("right_amount")));
        item.setRightAmountStd(c.getFloat(c.getColumnIndexOrThrow("right_amount_std")));
        item.setItemName(c.getString(c.getColumnIndexOrThrow("item_name")));
        item.setMemo(c.getString(c.getColumnIndexOrThrow("memo")));
        item.setImageId(c.getString(c.getColumnIndexOrThrow("image_id")));
        item.setWaste(c.getString(c.getColumnIndexOrThrow("diaper_type")));
        item.setPooColor(c.getString(c.getColumnIndexOrThrow("poo_color")));
        item.setSleep(c.getString(c.getColumnIndexOrThrow("sleep_type")));
        item.setTargetDate(c.getString(c.getColumnIndexOrThrow("target_date")));
        item.setHospitalDetails(c.getString(c.getColumnIndexOrThrow("hospital_details")));
        item.setSecondInfo(c.getString(c.getColumnIndexOrThrow("second_info")));
        item.setDirty(c.getInt(c.getColumnIndexOrThrow("dirty")));
        item.setUpdatedAt(c.getLong(c.getColumnIndexOrThrow("updated_at")));
        return item;
    }

    /**
     * Returns the new row id (also set on the item), or -1 on failure.
     */
    public long insertItem(DailyRecordItem item) {
        long rowId = getWritableDatabase().insert(TABLE_ACTIVITY, null, toContentValues(item));
        // The id is written back even when the insert fails. A failed item then carries -1, and a
        // later updateItem on it matches no row.
        item.setId(rowId);
        return rowId;
    }

    /**
     * Writes the item over the row with its id. Returns the number of rows changed.
     */
    public int updateItem(DailyRecordItem item) {
        // Matches on the row id only. An item that was never inserted changes 0 rows.
        return getWritableDatabase().update(TABLE_ACTIVITY, toContentValues(item), "_id = ?",
                new String[]{String.valueOf(item.getId())});
    }

    public boolean deleteItem(long rowId) {
        return deleteRow(TABLE_ACTIVITY, rowId);
    }

    public DailyRecordItem getItem(long rowId) {
        return getOne(TABLE_ACTIVITY, "_id = ?", new String[]{String.valueOf(rowId)});
    }

    /** The row downloaded with the given server id, or null. */
    public DailyRecordItem getItemByActivityId(String babyId, String activityId) {
        // Both the baby and the server id must match, so the same server id under another baby is
        // not returned.
        return getOne(TABLE_ACTIVITY, "baby_id = ? AND activity_id = ?", new String[]{babyId, activityId});
    }

    /**
     * Rows of the baby that overlap startMillis..endMillis (a record running over the start is
     * included), oldest first. The caller closes the cursor.
     */
    public Cursor getCursor(String babyId, long startMillis, long endMillis) {
        // Example with startMillis 10:00 and endMillis 12:00. A sleep from 09:00 to 11:00 passes,
        // because 09:00 <= 12:00 and 11:00 >= 10:00. A point record at 09:30 with end_millis 0
        // fails, because max gives 09:30.
        return getCursor(TABLE_ACTIVITY, babyId, startMillis, endMillis);
    }

    /**
     * Serves both the main and the pattern table, which share one column list.
     */
    private Cursor getCursor(String table, String babyId, long startMillis, long endMillis) {
        // max() has no column affinity, so its bound is cast: a text argument never equals a number
        return getReadableDatabase().query(table, null,
                "baby_id = ? AND millis <= ? AND max(millis, end_millis) >= CAST(? AS INTEGER)",
                new String[]{babyId, String.valueOf(endMillis), String.valueOf(startMillis)},
                null, null, "millis ASC");
    }

    //////////////////////////////////
    // pattern cache
    //////////////////////////////////

    public void clearPatternData() {
        // Removes the cached rows of every baby, not only one.
        getWritableDatabase().delete(TABLE_PATTERN, null, null);
    }

    public long insertItemToPatternData(DailyRecordItem item) {
        // Unlike insertItem, the new row id is only returned and is not set on the item.
        return getWritableDatabase().insert(TABLE_PATTERN, null, toContentValues(item));
    }

    public Cursor getPatternCursor(String babyId, long startMillis, long endMillis) {
        return getCursor(TABLE_PATTERN, babyId, startMillis, endMillis);
    }

    //////////////////////////////////
    // last events
    //////////////////////////////////

    private static LastEventInfo toLastEventInfo(Cursor c) {
        LastEventInfo info = new LastEventInfo();
        info.type = c.getString(c.getColumnIndexOrThrow("type"));
        info.millis = c.getLong(c.getColumnIndexOrThrow("millis"));
        info.endMillis = c.getLong(c.getColumnIndexOrThrow("end_millis"));
        int spentTime = c.getInt(c.getColumnIndexOrThrow("spent_time"));
        int spentTime2 = c.getInt(c.getColumnIndexOrThrow("spent_time2"));
        float amount = c.getFloat(c.getColumnIndexOrThrow("amount"));
        // Breast feeding and pumping keep the two sides in separate columns, so the sides are
        // summed. For example, spent_time 10 and spent_time2 5 give 15, and amount 0 with left 60
        // and right 40 gives 100. Other types keep spent_time and amount as stored.
        if ("breast_feeding".equals(info.type) || "pumping".equals(info.type)) {
            spentTime += spentTime2;
            amount += c.getFloat(c.getColumnIndexOrThrow("left_amount"))
                    + c.getFloat(c.getColumnIndexOrThrow("right_amount"));
        }
        info.spentTime = spentTime;
        info.amount = amount;
        String position = c.getString(c.getColumnIndexOrThrow("position"));
        // A missing position becomes "U", so callers never see a null position.
        info.position = (position != null) ? position : "U";
        info.amountUnit = c.getString(c.getColumnIndexOrThrow("amount_unit"));
        info.itemName = c.getString(c.getColumnIndexOrThrow("item_name"));
        return info;
    }

    /**
     * The latest feeding (any of FEED_TYPES). Never null; millis is 0 when there is none.
     */
    public LastEventInfo getLastFeedTime(String babyId) {
        // All five FEED_TYPES go into one IN list; pumping is not among them.
        ArrayList<LastEventInfo> list = getLastFeedTime(babyId, FEED_TYPES, 1);
        return list.isEmpty() ? new LastEventInfo() : list.get(0);
    }

    /**
     * Up to limit records of the given types, newest first. Never null.
     */
    public ArrayList<LastEventInfo> getLastFeedTime(String babyId, String[] types, int limit) {
        ArrayList<LastEventInfo> list = new ArrayList<>();
        // One placeholder is built per type instead of splicing names into the SQL. With two types
        // the filter reads "baby_id = ? AND type IN (?, ?)", and args holds the baby id followed
        // by the two types.
        StringBuilder where = new StringBuilder("baby_id = ? AND type IN (");
        String[] args = new String[types.length + 1];
        args[0] = babyId;
        for (int i = 0; i < types.length; i++) {
            where.append(i == 0 ? "?" : ", ?");
            args[i + 1] = types[i];
        }
        where.append(")");
        // Because of the millis DESC ordering, the first row is the newest. The limit is passed as
        // text, which is the form SQLiteDatabase.query takes.
        Cursor c = getReadableDatabase().query(TABLE_ACTIVITY, null, where.toString(), args,
                null, null, "millis DESC", String.valueOf(limit));
        try {
            while (c.moveToNext()) {
                list.add(toLastEventInfo(c));
            }
        } finally {
            // Closed in finally so the cursor is released even when toLastEventInfo throws on a
            // missing column.
            c.close();
        }
        return list;
    }

    /**
     * The latest record of any type. Never null; errorCode is set when the table cannot be read.
     */
    public LastEventInfo getLastItemTime(String babyId) {
        LastEventInfo info = new LastEventInfo();
        // The try also covers opening the database, so a failure there is caught too. Exceptions
        // other than SQLiteException still propagate.
        try {
            Cursor c = getReadableDatabase().query(TABLE_ACTIVITY, null, "baby_id = ?",
                    new String[]{babyId}, null, null, "millis DESC", "1");
            try {
                if (c.moveToFirst()) {
                    // The empty info is replaced only when a row exists. With no rows, the info
                    // stays empty and errorCode stays unset, so an empty table and a failed read
                    // can be told apart.
                    info = toLastEventInfo(c);
                }
            } finally {
                c.close();
            }
        } catch (SQLiteException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            info.errorCode = LastEventInfo.ERROR_CODE_READ_FAILED;
        }
        return info;
    }

    /**
     * The latest record of one type, or null when there is none.
     */
    public LastEventInfo getLastItemTime(String babyId, String type) {
        // Unlike the other last-event methods, this returns null instead of an empty info when
        // nothing matches.
        ArrayList<LastEventInfo> list = getLastFeedTime(babyId, new String[]{type}, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The latest sleep with its sleep type (day, night) as type. Never null.
     */
    public LastEventInfo getLastSleepTime(String babyId) {
        return getLastWithSubType(babyId, "sleep", "sleep_type");
    }

    /**
     * The latest diaper change with its diaper type (pee, poo, both) as type. Never null.
     */
    public LastEventInfo getLastWasteTime(String babyId) {
        return getLastWithSubType(babyId, "diaper", "diaper_type");
    }

    private LastEventInfo getLastWithSubType(String babyId, String type, String subTypeColumn) {
        LastEventInfo info = new LastEventInfo();
        Cursor c = getReadableDatabase().query(TABLE_ACTIVITY, null, "baby_id = ? AND type = ?",
                new String[]{babyId, type}, null, null, "millis DESC", "1");
        try {
            if (c.moveToFirst()) {
                info = toLastEventInfo(c);
                // Overwrites the record type with the sub-type column, so for sleep the caller
                // gets "night" instead of "sleep". A row with no sub type leaves type null.
                info.type = c.getString(c.getColumnIndexOrThrow(subTypeColumn));
            }
        } finally {
            c.close();
        }
        return info;
    }

    //////////////////////////////////
    // type colours and labels
    //////////////////////////////////

    private static int getColorResId(String type) {
        // A null or unknown type falls back to the primary colour. weaning, snack, play and etc
        // use colour ids outside the record_type_ group.
        if (type == null) return R.color.primary;
        switch (type) {
            case "breast_feeding": return R.color.record_type_breast_feeding;
            case "pumping": return R.color.record_type_pumping;
            case "pumped_milk": return R.color.record_type_pumped_milk;
            case "dried_milk": return R.color.record_type_dried_milk;
            case "weaning": return R.color.weaning;
            case "diaper": return R.color.record_type_diaper;
            case "sleep": return R.color.record_type_sleep;
            case "bath": return R.color.record_type_bath;
            case "hospital": return R.color.record_type_hospital;
            case "temperature": return R.color.record_type_temperature;
            case "medicine": return R.color.record_type_medicine;
            case "snack": return R.color.snack;
            case "milk": return R.color.record_type_milk;
            case "water": return R.color.record_type_water;
            case "play": return R.color.play;
            case "etc": return R.color.etc;
            default: return R.color.primary;
        }
    }

    public int getColorByKey(Context context, String type) {
        // Turns the resource id into a colour int through ContextCompat for the given context.
        return ContextCompat.getColor(context, getColorResId(type));
    }

    public String getStringByKey(Context context, String type) {
        return getStringByKey(context, type, false);
    }

    /**
     * Label of a record type, of a sleep type (day, night) or of a diaper type (pee, poo, both).
     * alt gives the short form: a sleep type then reads as plain "sleep".
     */
    public String getStringByKey(Context context, String type, boolean alt) {
        // Sub types are checked before the button list, so "day", "night", "pee", "poo" and "both"
        // never reach it. Only the sleep types change with alt.
        if ("day".equals(type)) {
            return context.getString(alt ? R.string.sleep : R.string.sleep_type_day);
        } else if ("night".equals(type)) {
            return context.getString(alt ? R.string.sleep : R.string.sleep_type_night);
        } else if ("pee".equals(type)) {
            return context.getString(R.string.urine);
        } else if ("poo".equals(type)) {
            return context.getString(R.string.feces);
        } else if ("both".equals(type)) {
            return context.getString(R.string.both_urine_and_feces);
        }
        // Falls back to the title of the button whose activity type matches. A type with no button
        // gives an empty string, not null.
        for (DailyItemButtons.DailyItemButton button : DailyItemButtons.dailyItemButtons) {
            if (button.activityType.equals(type)) {
                return context.getString(button.resTitle);
            }
        }
        return "";
    }

    /**
     * The day a sleep is counted for, as an ISO 8601 time at noon of that day: a nap counts for the
     * day of its middle, a night sleep for the day it began (a night sleep begun before noon
     * belongs to the evening before). Null without a start time or a sleep type.
     */
    public static String getTargetDateOfSleep(long startMillis, int spentMinutes, String sleepType) {
        // A start of 0 or less counts as no start time.
        if (startMillis <= 0 || sleepType == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        // Example for a night sleep: begun at 01:00 on the 5th, the hour is below 12, so the day
        // moves back to the 4th and the result is noon of the 4th. Begun at 21:00 on the 4th, it
        // also gives noon of the 4th.
        if ("night".equals(sleepType)) {
            cal.setTimeInMillis(startMillis);
            if (cal.get(Calendar.HOUR_OF_DAY) < 12) {
                cal.add(Calendar.DAY_OF_MONTH, -1);
            }
        } else {
            // A nap is placed by its midpoint. Starting at 23:30 for 60 minutes, the midpoint is
            // 00:00 of the next day, which gives noon of that day. Negative minutes count as 0,
            // and the long cast keeps the millisecond product from overflowing int.
            cal.setTimeInMillis(startMillis + (long) Math.max(spentMinutes, 0) * 60000L / 2);
        }
        // The day fields stay and the clock is set to 12:00:00.000 local time, so every sleep
        // counted for one day yields the same string.
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return BackendUtil.getISO8601StringFromDate(cal.getTimeInMillis());
    }
}
