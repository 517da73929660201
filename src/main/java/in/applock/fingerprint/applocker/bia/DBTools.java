/*
 * Stores break-in entries in one SQLite table, mapping each SnooperModel field to a column.
 * Inserting writes the generated row id back into the model, and reading returns every row newest
 * first. Deleting removes the rows and deletes each entry's photo file by its stored path.
 */
package in.applock.fingerprint.applocker.bia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The break-in entries. Deleting an entry also deletes its photo file.
 */
public class DBTools extends SQLiteOpenHelper {
    private static final String DB_NAME = "snooper.db";
    private static final String TABLE = "snooper";

    public DBTools(Context context) {
        // Schema version 1; onUpgrade is empty, so raising this number leaves the existing table
        // unchanged.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With AUTOINCREMENT, SQLite does not reuse an _id after its row is deleted.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " package TEXT, activity TEXT, pass_type INTEGER, time INTEGER, pic_path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long insertSnooper(SnooperModel snooper) {
        ContentValues values = new ContentValues();
        values.put("package", snooper.getPackageName());
        values.put("activity", snooper.getActivity());
        values.put("pass_type", snooper.getPassType());
        values.put("time", snooper.getTime());
        values.put("pic_path", snooper.getPicPath());
        // SQLiteDatabase.insert returns -1 on failure, and that value is then stored into the
        // model's id as well.
        long id = getWritableDatabase().insert(TABLE, null, values);
        snooper.setId(id);
        return id;
    }

    /**
     * Newest first.
     */
    public List<SnooperModel> getAllLookMyPrivates() {
        List<SnooperModel> list = new ArrayList<SnooperModel>();
        // Null columns select every column; rows with the same time come back in no set order.
        Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, "time DESC");
        try {
            while (c.moveToNext()) {
                SnooperModel snooper = new SnooperModel();
                // Columns are looked up by name, so the column order in the table does not matter.
                snooper.setId(c.getLong(c.getColumnIndex("_id")));
                snooper.setPackageName(c.getString(c.getColumnIndex("package")));
                snooper.setActivity(c.getString(c.getColumnIndex("activity")));
                snooper.setPassType(c.getInt(c.getColumnIndex("pass_type")));
                snooper.setTime(c.getLong(c.getColumnIndex("time")));
                snooper.setPicPath(c.getString(c.getColumnIndex("pic_path")));
                list.add(snooper);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public boolean deleteSnoopers() {
        for (SnooperModel snooper : getAllLookMyPrivates()) {
            // Each file's delete result is ignored, so a missing photo does not stop the rest.
            new File(snooper.getPicPath()).delete();
        }
        // The rows go only after every file has been tried; true is returned whatever happened.
        getWritableDatabase().delete(TABLE, null, null);
        return true;
    }

    public boolean deleteSnooper(SnooperModel snooper) {
        // Matched only by id, which must come from insertSnooper or from getAllLookMyPrivates.
        int rows = getWritableDatabase().delete(TABLE, "_id = ?",
                new String[]{String.valueOf(snooper.getId())});
        // The file is deleted even when no row matched; the return value reports only the row
        // delete.
        new File(snooper.getPicPath()).delete();
        return rows > 0;
    }
}
