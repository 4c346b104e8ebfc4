/*
 * Gives the purchase screens a shared way to swap fragments into a container, plus a worker that
 * turns local number-search results into the lease page. processMessage casts the worker's
 * activity to BillingBaseActivity, so only subclasses can host it. Message 1 opens LeaseFragment
 * at country level for the Country in message.obj, message 2 opens a fresh LeaseFragment, and any
 * other code does nothing.
 */
package com.talradex.activities;

import android.os.Message;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.talradex.helpers.QueuedHandler;
import com.talradex.worldphone.R;

import account.LeaseFragment;

import app.telephony.Country;

/**
 * Base of the screens that buy numbers and credit. Fragments are swapped into a container, and the
 * worker receives the local search results: message 1 carries the matching Country, message 2
 * means no match or a failed search.
 */
public class BillingBaseActivity extends PausableActivity {

    public void replaceFragment(Fragment fragment, int containerId, boolean addToBackStack) {
        FragmentTransaction txn = getSupportFragmentManager().beginTransaction();

        txn.replace(containerId, fragment);

        // Only with addToBackStack does Back undo the swap; the null name means the entry can't be
        // popped by name.
        if (addToBackStack) {
            txn.addToBackStack(null);
        }

        txn.commit();
    }

    @Override
    protected QueuedHandler createWorker() {
        return new QueuedHandler() {
            @Override
            protected void processMessage(Message message) {
                // The worker outlives recreation, so the fragment goes to the activity attached
                // last.
                BillingBaseActivity host = (BillingBaseActivity) activity;

                if (message.what == 1) {
                    // The nearby search opens the stored country with its areas nearest first.
                    host.replaceFragment(new LeaseFragment(LeaseFragment.Level.COUNTRY, (Country) message.obj, null, true),
                            R.id.container, false);
                } else if (message.what == 2) {
                    host.replaceFragment(new LeaseFragment(), R.id.container, false);
                }
            }
        };
    }
}
