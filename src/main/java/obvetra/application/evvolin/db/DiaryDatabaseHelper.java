/*
 * Stores growth-diary entries in SQLite through RecordDatabaseHelper, which is given the main and
 * pattern table names, one shared column list and date_millis as the time column. toContentValues
 * and getItem map DiaryRecordItem to and from rows, and most row methods have a twin that works on
 * the pattern table. The two adapter methods query all columns and hand the open cursor to a
 * SimpleCursorAdapter that binds FROM_COLUMNS to TO_VIEWS. A write counter is kept in
 * SharedPreferences beside the database.
 */
package obvetra.application.evvolin.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CursorAdapter;
import android.widget.SimpleCursorAdapter;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.data.DiaryRecordItem;

/**
 * Local growth-diary rows of the signed-in account, plus a table of the same shape that caches the
 * rows downloaded for a past date (pattern mode).
 */
public class DiaryDatabaseHelper extends RecordDatabaseHelper<DiaryRecordItem> {
    private static final String TAG = "DiaryDB";

    private static final String DB_NAME = "diary_record.db";
    private static final int DB_VERSION = 1;

    public static final String TABLE_DIARY = "diary_record";
    public static final String TABLE_PATTERN = "diary_record_pattern";

    private static final String PREF = "diary_db_pref";
    private static final String PREF_KEY_ACTION_COUNT = "action_count";

    private static final String COLUMNS_DEFINITION = "("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "diary_id TEXT, "
            + "baby_id TEXT, "
            + "date_millis INTEGER DEFAULT 0, "
            + "shared_scope TEXT, "
            + "share_type TEXT, "
            + "head REAL DEFAULT 0, "
            + "head_size_unit TEXT, "
            + "weight REAL DEFAULT 0, "
            + "weight_unit TEXT, "
            + "height REAL DEFAULT 0, "
            + "height_unit TEXT, "
            + "growth TEXT, "
            + "image_id TEXT, "
            + "image_num INTEGER DEFAULT 0, "
            + "images TEXT, "
            + "dirty INTEGER DEFAULT 0, "
            + "updated_at INTEGER DEFAULT 0)";

    /** Columns bound to the row views of R.layout.growth_list_item, in binding order. */
    private static final String[] FROM_COLUMNS = {"date_millis", "shared_scope", "date_millis", "date_millis",
            "head", "head", "weight", "height", "growth", "image_id"};
    /**
     * Paired with FROM_COLUMNS by position, so both arrays must keep the same length and order.
     * date_millis feeds tvDateFromDays, tvDays and tvMonths, and head feeds both lyGrowth and
     * lyHead.
     */
    private static final int[] TO_VIEWS = {R.id.tvDateFromDays, R.id.tvShared, R.id.tvDays, R.id.tvMonths,
            R.id.lyGrowth, R.id.lyHead, R.id.lyWeight, R.id.lyHeight, R.id.tvGrowth, R.id.ivPicture};

    private static DiaryDatabaseHelper sInstance;

    /**
     * Always the application context, since only getInstance calls the private constructor. It is
     * used for SharedPreferences and for the adapters.
     */
    private final Context mContext;

    /**
     * synchronized so concurrent first calls build only one helper. The application context keeps
     * the singleton from holding an activity.
     */
    public static synchronized DiaryDatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DiaryDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private DiaryDatabaseHelper(Context context) {
        super(context, DB_NAME, DB_VERSION, TABLE_DIARY, TABLE_PATTERN, COLUMNS_DEFINITION, "date_millis");
        mContext = context;
    }

    public SQLiteDatabase getWritableDb() {
        return getWritableDatabase();
    }

    /** Counter of local diary writes. */
    public long getActionCount() {
        // Reads 0 when nothing has been stored yet.
        return mContext.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong(PREF_KEY_ACTION_COUNT, 0);
    }

