/* Stand-in for the Play services precondition helpers. */
package util;

public final class Checks {

	public static <T> T checkNotNull(T reference, Object message) {
		if (reference == null) {
			throw new NullPointerException(String.valueOf(message));
		}
		return reference;
	}
}
