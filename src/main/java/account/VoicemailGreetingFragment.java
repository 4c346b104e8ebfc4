/*
 * Manages a single greeting.wav in the app's files directory. Recording overwrites it, picking an
 * audio file copies the chosen content over it, and upload sends whatever file is there. Recording
 * runs on a background thread that buffers raw 16-bit PCM in memory while the volatile recording
 * flag is true. stopRecording clears the flag and joins the thread, which then wraps the samples
 * in a WAV header. Server replies for upload and for the default greeting pass through showResult,
 * which does nothing once the fragment is detached.
 */
package account;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import api.BaseRequest;
import api.SetDefaultGreeting;
import api.UploadGreeting;

import com.talradex.worldphone.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;


/**
 * The voicemail greeting: record one (8 kHz mono WAV) or pick an audio file, upload it as the
 * greeting, or go back to the default greeting.
 */
public class VoicemailGreetingFragment extends Fragment {

    /**
     * Request code matched in onActivityResult.
     */
    private static final int PICK_GREETING = 1;
    /**
     * Mono 16-bit at this rate, so one second of audio is 16000 bytes.
     */
    private static final int SAMPLE_RATE = 8000;

    private TextView status;
    private Button recordButton;
    /**
     * Volatile because the UI thread clears it while the recorder thread reads it in its loop.
     */
    private volatile boolean recording = false;
    private Thread recorder;

    public static VoicemailGreetingFragment newInstance() {
        return new VoicemailGreetingFragment();
    }

    private File getGreetingFile() {
        // Recording, picking and upload all use this one file, so a pick and a recording replace
        // each other.
        return new File(getContext().getFilesDir(), "greeting.wav");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voicemail_greeting, container, false);
        status = (TextView) view.findViewById(R.id.tv_greeting_status);
        // A greeting kept from earlier shows as ready.
        if (getGreetingFile().exists()) {
            status.setText(R.string.greeting_ready);
        }
        recordButton = (Button) view.findViewById(R.id.btn_greeting_record);
        recordButton.setOnClickListener(v -> {
            if (recording) {
                stopRecording();
            } else {
                startRecording();
            }
        });
        view.findViewById(R.id.btn_greeting_pick).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("audio/*");
            startActivityForResult(intent, PICK_GREETING);
        });
        view.findViewById(R.id.btn_greeting_upload).setOnClickListener(v -> upload());
        // The default greeting needs no local file.
        view.findViewById(R.id.btn_greeting_default).setOnClickListener(v ->
                new SetDefaultGreeting((result, response) -> showResult(result, R.string.greeting_default_set, R.string.greeting_default_failed)));
        return view;
    }

    private void upload() {
        // Nothing is sent when there is no local file.
        if (!getGreetingFile().exists()) {
            status.setText(R.string.greeting_none);
            return;
        }
        new UploadGreeting(getGreetingFile().getAbsolutePath(), (result, response) -> showResult(result, R.string.greeting_uploaded, R.string.greeting_upload_failed));
    }

    private void showResult(BaseRequest.Status result, int successText, int failText) {
        // Replies can arrive after the fragment is detached; the views and getActivity are not
        // used then.
        if (!isAdded()) {
            return;
        }
        int text = result == BaseRequest.Status.Success ? successText : failText;
        status.setText(text);
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results for other requests are ignored.
        if (requestCode != PICK_GREETING || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // Both streams close on their own; the picked bytes are copied unchanged, whatever their
        // audio format.
        try (InputStream in = getContext().getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(getGreetingFile())) {
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            status.setText(R.string.greeting_ready);
        } catch (IOException | NullPointerException e) {
            // A copy failure, or a null stream from the resolver, reports that there is no
            // greeting.
            status.setText(R.string.greeting_none);
        }
    }

    /**
     * Records from the microphone on a worker thread until stopRecording, then writes the WAV file.
     */
    private void startRecording() {
        // The 2048-byte floor also covers getMinBufferSize returning a negative error code,
        // because max then picks 2048.
        final int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 2048);
        final AudioRecord audioRecord;
        // startRecording throws IllegalStateException when the recorder did not initialise, and
        // the screen stays idle.
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audioRecord.startRecording();
        } catch (RuntimeException e) {
            status.setText(R.string.greeting_none);
            return;
        }
        // Set only once the microphone has started, so the toggle and onPause see recording only
        // while a thread exists.
        recording = true;
        recordButton.setText(R.string.greeting_stop);
        status.setText(R.string.greeting_recording);
        final File file = getGreetingFile();
        recorder = new Thread(() -> {
            // The whole recording stays in memory until stop; one minute is 960000 bytes.
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            byte[] buffer = new byte[bufferSize];
            while (recording) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read > 0) {
                    pcm.write(buffer, 0, read);
                }
            }
            // The recorder thread owns audioRecord and releases it itself after the loop ends.
            audioRecord.stop();
            audioRecord.release();
            writeWav(file, pcm.toByteArray());
        });
        recorder.start();
    }

    private void stopRecording() {
        // Clearing the flag ends the loop after the current read; join waits for the WAV file to
        // be written so the status below sees it.
        recording = false;
        try {
            recorder.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of losing it.
            Thread.currentThread().interrupt();
        }
        recordButton.setText(R.string.greeting_record);
        status.setText(getGreetingFile().exists() ? R.string.greeting_ready : R.string.greeting_none);
    }

    /**
     * Writes a 44-byte header: the RIFF size is 36 plus the data length, then a 16-byte fmt chunk
     * with format 1 (PCM), 1 channel, the sample rate, a byte rate of 16000 (8000 × 2), a block
     * align of 2 and 16 bits, then the data chunk. For example, 16000 PCM bytes give a RIFF size
     * of 16036 and a 16044-byte file.
     */
    private static void writeWav(File file, byte[] pcm) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{'R', 'I', 'F', 'F'});
            writeInt(out, 36 + pcm.length);
            out.write(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
            writeInt(out, 16);
            writeShort(out, 1);
            writeShort(out, 1);
            writeInt(out, SAMPLE_RATE);
            writeInt(out, SAMPLE_RATE * 2);
            writeShort(out, 2);
            writeShort(out, 16);
            out.write(new byte[]{'d', 'a', 't', 'a'});
            writeInt(out, pcm.length);
            out.write(pcm);
        } catch (IOException e) {
            // A failed write removes the partial file.
            file.delete();
        }
    }

    /**
     * Little-endian, as WAV requires: 16000 (0x3E80) is written as 0x80 0x3E 0x00 0x00.
     */
    private static void writeInt(OutputStream out, int value) throws IOException {
        out.write(new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
    }

    /**
     * Low byte first: writeShort(out, 16) writes 0x10 0x00.
     */
    private static void writeShort(OutputStream out, int value) throws IOException {
        out.write(new byte[]{(byte) value, (byte) (value >> 8)});
    }

    @Override
    public void onPause() {
        // Ends a running recording when leaving, so the thread and the microphone are released.
        if (recording) {
            stopRecording();
        }
        super.onPause();
    }
}
