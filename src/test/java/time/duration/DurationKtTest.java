/*
 * Tests the packed long that encodes a duration: nanoseconds shifted left one bit with the low bit
 * 0, or milliseconds shifted left one bit with the low bit 1. It also checks clamping to the
 * infinities and the null-unit check.
 */
package time.duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import kotlin.time.DurationUnit;

import org.junit.Test;

public class DurationKtTest {

	@Test
	public void encodesNanosecondsUpToTheLimitThenMilliseconds() {
		assertEquals(20000000000L, DurationKt.toDuration(10, DurationUnit.SECONDS));
		assertEquals(-20000000000L, DurationKt.toDuration(-10, DurationUnit.SECONDS));
		assertEquals(2000L, DurationKt.toDuration(1, DurationUnit.MICROSECONDS));
		assertEquals(172800000000000L, DurationKt.toDuration(1, DurationUnit.DAYS));
		// 4,611,686,018,426 ms still fits as nanoseconds; one more millisecond switches to the
		// millisecond form, 4,611,686,018,427 × 2 + 1 = 9,223,372,036,855.
		assertEquals(9223372036852000000L, DurationKt.toDuration(4611686018426L, DurationUnit.MILLISECONDS));
		assertEquals(9223372036855L, DurationKt.toDuration(4611686018427L, DurationUnit.MILLISECONDS));
		assertEquals(-9223372036853L, DurationKt.toDuration(-4611686018427L, DurationUnit.MILLISECONDS));
		assertEquals(9223372038001L, DurationKt.toDuration(4611686019L, DurationUnit.SECONDS));
		// Long.MAX_VALUE ns is first cut to 9,223,372,036,854 ms, then packed as × 2 + 1.
		assertEquals(18446744073709L, DurationKt.toDuration(Long.MAX_VALUE, DurationUnit.NANOSECONDS));
	}

	@Test
	public void clampsHugeValuesToTheInfinities() {
		assertEquals(Long.MAX_VALUE, DurationKt.toDuration(Long.MAX_VALUE, DurationUnit.DAYS));
		// Negative infinity is the most negative millisecond count, −4,611,686,018,427,387,903,
		// packed as × 2 + 1.
		assertEquals(-9223372036854775805L, DurationKt.toDuration(Long.MIN_VALUE, DurationUnit.DAYS));
	}

	@Test
	public void millisecondFormSetsTheLowBitAndRangeCheckIsOffOutsideDebug() {
		assertEquals(11L, DurationKt.durationOfMillis(5));
		// -5 shifted left is -10, and setting the low bit gives -9.
		assertEquals(-9L, DurationKt.durationOfMillis(-5));
		assertEquals(Long.MIN_VALUE, Duration.checkRange(Long.MIN_VALUE));
	}

	@Test
	public void nullUnitIsRefusedByName() {
		try {
			DurationKt.toDuration(1, null);
			fail();
		} catch (NullPointerException e) {
			assertTrue(e.getMessage().contains("unit"));
		}
	}
}
