/* Stand-in for Kotlin's range helpers (shrunk name). */
package a6;

public final class RangesKt {

	public static long coerceIn(long value, long min, long max) {
		if (min > max) {
			throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + max + " is less than minimum " + min + ".");
		}
		return value < min ? min : (value > max ? max : value);
	}
}
