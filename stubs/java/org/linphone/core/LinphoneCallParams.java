// Stand-in for the Linphone SDK's org.linphone.core.LinphoneCallParams (old Java API, not served by any registry here): the params of one call.
package org.linphone.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class LinphoneCallParams {
	private boolean videoEnabled;
	private boolean lowBandwidth;
	private final Map<String, String> customHeaders = new LinkedHashMap<>();

	LinphoneCallParams() {
	}

	LinphoneCallParams(LinphoneCallParams other) {
		videoEnabled = other.videoEnabled;
		lowBandwidth = other.lowBandwidth;
		customHeaders.putAll(other.customHeaders);
	}

	public void addCustomHeader(String name, String value) {
		customHeaders.put(name, value);
	}

	public String getCustomHeader(String name) {
		return customHeaders.get(name);
	}

	public void setVideoEnabled(boolean enabled) {
		videoEnabled = enabled;
	}

	public boolean getVideoEnabled() {
		return videoEnabled;
	}

	public void enableLowBandwidth(boolean enable) {
		// Stored but read by nothing here; the SDK uses it to lower the call's bandwidth.
		lowBandwidth = enable;
	}
}
