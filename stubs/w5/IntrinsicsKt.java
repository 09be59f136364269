/* Stand-in for the Kotlin runtime's parameter checks (shrunk name). */
package w5;

public final class IntrinsicsKt {

	public static void checkNotNullParameter(Object value, String name) {
		if (value == null) {
			throw new NullPointerException("Parameter specified as non-null is null: parameter " + name);
		}
	}
}
