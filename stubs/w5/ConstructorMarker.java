/* Stand-in for the Kotlin runtime's constructor marker (shrunk name): a type that is only ever passed as null. */
package w5;

public final class ConstructorMarker {
	private ConstructorMarker() {
	}
}
