// Stand-in for the Linphone SDK's org.linphone.core.LinphoneCore (old Java API, not served by any registry here): SIP accounts, registration, audio codecs, calls, call logs and DTMF kept in memory; the host side delivers incoming calls and remote hang-ups, and the far end answers outgoing calls.
package org.linphone.core;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Local actions (invite, accept, terminate) change a call's state at once, as the engine does.
 * What comes from the network (registration replies, the far end answering, incoming calls, the
 * release of ended calls) is queued and reported by iterate(), which the owner runs on a timer.
 */
public class LinphoneCore {
	public enum RegistrationState { RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed }

	private final LinphoneCoreListener listener;
	private final List<LinphoneAuthInfo> authInfos = new ArrayList<>();
	private final List<LinphoneProxyConfig> proxyConfigs = new ArrayList<>();
	private LinphoneProxyConfig defaultProxyConfig;
	private final List<LinphoneCall> calls = new ArrayList<>();
	private final LinkedList<LinphoneCallLog> callLogs = new LinkedList<>();
	private final List<Runnable> networkEvents = new ArrayList<>();
	private LinphoneCall currentCall;
	private char playingDtmf;
	private final List<PayloadType> audioCodecs = new ArrayList<>(List.of(new PayloadType("opus", 48000), new PayloadType("PCMU", 8000), new PayloadType("PCMA", 8000)));

	LinphoneCore(LinphoneCoreListener listener) {
		this.listener = listener;
	}

	public void addAuthInfo(LinphoneAuthInfo info) {
		authInfos.add(info);
	}

	public void clearAuthInfos() {
		authInfos.clear();
	}

	/** Adds the account; one with registration enabled registers on the next iterate(). */
	public void addProxyConfig(LinphoneProxyConfig cfg) throws LinphoneCoreException {
		if (cfg == null) throw new LinphoneCoreException("No proxy config");
		if (!proxyConfigs.contains(cfg)) proxyConfigs.add(cfg);
		if (cfg.registerEnabled) register(cfg);
	}

	public void clearProxyConfigs() {
		for (LinphoneProxyConfig cfg : proxyConfigs) {
			if (cfg.state == RegistrationState.RegistrationOk) setRegistrationState(cfg, RegistrationState.RegistrationCleared, "Unregistration done");
		}
		proxyConfigs.clear();
		defaultProxyConfig = null;
	}

