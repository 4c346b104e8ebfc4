/*
 * Lets the user pick a ringtone from a fixed list of raw resources, switch vibration on or off and
 * set the ring-stream volume, and previews each change. The radio buttons are listed in the same
 * order as RINGTONE_RAW_IDS, so a button's list position is its ringtone index. onCreate restores
 * the saved ringtone name and vibration flag and then attaches listeners. Picking a ringtone,
 * releasing the slider and pressing a volume key all replay the sound through playPreview, which
 * owns the single MediaPlayer. onPause stops playback and writes the choices back to
 * AppPreferences.
 */
package com.talradex.activities;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.talradex.WorldPhone;
import com.talradex.helpers.AppPreferences;
import com.talradex.worldphone.R;

import java.io.IOException;
import java.util.ArrayList;

import org.linphone.mediastream.Log;

public class SoundsActivity extends AppCompatActivity {

    /**
     * The order must match radioButtons in onCreate. The last entry's row is hidden unless the
     * e2001 preference is true.
     */
    private static final int[] RINGTONE_RAW_IDS = {R.raw.r1, R.raw.r2, R.raw.r3, R.raw.r4, R.raw.r5, R.raw.r6, R.raw.r7, R.raw.r8,  R.raw.int2001};

    private CheckBox vibrateCheckBox;
    private SeekBar volumeSlider;
    private ArrayList<RadioButton> radioButtons;

    /**
     * At most one player exists at a time, because stopPreview releases it and clears this field
     * before a new one is made.
     */
    private MediaPlayer previewPlayer;
    private Vibrator vibrator;
    /**
     * True from prepareAsync until onPrepared starts playback.
     */
    private boolean previewLoading;

    private int selectedResId;
    private int selectedIndex;

    /**
     * Maps a list position to a resource id, and any position past the table gives -1, which
     * playPreview treats as nothing to play. Example: position 8 gives int2001, and position 9
     * gives -1.
     */
    private int getRawResourceId(int index) {
        if (index < RINGTONE_RAW_IDS.length) {
            return RINGTONE_RAW_IDS[index];
        }
        return -1;
    }

    private void stopPreview() {
        if (previewPlayer != null) {
            if (previewPlayer.isPlaying()) {
                previewPlayer.stop();
            }
            previewPlayer.release();
            previewPlayer = null;
        }
    }

