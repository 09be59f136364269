/* Stand-in for kotlinx.coroutines' CoroutineExceptionHandler (shrunk name) and its key Z7. */
package f6;

import o5.g_2;

public interface d0_2 {

	Object Z7 = new Object();

	void handleException(g_2 context, Throwable exception) throws Exception;
}
