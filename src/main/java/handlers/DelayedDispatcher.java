/*
 * Abstract y1_2 subclass whose g passes its delay, block and context on to p0_2.a_2.a; the marker
 * argument is ignored.
 */
package handlers;

import f6.p0_2;
import f6.w0_2;
import f6.y1_2;

import o5.g_2;

public abstract class DelayedDispatcher extends y1_2 implements p0_2 {

	private DelayedDispatcher() {}

	public DelayedDispatcher(w5.ConstructorMarker marker) {
		this();
	}

	@Override
	public w0_2 g(long timeMillis, Runnable block, g_2 context) {
		return p0_2.a_2.a(this, timeMillis, block, context);
	}
}
