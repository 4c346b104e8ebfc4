package dbutils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Column names of a table, read with PRAGMA table_info. The list is a new mutable list, so
 * callers may narrow it (for example with retainAll) to the columns two tables share.
 */
public class TableColumns {
    public static List<String> getColumnNames(SQLiteDatabase db, String table) {
        List<String> columns = new ArrayList<>();
        Cursor cursor = null;
        try {
            // A table that does not exist gives no rows, so the result is an empty list rather
            // than an exception.
            cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            if (cursor != null) {
                int nameIndex = cursor.getColumnIndex("name");
                while (cursor.moveToNext()) {
                    columns.add(cursor.getString(nameIndex));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return columns;
    }
}
