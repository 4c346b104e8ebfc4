// Stand-in for the Linphone SDK's org.linphone.core.LinphoneCoreFactory (old Java API, not served by any registry here): makes the core and its config objects.
package org.linphone.core;

public class LinphoneCoreFactory {
	private static final LinphoneCoreFactory instance = new LinphoneCoreFactory();

	public static LinphoneCoreFactory instance() {
		return instance;
	}

	public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, Object context) {
		// The context is ignored here; the SDK needs the Android context to start its core.
		return new LinphoneCore(listener);
	}

	public LinphoneAuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm) {
		return new LinphoneAuthInfo(username, userid, passwd, ha1, realm);
	}

	/** The identity and the proxy must be SIP addresses ("sip:..."). */
	public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister) throws LinphoneCoreException {
		if (identity == null || !identity.startsWith("sip:") || proxy == null || !proxy.startsWith("sip:")) {
			throw new LinphoneCoreException("Bad proxy config: " + identity + " / " + proxy);
		}
		return new LinphoneProxyConfig(identity, proxy, route, enableRegister);
	}
}
