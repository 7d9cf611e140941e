/*
 * Keeps one row per vaccine dose of a baby, keyed by baby, vaccine list, vaccine and dose index,
 * and tracks which rows still need uploading. Local edits go through updateVaccineItem, which
 * writes the row with dirty 1. Downloaded rows go through bulkInsert with dirty 0.
 * getCursorOfDirtyItems and updateDirty serve the upload side, and deleteSyncedItems removes rows
 * with dirty 0. Both write paths rely on the UNIQUE key and replace on conflict, so a dose never
 * has two rows.
 */
package obvetra.application.evvolin.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import obvetra.application.evvolin.data.vaccine.VaccineRecordItem;

/**
 * Local state of the vaccine doses: one row per baby, vaccine list, vaccine and dose index. dirty
 * is 1 while a local change waits for upload.
 */
public class VaccineDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "vaccine_record.db";
    private static final int DB_VERSION = 1;

    public static final String TABLE_VACCINE = "vaccine_record";

    /**
     * These four columns are the UNIQUE key of the table, so this condition matches at most one
     * row.
     */
    private static final String WHERE_DOSE = "baby_oid = ? AND vaccine_list_id = ? AND vaccine_id = ? AND vaccine_index = ?";

    /**
     * The one shared instance is built from the application context, so it does not keep an
     * Activity alive.
     */
    private static VaccineDatabaseHelper sInstance;

    public static synchronized VaccineDatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VaccineDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private VaccineDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // When CONFLICT_REPLACE meets the UNIQUE constraint, SQLite deletes the old row and
        // inserts a new one. Because _id is not supplied, a replaced dose gets a new, higher _id.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_VACCINE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "baby_oid TEXT NOT NULL, "
                + "vaccine_list_id TEXT NOT NULL, "
                + "vaccine_id TEXT NOT NULL, "
                + "vaccine_index INTEGER NOT NULL, "
                + "status TEXT, "
                + "memo TEXT, "
                + "shot_millis INTEGER DEFAULT 0, "
                + "alarm_millis INTEGER DEFAULT 0, "
                + "updated_at INTEGER DEFAULT 0, "
                + "dirty INTEGER DEFAULT 0, "
                + "UNIQUE (baby_oid, vaccine_list_id, vaccine_id, vaccine_index))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Empties the table (drops and recreates it). */
    public void dropTable() {
        SQLiteDatabase db = getWritableDatabase();
        // Dropping and then calling onCreate leaves an empty table with the same schema; dirty
        // rows are lost too.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VACCINE);
        onCreate(db);
    }

    /**
     * The order matches the placeholders of WHERE_DOSE. The index is passed as text for the bound
     * argument.
     */
    private static String[] doseArgs(String babyOid, String listId, String vaccineId, int index) {
        return new String[]{babyOid, listId, vaccineId, String.valueOf(index)};
    }

    /**
     * _id is left out so that SQLite assigns it. dirty is 1 for a local change and 0 for a row
     * taken from the server.
     */
    private static ContentValues toContentValues(VaccineRecordItem item, int dirty) {
        ContentValues values = new ContentValues();
        values.put("baby_oid", item.getBaby_oid());
        values.put("vaccine_list_id", item.getVaccine_listId());
        values.put("vaccine_id", item.getVaccine_id());
        values.put("vaccine_index", item.getIndex());
        values.put("status", item.getStatus());
        values.put("memo", item.getMemo());
        values.put("shot_millis", item.getShotMillis());
        values.put("alarm_millis", item.getAlarmMillis());
        values.put("updated_at", item.getUpdatedAt());
        values.put("dirty", dirty);
        return values;
    }

    /**
     * Rows of the baby waiting for upload; limit 0 means all. The caller closes the cursor.
     */
    public Cursor getCursorOfDirtyItems(String babyId, int limit) {
        // A limit of 0 or less passes null, which means no LIMIT; a limit of 20 gives at most the
        // 20 lowest _id values. Rows are ordered by _id, so a dose replaced recently comes last.
        return getReadableDatabase().query(TABLE_VACCINE, null, "baby_oid = ? AND dirty > 0",
                new String[]{babyId}, null, null, "_id ASC", (limit > 0) ? String.valueOf(limit) : null);
    }

    /**
     * The cursor must already be on a row, and every listed column must exist, or
     * getColumnIndexOrThrow throws.
     */
    public VaccineRecordItem getVaccineItem(Cursor c) {
        return new VaccineRecordItem(
                c.getLong(c.getColumnIndexOrThrow("_id")),
                c.getString(c.getColumnIndexOrThrow("baby_oid")),
                c.getString(c.getColumnIndexOrThrow("vaccine_list_id")),
                c.getString(c.getColumnIndexOrThrow("vaccine_id")),
                c.getInt(c.getColumnIndexOrThrow("vaccine_index")),
                c.getString(c.getColumnIndexOrThrow("status")),
                c.getString(c.getColumnIndexOrThrow("memo")),
                c.getLong(c.getColumnIndexOrThrow("shot_millis")),
                c.getLong(c.getColumnIndexOrThrow("alarm_millis")),
                c.getLong(c.getColumnIndexOrThrow("updated_at")));
    }

    /** The dose's row, or null. */
    public VaccineRecordItem getVaccineItem(String babyOid, String listId, String vaccineId, int index) {
        Cursor c = getReadableDatabase().query(TABLE_VACCINE, null, WHERE_DOSE,
                doseArgs(babyOid, listId, vaccineId, index), null, null, null);
        try {
            return c.moveToFirst() ? getVaccineItem(c) : null;
        } finally {
            c.close();
        }
    }

    /** All rows of the baby for one vaccine list. */
    public ArrayList<VaccineRecordItem> getVaccineItems(String babyOid, String listId) {
        ArrayList<VaccineRecordItem> items = new ArrayList<>();
        // No ORDER BY is given, so the order of the list is whatever SQLite returns.
        Cursor c = getReadableDatabase().query(TABLE_VACCINE, null, "baby_oid = ? AND vaccine_list_id = ?",
                new String[]{babyOid, listId}, null, null, null);
        try {
            while (c.moveToNext()) {
                items.add(getVaccineItem(c));
            }
        } finally {
            c.close();
        }
        return items;
    }

    public boolean isExist(String babyOid, String listId, String vaccineId, int index) {
        // Counts the matching rows, which by the UNIQUE key can only be 0 or 1.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_VACCINE, WHERE_DOSE,
                doseArgs(babyOid, listId, vaccineId, index)) > 0;
    }

    /**
     * Changes only the dirty flag. It returns false when no row of that dose exists. Setting 0
     * makes the row one that deleteSyncedItems will remove.
     */
    public boolean updateDirty(String babyOid, String listId, String vaccineId, int index, int dirty) {
        ContentValues values = new ContentValues();
        values.put("dirty", dirty);
        return getWritableDatabase().update(TABLE_VACCINE, values, WHERE_DOSE,
                doseArgs(babyOid, listId, vaccineId, index)) > 0;
    }

    /** Stores a local change of a dose (inserted or replaced) and marks it for upload. */
    public long updateVaccineItem(VaccineRecordItem item) {
        // Returns the new row id, or -1 if the insert fails.
        return getWritableDatabase().insertWithOnConflict(TABLE_VACCINE, null, toContentValues(item, 1),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Removes the baby's uploaded rows of the list; returns how many were removed. */
    public int deleteSyncedItems(String babyOid, String listId) {
        return getWritableDatabase().delete(TABLE_VACCINE, "baby_oid = ? AND vaccine_list_id = ? AND dirty = 0",
                new String[]{babyOid, listId});
    }

    /**
     * Deletes the dose row whatever its dirty flag is.
     */
    public boolean deleteEvent(VaccineRecordItem item) {
        return getWritableDatabase().delete(TABLE_VACCINE, WHERE_DOSE,
                doseArgs(item.getBaby_oid(), item.getVaccine_listId(), item.getVaccine_id(), item.getIndex())) > 0;
    }

    /** Stores rows downloaded from the server (not dirty), replacing rows of the same dose. */
    public void bulkInsert(ArrayList<VaccineRecordItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        // All rows are committed together, and an exception inside the loop leaves none of them
        // stored.
        db.beginTransaction();
        try {
            for (VaccineRecordItem item : items) {
                // A local row of the same dose is replaced as well, and its dirty flag becomes 0.
                db.insertWithOnConflict(TABLE_VACCINE, null, toContentValues(item, 0), SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
