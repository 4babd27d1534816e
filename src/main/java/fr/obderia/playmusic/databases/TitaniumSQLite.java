package fr.obderia.playmusic.databases;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Lit l'identifiant de l'appareil laissé par l'ancienne version (Titanium) de l'application dans
 * sa base SQLite.
 */
public class TitaniumSQLite {
    private static final String DATABASE = "playmusic.sqlite";
    private static final String QUERY = "SELECT uid FROM device LIMIT 1";

    private Context mContext;

    public TitaniumSQLite(Context context) {
        mContext = context;
    }

    /**
     * Returns null when the old database, its table or its id is missing.
     */
    public String getTiUID() {
        File file = mContext.getDatabasePath(DATABASE);
        if (!file.exists()) {
            return null;
        }
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            cursor = db.rawQuery(QUERY, null);
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }
}
