/*
 * Holds the constant debug switch that Duration.checkRange reads, plus four per-thread
 * DecimalFormat slots that the static initializer creates empty.
 */
package time.duration;

import java.text.DecimalFormat;

public final class FormatCache {

	private static final boolean debugFlag = false;
	private static final ThreadLocal<DecimalFormat>[] formatCache = new ThreadLocal[4];

	static {
		for (int i = 0; i < formatCache.length; i++) {
			formatCache[i] = new ThreadLocal<>();
		}
	}

	public static boolean isDebug() {
		return debugFlag;
	}

}
