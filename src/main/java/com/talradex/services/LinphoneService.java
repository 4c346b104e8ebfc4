/*
 * An Android started service that owns the SIP core's lifetime. onCreate starts LinphoneManager
 * and registers this service as its listener before publishing the static instance, and onDestroy
 * undoes these steps in reverse. Call-state callbacks drive ringing and either tell the running
 * main activity or launch a separate activity in a new task. Registration callbacks go to the main
 * activity on its UI thread. Other code reaches the service through isReady and getInstance.
 */
package com.talradex.services;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.talradex.LinphoneManager;
import com.talradex.activities.InCallActivity;
import com.talradex.activities.IncomingCallDialogActivity;
import com.talradex.activities.LinphoneActivity;
import com.talradex.listeners.LinphoneSimpleListener;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

import sip.SipUtils;

/**
 * Keeps the SIP core running while the app lives: it creates LinphoneManager, which loads the
 * active account and registers. It brings up the incoming-call dialog for a ringing call (and rings)
 * and the in-call screen for a call placed or answered, and passes registration changes to the main screen.
 */
public class LinphoneService extends Service implements LinphoneSimpleListener.LinphoneOnCallStateChangedListener,
		LinphoneSimpleListener.LinphoneOnRegistrationStateChangedListener {
	private static LinphoneService instance;
	private Class<? extends Activity> activityToLaunch = LinphoneActivity.class;

	public static boolean isReady() {
		return instance != null;
	}

	/** Throws while the service is not running. */
	public static LinphoneService getInstance() {
		if (instance == null) {
			throw new RuntimeException("LinphoneService not instantiated yet");
		}
		return instance;
	}

	/** The main screen of the app, as the launcher names it. */
	public void setActivityToLaunch(Class<? extends Activity> activity) {
		activityToLaunch = activity;
	}

	/** The state of the active account's registration. */
	public LinphoneCore.RegistrationState getRegistrationState() {
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		// With no core, or no default account, nothing is registered, and that is reported as
		// RegistrationNone rather than null.
		if (lc == null || lc.getDefaultProxyConfig() == null) {
			return LinphoneCore.RegistrationState.RegistrationNone;
		}
		return lc.getDefaultProxyConfig().getState();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LinphoneManager.createAndStart(getApplicationContext());
		LinphoneManager.addListener(this);
		// The instance is published last, so isReady never turns true before
		// LinphoneManager.createAndStart has returned and the listener is in place.
		instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks Android to recreate the service after the system kills it. That reruns
		// onCreate and restarts the core.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		LinphoneManager.removeListener(this);
		LinphoneManager.destroy();
		// The listener is removed first and the instance cleared last, which reverses the order of
		// onCreate.
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service runs only when it is started.
		return null;
	}

	@Override
	public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
		// The app rings with the chosen ringtone while a call rings, and stops when none rings any
		// more; the main screen may then show the next incoming call.
		boolean ringing = false;
		// Ringing is decided over all calls, not just the one that changed. If one call is still
		// ringing while another ends, ringing continues.
		for (LinphoneCall aCall : SipUtils.getCalls(LinphoneManager.getLc())) {
			ringing |= aCall.getState() == LinphoneCall.State.IncomingReceived;
		}
		if (ringing) {
			LinphoneManager.getInstance().startRinging();
		} else {
			LinphoneManager.getInstance().stopRinging();
			if (LinphoneActivity.isInstanceCreated()) LinphoneActivity.getInstance().clearIncomingFlag();
		}

		if (state == LinphoneCall.State.IncomingReceived) {
			if (LinphoneActivity.isInstanceCreated()) {
				LinphoneActivity.getInstance().showIncomingCall();
			} else {
				// A service has no task of its own, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				startActivity(new Intent(this, IncomingCallDialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		} else if (state == LinphoneCall.State.OutgoingInit
				|| (state == LinphoneCall.State.Connected && call.getCallLog().getDirection() == CallDirection.Incoming)) {
			// A call placed, or answered by whichever control: the in-call screen (single top).
			if (LinphoneActivity.isInstanceCreated()) {
				// This branch runs for a placed call at its first state, OutgoingInit. For an
				// incoming call it runs only once the call is Connected, so a call that rings and
				// is then rejected never opens the in-call screen.
				LinphoneActivity.getInstance().openAudioCall(call);
			} else {
				startActivity(new Intent(this, InCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}
	}

	@Override
	public void onRegistrationStateChanged(LinphoneCore.RegistrationState state) {
		if (LinphoneActivity.isInstanceCreated()) {
			// Views may only change on the main thread, so the update goes through runOnUiThread;
			// getInstance is called again when the runnable actually runs.
			LinphoneActivity.getInstance().runOnUiThread(() -> LinphoneActivity.getInstance().updateRegistrationUi(state));
		}
	}
}