    public void setActionCount(long count) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // apply() updates memory at once and writes to disk in the background, so a read right
        // after sees the new count.
        pref.edit().putLong(PREF_KEY_ACTION_COUNT, count).apply();
    }

    //////////////////////////////////
    // rows
    //////////////////////////////////

    private static ContentValues toContentValues(DiaryRecordItem item) {
        // No _id is written, so inserts get a fresh id and updates keep the existing one. The same
        // values serve both tables.
        ContentValues values = new ContentValues();
        values.put("diary_id", item.getDiaryId());
        values.put("baby_id", item.getBabyId());
        values.put("date_millis", item.getDateMillis());
        values.put("shared_scope", item.getSharedScope());
        values.put("share_type", item.getShareType());
        values.put("head", item.getHead());
        values.put("head_size_unit", item.getHeadSizeUnit());
        values.put("weight", item.getWeight());
        values.put("weight_unit", item.getWeightUnit());
        values.put("height", item.getHeight());
        values.put("height_unit", item.getHeightUnit());
        values.put("growth", item.getGrowth());
        values.put("image_id", item.getImageId());
        values.put("image_num", item.getImageNum());
        values.put("images", item.getImages());
        values.put("dirty", item.getDirty());
        values.put("updated_at", item.getUpdatedAt());
        return values;
    }

    @Override
    public DiaryRecordItem getItem(Cursor c) {
        DiaryRecordItem item = new DiaryRecordItem();
        // Columns are looked up by name, so the cursor must include every column. The queries in
        // this class pass a null column list.
        item.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
        item.setDiaryId(c.getString(c.getColumnIndexOrThrow("diary_id")));
        item.setBabyId(c.getString(c.getColumnIndexOrThrow("baby_id")));
        item.setDateMillis(c.getLong(c.getColumnIndexOrThrow("date_millis")));
        item.setSharedScope(c.getString(c.getColumnIndexOrThrow("shared_scope")));
        item.setShareType(c.getString(c.getColumnIndexOrThrow("share_type")));
        item.setHead(c.getFloat(c.getColumnIndexOrThrow("head")));
        item.setHeadSizeUnit(c.getString(c.getColumnIndexOrThrow("head_size_unit")));
        item.setWeight(c.getFloat(c.getColumnIndexOrThrow("weight")));
        item.setWeightUnit(c.getString(c.getColumnIndexOrThrow("weight_unit")));
        item.setHeight(c.getFloat(c.getColumnIndexOrThrow("height")));
        item.setHeightUnit(c.getString(c.getColumnIndexOrThrow("height_unit")));
        item.setGrowth(c.getString(c.getColumnIndexOrThrow("growth")));
        item.setImageId(c.getString(c.getColumnIndexOrThrow("image_id")));
        item.setImageNum(c.getLong(c.getColumnIndexOrThrow("image_num")));
        item.setImages(c.getString(c.getColumnIndexOrThrow("images")));
        item.setDirty(c.getInt(c.getColumnIndexOrThrow("dirty")));
        item.setUpdatedAt(c.getLong(c.getColumnIndexOrThrow("updated_at")));
        return item;
    }

    /** Returns the new row id, or -1 on failure. */
    public long insertEvent(DiaryRecordItem item) {
        // Unlike ActivityRecordDatabaseHelper.insertItem, the new id is not written back to the
        // item.
        return getWritableDatabase().insert(TABLE_DIARY, null, toContentValues(item));
    }

    /** Writes the item over its row; returns the number of rows changed. */
    public long updateEvent(DiaryRecordItem item) {
        // Matches on getRowId, so the item must carry the id of the row it was read from.
        return getWritableDatabase().update(TABLE_DIARY, toContentValues(item), "_id = ?",
                new String[]{String.valueOf(item.getRowId())});
    }

    public long updateEventToPatternData(DiaryRecordItem item) {
        // Row ids of the two tables are assigned separately, so the item's id must come from a
        // pattern row.
        return getWritableDatabase().update(TABLE_PATTERN, toContentValues(item), "_id = ?",
                new String[]{String.valueOf(item.getRowId())});
    }

    public long insertEventToPatternData(DiaryRecordItem item) {
        return getWritableDatabase().insert(TABLE_PATTERN, null, toContentValues(item));
    }

    public boolean deleteEvent(long rowId) {
        return deleteRow(TABLE_DIARY, rowId);
    }

    public boolean deleteEventToPatternData(long rowId) {
        return deleteRow(TABLE_PATTERN, rowId);
    }

    public DiaryRecordItem getEventData(String babyId, long rowId) {
        // The baby id is part of the filter, so a row id that belongs to another baby finds
        // nothing.
        return getOne(TABLE_DIARY, "baby_id = ? AND _id = ?", new String[]{babyId, String.valueOf(rowId)});
    }

    public DiaryRecordItem getEventData(String babyId, String diaryId) {
        return getOne(TABLE_DIARY, "baby_id = ? AND diary_id = ?", new String[]{babyId, diaryId});
    }

    public DiaryRecordItem getEventDataFromPatternData(String babyId, long rowId) {
        return getOne(TABLE_PATTERN, "baby_id = ? AND _id = ?", new String[]{babyId, String.valueOf(rowId)});
    }

    public void clearTableForPatterModeCache() {
        // Clears the cache for every baby.
        getWritableDatabase().delete(TABLE_PATTERN, null, null);
    }

    /** Drops every uploaded row (of all babies); rows still waiting for upload stay. */
    public void deleteSyncedItems() {
        getWritableDatabase().delete(TABLE_DIARY, "dirty = 0", null);
    }

    //////////////////////////////////
    // list adapters
    //////////////////////////////////

    /**
     * Diary of the baby, newest first, bound to R.layout.growth_list_item. The adapter watches its
     * cursor, so a requery of the cursor redraws the list.
     */
    public CursorAdapter getCursorAdapter(String babyId) {
        // The cursor is not closed here; the adapter owns it. _id DESC orders entries with the
        // same date by newest insert first. Selecting all columns supplies the _id column that
        // CursorAdapter needs.
        Cursor c = getReadableDatabase().query(TABLE_DIARY, null, "baby_id = ?", new String[]{babyId},
                null, null, "date_millis DESC, _id DESC");
        return new SimpleCursorAdapter(mContext, R.layout.growth_list_item, c, FROM_COLUMNS, TO_VIEWS,
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    }

    /** Cached past-date rows of the baby up to targetEndMillis, newest first; watched as above. */
    public CursorAdapter getCursorAdapterFromPatternData(String babyId, long targetEndMillis) {
        // There is only an upper bound, so every cached row on or before targetEndMillis is
        // listed.
        Cursor c = getReadableDatabase().query(TABLE_PATTERN, null, "baby_id = ? AND date_millis <= ?",
                new String[]{babyId, String.valueOf(targetEndMillis)}, null, null, "date_millis DESC, _id DESC");
        return new SimpleCursorAdapter(mContext, R.layout.growth_list_item, c, FROM_COLUMNS, TO_VIEWS,
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    }
}