    /**
     * Discards any earlier player first, so two previews never overlap.
     */
    private void playPreview() {
        if (selectedResId == -1) {
            return;
        }

        stopPreview();
        previewPlayer = new MediaPlayer();
        // Plays on STREAM_RING, the same stream the slider and volume keys change, so the preview
        // is heard at the level being set.
        previewPlayer.setAudioStreamType(AudioManager.STREAM_RING);
        previewPlayer.setVolume(1f, 1f);
        previewPlayer.setLooping(false);

        try {
            AssetFileDescriptor fd = getResources().openRawResourceFd(selectedResId);
            if (fd == null) {
                return;
            }
            // A raw resource sits inside the APK, so the player reads it by descriptor, start
            // offset and length. The descriptor is closed once setDataSource has been given it.
            previewPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
        } catch (IOException e) {
            Log.e(e, "Cannot preview ringtone");
        }

        previewPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                previewLoading = false;
                mp.start();
            }
        });

        // Preparing asynchronously keeps the UI thread free, and playback starts in onPrepared.
        previewLoading = true;
        previewPlayer.prepareAsync();
        // The vibrate listener looks the vibrator service up again the next time it runs.
        vibrator = null;
    }

    private void onRingtoneSelected(RadioButton radioButton) {
        // Only one ringtone may be checked, so every other button is unchecked by hand. Their
        // listeners then fire with false and do nothing.
        for (RadioButton rb : radioButtons) {
            if (rb != radioButton) {
                rb.setChecked(false);
            }
        }

        // The button's list position doubles as its ringtone index because both lists share one
        // order.
        int pos = radioButtons.indexOf(radioButton);
        int resId = getRawResourceId(pos);
        setSelectedRingtone(resId, true);
    }

    private void saveSoundSettings() {
        AppPreferences prefs = AppPreferences.getInstance(this);
        // selectedIndex is only set in onCreate and is never -1 after it, so a ringtone is saved
        // on every pause. The name comes from selectedResId, which follows the latest pick, and
        // onCreate turns it back into an id with getIdentifier.
        if (selectedIndex != -1) {
            String resName = getResources().getResourceName(selectedResId);
            prefs.setRingtone(resName);
        }
        prefs.setVibration(vibrateCheckBox.isChecked());
    }

    private void setSelectedRingtone(int resId, boolean play) {
        this.selectedResId = resId;
        if (play) {
            playPreview();
        }
    }

    /**
     * A click anywhere on a row flips its button, which then fires that button's own change
     * listener.
     */
    private void bindToggle(View toggle, final CompoundButton compound) {
        toggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              compound.toggle();
            }
        });
    }

    /**
     * Gives the ring volume as a fraction from 0 to 1, for example level 5 of a maximum of 7 gives
     * about 0.71.
     */
    public float getSystemVolume() {
        final Context mContext = getApplicationContext();
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        float currentVolume = (float)audioManager.getStreamVolume(AudioManager.STREAM_RING);
        float maxVolume = (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        return currentVolume / maxVolume;
    }

    /**
     * Values outside 0 to 1 are ignored. A fraction becomes a whole step by rounding, for example
     * 3/7 of a 15-step stream is 6.43, which rounds to 6.
     */
    public void setSystemVolume(float volume) {
        if ((volume >= 0) && (volume <= 1.0)) {
            try {
                final Context mContext = getApplicationContext();
                AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
                float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                audioManager.setStreamVolume(AudioManager.STREAM_RING, Math.round(volume * maxVolume), 0);
                }
            catch(SecurityException secExc) {
                //In Do Not Disturb mode a SecurityException is thrown and the volume can't be set.
                Snackbar.make(findViewById(R.id.container), getString(R.string.do_not_disturb_mode_on), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The system changes the volume first, so the slider then reads the new level. No key
        // action is checked, so this runs for both the press and the release of a volume key.
        boolean handled = super.dispatchKeyEvent(event);
        if ( (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) || (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) ) {
            // The slider has 7 steps, so a fraction of 0.71 times 7 rounds to position 5.
            volumeSlider.setProgress(Math.round(getSystemVolume() * 7));
            playPreview();
        }
        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sounds_activity);

        final RadioButton radio1 = findViewById(R.id.r1_radio);
        final RadioButton radio2 = findViewById(R.id.r2_radio);
        final RadioButton radio3 = findViewById(R.id.r3_radio);
        final RadioButton radio4 = findViewById(R.id.r4_radio);
        final RadioButton radio5 = findViewById(R.id.r5_radio);
        final RadioButton radio6 = findViewById(R.id.r6_radio);
        final RadioButton radio7 = findViewById(R.id.r7_radio);
        final RadioButton radio8 = findViewById(R.id.r8_radio);
        final RadioButton radio2001 = findViewById(R.id.r2001_radio);

        radioButtons = new ArrayList<RadioButton>();
        radioButtons.add(radio1);
        radioButtons.add(radio2);
        radioButtons.add(radio3);
        radioButtons.add(radio4);
        radioButtons.add(radio5);
        radioButtons.add(radio6);
        radioButtons.add(radio7);
        radioButtons.add(radio8);
        radioButtons.add(radio2001);

        bindToggle(findViewById(R.id.r1), radio1);
        bindToggle(findViewById(R.id.r2), radio2);
        bindToggle(findViewById(R.id.r3), radio3);
        bindToggle(findViewById(R.id.r4), radio4);
        bindToggle(findViewById(R.id.r5), radio5);
        bindToggle(findViewById(R.id.r6), radio6);
        bindToggle(findViewById(R.id.r7), radio7);
        bindToggle(findViewById(R.id.r8), radio8);
        bindToggle(findViewById(R.id.r2001), radio2001);

        // Only the row is hidden and its button stays in radioButtons, so list positions still
        // line up with the table.
        Boolean e2001 = WorldPhone.getInstance().getPreferences().getBoolean2("e2001",false);
        if (!e2001)
        {
            findViewById(R.id.r2001).setVisibility(View.GONE);

        }

        vibrateCheckBox = findViewById(R.id.sounds_vibrate_checkbox);
        bindToggle(findViewById(R.id.sounds_vibrate), vibrateCheckBox);

        // Restore state
        AppPreferences appPrefs = AppPreferences.getInstance(this);
        String ringtoneName = appPrefs.getRingtone();
        // getIdentifier gives 0 when the name matches no raw resource, which matches no table
        // entry, so the first ringtone is chosen.
        int resId = getResources().getIdentifier(ringtoneName, "raw", getPackageName());
        selectedIndex = -1;
        for (int i = 0; i < RINGTONE_RAW_IDS.length; ++i) {
            if (RINGTONE_RAW_IDS[i] == resId) {
                selectedIndex = i;
                break;
            }
        }
        if (selectedIndex == -1) {
            selectedIndex = 0;
        }
        radioButtons.get(selectedIndex).setChecked(true);
        // Passing false keeps the screen from playing a preview as it opens.
        setSelectedRingtone(getRawResourceId(selectedIndex), false);

        boolean isVibration = appPrefs.isVibration();
        vibrateCheckBox.setChecked(isVibration);

        volumeSlider = findViewById(R.id.volume_slider);
        volumeSlider.setMax(7);
        volumeSlider.setProgress(Math.round(getSystemVolume() * 7));

        // Listeners are attached only after the restored state is set, so the setChecked calls
        // above trigger nothing.
        for (RadioButton rb : radioButtons) {
            rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        onRingtoneSelected((RadioButton)buttonView);
                    }
                }
            });
        }

        vibrateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (vibrator == null) {
                        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                    }

                    // Gives a one-second buzz as a sample and stops any ringtone preview.
                    // Unchecking the box does nothing at once.
                    vibrator.vibrate(1000);
                    stopPreview();
                }
            }
        });

        volumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Applied only when the finger lifts, so the volume and the preview change once
                // per drag. Example: position 4 gives 4/7, about 0.571, which becomes step 4 on a
                // 7-step stream.
                int volume = seekBar.getProgress();
                setSystemVolume(volume / (float)7);
                playPreview();
            }
        });
    }

    @Override
    protected void onPause() {
        // Releasing the player keeps a preview from playing in the background. Saving on every
        // pause keeps the choices however the screen is left.
        stopPreview();
        saveSoundSettings();
        super.onPause();
    }
}
