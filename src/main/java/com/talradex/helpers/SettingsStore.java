/*
 * Owns the app's SQLite database wp.db: it defines the schema, opens the database on demand, and
 * reads and writes a key/value settings table whose values are encrypted through ValueCrypto.
 * Every accessor checks isOpen and calls open when the shared handle is null or closed, so callers
 * never need to open it first. The handle is static and shared by all instances, while each
 * instance keeps its own helper. DatabaseHelper builds the tables on first open and, when the
 * version number rises, rebuilds them and copies the data back.
 */
package com.talradex.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import dbutils.TableColumns;

public class SettingsStore {

    private static final String DATABASE_NAME = "wp.db";
    /**
     * Raising this number makes the next open run onUpgrade on an existing older database.
     */
    private static final int DATABASE_VERSION = 9;
    private final Context context;
    /**
     * Static, so an open on any instance replaces the handle that every instance uses.
     */
    private static SQLiteDatabase database;
    private DatabaseHelper dbHelper;

    public SettingsStore(Context context){
        this.context = context;
    }

    public SQLiteDatabase getDatabase() {
        if(!isOpen()){
            open();
        }

        return database;
    }

    /**
     * Runs sel with no bind arguments, so any values must already be in the SQL text. The caller
     * must close the returned cursor.
     */
    public Cursor rawQuery(String sel) {
        if(!isOpen()){
            open();
        }
        if(!isOpen()){
            open();
        }

        return database.rawQuery(sel, null);
    }

    /**
     * Returns "" when the key has no row or its stored value is empty; otherwise it decrypts with
     * k, and a decryption failure also ends as "". For example, a fresh database returns "en" for
     * app_language.
     */
    public String getSetting(String k){
        if(!isOpen()){
            open();
        }

        String v = "";
        Cursor c = null;

        try {
            // String.valueOf turns a null key into the text "null" rather than a null argument.
            c = database.rawQuery("SELECT sys_val FROM settings WHERE sys_key = ?", new String[]{String.valueOf(k)});
            // If several rows share the key, only the first returned row is read.
            if (c.moveToFirst()) {
                v = c.getString(0);
            }
        } finally{
            if(c != null){
                c.close();
            }
        }

        if(!v.isEmpty()) {
            v = ValueCrypto.decryptValue(k, v);
        }

        return v;
    }

    public int getIntSetting(String k){
        String v = getSetting(k);
        // -1 stands for a missing setting; a stored "42" returns 42, and text that is not a number
        // throws NumberFormatException.
        return v.isEmpty() ? -1 : Integer.parseInt(v);
    }

    public boolean isOpen() {
        return database != null && database.isOpen();
    }

