// Stand-in for the Linphone SDK's org.linphone.core.CallDirection (old Java API, not served by any registry here).
package org.linphone.core;

public enum CallDirection {
	Incoming, Outgoing
}
