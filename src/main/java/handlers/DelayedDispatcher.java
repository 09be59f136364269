/*
 * Abstract MainCoroutineDispatcher subclass whose invokeOnTimeout passes its delay, block and context on to
 * Delay's default invokeOnTimeout; the marker
 * argument is ignored.
 */
package handlers;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.coroutines.Delay;
import kotlinx.coroutines.DisposableHandle;
import kotlinx.coroutines.MainCoroutineDispatcher;

public abstract class DelayedDispatcher extends MainCoroutineDispatcher implements Delay {

	private DelayedDispatcher() {}

	public DelayedDispatcher(DefaultConstructorMarker marker) {
		this();
	}

	@Override
	public DisposableHandle invokeOnTimeout(long timeMillis, Runnable block, CoroutineContext context) {
		return Delay.DefaultImpls.invokeOnTimeout(this, timeMillis, block, context);
	}
}
