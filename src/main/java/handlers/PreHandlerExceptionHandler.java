/*
 * Passes an exception to the thread's uncaught-exception pre-handler, but only on Android API 26
 * and 27. It reaches that handler through Thread.getUncaughtExceptionPreHandler, found by
 * reflection once and cached in _preHandler; on other API levels, or when no handler is found,
 * nothing happens.
 */
package handlers;

import android.os.Build;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class PreHandlerExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {

	// Holds "this" until the reflective lookup has run, then the cached Method (or null).
	private volatile Object _preHandler = this;


	public PreHandlerExceptionHandler() { super(CoroutineExceptionHandler.Key); }

	/**
	 * Since this marks "not yet looked up", a cached null differs from the first call, so a failed
	 * lookup is never retried; racing first calls may each look up and store the same result.
	 */
	private final Method lookupPreHandler() {
		final Object value = _preHandler;
		if (value != this) {
			return (Method) value;
		} else {
			Method result;
			try {
				final Method preHandlerMethod = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
				// Only a public static method is kept, since it is invoked with a null receiver.
				result = (Modifier.isPublic(preHandlerMethod.getModifiers()) && Modifier.isStatic(preHandlerMethod.getModifiers())) ? preHandlerMethod : null;
			} catch (Throwable t) {
				result = null;
			}
			_preHandler = result;
			return result;
		}
	}

	@Override
	public void handleException(CoroutineContext context, final Throwable ex) {
		if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			final Method preHandler = lookupPreHandler();
			// A null or non-handler return value means the exception is not forwarded.
			final Object preHandlerResult;
			try {
				preHandlerResult = preHandler != null ? preHandler.invoke(null) : null;
			} catch (IllegalAccessException | InvocationTargetException e) {
				throw new RuntimeException(e);
			}
			final Thread.UncaughtExceptionHandler currentHandler =
					preHandlerResult instanceof Thread.UncaughtExceptionHandler
							? (Thread.UncaughtExceptionHandler) preHandlerResult : null;
			if (currentHandler != null) {
				currentHandler.uncaughtException(Thread.currentThread(), ex);
			}
		}
	}
}
