/*
 * Hosts the voicemail greeting fragment in R.id.container, using the same pattern as
 * VoiceMailActivity: look up the fragment by container id and add a new retained one only when
 * none is attached.
 */
package com.talradex.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.talradex.worldphone.R;

import account.VoicemailGreetingFragment;

public class VoiceMailSettingsActivity extends AppCompatActivity {

    VoicemailGreetingFragment settingsFragment = null;

    protected final void addFragment(Fragment fragment, int containerViewId,
                                     boolean retainInstance) {
        fragment.setRetainInstance(retainInstance);
        getSupportFragmentManager().beginTransaction().add(containerViewId, fragment).commit();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_voice_mail_settings);

        settingsFragment = (VoicemailGreetingFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        // Skipped after recreation, when the retained fragment is still attached, so no duplicate
        // is added.
        if( settingsFragment == null ){
            settingsFragment = VoicemailGreetingFragment.newInstance();
            addFragment(settingsFragment, R.id.container, true);
        }

    }
}
