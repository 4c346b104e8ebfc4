/*
 * Hosts the voicemail fragment in R.id.container and offers a settings menu item that opens
 * VoiceMailSettingsActivity. onCreate reuses the fragment the manager already holds and creates
 * one only when none is attached.
 */
package com.talradex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.talradex.worldphone.R;

import account.VoiceMailFragment;

public class VoiceMailActivity extends AppCompatActivity {

    VoiceMailFragment voiceMailFragment = null;

    protected final void addFragment(Fragment fragment, int containerViewId,
                                     boolean retainInstance) {
        // A retained fragment survives configuration changes, so on recreation findFragmentById
        // finds the same instance again.
        fragment.setRetainInstance(retainInstance);
        getSupportFragmentManager().beginTransaction().add(containerViewId, fragment).commit();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_voice_mail);

        voiceMailFragment = (VoiceMailFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        // Adding a fragment only when none is found keeps a recreated activity from stacking a
        // second copy.
        if (voiceMailFragment == null )
        {
            voiceMailFragment = VoiceMailFragment.newInstance();
            addFragment(voiceMailFragment, R.id.container, true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_voicemail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.settings) {
            Intent localIntent = new Intent(this, VoiceMailSettingsActivity.class);
            startActivity(localIntent);
            // Returning true marks the item as handled, and any other item goes to the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
