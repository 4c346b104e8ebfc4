/*
 * Keeps a single LinphoneManager per process, created by createAndStart and torn down by destroy.
 * Static accessors give the core to the rest of the app, and the OrNull variants hide a destroyed
 * manager. initFromConf is the one place that loads the active account into the core, and
 * GanymedeManager calls it after each sign-in. The core's callbacks arrive in registrationState
 * and callState, which set call flags, report calls for billing, drive call tests and then notify
 * the listeners.
 */
package com.talradex;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.Toast;

import app.account.SipAccount;
import app.voicemail.PhoneTest;

import com.talradex.client.NorwoodClient;
import com.talradex.helpers.AppPreferences;
import com.talradex.helpers.Consts;
import com.talradex.helpers.CountryCallingCodes;
import com.talradex.listeners.LinphoneSimpleListener;
import com.talradex.model.APIModels;
import com.talradex.ui.AddressText;
import com.talradex.worldphone.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import location.LocationTracker;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PayloadType;
import org.linphone.mediastream.Log;

import sip.SipUtils;

/**
 * Owns the SIP core. LinphoneService creates it; it loads the active account's proxy config and
 * auth info into the core, which then registers, runs the core every 20 ms on the main thread and
 * passes call and registration changes on to the listeners added through addListener.
 */
public class LinphoneManager implements LinphoneCoreListener {
	private static LinphoneManager instance;
	/**
	 * Static and copy-on-write, so listeners survive a manager restart and may add or remove
	 * themselves while a callback loops over the list.
	 */
	private static final List<LinphoneSimpleListener> listeners = new CopyOnWriteArrayList<>();

	private final Context context;
	/**
	 * A main-looper handler: the iteration loop, the wrong-address toast and the test-call accept
	 * all run on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LinphoneCore lc;
	private LocationTracker locationManager;
	/**
	 * Set by destroy before the core is freed, so an iteration already queued stops instead of
	 * calling the core.
	 */
	private boolean destroyed = false;
	/**
	 * Set at each incoming or outgoing call start and left as is after the call ends, so it
	 * describes the latest call.
	 */
	private boolean isApp2AppCall = false;
	private boolean ringing = false;
	private MediaPlayer ringer;

	private final Runnable iterator = new Runnable() {
		@Override
		public void run() {
			if (!destroyed) {
				// Each pass lets the core process events, which is where the callbacks below fire.
				// It then checks a running call test and schedules itself 20 ms later.
				lc.iterate();
				endTestCallAtItsDuration();
				handler.postDelayed(this, 20);
			}
		}
	};

	/** The active account has no usable SIP settings yet. */
	public static class LinphoneConfigException extends Exception {
		public LinphoneConfigException(String message) {
			super(message);
		}
	}

	/** What IsConnected() reports: connected while the active account is registered. */
	public static class ConnectionState {
		public final boolean connected;

		ConnectionState(boolean connected) {
			this.connected = connected;
		}
	}

	private LinphoneManager(Context context) {
		this.context = context;
	}

	/**
	 * Creates the core and loads the account. An account that is not set up yet registers later,
	 * when sign-in calls initFromConf.
	 */
	public static synchronized LinphoneManager createAndStart(Context context) {
		if (instance == null) {
			LinphoneManager manager = new LinphoneManager(context);
			// The manager is passed as the core's listener before initFromConf, so the first
			// registration callbacks already reach this object.
			manager.lc = LinphoneCoreFactory.instance().createLinphoneCore(manager, context);
			try {
				manager.initFromConf();
			} catch (LinphoneConfigException e) {
				Log.w("No SIP account to register yet: ", e.getMessage());
			}
			// The loop starts even when no account could be loaded. instance is set last, so
			// getInstance returns null until the core and the loop are in place.
			manager.handler.postDelayed(manager.iterator, 20);
			instance = manager;
		}
		return instance;
	}

	public static synchronized void destroy() {
		if (instance != null) {
			// Order matters: setting destroyed stops the loop's next pass, ringing stops while the
			// context is still held, the queued pass is removed, and only then is the core freed.
			instance.destroyed = true;
			instance.stopRinging();
			instance.handler.removeCallbacks(instance.iterator);
			instance.lc.destroy();
			instance = null;
		}
	}