	public void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
		defaultProxyConfig = cfg;
	}

	public LinphoneProxyConfig getDefaultProxyConfig() {
		return defaultProxyConfig;
	}

	/** Registers every account that has registration enabled again. */
	public void refreshRegisters() {
		for (LinphoneProxyConfig cfg : proxyConfigs) {
			if (cfg.registerEnabled) register(cfg);
		}
	}

	/**
	 * The registrar answers on the following iterate(): it accepts when credentials (a user name
	 * and a password) were added, else it refuses.
	 */
	private void register(final LinphoneProxyConfig cfg) {
		queue(() -> {
			if (!proxyConfigs.contains(cfg)) return;
			setRegistrationState(cfg, RegistrationState.RegistrationProgress, "Refresh registration");
			queue(() -> {
				if (!proxyConfigs.contains(cfg)) return;
				// Only a user name with a password counts here, and one such entry serves every
				// account whatever its realm. An entry holding only ha1 fails, though the SDK
				// accepts ha1 in place of a password and leaves the verdict to the registrar.
				boolean credentials = false;
				for (LinphoneAuthInfo info : authInfos) {
					credentials |= info.username != null && !info.username.isEmpty() && info.password != null && !info.password.isEmpty();
				}
				if (credentials) setRegistrationState(cfg, RegistrationState.RegistrationOk, "Registration successful");
				else setRegistrationState(cfg, RegistrationState.RegistrationFailed, "Unauthorized");
			});
		});
	}

	private void setRegistrationState(LinphoneProxyConfig cfg, RegistrationState state, String message) {
		cfg.state = state;
		listener.registrationState(this, cfg, state, message);
	}

	/** Reports what arrived from the network since the last run. */
	public void iterate() {
		List<Runnable> due;
		synchronized (networkEvents) {
			due = new ArrayList<>(networkEvents);
			networkEvents.clear();
		}
		for (Runnable event : due) event.run();
	}

	private void queue(Runnable event) {
		synchronized (networkEvents) {
			networkEvents.add(event);
		}
	}

	/**
	 * A number (its separators dropped) or user name gets the default account's domain; a full SIP
	 * address stays.
	 */
	public LinphoneAddress interpretUrl(String destination) throws LinphoneCoreException {
		String text = destination == null ? "" : destination.trim();
		if (text.isEmpty()) throw new LinphoneCoreException("Empty destination");
		if (text.startsWith("sip:") || text.startsWith("sips:") || text.contains("<")) return new LinphoneAddress(text);
		if (text.contains("@")) return new LinphoneAddress("sip:" + text);
		if (defaultProxyConfig == null) throw new LinphoneCoreException("No account to call " + text + " from");
		return new LinphoneAddress("sip:" + text.replaceAll("[\\s\\-().]", "") + "@" + new LinphoneAddress(defaultProxyConfig.getIdentity()).getDomain());
	}

	/** The audio codec of that name and clock rate (the name in any case), or null. */
	public PayloadType findPayloadType(String mime, int clockRate) {
		for (PayloadType codec : audioCodecs) {
			if (codec.mime.equalsIgnoreCase(mime) && codec.rate == clockRate) return codec;
		}
		return null;
	}

	public void enablePayloadType(PayloadType codec, boolean enable) throws LinphoneCoreException {
		if (!audioCodecs.contains(codec)) throw new LinphoneCoreException("Unknown payload type");
		codec.enabled = enable;
	}

	public boolean isPayloadTypeEnabled(PayloadType codec) {
		return codec.enabled;
	}

	public LinphoneCallParams createDefaultCallParameters() {
		return new LinphoneCallParams();
	}

	/** Places a call; the far end answers on the following iterate() runs. */
	public LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) throws LinphoneCoreException {
		if (defaultProxyConfig == null) throw new LinphoneCoreException("No account to call from");
		final LinphoneCall call = new LinphoneCall(CallDirection.Outgoing, new LinphoneAddress(defaultProxyConfig.getIdentity()), to, new LinphoneCallParams(params), null);
		calls.add(call);
		currentCall = call;
		setCallState(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
		// The far end always answers here: OutgoingProgress comes on the next iterate(), and
		// Connected then StreamsRunning on the one after. Under the SDK the callee may ring on,
		// decline or never answer.
		queue(() -> {
			if (call.state != LinphoneCall.State.OutgoingInit) return;
			setCallState(call, LinphoneCall.State.OutgoingProgress, "Outgoing call in progress");
			queue(() -> {
				if (call.state != LinphoneCall.State.OutgoingProgress) return;
				call.log.status = LinphoneCallLog.CallStatus.Success;
				setCallState(call, LinphoneCall.State.Connected, "Connected");
				setCallState(call, LinphoneCall.State.StreamsRunning, "Streams running");
			});
		});
		return call;
	}

	/**
	 * The host's side: a call from remoteUri ("sip:user@domain", optionally with a display name)
	 * arrives and is reported as IncomingReceived on the next iterate().
	 */
	public LinphoneCall deliverIncomingCall(String remoteUri, boolean videoOffered) {
		LinphoneCallParams offered = new LinphoneCallParams();
		offered.setVideoEnabled(videoOffered);
		String local = defaultProxyConfig != null ? defaultProxyConfig.getIdentity() : "sip:me@localhost";
		final LinphoneCall call = new LinphoneCall(CallDirection.Incoming, new LinphoneAddress(local), new LinphoneAddress(remoteUri), new LinphoneCallParams(), offered);
		call.log.status = LinphoneCallLog.CallStatus.Missed;
		queue(() -> {
			calls.add(call);
			setCallState(call, LinphoneCall.State.IncomingReceived, "Incoming call");
		});
		return call;
	}

	/** The host's side: the other party hangs up; reported on the next iterate(). */
	public void deliverRemoteHangUp(final LinphoneCall call) {
		queue(() -> {
			if (calls.contains(call) && call.state != LinphoneCall.State.CallEnd) endCall(call, "Call terminated by remote");
		});
	}

	public void acceptCall(LinphoneCall call) throws LinphoneCoreException {
		acceptCallWithParams(call, createDefaultCallParameters());
	}

	public void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
		if (call == null || call.state != LinphoneCall.State.IncomingReceived) throw new LinphoneCoreException("No ringing call to accept");
		call.currentParams = new LinphoneCallParams(params);
		call.log.status = LinphoneCallLog.CallStatus.Success;
		currentCall = call;
		setCallState(call, LinphoneCall.State.Connected, "Connected");
		setCallState(call, LinphoneCall.State.StreamsRunning, "Streams running");
	}

	/** Hangs up (or declines) the call at once; it is released on the next iterate(). */
	public void terminateCall(LinphoneCall call) {
		if (call == null || !calls.contains(call) || call.state == LinphoneCall.State.CallEnd) return;
		if (call.state == LinphoneCall.State.IncomingReceived) call.log.status = LinphoneCallLog.CallStatus.Declined;
		endCall(call, "Call terminated");
	}

	public void terminateAllCalls() {
		for (LinphoneCall call : new ArrayList<>(calls)) terminateCall(call);
	}

	private void endCall(final LinphoneCall call, String message) {
		if (call == currentCall) currentCall = null;
		callLogs.addFirst(call.log);
		setCallState(call, LinphoneCall.State.CallEnd, message);
		queue(() -> {
			calls.remove(call);
			setCallState(call, LinphoneCall.State.CallReleased, "Call released");
		});
	}

	private void setCallState(LinphoneCall call, LinphoneCall.State state, String message) {
		call.state = state;
		if (state == LinphoneCall.State.Connected) call.connectedAt = android.os.SystemClock.elapsedRealtime();
		if (state == LinphoneCall.State.CallEnd) call.endedAt = android.os.SystemClock.elapsedRealtime();
		listener.callState(this, call, state, message);
	}

	public LinphoneCall getCurrentCall() {
		return currentCall;
	}

	public boolean isIncall() {
		return currentCall != null;
	}

	public LinphoneCall[] getCalls() {
		return calls.toArray(new LinphoneCall[0]);
	}

	public int getCallsNb() {
		return calls.size();
	}

	/** The stand-in holds no conferences. */
	public int getConferenceSize() {
		return 0;
	}

	/** Newest first. */
	public LinphoneCallLog[] getCallLogs() {
		return callLogs.toArray(new LinphoneCallLog[0]);
	}

	public void removeCallLog(LinphoneCallLog log) {
		callLogs.remove(log);
	}

	/** Sends the digit to the other side of the current call. */
	public void sendDtmf(char number) {
		// Only recorded on the call for getDtmfSent(); the SDK transmits the digit to the remote
		// party.
		if (currentCall != null) currentCall.dtmfSent.append(number);
	}

	/** Plays the digit's tone locally; a duration of 0 plays until stopDtmf(). */
	public void playDtmf(char number, int duration) {
		// Only remembers the digit, and the duration is ignored; no tone sounds here, unlike the
		// SDK.
		playingDtmf = number;
	}

	public void stopDtmf() {
		playingDtmf = 0;
	}

	/** The stand-in uses no TURN relay. */
	public boolean getUsedTurn(LinphoneCall call) {
		return false;
	}

	public void destroy() {
		terminateAllCalls();
		clearProxyConfigs();
		clearAuthInfos();
		synchronized (networkEvents) {
			networkEvents.clear();
		}
	}
}
