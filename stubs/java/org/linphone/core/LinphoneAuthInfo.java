// Stand-in for the Linphone SDK's org.linphone.core.LinphoneAuthInfo (old Java API, not served by any registry here): the credentials as given.
package org.linphone.core;

public class LinphoneAuthInfo {
	final String username;
	final String userid;
	final String password;
	final String ha1;
	final String realm;

	LinphoneAuthInfo(String username, String userid, String password, String ha1, String realm) {
		this.username = username;
		this.userid = userid;
		this.password = password;
		this.ha1 = ha1;
		this.realm = realm;
	}
}