    /**
     * Builds a new helper each time; getWritableDatabase runs onCreate or onUpgrade first when the
     * file is new or older than DATABASE_VERSION.
     */
    public SettingsStore open(){
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Updates the row when the key exists and inserts one otherwise. The value is encrypted with
     * k, and a null or empty v is stored as "", which getSetting reads back as "".
     */
    public void putSetting(String k, String v){
        if(!isOpen()){
            open();
        }

        Cursor c = null;
        boolean exists = false;

        try {
            c = database.rawQuery("SELECT sys_val FROM settings WHERE sys_key = ?", new String[]{String.valueOf(k)});
            if (c.moveToFirst()) {
                exists = true;
            }
        } finally {
            if(c != null){
                c.close();
            }
        }

        try {
            if (exists) {
                // Rewrites every row carrying this key, so duplicates all take the new value.
                database.execSQL("update settings set sys_val = ? where sys_key = ?", new Object[]{ValueCrypto.encryptValue(k, v), String.valueOf(k)});
            } else {
                database.execSQL("insert into settings (sys_key, sys_val) values(?, ?)", new Object[]{String.valueOf(k), ValueCrypto.encryptValue(k, v)});
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Creates wp.db at DATABASE_VERSION and brings older files forward through onUpgrade.
     */
    public class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context ctx) {
            super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only from onCreate, so this default appears only in a new or rebuilt database. It
         * is stored encrypted, as getSetting reads it.
         */
        public void insertDefaults(SQLiteDatabase db) {
            db.execSQL("insert into settings (sys_key, sys_val ) values(?, ?)", new Object[]{"app_language", ValueCrypto.encryptValue("app_language", "en")});
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE st_acc(_id integer primary key autoincrement," +
                    "tkn text not null," +
                    "exp text not null," +
                    "ident text not null," +
                    "typ text not null)");
            db.execSQL("create table settings (_id integer primary key autoincrement, sys_key string not null, sys_val string not null)");
            // Read and notified flags are stored as ints, 0 or 1, which is how MessageDao reads
            // and counts them.
            db.execSQL("CREATE TABLE msg(_id integer primary key autoincrement," +
                    "ttl text not null," +
                    "msg text not null," +
                    "rd int not null," +
                    "noti int not null," +
                    "rcdt int not null)");
            db.execSQL("CREATE TABLE vm(_id integer primary key autoincrement," +
                    "frm text not null," +
                    "rcdt int not null," +
                    "rd int not null," +
                    "noti int not null," +
                    "pth text not null," +
                    "rpth text not null," +
                    "vmid text not null," +
                    "dur int not null," +
                    "del int not null)");
            // Runs last, after the settings table exists.
            insertDefaults(db);
        }

        // Recreates the schema and copies back the columns shared by the old and new tables
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
            try {
                db.beginTransaction();

                // Each column list is read before its table is renamed, while the table still has
                // its own name.
                List<String> stAccColumns = TableColumns.getColumnNames(db, "st_acc");
                db.execSQL("ALTER table st_acc RENAME TO 'temp_st_acc'");

                List<String> vmColumns = TableColumns.getColumnNames(db, "vm");
                db.execSQL("ALTER table vm RENAME TO 'temp_vm'");

                List<String> msgColumns = TableColumns.getColumnNames(db, "msg");
                db.execSQL("ALTER table msg RENAME TO 'temp_msg'");

                List<String> settingsColumns = TableColumns.getColumnNames(db, "settings");
                db.execSQL("ALTER table settings RENAME TO 'temp_settings'");

                // After the renames these four DROPs find nothing. cr is dropped without any copy.
                db.execSQL("DROP TABLE IF EXISTS st_acc");
                db.execSQL("DROP TABLE IF EXISTS settings");
                db.execSQL("DROP TABLE IF EXISTS msg");
                db.execSQL("DROP TABLE IF EXISTS vm");
                db.execSQL("DROP TABLE IF EXISTS cr");
                // Creates empty tables under the original names, including the default settings
                // row that is removed further down.
                onCreate(db);

                // retainAll keeps, in the old order, only the columns both versions have, and the
                // same list names the INSERT and SELECT columns, so values line up by name.
                stAccColumns.retainAll(TableColumns.getColumnNames(db, "st_acc"));
                String cols = StringUtils.join(stAccColumns, ",");
                db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "st_acc", cols, cols, "st_acc"));
                db.execSQL("drop table 'temp_st_acc'");

                vmColumns.retainAll(TableColumns.getColumnNames(db, "vm"));
                String cols2 = StringUtils.join(vmColumns, ",");
                db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "vm", cols2, cols2, "vm"));
                db.execSQL("drop table 'temp_vm'");

                // For example, if the old msg held _id, ttl, msg, rd, noti, rcdt and x, x is
                // dropped and the rest, _id included, are copied, so message ids survive.
                msgColumns.retainAll(TableColumns.getColumnNames(db, "msg"));
                String cols3 = StringUtils.join(msgColumns, ",");
                db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "msg", cols3, cols3, "msg"));
                db.execSQL("drop table 'temp_msg'");

                // The saved settings replace the defaults that onCreate wrote.
                db.execSQL("DELETE FROM settings");
                settingsColumns.retainAll(TableColumns.getColumnNames(db, "settings"));
                String cols4 = StringUtils.join(settingsColumns, ",");
                db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "settings", cols4, cols4, "settings"));
                db.execSQL("drop table 'temp_settings'");

                // Reached only if every step succeeded; an exception skips it, so endTransaction
                // rolls the whole rebuild back and the error is only printed.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(db.inTransaction()) {
                    db.endTransaction();
                }
            }
        }
    }
}
