/*
 * Shows a small incoming-call dialog, over the lock screen if needed, for the first call found in
 * IncomingReceived state, and lets the user answer it, reject it, or open the full incoming-call
 * screen. onCreate picks the call and fills in the caller name and an initial presence status. A
 * background thread then re-reads presence and hands the view update back to the UI thread. When
 * the conditions in autoAnswer hold, the call is answered at once. The dialog listens for call
 * state changes only between onResume and onPause, and it closes itself when its own call ends.
 */
package com.talradex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.talradex.LinphoneManager;
import com.talradex.WorldPhone;
import com.talradex.helpers.ContactLookup;
import com.talradex.helpers.Consts;
import com.talradex.listeners.LinphoneSimpleListener;
import com.talradex.worldphone.R;

import sip.SipUtils;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.mediastream.Log;

public class IncomingCallDialogActivity extends Activity implements LinphoneSimpleListener.LinphoneOnCallStateChangedListener  {
    /**
     * Static handle to the live dialog: set in onCreate and onResume, cleared in onDestroy, and
     * null while no dialog exists.
     */
    private static IncomingCallDialogActivity instance;
    /**
     * Call handled by this dialog, chosen once in onCreate; onCallStateChanged compares against
     * this exact object, not an equal one.
     */
    private LinphoneCall call;

