/*
 * Converts a long between two DurationUnit values by null-checking both units and delegating to the
 * convert method of the JDK TimeUnit returned by toTimeUnit. convertUnit and convertDuration share
 * this body; DurationKt uses convertDuration for the nanosecond path and convertUnit for
 * milliseconds.
 */
package time.duration;

import kotlin.jvm.internal.Intrinsics;
import kotlin.time.DurationUnit;
import kotlin.time.DurationUnitKt;

class TimeConversionsKt {

	public static final long convertUnit(long value, DurationUnit sourceUnit, DurationUnit targetUnit) {
		Intrinsics.checkNotNullParameter(sourceUnit, "sourceUnit");
		Intrinsics.checkNotNullParameter(targetUnit, "targetUnit");
		return DurationUnitKt.toTimeUnit(targetUnit).convert(value, DurationUnitKt.toTimeUnit(sourceUnit));
	}

	public static final long convertDuration(long value, DurationUnit sourceUnit, DurationUnit targetUnit) {
		Intrinsics.checkNotNullParameter(sourceUnit, "sourceUnit");
		Intrinsics.checkNotNullParameter(targetUnit, "targetUnit");
		return DurationUnitKt.toTimeUnit(targetUnit).convert(value, DurationUnitKt.toTimeUnit(sourceUnit));
	}

}
