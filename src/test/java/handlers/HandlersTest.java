/*
 * Tests two handlers: DelayedDispatcher's timeout scheduling, with its abstract members filled in
 * just enough to build one, and PreHandlerExceptionHandler, which must not reach the default
 * uncaught-exception handler.
 */
package handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.MainCoroutineDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HandlersTest {

	@Test
	public void delayedBlockRunsAfterItsDelayAndItsHandleCancelsIt() throws Exception {
		// These overrides run dispatched blocks at once and ignore resume-after-delay, so only
		// invokeOnTimeout's own timing is tested.
		DelayedDispatcher dispatcher = new DelayedDispatcher(null) {
			@Override
			public MainCoroutineDispatcher getImmediate() {
				return this;
			}

			@Override
			public void dispatch(CoroutineContext context, Runnable block) {
				block.run();
			}

			@Override
			public void scheduleResumeAfterDelay(long timeMillis, CancellableContinuation<? super Unit> continuation) {
			}
		};
		CountDownLatch ran = new CountDownLatch(1);
		long start = System.nanoTime();
		dispatcher.invokeOnTimeout(50, ran::countDown, null);
		assertTrue(ran.await(2, TimeUnit.SECONDS));
		// The block must not run before its 50 ms delay has passed.
		assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(50));
		AtomicInteger cancelled = new AtomicInteger();
		// Disposing the handle at once must stop the block; the 200 ms sleep is twice the delay,
		// long enough for the block to have run otherwise.
		dispatcher.invokeOnTimeout(100, cancelled::incrementAndGet, null).dispose();
		Thread.sleep(200);
		assertEquals(0, cancelled.get());
	}

	@Test
	public void preHandlerDoesNothingOffApi26And27() throws Exception {
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		AtomicInteger calls = new AtomicInteger();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> calls.incrementAndGet());
		try {
			new PreHandlerExceptionHandler().handleException(null, new RuntimeException("x"));
		} finally {
			// Restored in finally so that a failing call still leaves the process-wide handler as
			// other tests expect.
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
		assertEquals(0, calls.get());
	}
}
