// Stand-in for the Linphone SDK's org.linphone.core.LinphoneCallStats (old Java API with this app's extra counters, not served by any registry here): a call's audio statistics; the stand-in carries no media, so they stay zero.
package org.linphone.core;

public class LinphoneCallStats {
	public enum IceState { NotActivated }

	LinphoneCallStats() {
	}

	public float getRoundTripDelay() { return 0; }
	public float getJitterBufferSize() { return 0; }
	public float getMaxJitter() { return 0; }
	public float getSenderInterarrivalJitter() { return 0; }
	public float getReceiverInterarrivalJitter() { return 0; }
	public float getLocalLossRate() { return 0; }
	public float getSenderLossRate() { return 0; }
	/**
	 * Fixed here; the SDK reports the call's actual ICE state.
	 */
	public IceState getIceState() { return IceState.NotActivated; }
	public long getSentPackets() { return 0; }
	public long getReceivedPackets() { return 0; }
	public long getSent() { return 0; }
	public long getHardwareReceived() { return 0; }
	public long getLatePacketsCumulativeNumber() { return 0; }
	public float getLocalLateRate() { return 0; }
}
