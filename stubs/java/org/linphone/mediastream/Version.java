// Stand-in for mediastreamer2's org.linphone.mediastream.Version (Linphone SDK, not served by any registry here): SDK level checks.
package org.linphone.mediastream;

import android.os.Build;

public class Version {
	public static final int API11_HONEYCOMB_30 = 11;

	public static boolean sdkAboveOrEqual(int value) {
		return Build.VERSION.SDK_INT >= value;
	}

	public static boolean sdkStrictlyBelow(int value) {
		return Build.VERSION.SDK_INT < value;
	}
}
