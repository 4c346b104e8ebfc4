// Stand-in for the Linphone SDK's org.linphone.core.LinphoneProxyConfig (old Java API, not served by any registry here): one SIP account's registration settings and state.
package org.linphone.core;

public class LinphoneProxyConfig {
	private String identity;
	final String proxy;
	private String route;
	private String contactUriParameters;
	private int expires = 3600;
	final boolean registerEnabled;
	LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;

	LinphoneProxyConfig(String identity, String proxy, String route, boolean enableRegister) {
		this.identity = identity;
		this.proxy = proxy;
		this.route = route;
		this.registerEnabled = enableRegister;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getIdentity() {
		return identity;
	}

	public String getProxy() {
		return proxy;
	}

	public void setRoute(String route) {
		this.route = route;
	}

	public String getRoute() {
		return route;
	}

	public void setContactUriParameters(String params) {
		contactUriParameters = params;
	}

	public String getContactUriParameters() {
		return contactUriParameters;
	}

	public void setExpires(int delay) {
		// Stored and never read: registrations here never lapse or refresh, while the SDK uses it
		// as the REGISTER expiry.
		expires = delay;
	}

	public LinphoneCore.RegistrationState getState() {
		return state;
	}
}
