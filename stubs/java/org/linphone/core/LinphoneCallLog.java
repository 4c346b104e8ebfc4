// Stand-in for the Linphone SDK's org.linphone.core.LinphoneCallLog (old Java API, not served by any registry here): the record of one ended call.
package org.linphone.core;

public class LinphoneCallLog {
	public enum CallStatus { Success, Aborted, Missed, Declined }

	private final CallDirection direction;
	private final LinphoneAddress from;
	private final LinphoneAddress to;
	private final long timestamp;
	private final String callId = java.util.UUID.randomUUID().toString();
	CallStatus status = CallStatus.Aborted;

	LinphoneCallLog(CallDirection direction, LinphoneAddress from, LinphoneAddress to, long timestamp) {
		this.direction = direction;
		this.from = from;
		this.to = to;
		this.timestamp = timestamp;
	}

	/** The SIP Call-ID of the call. */
	public String getCallId() {
		// A random UUID here, as no SIP dialog exists; the SDK returns the dialog's Call-ID
		// header.
		return callId;
	}

	public CallDirection getDirection() {
		return direction;
	}

	public LinphoneAddress getFrom() {
		return from;
	}

	public LinphoneAddress getTo() {
		return to;
	}

	public CallStatus getStatus() {
		return status;
	}

	/** When the call started, in milliseconds since the epoch. */
	public long getTimestamp() {
		return timestamp;
	}
}
