/*
 * Shows the current call on one screen and keeps it in step with the call engine. onResume
 * registers it as a call-state listener, then either finishes at once when no call is left or
 * draws the current call. onPause unregisters it, so state changes reach it only while it is in
 * front. A static instance and the showing flag let other code ask whether the screen exists and
 * is visible.
 */
package com.talradex.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talradex.LinphoneManager;
import com.talradex.fragments.StatusFragment;
import com.talradex.listeners.LinphoneSimpleListener;
import com.talradex.services.LinphoneService;
import com.talradex.worldphone.R;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

import sip.SipUtils;

/**
 * The screen of a call in progress: who is on the line, the call's state, a keypad whose keys
 * send DTMF, and hang-up. It closes when no call is left.
 */
public class InCallActivity extends AppCompatActivity implements LinphoneSimpleListener.LinphoneOnCallStateChangedListener {
	private static InCallActivity instance;
	private boolean showing;
	private StatusFragment statusFragment;
	private View dialpad;
	private TextView nameView;
	private TextView stateView;

	/** True while the screen is in front. */
	public static boolean isShowing() {
		return instance != null && instance.showing;
	}

	public static InCallActivity getInstance() {
		return instance;
	}

	public void setStatusFragment(StatusFragment statusFragment) {
		this.statusFragment = statusFragment;
	}

	public void dismissDialpad() {
		dialpad.setVisibility(View.GONE);
	}

	/** True when no call is left for this screen to show. */
	public boolean isIdle() {
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		return lc == null || lc.getCurrentCall() == null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incall);
		instance = this;
		dialpad = findViewById(R.id.incall_dialpad);
		nameView = findViewById(R.id.incall_name);
		stateView = findViewById(R.id.incall_state);
		findViewById(R.id.incall_keypad).setOnClickListener(v -> dialpad.setVisibility(dialpad.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
		findViewById(R.id.incall_hang_up).setOnClickListener(v -> LinphoneManager.getInstance().terminateCall());
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.incall_status_container, new StatusFragment()).commitNow();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		showing = true;
		LinphoneManager.addListener(this);
		if (isIdle()) {
			finish();
			return;
		}
		LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
		showCall(call, call.getState());
		if (statusFragment != null && LinphoneService.isReady()) {
			statusFragment.onRegistrationChanged(LinphoneService.getInstance().getRegistrationState());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		showing = false;
		LinphoneManager.removeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A newer instance may already have taken the static field when an old one is destroyed;
		// clearing it only for itself keeps the newer one reachable.
		if (instance == this) {
			instance = null;
		}
	}

	@Override
	public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
		// CallEnd closes the screen only when no current call is left. Otherwise, and for every
		// other state, only events for the current call redraw, so a second call's changes don't
		// overwrite what is shown.
		if (state == LinphoneCall.State.CallEnd && isIdle()) {
			finish();
		} else if (call == LinphoneManager.getLc().getCurrentCall()) {
			showCall(call, state);
		}
	}

	private void showCall(LinphoneCall call, LinphoneCall.State state) {
		LinphoneAddress remote = call.getRemoteAddress();
		// Falls back to the number taken from the address when the remote party sent no display
		// name.
		nameView.setText(remote.getDisplayName() != null ? remote.getDisplayName() : SipUtils.getNumber(remote));
		// Maps engine states to three labels: the two outgoing states read as calling, Connected
		// and StreamsRunning as connected, and every other state as ended.
		switch (state) {
			case OutgoingInit:
			case OutgoingProgress:
				stateView.setText(R.string.call_state_calling);
				break;
			case Connected:
			case StreamsRunning:
				stateView.setText(R.string.call_state_connected);
				break;
			default:
				stateView.setText(R.string.call_state_ended);
				break;
		}
	}
}
