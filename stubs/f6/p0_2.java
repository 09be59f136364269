/* Stand-in for kotlinx.coroutines' Delay (shrunk name): runs a block after a delay, with a handle that cancels it. */
package f6;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import o5.g_2;

public interface p0_2 {

	w0_2 g(long timeMillis, Runnable block, g_2 context);

	final class a_2 {
		private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "delay");
			t.setDaemon(true);
			return t;
		});

		public static w0_2 a(p0_2 self, long timeMillis, Runnable block, g_2 context) {
			final ScheduledFuture<?> future = timer.schedule(block, timeMillis, TimeUnit.MILLISECONDS);
			return () -> future.cancel(false);
		}
	}
}
