/*
 * Stores DeviceRecord rows in one SQLite table built from DeviceRecord.COLUMNS: an autoincrement
 * _id, then every column as TEXT. All reads go through one query helper that orders by _id
 * descending, so the newest record comes first, and that pages with LIMIT and OFFSET.
 */
package cn.ixbenix.instrument.hart.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved devices, in the SQLite database "records.db", newest first.
 */
public class RecordDao extends SQLiteOpenHelper {
    private static final String TABLE = "device_record";
    private static RecordDao instance;
    /**
     * The application context this instance was made with. getInstance compares against it to
     * decide whether to reuse the instance.
     */
    private final Context context;

    private RecordDao(Context context) {
        super(context, "records.db", null, 1);
        this.context = context;
    }

    /**
     * One for the application; a new application (as a test's) gets its own.
     */
    public static synchronized RecordDao getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new RecordDao(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This builds CREATE TABLE device_record (_id INTEGER PRIMARY KEY AUTOINCREMENT, tag TEXT,
        // descriptor TEXT, ...). It runs only when the file is first created. With version 1 and
        // an empty onUpgrade, the schema is never altered afterwards.
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String column : DeviceRecord.COLUMNS) {
            sql.append(", ").append(column).append(" TEXT");
        }
        db.execSQL(sql.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long insert(DeviceRecord record) {
        // Returns the new row id, or -1 if SQLite rejected the row.
        return getWritableDatabase().insert(TABLE, null, record.getValues());
    }

    public List<DeviceRecord> queryRecords(int limit, int offset) {
        // With limit 20 and offset 40, for example, this returns the 41st to 60th newest records.
        return query("", String.valueOf(limit), String.valueOf(offset));
    }

    public DeviceRecord queryParams(int id) {
        // Arguments bind in placeholder order: the id to _id = ?, then 1 to LIMIT and 0 to OFFSET.
        // Returns null when no row has that id.
        List<DeviceRecord> list = query(" WHERE _id = ?", String.valueOf(id), "1", "0");
        return list.isEmpty() ? null : list.get(0);
    }

    private List<DeviceRecord> query(String where, String... args) {
        List<DeviceRecord> list = new ArrayList<>();
        // try-with-resources closes the cursor, while the database stays open for later calls.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM " + TABLE + where
                + " ORDER BY _id DESC LIMIT ? OFFSET ?", args)) {
            while (c.moveToNext()) {
                list.add(new DeviceRecord(c));
            }
        }
        return list;
    }
}
