package app.voicemail;

import static org.junit.Assert.*;

import com.talradex.helpers.VoicemailManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A downloaded voicemail is stored, listed by VoicemailManager, and deleted with its file. */
@RunWith(RobolectricTestRunner.class)
public class AudioFileSourceTest {
    @Test
    public void downloadedVoicemailIsListedThenDeletedWithItsFile() throws Exception {
        VoicemailManager manager = new VoicemailManager();
        AudioFileSource voicemail = new AudioFileSource();
        voicemail.setFrom("61400000009");
        voicemail.setPath("http://127.0.0.1:8080/voicemail/vm1.wav");
        voicemail.setVoicemailId("vm1");
        voicemail.setRecordedDate("2026-12-01 09:30:15");
        File file = new File(voicemail.getFilePath());
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{1, 2, 3});
        out.close();
        voicemail.onDownloadComplete();

        List<AudioFileSource> listed = manager.getVoicemails();
        assertEquals(1, listed.size());
        assertEquals("61400000009", listed.get(0).getFrom());
        assertFalse(listed.get(0).isRead());
        assertEquals("2026-12-01 09:30:15", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(listed.get(0).getReceivedDate()));
        assertEquals(1, manager.countUnread());

        manager.deleteById(listed.get(0).getId());
        assertTrue(manager.getVoicemails().isEmpty());
        assertFalse(file.exists());
    }
}
