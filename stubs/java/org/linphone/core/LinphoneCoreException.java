// Stand-in for the Linphone SDK's org.linphone.core.LinphoneCoreException (old Java API, not served by any registry here).
package org.linphone.core;

public class LinphoneCoreException extends Exception {
	public LinphoneCoreException(String detailMessage) {
		super(detailMessage);
	}
}
