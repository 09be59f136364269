/*
 * Checks and builds raw long values for a duration. The raw value holds a signed magnitude shifted
 * left by one, and its lowest bit marks nanoseconds (0) or milliseconds (1). ZERO and the two
 * infinite constants are created through the same encoding, so they pass the same range rules.
 */
package time.duration;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.LongRange;

public final class Duration {

	public static final class Companion {

		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}

	}

	public static final Duration.Companion Companion = new Duration.Companion(null);

	/**
	 * Raw 0 has the low bit clear, so it decodes to 0 nanoseconds.
	 */
	private static final long ZERO = checkRange(0L);
	private static final long INFINITE = DurationKt.durationOfMillis(4611686018427387903L);
	private static final long NEG_INFINITE = DurationKt.durationOfMillis(-4611686018427387903L);

	/**
	 * Assertions run only when FormatCache.isDebug() is true; otherwise the raw value comes back
	 * unchanged with no check.
	 */
	public static final long checkRange(long rawValue) {
		if (FormatCache.isDebug()) {
			if (isNanos(rawValue)) {
				if (!(new LongRange(-4611686018426999999L, 4611686018426999999L)).contains(decodeValue(rawValue))) {
					throw new AssertionError(decodeValue(rawValue) + " ns is out of nanoseconds range");
				}
			} else {
				if (!(new LongRange(-4611686018427387903L, 4611686018427387903L)).contains(decodeValue(rawValue))) {
					throw new AssertionError(decodeValue(rawValue) + " ms is out of milliseconds range");
				}
				// Millisecond magnitudes up to 4611686018426 also fit the nanosecond range, so a
				// valid millisecond value must lie outside this band.
				if ((new LongRange(-4611686018426L, 4611686018426L)).contains(decodeValue(rawValue))) {
					throw new AssertionError(decodeValue(rawValue) + " ms is denormalized");
				}
			}
		}
		return rawValue;
	}

	// The value is stored in the upper bits; the lowest bit tells the unit.
	private static final long decodeValue(long rawValue) {
		// The arithmetic shift keeps the sign: raw 11 decodes to 5, and raw -9 decodes to -5.
		return rawValue >> 1;
	}

	// Lowest bit 0 means nanoseconds, 1 means milliseconds.
	private static final boolean isNanos(long rawValue) {
		return ((int) rawValue & 1) == 0;
	}

}
