/*
 * Checks that a downloaded voicemail's row in the vm table drives what VoicemailManager lists and
 * counts, and that deleting it also removes its audio file. A second test checks that a download
 * finishing late does not undo the read and notified marks set on the row while it ran. The vm
 * rows are cleared before each test because the database persists between tests.
 */
package app.voicemail;

import static org.junit.Assert.*;

import android.content.ContentValues;

import com.talradex.WorldPhone;
import com.talradex.helpers.VoicemailManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A downloaded voicemail is stored, listed by VoicemailManager, and deleted with its file. */
@RunWith(RobolectricTestRunner.class)
public class AudioFileSourceTest {
    /** The settings database outlives a test. */
    @Before
    public void clearVoicemails() {
        WorldPhone.getInstance().getSettingsStore().getDatabase().delete("vm", null, null);
    }

    @Test
    public void downloadedVoicemailIsListedThenDeletedWithItsFile() throws Exception {
        VoicemailManager manager = new VoicemailManager();
        // Builds a voicemail with no stored row, so onDownloadComplete below is what stores it.
        AudioFileSource voicemail = new AudioFileSource();
        voicemail.setFrom("61400000009");
        voicemail.setPath("http://127.0.0.1:8080/voicemail/vm1.wav");
        voicemail.setVoicemailId("vm1");
        voicemail.setRecordedDate("2026-12-01 09:30:15");
        // The file path is worked out from the voicemail's settings, and the test writes three
        // bytes there as if they had been downloaded.
        File file = new File(voicemail.getFilePath());
        file.getParentFile().mkdirs(); // VoicemailManager makes the folder once per process; each test has its own files folder
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{1, 2, 3});
        out.close();
        // Stores the row, which then shows up as one unread voicemail.
        voicemail.onDownloadComplete();

        List<AudioFileSource> listed = manager.getVoicemails();
        assertEquals(1, listed.size());
        assertEquals("61400000009", listed.get(0).getFrom());
        assertFalse(listed.get(0).isRead());
        // The recorded date comes back as the same second it was set to.
        assertEquals("2026-12-01 09:30:15", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(listed.get(0).getReceivedDate()));
        assertEquals(1, manager.countUnread());

        // Deleting by id removes the row and the audio file together.
        manager.deleteById(listed.get(0).getId());
        assertTrue(manager.getVoicemails().isEmpty());
        assertFalse(file.exists());
    }

    @Test
    public void aDownloadFinishingLateKeepsWhatTheRowWasMarkedMeanwhile() {
        VoicemailManager manager = new VoicemailManager();
        // Has every column the list answer fills, so the row looks like one stored before any
        // download.
        ContentValues row = new ContentValues(); // as the voicemail list's answer stores it
        row.put("frm", "61400000009");
        row.put("rcdt", "2026-12-01 09:30:15");
        row.put("pth", "http://127.0.0.1:8080/voicemail/vm2.wav");
        row.put("rpth", "");
        row.put("vmid", "vm2");
        row.put("dur", 5);
        row.put("rd", 0);
        row.put("noti", 0);
        row.put("del", 0);
        int id = (int) WorldPhone.getInstance().getSettingsStore().getDatabase().insert("vm", null, row);
        // Built before the marks below, so it still holds the row as unread and not notified when
        // its download ends.
        AudioFileSource downloading = new AudioFileSource(id);

        manager.markAllNotified();
        manager.markRead(id);
        // The download ends after the row was marked read and notified.
        downloading.onDownloadComplete();

        AudioFileSource stored = new AudioFileSource(id);
        // Finishing the download leaves those marks in place instead of writing back the old ones.
        assertTrue(stored.isRead());
        assertEquals(0, manager.countUnnotified());
        assertEquals(downloading.getFilePath(), stored.getFilePath());
        // The file path ends in the Voicemails folder and uses the last segment of the download
        // URL, "vm2.wav".
        assertTrue(stored.getFilePath().endsWith("/Voicemails/vm2.wav"));
    }
}
