// Stand-in for mediastreamer2's org.linphone.mediastream.Log (Linphone SDK, not served by any registry here): logs to android.util.Log.
package org.linphone.mediastream;

public class Log {
	private static String tag = "Linphone";
	private static boolean enabled = true;

	/** Sets the tag of every later line and whether anything is logged at all. */
	public Log(String tag, boolean enabled) {
		Log.tag = tag;
		Log.enabled = enabled;
	}

	public static void d(Object... objects) {
		if (enabled) android.util.Log.d(tag, toMessage(objects), toThrowable(objects));
	}

	public static void i(Object... objects) {
		if (enabled) android.util.Log.i(tag, toMessage(objects), toThrowable(objects));
	}

	public static void w(Object... objects) {
		if (enabled) android.util.Log.w(tag, toMessage(objects), toThrowable(objects));
	}

	public static void e(Object... objects) {
		if (enabled) android.util.Log.e(tag, toMessage(objects), toThrowable(objects));
	}

	private static String toMessage(Object... objects) {
		StringBuilder sb = new StringBuilder();
		for (Object o : objects) {
			if (!(o instanceof Throwable)) sb.append(o);
		}
		return sb.toString();
	}

	private static Throwable toThrowable(Object... objects) {
		for (Object o : objects) {
			if (o instanceof Throwable) return (Throwable) o;
		}
		return null;
	}
}
