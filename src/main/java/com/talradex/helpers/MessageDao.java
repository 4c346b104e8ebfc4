/*
 * Reads and updates rows of the msg table in the database owned by SettingsStore, fetched through
 * WorldPhone on each call. The read and notified flags are stored as 0 or 1 and read back as
 * booleans. Deletes, updates and counts drop every exception without a trace, so a failure looks
 * like no change or a count of zero; only getMessages reports its error, through diagnostics.
 */
package com.talradex.helpers;

import android.content.ContentValues;
import android.database.Cursor;

import com.talradex.WorldPhone;

import app.voicemail.MessageRecord;

import java.util.ArrayList;
import java.util.List;

public class MessageDao {
    public void clearMessages() {
        try {
            // A null where clause deletes every row.
            WorldPhone.getInstance().getSettingsStore().getDatabase().delete("msg", null, null);
        } catch (Exception e) {
        }
    }

    public void deleteMessage(int id) {
        try {
            // The id is bound as text; the integer affinity of _id makes "5" match row 5. No
            // matching row leaves the table unchanged.
            WorldPhone.getInstance().getSettingsStore().getDatabase().delete("msg", "_id = ?", new String[]{id + ""});
        } catch (Exception e) {
        }
    }

    /**
     * Rows come sorted by datetime(rcdt), latest first. On failure the error is logged and the
     * rows read so far are returned, so the result is never null.
     */
    public List<MessageRecord> getMessages() {
        Cursor c = null;
        List<MessageRecord> messages = new ArrayList<MessageRecord>();

        try {
            // SettingsStore.rawQuery opens the database first if needed; the cursor is closed in
            // finally.
            c = WorldPhone.getInstance().getSettingsStore().rawQuery("select * from msg ORDER BY datetime(rcdt) DESC");

            // On an empty table moveToFirst is false and the empty list is returned.
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    MessageRecord msg = new MessageRecord();
                    msg.setId(c.getInt((c.getColumnIndex("_id"))));
                    msg.setTitle(c.getString(c.getColumnIndex("ttl")));
                    msg.setMessage(c.getString(c.getColumnIndex("msg")));
                    // Only the value 1 counts as true; 0 or any other value is false.
                    msg.setNotified(c.getInt(c.getColumnIndex("noti")) == 1);
                    msg.setRead(c.getInt(c.getColumnIndex("rd")) == 1);
                    msg.setDate(c.getString(c.getColumnIndex("rcdt")));
                    messages.add(msg);
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            WorldPhone.getInstance().getDiagnostics().logError("Error reading messages. Error: " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return messages;
    }

    /**
     * count(*) always yields one row, so moveToFirst succeeds on a working database; any error
     * leaves the count at 0.
     */
    public int countUnnotified() {
        Cursor c = null;
        int count = 0;

        try {
            c = WorldPhone.getInstance().getSettingsStore().getDatabase().rawQuery("select count(*) from msg where noti=0", null);
            c.moveToFirst();
            count = c.getInt(0);
            c.close();
        } catch (Exception e) {
        } finally {
            if(c != null) {
                c.close();
            }
        }

        return count;
    }

    /**
     * Same as countUnnotified, counting rows whose rd is still 0.
     */
    public int countUnread() {
        Cursor c = null;
        int count = 0;

        try {
            c = WorldPhone.getInstance().getSettingsStore().getDatabase().rawQuery("select count(*) from msg where rd=0", null);
            c.moveToFirst();
            count = c.getInt(0);
            c.close();
        } catch (Exception e) {
        } finally {
            if(c != null) {
                c.close();
            }
        }

        return count;
    }

    public void markAllNotified() {
        try {
            ContentValues args = new ContentValues();
            args.put("noti", 1);
            // Only rows still at 0 are rewritten; rows already at 1 stay as they are.
            WorldPhone.getInstance().getSettingsStore().getDatabase().update("msg", args, "noti = ?", new String[] {"0"});
        } catch (Exception e) {
        }
    }

    public void markAllRead() {
        try {
            ContentValues args = new ContentValues();
            args.put("rd", 1);
            WorldPhone.getInstance().getSettingsStore().getDatabase().update("msg", args, "rd = ?", new String[] {"0"});
        } catch (Exception e) {
        }
    }

    public void markRead(int messageId) {
        try {
            ContentValues args = new ContentValues();
            args.put("rd", 1);
            // Sets only the read flag of one message; its notified flag is left as it was.
            WorldPhone.getInstance().getSettingsStore().getDatabase().update("msg", args, "_id = ?", new String[] {messageId + ""});
        } catch (Exception e) {
        }
    }
}
