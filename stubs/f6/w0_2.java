/* Stand-in for kotlinx.coroutines' disposable handle (shrunk name). */
package f6;

public interface w0_2 {
	void dispose();
}
