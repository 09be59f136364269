/* Stand-in for the coroutine context type of kotlinx.coroutines (shrunk name). */
package o5;

public interface g_2 {
}
