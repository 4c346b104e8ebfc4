// Stand-in for the Linphone SDK's org.linphone.core.LinphoneAddress (old Java API, not served by any registry here): a parsed "Name" <sip:user@domain> address.
package org.linphone.core;

public class LinphoneAddress {
	private String displayName;
	private final String userName;
	private final String domain;

	/** Parses "sip:user@domain", with or without a display name in front ("Name" <sip:...>). */
	LinphoneAddress(String uri) {
		String rest = uri.trim();
		int open = rest.indexOf('<');
		if (open >= 0 && rest.indexOf('>') > open) {
			String name = rest.substring(0, open).trim().replace("\"", "");
			displayName = name.isEmpty() ? null : name;
			rest = rest.substring(open + 1, rest.indexOf('>'));
		}
		if (rest.startsWith("sip:")) rest = rest.substring(4);
		else if (rest.startsWith("sips:")) rest = rest.substring(5);
		int semicolon = rest.indexOf(';');
		if (semicolon >= 0) rest = rest.substring(0, semicolon);
		int at = rest.indexOf('@');
		userName = at >= 0 ? rest.substring(0, at) : null;
		// Any port stays in the domain here, so "sip:a@host:5060" gives "host:5060"; the SDK keeps
		// the port apart from the domain.
		domain = at >= 0 ? rest.substring(at + 1) : rest;
	}

	public String getUserName() {
		return userName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String name) {
		displayName = name;
	}

	public String getDomain() {
		return domain;
	}

	public String asStringUriOnly() {
		return "sip:" + (userName != null ? userName + "@" : "") + domain;
	}
}
