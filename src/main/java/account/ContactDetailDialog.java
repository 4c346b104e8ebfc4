/*
 * Shows one voicemail's sender and time and plays its local recording with MediaPlayer, moving a
 * progress bar from a main-thread Handler. The play button switches between startPlaying and
 * stopPlaying. stopPlaying is the shared teardown, used when playback completes, before a new
 * start and on dismiss, so the player and the progress callback are dropped together. The
 * voicemail object is handed over in newInstance, and only its id is kept in the arguments so a
 * recreated dialog can rebuild it.
 */
package account;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.voicemail.AudioFileSource;

import com.talradex.helpers.ContactLookup;
import com.talradex.worldphone.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

/**
 * One voicemail: who left it (the contact name when the number is in the address book), when, and
 * a player for its downloaded recording with a progress bar. Closing it tells the listener, which
 * reloads its list.
 */
public class ContactDetailDialog extends DialogFragment {

    public interface WaveformListener {
        void onRefresh();
    }

    /**
     * Listener and voicemail are set only in newInstance and are not kept in the arguments, so
     * after recreation listener is null and no refresh is sent.
     */
    private WaveformListener listener;
    private AudioFileSource voicemail;
    private MediaPlayer player;
    private Button playButton;
    private ProgressBar progress;
    /**
     * Bound to the main looper so the progress updates touch the views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static ContactDetailDialog newInstance(WaveformListener listener, AudioFileSource voicemail) {
        ContactDetailDialog dialog = new ContactDetailDialog();
        Bundle args = new Bundle();
        args.putInt("voicemailId", voicemail.getId());
        dialog.setArguments(args);
        dialog.listener = listener;
        dialog.voicemail = voicemail;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation this field is empty, so the voicemail is rebuilt from the stored id.
        if (voicemail == null) {
            voicemail = new AudioFileSource(getArguments().getInt("voicemailId"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_voicemail, container, false);

        // An empty lookup result means no contact matched, and the raw number is shown instead.
        String name = ContactLookup.lookupContactName(getActivity(), voicemail.getFrom());
        ((TextView) view.findViewById(R.id.tv_voicemail_from)).setText(name.isEmpty() ? voicemail.getFrom() : name);
        ((TextView) view.findViewById(R.id.tv_voicemail_date)).setText(new SimpleDateFormat("dd MMM yy HH:mm:ss").format(voicemail.getReceivedDate()));

        progress = (ProgressBar) view.findViewById(R.id.pb_voicemail);
        playButton = (Button) view.findViewById(R.id.btn_voicemail_play);
        // Decides from the player's own state, so a recording that finished, and whose player the
        // completion listener released, starts again on the next tap.
        playButton.setOnClickListener(v -> {
            if (player != null && player.isPlaying()) {
                stopPlaying();
            } else {
                startPlaying();
            }
        });
        view.findViewById(R.id.btn_voicemail_close).setOnClickListener(v -> dismiss());
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.voice_mail_title);
        return dialog;
    }

    /**
     * Plays the downloaded recording from the start. Without a downloaded file it says so.
     */
    private void startPlaying() {
        // Releases any earlier player and cancels its progress callback, so at most one player
        // exists.
        stopPlaying();
        File recording = new File(voicemail.getFilePath());
        if (!recording.exists()) {
            Toast.makeText(getActivity(), R.string.voice_mail_no_audio, Toast.LENGTH_SHORT).show();
            return;
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(recording.getAbsolutePath());
            // prepare() blocks until the local file is ready, so the duration is known on the
            // lines below.
            player.prepare();
        } catch (IOException e) {
            // A player that failed to prepare is released and cleared, so the toggle and
            // stopPlaying find no player.
            player.release();
            player = null;
            Toast.makeText(getActivity(), R.string.voice_mail_no_audio, Toast.LENGTH_SHORT).show();
            return;
        }
        player.setOnCompletionListener(mp -> stopPlaying());
        // The floor of 1 keeps the bar's maximum positive when getDuration reports 0 or -1 for an
        // unknown length.
        progress.setMax(Math.max(1, player.getDuration()));
        player.start();
        playButton.setText(R.string.voice_mail_stop);
        // Starts the polling loop; it stops by itself once player is null.
        handler.post(progressUpdater);
    }

    private void stopPlaying() {
        handler.removeCallbacks(progressUpdater);
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
        if (playButton != null) {
            playButton.setText(R.string.voice_mail_play);
        }
    }

    /**
     * Reschedules itself every 200 ms while a player exists; for example, at 1.4 s into a 3 s
     * recording the bar shows 1400 of 3000.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                progress.setProgress(player.getCurrentPosition());
                handler.postDelayed(this, 200);
            }
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Playback stops before the dialog goes away, and then the listener is asked to refresh.
        stopPlaying();
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onRefresh();
        }
    }
}
