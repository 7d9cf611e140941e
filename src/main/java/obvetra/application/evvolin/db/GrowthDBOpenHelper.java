/*
 * Opens the older growth diary database and creates its single growth table. The table has the
 * same measurement, growth and image columns as the later diary table, but no baby, sharing or
 * sync columns. DB_NAME and the export folder name are public so other code can find the old file
 * and its images.
 */
package obvetra.application.evvolin.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The growth diary database of the app versions before accounts existed. Its images were exported
 * as files named by image id into getSubFolderPathForImageExport() under Util.getEvvoLinDir().
 */
public class GrowthDBOpenHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "growth.db";
    private static final int DB_VERSION = 1;

    public static final String TABLE_GROWTH = "growth";

    private static final String SUB_FOLDER_FOR_IMAGE_EXPORT = "GrowthImages";

    public GrowthDBOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets creation run against a file that already holds the table without
        // failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_GROWTH + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "date_millis INTEGER DEFAULT 0, "
                + "head REAL DEFAULT 0, "
                + "weight REAL DEFAULT 0, "
                + "height REAL DEFAULT 0, "
                + "growth TEXT, "
                + "image_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static String getSubFolderPathForImageExport() {
        return SUB_FOLDER_FOR_IMAGE_EXPORT;
    }
}
