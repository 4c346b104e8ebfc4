/*
 * A single base type lets one collection hold every kind of listener. Each nested interface adds
 * exactly one callback, and LinphoneService implements both of them.
 */
package com.talradex.listeners;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

/**
 * What LinphoneManager passes on to the parts of the app that registered through
 * LinphoneManager.addListener. A listener implements the nested interfaces of the events it wants.
 */
public interface LinphoneSimpleListener {

	/**
	 * Receives the call that changed, its new state and the message that came with the change.
	 */
	interface LinphoneOnCallStateChangedListener extends LinphoneSimpleListener {
		void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message);
	}

	interface LinphoneOnRegistrationStateChangedListener extends LinphoneSimpleListener {
		void onRegistrationStateChanged(LinphoneCore.RegistrationState state);
	}
}
