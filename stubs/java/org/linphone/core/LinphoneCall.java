// Stand-in for the Linphone SDK's org.linphone.core.LinphoneCall (old Java API, not served by any registry here): one call with its state, params and sent DTMF.
package org.linphone.core;

public class LinphoneCall {
	public enum State { IncomingReceived, OutgoingInit, OutgoingProgress, Connected, StreamsRunning, CallEnd, CallReleased }

	private final LinphoneAddress remoteAddress;
	private final String remoteContact;
	private final LinphoneCallParams remoteParams;
	LinphoneCallParams currentParams;
	State state;
	final LinphoneCallLog log;
	final StringBuilder dtmfSent = new StringBuilder();
	private final LinphoneCallStats audioStats = new LinphoneCallStats();
	long connectedAt;
	long endedAt;

	LinphoneCall(CallDirection direction, LinphoneAddress local, LinphoneAddress remote, LinphoneCallParams params, LinphoneCallParams remoteParams) {
		this.remoteAddress = remote;
		this.remoteContact = remote.asStringUriOnly();
		this.currentParams = params;
		this.remoteParams = remoteParams;
		this.log = direction == CallDirection.Incoming
				? new LinphoneCallLog(direction, remote, local, System.currentTimeMillis())
				: new LinphoneCallLog(direction, local, remote, System.currentTimeMillis());
	}

	public State getState() {
		return state;
	}

	public LinphoneAddress getRemoteAddress() {
		return remoteAddress;
	}

	public String getRemoteContact() {
		return remoteContact;
	}

	/** The params the other side offered; null until it answered an outgoing call. */
	public LinphoneCallParams getRemoteParams() {
		return remoteParams;
	}

	public LinphoneCallParams getCurrentParamsCopy() {
		return new LinphoneCallParams(currentParams);
	}

	public LinphoneCallLog getCallLog() {
		return log;
	}

	/** Null while no audio stream runs. */
	public LinphoneCallStats getAudioStats() {
		return state == State.StreamsRunning ? audioStats : null;
	}

	public int getPingTime() {
		return 0;
	}

	public float getAverageQuality() {
		// Fixed at 5 while streams run and -1 otherwise; the SDK rates the call from its measured
		// media statistics.
		return state == State.StreamsRunning ? 5 : -1;
	}

	/** Seconds from the answer to now, or to the end of an ended call; 0 before the answer. */
	public int getDuration() {
		return connectedAt == 0 ? 0 : (int) (((endedAt != 0 ? endedAt : android.os.SystemClock.elapsedRealtime()) - connectedAt) / 1000);
	}

	/** The DTMF digits sent to the other side during this call, in order. */
	public String getDtmfSent() {
		return dtmfSent.toString();
	}
}
