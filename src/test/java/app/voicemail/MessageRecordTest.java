package app.voicemail;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.talradex.WorldPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Push messages in the msg table and voicemails in the vm table. */
@RunWith(RobolectricTestRunner.class)
public class MessageRecordTest {
    private static int count(String table) {
        Cursor cursor = WorldPhone.getInstance().getSessionHelper().rawQuery("select count(*) from " + table);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    @Test
    public void pushMessageIsInsertedThenUpdatedById() {
        new MessageRecord("Offer", "Cheap calls to Fiji").save();
        Cursor cursor = WorldPhone.getInstance().getSessionHelper().rawQuery("select _id, ttl, msg, rd, rcdt from msg");
        assertTrue(cursor.moveToFirst());
        int id = cursor.getInt(0);
        assertEquals("Cheap calls to Fiji", cursor.getString(2));
        assertTrue(cursor.getString(4).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));
        cursor.close();

        MessageRecord read = new MessageRecord("Offer", "Cheap calls to Fiji");
        read.setId(id);
        read.setRead(true);
        read.save();
        assertEquals(1, count("msg"));
        cursor = WorldPhone.getInstance().getSessionHelper().rawQuery("select rd from msg");
        cursor.moveToFirst();
        assertEquals(1, cursor.getInt(0));
        cursor.close();
    }
}
