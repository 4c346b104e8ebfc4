/*
 * Stateless static helpers for the SIP code. They reduce a SIP address to its user part, strip
 * separators from typed numbers, read Linphone addresses and the core's calls, and judge the speed
 * of the active connection.
 */
package sip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.List;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

/**
 * Helpers for SIP addresses, the core's calls and the network the calls go over.
 */
public class SipUtils {

	/**
	 * The user part of a SIP address: "sip:+4420@host" and "\"Ann\" <sip:+4420@host>" give
	 * "+4420". Text without a user part is returned as it is.
	 */
	public static String getUsername(String sipAddress) {
		if (sipAddress == null) return null;
		String username = sipAddress.trim();
		// The text between the brackets is kept only when the first '>' comes after the first '<'.
		// A lone '<' leaves the trimmed string whole.
		if (username.contains("<") && username.indexOf('>') > username.indexOf('<')) {
			username = username.substring(username.indexOf('<') + 1, username.indexOf('>'));
		}
		// "sips:" does not start with "sip:", so each prefix is cut by its own length.
		if (username.startsWith("sip:")) username = username.substring(4);
		else if (username.startsWith("sips:")) username = username.substring(5);
		if (username.contains("@")) username = username.substring(0, username.indexOf('@'));
		return username;
	}

	/** The address without its display name, for example "sip:+4420@host". */
	public static String getRemoteUri(LinphoneAddress address) {
		return address.asStringUriOnly();
	}

	/** The number or user name to show for an address; null for no address. */
	public static String getNumber(LinphoneAddress address) {
		if (address == null) return null;
		// An address with no user part shows its domain instead.
		return address.getUserName() != null ? address.getUserName() : address.getDomain();
	}

	/** Drops the separators people type in numbers (spaces, '-', '.', brackets); a leading '+' stays. */
	public static String normalize(String number) {
		if (number == null) return "";
		// For "+1 (555) 010-0199" this gives "+15550100199". Letters and other symbols are kept.
		return number.replaceAll("[\\s\\-.()]", "");
	}

	public static List<LinphoneCall> getCalls(LinphoneCore lc) {
		return Arrays.asList(lc.getCalls());
	}

	/**
	 * Wi-Fi and Ethernet count as high speed, and so do mobile networks of 3G and later. No
	 * network at all does not.
	 */
	public static boolean isHighSpeedNetwork(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();
		if (network == null || !network.isConnected()) return false;
		// Any connected type other than mobile counts as high speed, not only Wi-Fi and Ethernet.
		if (network.getType() != ConnectivityManager.TYPE_MOBILE) return true;
		// The listed mobile subtypes and an unknown subtype count as slow. Every other subtype,
		// newer ones included, falls to default and counts as fast.
		switch (network.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				return false;
			default:
				return true;
		}
	}
}
