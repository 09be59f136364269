/* Stand-in for Kotlin's DurationUnit: the seven units, each backed by the JDK's TimeUnit. */
package time.duration;

public enum TimeUnit {
	NANOSECONDS(java.util.concurrent.TimeUnit.NANOSECONDS),
	MICROSECONDS(java.util.concurrent.TimeUnit.MICROSECONDS),
	MILLISECONDS(java.util.concurrent.TimeUnit.MILLISECONDS),
	SECONDS(java.util.concurrent.TimeUnit.SECONDS),
	MINUTES(java.util.concurrent.TimeUnit.MINUTES),
	HOURS(java.util.concurrent.TimeUnit.HOURS),
	DAYS(java.util.concurrent.TimeUnit.DAYS);

	private final java.util.concurrent.TimeUnit timeUnit;

	TimeUnit(java.util.concurrent.TimeUnit timeUnit) {
		this.timeUnit = timeUnit;
	}

	public java.util.concurrent.TimeUnit toJavaTimeUnit() {
		return timeUnit;
	}
}