    /**
     * Answers with no user action by simulating a tap on the answer button, so the normal
     * answerCall path runs. It fires only when push is enabled and the caller contact's username
     * equals the active account's username. Any exception, such as a missing active account or
     * remote contact, is printed and the dialog stays open for a manual choice.
     */
    private void autoAnswer() {
        try {
            if (WorldPhone.getInstance().isPushEnabled() && WorldPhone.getInstance().getActiveAccount().getUsername().equals(SipUtils.getUsername(call.getRemoteContact())))
                findViewById(R.id.btn_answer).callOnClick();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static IncomingCallDialogActivity getInstance() {
        return instance;
    }

    private void openIncomingCallScreen(View v) {
        startActivity(new Intent(this, IncomingCallActivity.class));
        finish();
    }

    /**
     * Ends the call and closes the dialog. It also clears the main activity's incoming flag and
     * moves its task to the back, so the app does not stay in front after a reject. Failures in
     * that last part are ignored.
     */
    private void rejectCall(View v) {
        terminateCall();
        finish();
        try {
            if (LinphoneActivity.getInstance() != null) {
                LinphoneActivity.getInstance().setInForeground(false);
                LinphoneActivity.getInstance().clearIncomingFlag();
                LinphoneActivity.getInstance().moveTaskToBack(true);
            }
        } catch (Exception ex) {}
    }

    /**
     * acceptCall already opens the call screen when the main activity exists, so this only closes
     * the dialog and clears the incoming flag.
     */
    private void answerCall(View v) {
        acceptCall();
        finish();
        try {
            if (LinphoneActivity.getInstance() != null)
                LinphoneActivity.getInstance().clearIncomingFlag();
        } catch (Exception ex) {}
    }

    /**
     * Online shows the free-call label, and every other status hides it; the caller text colour
     * follows the status in every case. An app-to-app call then overrides a non-Online status, for
     * example Offline plus app-to-app still shows the label.
     */
    private void updateWpStatus(Consts.ConnectionStatus status) {
        switch (status) {
            case Online:
                ((TextView)findViewById(R.id.tv_wp_status)).setText(this.getString(R.string.free_world_phone_call));
                findViewById(R.id.tv_wp_status).setVisibility(View.VISIBLE);
                break;
            case Offline:
            case Unknown:
            case Unchecked:
                findViewById(R.id.tv_wp_status).setVisibility(View.INVISIBLE);
                break;
        }
        ((TextView)findViewById(R.id.tv_call_details)).setTextColor(WorldPhone.getInstance().getStatusManager().getStatusColor(status));

        if ((status != Consts.ConnectionStatus.Online) && (LinphoneManager.getInstance().getIsApp2AppCall())) {
            ((TextView) findViewById(R.id.tv_wp_status)).setText(this.getString(R.string.free_world_phone_call));
            findViewById(R.id.tv_wp_status).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the worker thread started in onCreate. The status is read there and only the view
     * update is moved to the UI thread, because views may be touched only from that thread.
     */
    private void loadPresenceStatus(final String username) {
        final Consts.ConnectionStatus status = WorldPhone.getInstance().getStatusManager().getStatus(username);
        runOnUiThread(() -> {
            updateWpStatus(status);
        });
    }

    /**
     * Builds the answer parameters from the core defaults. Video is turned on only when the remote
     * side offers video, the manager exists and auto-accept camera is set. Low-bandwidth mode is
     * turned on when the network is not high speed.
     */
    protected void acceptCall() {
        LinphoneCallParams params = LinphoneManager.getLc().createDefaultCallParameters();
        WorldPhone.getInstance().logAnalyticsEvent("", "Making a Call", "call_incoming_established", 0.0);

        // The trunk header is added only for a non-null, non-empty last account id.
        if (WorldPhone.getInstance().getLastAccountId() != null && !WorldPhone.getInstance().getLastAccountId().isEmpty())
            params.addCustomHeader("CORONA-trunk-id",WorldPhone.getInstance().getLastAccountId());

        if (call != null && call.getRemoteParams() != null && call.getRemoteParams().getVideoEnabled() && LinphoneManager.isInstanciated() && LinphoneManager.getInstance().isAutoAcceptCamera()) {
            params.setVideoEnabled(true);
        } else {
            params.setVideoEnabled(false);
        }

        if (!SipUtils.isHighSpeedNetwork(IncomingCallDialogActivity.this)) {
            params.enableLowBandwidth(true);
            Log.d("Low bandwidth enabled in call params");
        }

        if (!LinphoneManager.getInstance().acceptCallWithParams(call, params)) {
            Toast.makeText(this, R.string.couldnt_accept_call, Toast.LENGTH_LONG).show();
        } else {
            // With no main activity, the call stays accepted, but no call screen is opened from
            // here.
            if (!LinphoneActivity.isInstanceCreated())
                return;
            final LinphoneCallParams remoteParams = call.getRemoteParams();
            // Uses the same video test as the parameters above, so a call answered with video
            // opens the video screen.
            if (remoteParams != null && remoteParams.getVideoEnabled() && LinphoneManager.getInstance().isAutoAcceptCamera())
                LinphoneActivity.getInstance().openVideoCall(call);
            else
                LinphoneActivity.getInstance().openAudioCall(call);
        }
    }

    protected void terminateCall() {
        LinphoneManager.getLc().terminateCall(call);
    }

    @Override
    public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
        // Reacts only to the end of this dialog's own call; the listener is removed before
        // finishing so no later events reach a closed dialog.
        if (call == this.call && LinphoneCall.State.CallEnd == state) {
            LinphoneManager.removeListener(this);
            if (LinphoneActivity.getInstance() != null)
                LinphoneActivity.getInstance().clearIncomingFlag();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WorldPhone.getInstance().getDiagnostics().traceStep(Consts.SigninEvent.CallRecieved);
        setContentView(R.layout.dialog_incoming_call);
        // Shows over the keyguard, wakes the screen and keeps it on. NOT_TOUCH_MODAL lets touches
        // outside the dialog window go to the windows behind it.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        findViewById(R.id.lay_call_details).setOnClickListener(v -> openIncomingCallScreen(v));
        findViewById(R.id.btn_reject).setOnClickListener(v -> rejectCall(v));
        findViewById(R.id.btn_answer).setOnClickListener(v -> answerCall(v));
        // Scans only while the core is available; the loop stops at the first call still in
        // IncomingReceived.
        if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
            for (LinphoneCall aCall : SipUtils.getCalls(LinphoneManager.getLc())) {
                if (LinphoneCall.State.IncomingReceived == aCall.getState()) {
                    WorldPhone.getInstance().logAnalyticsEvent("", "Making a Call", "call_incoming", 0.0);
                    call = aCall;
                    break;
                }
            }
        }
        // When no ringing call is found, for example because it ended before the dialog came up,
        // the main activity opens instead of an empty dialog.
        if (call == null) {
            Log.e("Couldn't find incoming call");
            startActivity(new Intent(this, LinphoneActivity.class));
            finish();
            return;
        }

        LinphoneAddress lAddress = call.getRemoteAddress();
        try {
            String remoteUri = SipUtils.getRemoteUri(lAddress);
            String address =  SipUtils.getUsername(remoteUri);
            // An "Anonymous" username from the remote URI falls back to the username of the remote
            // contact.
            if (address.equals("Anonymous")) address = SipUtils.getUsername(call.getRemoteContact());
            if (address.equals("+1000000000")) {
                ((TextView) findViewById(R.id.tv_call_details)).setText(getString(R.string.unknown_incoming_call_name));
            } else {
                // The contact lookup uses the username from the remote URI, not the fallback
                // address above.
                String name = ContactLookup.lookupContact(this, SipUtils.getUsername(remoteUri)).getName();
                ((TextView) findViewById(R.id.tv_call_details)).setText(name);
            }
            final String callerAddress = address;
            // Gives an immediate status for display; the background thread started below replaces
            // it when its own read finishes.
            final Consts.ConnectionStatus status = WorldPhone.getInstance().getStatusManager().queryStatus(callerAddress, false);
            if ((!LinphoneManager.getInstance().getIsApp2AppCall()) && (status != Consts.ConnectionStatus.Online)) {
                findViewById(R.id.tv_wp_status).setVisibility(View.INVISIBLE);
            } else {
                ((TextView) findViewById(R.id.tv_wp_status)).setText(this.getString(R.string.free_world_phone_call));
                findViewById(R.id.tv_wp_status).setVisibility(View.VISIBLE);
            }
            ((TextView)findViewById(R.id.tv_call_details)).setTextColor(WorldPhone.getInstance().getStatusManager().getStatusColor(status));
            new Thread(() -> {loadPresenceStatus(callerAddress);}).start();
        } catch (Exception ex) {}

        // Set only after a call was found; autoAnswer runs last because it needs the call and the
        // wired-up answer button.
        instance = this;
        autoAnswer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back or Home rejects the call and closes the dialog; the key still goes on to the
        // default handling.
        if (LinphoneManager.isInstanciated() && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)) {
            LinphoneManager.getLc().terminateCall(call);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.slide_in_bottom_to_top, R.anim.slide_out_bottom_to_top);
        // Call events are received only while the dialog is in the foreground; onResume registers
        // the listener again.
        LinphoneManager.removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.slide_in_top_to_bottom, R.anim.slide_out_top_to_bottom);
        instance = this;
        LinphoneManager.addListener(this);
    }
}
