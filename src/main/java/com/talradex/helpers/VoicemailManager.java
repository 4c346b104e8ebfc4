/*
 * Manages voicemail records kept in the vm table of the settings database, along with their folder
 * under the app's external files directory. The constructor prepares the folder and marks deleted
 * rows as read and notified. After that, listing returns rows not flagged as deleted, newest
 * first, and the count methods drive the singular or plural summary strings. The mark methods set
 * the rd and noti flags. Failures are swallowed or logged, so callers get empty or partial lists,
 * zero counts or silent no-ops instead of exceptions.
 */
package com.talradex.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talradex.WorldPhone;
import com.talradex.worldphone.R;

import app.voicemail.AudioFileSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VoicemailManager {

    /**
     * Built once when the class loads, so the application instance must exist by then. The
     * trailing slash lets file names be appended directly.
     */
    private final static String voicemailDir = WorldPhone.getInstance().getExternalFilesDir(null) + "/Voicemails/";

    public VoicemailManager() {
        try {
            // mkdir creates only the last folder, so the external files directory itself must
            // already exist.
            File dir = new File(voicemailDir);
            if (!dir.exists()) {
                dir.mkdir();
            }
            // A .nomedia file tells the Android media scanner to skip this folder, keeping the
            // voicemail audio out of media libraries.
            File nomedia = new File(voicemailDir + ".nomedia");
            if (!nomedia.exists()) {
                nomedia.createNewFile();
            }
            markDeletedRead();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void markDeletedRead() {
        try {
            SQLiteDatabase db = WorldPhone.getInstance().getSettingsStore().getDatabase();
            // The count queries filter only on rd and noti, not on del, so deleted rows need both
            // flags set to stay out of the totals.
            String sql = "update vm set noti = 1, rd = 1  where del=1";
            db.execSQL(sql);
        } catch (Exception ioe) {
            WorldPhone.getInstance().getDiagnostics().logError("Error setting read and notified", ioe);
        }
    }

    /**
     * Walks the non-deleted list. An exception in one delete ends the loop and is swallowed,
     * leaving the later voicemails in place.
     */
    public void deleteAll() {
        try {
            List<AudioFileSource> voicemailList = getVoicemails();
            for (AudioFileSource voicemail : voicemailList) {
                voicemail.delete();
            }
        } catch (Exception e) {

        }
    }

    public void deleteById(int id) {
        try {
            // Builds a record from its row id alone and deletes it; any failure is ignored.
            AudioFileSource voicemail = new AudioFileSource(id);
            voicemail.delete();
        } catch (Exception e) {

        }
    }

    public List<AudioFileSource> getVoicemails() {
        Cursor cursor = null;
        List<AudioFileSource> voicemailList = new ArrayList<AudioFileSource>();
        try {

            // Selects only rows with del = 0; datetime(rcdt) sorts by the parsed timestamp, newest
            // first.
            cursor = WorldPhone.getInstance().getSettingsStore().rawQuery("select * from vm where del = 0 ORDER BY datetime(rcdt) DESC");
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    AudioFileSource voicemail = new AudioFileSource();
                    voicemail.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    voicemail.setFrom(cursor.getString(cursor.getColumnIndex("frm")));
                    voicemail.setPath(cursor.getString(cursor.getColumnIndex("pth")));
                    voicemail.setRecordedPath(cursor.getString(cursor.getColumnIndex("rpth")));
                    voicemail.setNotified(cursor.getInt(cursor.getColumnIndex("noti")) == 1);
                    voicemail.setRead(cursor.getInt(cursor.getColumnIndex("rd")) == 1);

                    voicemail.setRecordedDate(cursor.getString(cursor.getColumnIndex("rcdt")));
                    voicemail.setDuration(cursor.getInt(cursor.getColumnIndex("dur")));
                    voicemail.setVoicemailId(cursor.getString(cursor.getColumnIndex("vmid")));
                    // Always false here, because the query excludes deleted rows.
                    voicemail.setDeleted(cursor.getInt(cursor.getColumnIndex("del")) == 1);

                    voicemailList.add(voicemail);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // On an error, the rows read so far are still returned, so callers may get a partial
            // list rather than an exception.
            WorldPhone.getInstance().getDiagnostics().logError("Error reading voicemails. Error: " + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return voicemailList;
    }

    /**
     * A count of 0 gives the no-messages string, 1 the singular format, and 2 or more the plural
     * format filled with the count. For example, 3 unread fills the plural string with 3.
     */
    public String getUnreadSummary() {
        int count = countUnread();
        String msg = WorldPhone.getInstance().getString(R.string.voice_mail_no_messages);
        if (count > 1) {
            msg = String.format(WorldPhone.getInstance().getString(R.string.voice_mail_unread_multiple), count);
        } else if (count == 1) {
            msg = String.format(WorldPhone.getInstance().getString(R.string.voice_mail_unread), count);
        }
        return msg;
    }


    /**
     * Counts rows with noti = 0, regardless of del; any error yields 0.
     */
    public int countUnnotified() {
        int result = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = WorldPhone.getInstance().getSettingsStore().getDatabase();

            cursor = db.rawQuery("select count(*) from vm where noti=0", null);

            cursor.moveToFirst();
            result = cursor.getInt(0);
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Uses the same wording as getUnreadSummary, but driven by the unnotified count.
     */
    public String getUnnotifiedSummary() {
        int count = countUnnotified();
        String msg = WorldPhone.getInstance().getString(R.string.voice_mail_no_messages);
        if (count > 1) {
            msg = String.format(WorldPhone.getInstance().getString(R.string.voice_mail_unread_multiple), count);
        } else if (count == 1) {
            msg = String.format(WorldPhone.getInstance().getString(R.string.voice_mail_unread), count);
        }
        return msg;
    }

    /**
     * Counts rows with rd = 0; a failed query returns 0.
     */
    public int countUnread() {
        int result = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = WorldPhone.getInstance().getSettingsStore().getDatabase();

            cursor = db.rawQuery("select count(*) from vm where rd=0", null);

            cursor.moveToFirst();
            result = cursor.getInt(0);
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Only rows still at noti = 0 are updated; failures are ignored.
     */
    public void markAllNotified() {
        try {
            ContentValues cv = new ContentValues();
            cv.put("noti", 1);
            String where = "noti = ?";
            String[] whereArgs = {"0"};
            WorldPhone.getInstance().getSettingsStore().getDatabase().update("vm", cv, where,
                    whereArgs);
        } catch (Exception e) {
        }
    }

    /**
     * Only rows still at rd = 0 are updated; failures are ignored.
     */
    public void markAllRead() {
        try {
            ContentValues cv = new ContentValues();
            cv.put("rd", 1);
            String where = "rd = ?";
            String[] whereArgs = {"0"};
            WorldPhone.getInstance().getSettingsStore().getDatabase().update("vm", cv, where,
                    whereArgs);
        } catch (Exception e) {
        }
    }

    /**
     * Marks a single row by its _id; an id that has no row changes nothing.
     */
    public void markRead(int id) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("rd", 1);
            String where = "_id = ?";
            String[] whereArgs = {"" + id};
            WorldPhone.getInstance().getSettingsStore().getDatabase().update("vm", cv, where,
                    whereArgs);
        } catch (Exception e) {
        }
    }
}
