/*
 * Converts a long between two TimeUnit values by null-checking both units and delegating to the
 * convert method of the unit returned by toJavaTimeUnit(). convertUnit and convertDuration share
 * this body; DurationKt uses convertDuration for the nanosecond path and convertUnit for
 * milliseconds.
 */
package time.duration;

import w5.IntrinsicsKt;

class TimeConversionsKt {

	public static final long convertUnit(long $this$convertUnit, TimeUnit sourceUnit, TimeUnit targetUnit) {
		IntrinsicsKt.checkNotNullParameter(sourceUnit, "sourceUnit");
		IntrinsicsKt.checkNotNullParameter(targetUnit, "targetUnit");
		return targetUnit.toJavaTimeUnit().convert($this$convertUnit, sourceUnit.toJavaTimeUnit());
	}

	public static final long convertDuration(long $this$convertDuration, TimeUnit sourceUnit, TimeUnit targetUnit) {
		IntrinsicsKt.checkNotNullParameter(sourceUnit, "sourceUnit");
		IntrinsicsKt.checkNotNullParameter(targetUnit, "targetUnit");
		return targetUnit.toJavaTimeUnit().convert($this$convertDuration, sourceUnit.toJavaTimeUnit());
	}

}
