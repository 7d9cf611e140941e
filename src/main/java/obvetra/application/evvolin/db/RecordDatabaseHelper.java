package obvetra.application.evvolin.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Database of one kind of synced record (ActivityRecordDatabaseHelper, DiaryDatabaseHelper): the
 * local table and a second table of the same shape that caches rows downloaded for the pattern
 * screens. Every row has baby_id and dirty (above 0 while it waits for upload).
 */
public abstract class RecordDatabaseHelper<T> extends SQLiteOpenHelper {
    private final String mTable;
    private final String mPatternTable;
    private final String mColumnsDefinition;
    private final String mTimeColumn;

    /**
     * timeColumn orders the rows waiting for upload, oldest first.
     */
    protected RecordDatabaseHelper(Context context, String dbName, int dbVersion, String table,
                                   String patternTable, String columnsDefinition, String timeColumn) {
        super(context, dbName, null, dbVersion);
        mTable = table;
        mPatternTable = patternTable;
        mColumnsDefinition = columnsDefinition;
        mTimeColumn = timeColumn;
    }

    /**
     * Reads the row the cursor points at.
     */
    public abstract T getItem(Cursor c);

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + mTable + " " + mColumnsDefinition);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + mPatternTable + " " + mColumnsDefinition);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Opens the database (creating the tables when missing). With forceRecreate both tables are
     * dropped and created empty.
     */
    public synchronized void createDatabase(boolean forceRecreate) {
        SQLiteDatabase db = getWritableDatabase();
        if (forceRecreate) {
            db.execSQL("DROP TABLE IF EXISTS " + mTable);
            db.execSQL("DROP TABLE IF EXISTS " + mPatternTable);
            onCreate(db);
        }
    }

    public SQLiteDatabase getReadableDb() {
        return getReadableDatabase();
    }

    /** The first row of the table that matches, or null. */
    protected T getOne(String table, String where, String[] args) {
        Cursor c = getReadableDatabase().query(table, null, where, args, null, null, null, "1");
        try {
            return c.moveToFirst() ? getItem(c) : null;
        } finally {
            c.close();
        }
    }

    protected boolean deleteRow(String table, long rowId) {
        return getWritableDatabase().delete(table, "_id = ?", new String[]{String.valueOf(rowId)}) > 0;
    }

    /**
     * Rows of the baby that are not yet uploaded, oldest first.
     */
    public ArrayList<T> getDirtyItems(String babyId) {
        ArrayList<T> items = new ArrayList<>();
        Cursor c = getReadableDatabase().query(mTable, null, "baby_id = ? AND dirty > 0",
                new String[]{babyId}, null, null, mTimeColumn + " ASC");
        try {
            while (c.moveToNext()) {
                items.add(getItem(c));
            }
        } finally {
            c.close();
        }
        return items;
    }

    /** Removes the baby's uploaded rows; rows waiting for upload stay. Returns how many were removed. */
    public int deleteSyncedItems(String babyId) {
        return getWritableDatabase().delete(mTable, "baby_id = ? AND dirty = 0", new String[]{babyId});
    }
}
