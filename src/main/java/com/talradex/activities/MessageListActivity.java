/*
 * Hosts a MessageListFragment in the container, adding a new one only when the fragment manager
 * has none there, so after recreation the restored or retained fragment is reused.
 */
package com.talradex.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.talradex.worldphone.R;

import account.MessageListFragment;

public class MessageListActivity extends AppCompatActivity {

	MessageListFragment fragment = null;

    /**
     * Adds rather than replaces, and commits asynchronously; retain keeps the fragment instance
     * across configuration changes.
     */
    protected final void attachFragment(Fragment fragment, int containerId, boolean retain) {

        fragment.setRetainInstance(retain);

        getSupportFragmentManager().beginTransaction().add(containerId, fragment).commit();

    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_message_list);

		fragment = (MessageListFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		if (fragment == null) {
			fragment = MessageListFragment.newInstance();
            attachFragment(fragment, R.id.container, true);
        }
	}

}
