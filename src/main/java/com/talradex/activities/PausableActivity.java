/*
 * Lets subclasses supply a QueuedHandler worker that outlives configuration changes by keeping it
 * in a retained, headless StateFragment tagged "State". The fragment pauses the worker when it
 * pauses, attaches it to the current activity and resumes it when it resumes, and detaches it when
 * destroyed. postMessage sends messages through the worker held by that fragment.
 */
package com.talradex.activities;

import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.talradex.helpers.QueuedHandler;

public class PausableActivity extends AppCompatActivity {
    QueuedHandler worker;

    /**
     * Retained and without a view, so it survives activity recreation. Its onCreate reads the
     * worker once from the activity, whose onCreate assigned the field before adding this
     * fragment.
     */
    public static final class StateFragment extends Fragment {

        public QueuedHandler worker = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setRetainInstance(true);

            // Requires the host to be a PausableActivity.
            worker = ((PausableActivity) getActivity()).getWorker();

        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // A retained fragment is destroyed only for good, not on configuration change, so the
            // worker then loses its activity reference.
            if (worker != null) worker.attach(null);
        }

        @Override
        public void onPause() {
            super.onPause();

            if (worker != null) worker.pause();
        }

        @Override
        public void onResume() {
            super.onResume();

            if (worker != null) {
                // Attached to the newest host before resuming, so work resumes against the current
                // activity rather than a destroyed one.
                worker.attach(getActivity());

                worker.resume();
            }
        }
    }

    /**
     * Default of null means no worker and no state fragment, so postMessage does nothing.
     */
    protected QueuedHandler createWorker() {
        return null;
    }

    protected QueuedHandler getWorker() {
        return worker;
    }

    /**
     * Finds the state fragment by tag and sends a message with what and obj set. If the fragment
     * is absent, because there is no worker or its add has not been committed yet, the message is
     * dropped.
     */
    public void postMessage(int what, Object data) {
        StateFragment state = (StateFragment) getSupportFragmentManager().findFragmentByTag("State");
        if (state != null) {
            Handler handler = state.worker;
            handler.sendMessage(handler.obtainMessage(what, data));
        }
    }

    /**
     * The commit is asynchronous, so the fragment cannot be found by tag until the transaction
     * runs.
     */
    void attachStateFragment() {
        StateFragment state = new StateFragment();
        FragmentTransaction txn = getSupportFragmentManager().beginTransaction();

        txn.add(state, "State");
        txn.commit();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses override createWorker. If it returns null, no state fragment is added. A
        // recreated activity keeps the worker of the retained state fragment.
        StateFragment state = (StateFragment) getSupportFragmentManager().findFragmentByTag("State");
        worker = state != null ? state.worker : createWorker();
        if (worker != null && state == null) attachStateFragment();
    }
}
