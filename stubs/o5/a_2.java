/* Stand-in for the coroutine-context element base of kotlinx.coroutines (shrunk name): keeps its key. */
package o5;

public class a_2 implements g_2 {
	private final Object key;

	public a_2(Object key) {
		this.key = key;
	}
}
