// Stand-in for the Linphone SDK's org.linphone.core.PayloadType (old Java API, not served by any registry here): one codec the core offers, enabled or not.
package org.linphone.core;

public class PayloadType {
	final String mime;
	final int rate;
	boolean enabled = true;

	PayloadType(String mime, int rate) {
		this.mime = mime;
		this.rate = rate;
	}
}