	/** Null while LinphoneService has not created the manager. */
	public static LinphoneManager getInstance() {
		return instance;
	}

	public static LinphoneManager getInstanceNotDestroyedOrNull() {
		return instance != null && !instance.destroyed ? instance : null;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	public static LinphoneCore getLc() {
		// Throws NullPointerException when no manager exists; getLcIfManagerNotDestroyedOrNull
		// returns null instead.
		return getInstance().lc;
	}

	public static LinphoneCore getLcIfManagerNotDestroyedOrNull() {
		LinphoneManager manager = getInstanceNotDestroyedOrNull();
		return manager != null ? manager.lc : null;
	}

	/** True while the default account is registered. */
	public static boolean isRegistered() {
		LinphoneCore core = getLcIfManagerNotDestroyedOrNull();
		// Also false when no account is loaded at all, not only when registration failed.
		return core != null && core.getDefaultProxyConfig() != null
				&& core.getDefaultProxyConfig().getState() == LinphoneCore.RegistrationState.RegistrationOk;
	}

	public static void addListener(LinphoneSimpleListener listener) {
		// A listener that is already present is not added twice, so each callback reaches it once.
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	public static void removeListener(LinphoneSimpleListener listener) {
		listeners.remove(listener);
	}

	public Context getContext() {
		return context;
	}

	public ConnectionState IsConnected() {
		// A fresh snapshot per call; it doesn't follow later registration changes.
		return new ConnectionState(isRegistered());
	}

	public LocationTracker getLocationManager() {
		// Created on first use with the manager's context and kept for the manager's lifetime.
		if (locationManager == null) locationManager = new LocationTracker(context);
		return locationManager;
	}

	/**
	 * (Re)loads the active account into the core: its auth info and its proxy config, which
	 * becomes the default one and registers.
	 */
	public void initFromConf() throws LinphoneConfigException {
		// Old credentials and proxies are removed first, even when the check below then fails,
		// leaving the core with no account until a configured one is loaded.
		lc.clearAuthInfos();
		lc.clearProxyConfigs();
		SipAccount account = WorldPhone.getInstance().getActiveAccount();
		if (account == null || !account.isFullyConfigured()) {
			throw new LinphoneConfigException("The active account is not configured");
		}
		try {
			// The dialer's *1304# code turns the Opus codec off or on.
			PayloadType opus = lc.findPayloadType("opus", 48000);
			// The Opus setting is applied on every reload, so a change takes effect at the next
			// initFromConf; a core without Opus skips this step.
			if (opus != null) lc.enablePayloadType(opus, WorldPhone.getInstance().getDiagnostics().isOpusEnabled());
			lc.addAuthInfo(WorldPhone.getInstance().getAuthInfo(account));
			LinphoneProxyConfig proxyConfig = WorldPhone.getInstance().getProxyConfig(account);
			lc.addProxyConfig(proxyConfig);
			// Making this proxy the default is what registrationState and isRegistered check
			// against.
			lc.setDefaultProxyConfig(proxyConfig);
		} catch (LinphoneCoreException e) {
			// Core errors are rethrown as the config exception, so callers handle a single type.
			throw new LinphoneConfigException(e.getMessage());
		}
	}

	/**
	 * Calls the number or SIP address in the field, with the contact name shown there. A
	 * destination the core can't make an address of is reported with a toast.
	 */
	public void newOutgoingCall(AddressText address) {
		String to = address.getText().toString().trim();
		try {
			// interpretUrl takes a bare number or a SIP address; when it can't build an address it
			// throws, and control lands in the catch.
			LinphoneAddress lAddress = lc.interpretUrl(to);
			if (address.getDisplayedName() != null && !address.getDisplayedName().isEmpty()) {
				lAddress.setDisplayName(address.getDisplayedName());
			}
			LinphoneCallParams params = lc.createDefaultCallParameters();
			// On a network that SipUtils doesn't count as high speed, the call asks for low
			// bandwidth.
			if (!SipUtils.isHighSpeedNetwork(context)) {
				params.enableLowBandwidth(true);
			}
			lc.inviteAddressWithParams(lAddress, params);
		} catch (LinphoneCoreException e) {
			Log.e(e, "Cannot call ", to);
			// A call test places its call from a worker thread; the toast needs the main one.
			handler.post(() -> Toast.makeText(context, String.format(context.getString(R.string.warning_wrong_destination_address), to), Toast.LENGTH_LONG).show());
		}
	}

	/** Answers a ringing call, if there is one. */
	public boolean acceptCallIfIncomingPending() throws LinphoneCoreException {
		// Only the first call found in IncomingReceived is answered.
		for (LinphoneCall call : SipUtils.getCalls(lc)) {
			if (call.getState() == LinphoneCall.State.IncomingReceived) {
				lc.acceptCall(call);
				return true;
			}
		}
		return false;
	}

	public boolean acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) {
		try {
			lc.acceptCallWithParams(call, params);
			return true;
		} catch (LinphoneCoreException e) {
			Log.e(e, "Accepting the call failed");
			return false;
		}
	}

	/** Rings with the ringtone chosen on the Sounds screen, and vibrates too when that is on. */
	public void startRinging() {
		// The flag keeps a second start from creating another player or vibration; stopRinging
		// clears it.
		if (ringing) return;
		ringing = true;
		AppPreferences prefs = AppPreferences.getInstance(context);
		if (prefs.isVibration()) {
			((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[] {0, 1000, 1000}, 1);
		}
		// The ringtone preference is a raw resource name. MediaPlayer.create returns null when it
		// can't prepare the player, and then only the vibration runs.
		ringer = MediaPlayer.create(context, context.getResources().getIdentifier(prefs.getRingtone(), "raw", context.getPackageName()));
		if (ringer != null) {
			ringer.setLooping(true);
			ringer.start();
		}
	}

	public void stopRinging() {
		// Does nothing unless startRinging ran. The vibrator is cancelled even when vibration was
		// off.
		if (!ringing) return;
		ringing = false;
		((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
		if (ringer != null) ringer.release();
		ringer = null;
	}

	/** Hangs up the current call. */
	public void terminateCall() {
		// Does nothing when no call is in progress.
		if (lc.isIncall()) {
			lc.terminateCall(lc.getCurrentCall());
		}
	}

	/**
	 * Whether the call in progress (or the last one) is between two WorldPhone users: the other
	 * party was Online when the call started.
	 */
	public boolean getIsApp2AppCall() {
		return isApp2AppCall;
	}

	/** The app has no camera screen, so video offered by a caller is not accepted. */
	public boolean isAutoAcceptCamera() {
		return false;
	}

	/** The local key tone, unless the system setting for dial-pad tones is off. */
	public void playDtmf(ContentResolver r, char dtmf) {
		// The default of 1 treats a missing setting as on.
		if (Settings.System.getInt(r, Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 0) {
			return;
		}
		lc.playDtmf(dtmf, -1);
	}

	/** From now on the process's stderr is appended to stderr.txt in the app's files. */
	public void redirectStdErr() {
		try {
			// Opened in append mode with autoflush, so each run adds to the same file and lines
			// are written out at once.
			System.setErr(new PrintStream(new FileOutputStream(new File(context.getFilesDir(), "stderr.txt"), true), true));
		} catch (IOException e) {
			Log.e(e, "Cannot redirect stderr");
		}
	}

	/**
	 * Reports the start or the end of a call through the active account's client (call_transaction):
	 * the server refuses a paid call without credit at the start and charges the call at the end.
	 * The balance is fetched again after each answer.
	 */
	private void reportCallTransaction(LinphoneCall call, boolean end) {
		LinphoneCallLog log = call.getCallLog();
		// Arguments in order: call id, caller and callee user names, the app-to-app flag, whether
		// the remote is "Anonymous", duration, the calling code of the app's country, the start
		// and end flags (!end, end), and whether the call is incoming.
		WorldPhone.getInstance().getNorwoodClient().reportCallTransaction(log.getCallId(), log.getFrom().getUserName(), log.getTo().getUserName(),
				isApp2AppCall, "Anonymous".equals(call.getRemoteAddress().getUserName()), call.getDuration(),
				CountryCallingCodes.getCallingCode(context, WorldPhone.getInstance().getCountryCode()), !end, end,
				log.getDirection() == CallDirection.Incoming, call, new NorwoodClient.ResultCallback<APIModels.CallTransactionResponse>() {
					@Override
					public void onSuccess(APIModels.CallTransactionResponse result) {
						// Both branches do the same; a failed report isn't shown to the user here.
						WorldPhone.getInstance().getAccountModel().fetchPurchases(true);
					}

					@Override
					public void onFailure(Throwable t) {
						WorldPhone.getInstance().getAccountModel().fetchPurchases(true);
					}
				});
	}

	/** The call of a call test (A-PARTY-TEST / B-PARTY-TEST push) ends once the test's duration has passed. */
	private void endTestCallAtItsDuration() {
		PhoneTest test = WorldPhone.getInstance().getDiagnostics().getTestCall();
		LinphoneCall call = lc.getCurrentCall();
		// getDuration gives seconds and is scaled to milliseconds: a 30 s call passes 30000 to
		// isDurationReached.
		if (test != null && call != null && test.matchesCall(call) && test.isDurationReached(call.getDuration() * 1000L)) {
			lc.terminateCall(call);
		}
	}

	@Override
	public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message) {
		Log.i("Registration: ", state, " ", message);
		// Changes to proxies other than the default are logged but otherwise ignored.
		if (cfg != lc.getDefaultProxyConfig()) return;
		if (state == LinphoneCore.RegistrationState.RegistrationOk) {
			// Connected: the server's calling rates replace the bundled ones, once per process.
			GanymedeManager.getInstance().downloadCallingRates(false);
		}
		// Only listeners that implement the registration interface are told; others on the same
		// list are skipped.
		for (LinphoneSimpleListener listener : listeners) {
			if (listener instanceof LinphoneSimpleListener.LinphoneOnRegistrationStateChangedListener) {
				((LinphoneSimpleListener.LinphoneOnRegistrationStateChangedListener) listener).onRegistrationStateChanged(state);
			}
		}
	}

	@Override
	public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
		Log.i("Call state: ", state, " ", message);
		// The app-to-app check and the opening report happen once per call, at IncomingReceived or
		// OutgoingInit; CallEnd sends the closing report.
		if (state == LinphoneCall.State.IncomingReceived || state == LinphoneCall.State.OutgoingInit) {
			String remote = SipUtils.getUsername(call.getRemoteContact());
			// The status lookup uses the remote contact's user name; anything but Online counts as
			// a regular call.
			isApp2AppCall = WorldPhone.getInstance().getStatusManager().queryStatus(remote, false) == Consts.ConnectionStatus.Online;
			reportCallTransaction(call, false);
		} else if (state == LinphoneCall.State.CallEnd) {
			reportCallTransaction(call, true);
		}
		// A call test answers its ringing call (after the listeners saw it ring) and plays its
		// DTMF once the streams run.
		WorldPhone.DiagnosticTracer diagnostics = WorldPhone.getInstance().getDiagnostics();
		if (diagnostics.hasTestCall() && diagnostics.getTestCall().matchesCall(call)) {
			if (state == LinphoneCall.State.IncomingReceived) {
				// The accept is not done inside the core's callback; it waits for the next
				// main-loop turn.
				handler.post(() -> acceptCallWithParams(call, lc.createDefaultCallParameters()));
			} else if (state == LinphoneCall.State.StreamsRunning) {
				diagnostics.getTestCall().startTest();
			}
		}
		// Listeners are told last, after the flag and the reports above, so a listener reading
		// getIsApp2AppCall sees the value for this call.
		for (LinphoneSimpleListener listener : listeners) {
			if (listener instanceof LinphoneSimpleListener.LinphoneOnCallStateChangedListener) {
				((LinphoneSimpleListener.LinphoneOnCallStateChangedListener) listener).onCallStateChanged(call, state, message);
			}
		}
	}
}
