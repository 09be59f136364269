/*
 * Encodes a value and unit into Duration's raw long. Values whose nanosecond form fits the
 * nanosecond bound are stored as nanoseconds; larger values are converted to milliseconds, clamped
 * to the millisecond range and stored with the millisecond flag.
 */
package time.duration;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.LongRange;
import kotlin.ranges.RangesKt;
import kotlin.time.DurationUnit;

public final class DurationKt {

	public static final long toDuration(long value, DurationUnit unit) {
		Intrinsics.checkNotNullParameter(unit, "unit");
		DurationUnit nanoUnit = DurationUnit.NANOSECONDS;
		long maxNano = TimeConversionsKt.convertDuration(4611686018426999999L, nanoUnit, unit);
		// Example: 10 seconds lies within the bound, so it becomes 10000000000 ns and is stored as
		// raw 20000000000 with the low bit 0.
		if ((new LongRange(-maxNano, maxNano)).contains(value)) {
			return rawNanosValue(TimeConversionsKt.convertDuration(value, unit, nanoUnit));
		} else {
			return rawMillisValue(RangesKt.coerceIn(TimeConversionsKt.convertUnit(value, unit, DurationUnit.MILLISECONDS), -4611686018427387903L, 4611686018427387903L));
		}
	}

	public static final long durationOfMillis(long value) {
		return rawMillisValue(value);
	}

	private static final long rawMillisValue(long value) {
		// The +1 sets the millisecond flag; durationOfMillis(5) gives raw 11.
		return Duration.checkRange((value << 1) + 1);
	}

	private static final long rawNanosValue(long value) {
		return Duration.checkRange(value << 1);
	}

}
