/* Stand-in for Kotlin's LongRange (shrunk name): a closed range of longs. */
package a6;

public final class LongRange {
	private final long first;
	private final long last;

	public LongRange(long first, long last) {
		this.first = first;
		this.last = last;
	}

	public boolean contains(long value) {
		return first <= value && value <= last;
	}
}
