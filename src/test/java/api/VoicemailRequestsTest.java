/*
 * Exercises the voicemail requests end to end: the server holds a voicemail, GetVoicemail stores
 * its row in the local vm table and its audio is then downloaded, and FileDownload reports how a
 * later download went. Greeting tests upload a WAV, check that the server keeps its bytes, then
 * reset to the default greeting. Every request reports through one callback that appends its
 * status, and expect waits for and removes the oldest.
 */
package api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.talradex.WorldPhone;
import com.talradex.server.Backend;
import com.talradex.server.WorldPhoneServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.voicemail.AudioFileSource;

/** Voicemail list and audio, greeting upload and the default greeting, against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailRequestsTest {
    private final List<BaseRequest.Status> results = new ArrayList<>();
    private final BaseRequest.Callback callback = (status, response) -> results.add(status);
    private WorldPhoneServer.Account account;

    @Before
    public void setUp() throws Exception {
        // Signs in with zero credit, since none of these requests is charged.
        account = Backend.signIn("+61400000102", 0f);
    }

    private void expect(BaseRequest.Status status) throws InterruptedException {
        Backend.await(() -> !results.isEmpty());
        assertEquals(status, results.remove(0));
    }

    @Test
    public void aNewVoicemailIsStoredAndItsAudioDownloaded() throws Exception {
        byte[] audio = {'R', 'I', 'F', 'F', 1, 2, 3};
        // Puts a voicemail from the given caller, 12 long, with these bytes on the server for this
        // account, and returns the id used to find its local row.
        WorldPhoneServer.Voicemail voicemail = Backend.server().deliverVoicemail(account, "+442071230000", 12, audio);
        // VoicemailManager makes this folder, but resolves its path once per class loader, and Robolectric gives each test its own directory.
        new File(WorldPhone.getInstance().getExternalFilesDir(null), "Voicemails").mkdirs();
        // Success means the list was fetched and stored, but the audio arrives later, which is why
        // the file length is awaited below.
        new GetVoicemail(WorldPhone.getInstance().getActiveAccount(), callback);
        expect(BaseRequest.Status.Success);

        // Finds the local row by the server's voicemail id to get the local _id that
        // AudioFileSource is built from.
        Cursor cursor = WorldPhone.getInstance().getSettingsStore().getDatabase().rawQuery("select _id, frm from vm where vmid = ?", new String[]{voicemail.id});
        assertTrue(cursor.moveToFirst());
        assertEquals("+442071230000", cursor.getString(1));
        int id = cursor.getInt(0);
        // The row id was already read, so the cursor can be closed once the source is built.
        AudioFileSource source = new AudioFileSource(id);
        cursor.close();
        File file = new File(source.getFilePath());
        // The download runs in the background, so the test polls until the file holds all 7 bytes
        // before comparing them.
        Backend.await(() -> file.length() == audio.length);
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));

        // A download started with a callback tells it how it went.
        new FileDownload(source, callback);
        expect(BaseRequest.Status.Success);
        // Appending 'x' to the stored path makes the next download ask for a file the server
        // lacks, so it must report Fail.
        WorldPhone.getInstance().getSettingsStore().getDatabase().execSQL("update vm set pth = pth || 'x' where _id = ?", new Object[]{id});
        new FileDownload(new AudioFileSource(id), callback);
        expect(BaseRequest.Status.Fail);
    }

    @Test
    public void anUploadedGreetingReplacesTheDefaultUntilItIsReset() throws Exception {
        File wav = File.createTempFile("greeting", ".wav");
        Files.write(wav.toPath(), new byte[]{'R', 'I', 'F', 'F', 9, 8, 7});
        new UploadGreeting(wav.getPath(), callback);
        expect(BaseRequest.Status.Success);
        // The server keeps exactly the uploaded bytes as this account's greeting.
        assertArrayEquals(Files.readAllBytes(wav.toPath()), account.greeting);

        new SetDefaultGreeting(callback);
        expect(BaseRequest.Status.Success);
        // Resetting leaves the server with no greeting, so the default one is used.
        assertNull(account.greeting);
        // SetDefaultGreeting also switches to Personal, which signs in again and then reloads the catalogue: let that land here.
        Backend.await(() -> WorldPhone.getInstance().getProductCatalog().products != null && !WorldPhone.getInstance().getProductCatalog().products.isEmpty());
    }

    @Test
    public void voicemailRequestsFailWithoutAGreetingOrAValidToken() throws Exception {
        // Uploading a file that does not exist reports Fail.
        new UploadGreeting(new File("missing.wav").getPath(), callback);
        expect(BaseRequest.Status.Fail);
        // A token the server never issued makes the voicemail list fail.
        WorldPhone.getInstance().getActiveAccount().setToken("not-issued");
        new GetVoicemail(WorldPhone.getInstance().getActiveAccount(), callback);
        expect(BaseRequest.Status.Fail);
    }
}
