/*
 * Builds the incoming-call details screen from the first call found in the IncomingReceived state,
 * and finishes at once when there is none or the call engine is gone. The caller's number comes
 * from the remote contact, and the shown name is the matching address-book entry, else the number.
 * Presence comes from the app's status manager and the price from the account model. Answer and
 * reject both end this screen. It listens for call-state changes only between onResume and
 * onPause, closing when its own call ends.
 */
package com.talradex.activities;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.talradex.LinphoneManager;
import com.talradex.Tariff;
import com.talradex.WorldPhone;
import com.talradex.helpers.Consts;
import com.talradex.helpers.ContactLookup;
import com.talradex.listeners.LinphoneSimpleListener;
import com.talradex.worldphone.R;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCoreException;

import sip.SipUtils;

/**
 * The details of the ringing call, opened from the incoming-call dialog: the caller's name and
 * number, whether the caller is a WorldPhone user and what a call to that number costs. The call
 * can be answered or rejected here; the screen closes when the call ends.
 */
public class IncomingCallActivity extends AppCompatActivity implements LinphoneSimpleListener.LinphoneOnCallStateChangedListener {
	private LinphoneCall call;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incoming_call);
		if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
			for (LinphoneCall aCall : SipUtils.getCalls(LinphoneManager.getLc())) {
				if (aCall.getState() == LinphoneCall.State.IncomingReceived) {
					call = aCall;
					break;
				}
			}
		}
		// Also null when the engine was destroyed, since the search loop is then skipped.
		if (call == null) {
			finish();
			return;
		}
		String number = SipUtils.getUsername(call.getRemoteContact());
		String name = ContactLookup.lookupContactName(this, number);
		((TextView) findViewById(R.id.incoming_name)).setText(name != null && !name.isEmpty() ? name : number);
		((TextView) findViewById(R.id.incoming_address)).setText(number);
		Consts.ConnectionStatus status = WorldPhone.getInstance().getStatusManager().queryStatus(number, false);
		TextView statusView = findViewById(R.id.incoming_status);
		statusView.setText(WorldPhone.getInstance().getStatusManager().getStatusLabel(status));
		statusView.setTextColor(WorldPhone.getInstance().getStatusManager().getStatusColor(status));
		// When no tariff matches the number, the cost line stays empty rather than hidden.
		Tariff tariff = WorldPhone.getInstance().getAccountModel().lookupTariff(number);
		((TextView) findViewById(R.id.incoming_cost)).setText(tariff != null ? tariff.getCostDisplay() : "");

		findViewById(R.id.incoming_answer).setOnClickListener(v -> answer());
		findViewById(R.id.incoming_reject).setOnClickListener(v -> {
			LinphoneManager.getLc().terminateCall(call);
			finish();
		});
	}

	private void answer() {
		try {
			// LinphoneService opens the in-call screen for the answered call.
			LinphoneManager.getInstance().acceptCallIfIncomingPending();
		} catch (LinphoneCoreException e) {
			Toast.makeText(this, R.string.couldnt_accept_call, Toast.LENGTH_LONG).show();
		}
		// finish runs whether or not accepting succeeded; on failure the toast is shown first.
		finish();
	}

	@Override
	public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
		// Compares by identity with the call picked in onCreate, so the end of any other call
		// leaves the screen open.
		if (call == this.call && state == LinphoneCall.State.CallEnd) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LinphoneManager.addListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		LinphoneManager.removeListener(this);
	}
}
