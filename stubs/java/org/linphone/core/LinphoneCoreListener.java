// Stand-in for the Linphone SDK's org.linphone.core.LinphoneCoreListener (old Java API, not served by any registry here): what the core reports.
package org.linphone.core;

public interface LinphoneCoreListener {
	void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message);

	void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);
}
