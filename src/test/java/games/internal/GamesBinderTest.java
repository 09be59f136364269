/*
 * Tests the games Binder layer inside one process: GamesServiceProxy writes calls into Parcels
 * that a fake service reads back in order, FixedGamesInfo answers client transactions, and the
 * forwarders turn callback data into results for a ResultHolder. Caller and service share a
 * process, so a Binder sent through a Parcel comes back as the same object, and the tests can
 * compare by identity.
 */
package games.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.internal.games.zzfr;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GamesBinderTest {

	/** A service end that records what each transaction carries and answers like the games service. */
	static class FakeService extends Binder {
		/**
		 * Each transaction's code, followed by the arguments that code's branch reads, in read
		 * order.
		 */
		final List<Object> seen = new ArrayList<>();
		Intent answer;

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
			seen.add(code);
			data.enforceInterface("com.google.android.gms.games.internal.IGamesService");
			// Values must be read in the order and types the proxy wrote them, because a Parcel is
			// read sequentially and a mismatch shifts every later value.
			if (code == 7002) {
				seen.add(data.readStrongBinder());
				seen.add(data.readString());
				seen.add(data.readLong());
				seen.add(data.readString());
			} else if (code == 5005) {
				// The binder is read and dropped only so that the following int lines up.
				data.readStrongBinder();
				seen.add(data.readInt());
			}
			reply.writeNoException();
			if (code == 9003) {
				// A presence flag, then the Intent, which is how an optional Parcelable is
				// encoded.
				reply.writeInt(answer == null ? 0 : 1);
				if (answer != null) answer.writeToParcel(reply, 0);
			}
			return true;
		}
	}

	static class Holder implements ResultHolder<Object> {
		final List<Object> results = new ArrayList<>();

		public void setResult(Object result) {
			results.add(result);
		}

		public void setFailedResult(Status status) {
			results.add("failed");
		}
	}

	@Test
	public void proxyWritesCodeAndArgumentsInOrder() throws Exception {
		FakeService service = new FakeService();
		GamesServiceProxy proxy = new GamesServiceProxy(service);
		NoOpGamesCallbacks callbacks = new NoOpGamesCallbacks();
		proxy.submitScore(callbacks, "lb1", 1234L, "tag");
		proxy.setPopupViewBinder(new Binder(), null);
		// seen holds 7002, the callbacks, lb1, 1234 and tag, then 5005 and the int read after the
		// binder, which is 0 for the null second argument.
		assertEquals(7002, service.seen.get(0));
		assertSame(callbacks, service.seen.get(1));
		assertEquals("lb1", service.seen.get(2));
		assertEquals(1234L, service.seen.get(3));
		assertEquals("tag", service.seen.get(4));
		assertEquals(5005, service.seen.get(5));
		assertEquals(0, service.seen.get(6));
		// With no answer set, the presence flag is 0 and the proxy yields null; once it is set,
		// the Intent comes back.
		assertNull(proxy.getAchievementsIntent());
		service.answer = new Intent("com.example.SHOW_ACH");
		assertEquals("com.example.SHOW_ACH", proxy.getAchievementsIntent().getAction());
	}

	@Test
	public void clientInfoStubAnswersOnly1001() throws Exception {
		zzfr info = new zzfr(7);
		FixedGamesInfo stub = new FixedGamesInfo(info);
		// Code 1002 is not handled, so transact returns false and no reply is read.
		for (int code : new int[] {1001, 1002}) {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			data.writeInterfaceToken("com.google.android.gms.games.internal.IGamesClient");
			data.setDataPosition(0);
			boolean handled = stub.transact(code, data, reply, 0);
			assertEquals(code == 1001, handled);
			if (handled) {
				reply.setDataPosition(0);
				// After the exception header come presence flag 1 and the value 7 that the info
				// was built with.
				reply.readException();
				assertEquals(1, reply.readInt());
				assertEquals(7, reply.readInt());
			}
		}
		assertSame(info, stub.getClientInfo());
	}

	@Test
	public void forwardersDeliverOnceAndRefuseANullHolder() throws Exception {
		Holder holder = new Holder();
		new IdResultForwarder(holder).onIdResult(3, "abc");
		// An IdResultForwarder ignores a leaderboard load, so the holder keeps just the one
		// result, with status 3.
		new IdResultForwarder(holder).onLeaderboardLoaded(new DataHolder(9));
		assertEquals(1, holder.results.size());
		assertEquals(3, ((StatusResult) holder.results.get(0)).getStatus().getStatusCode());
		DataHolder data = new DataHolder(4);
		new LeaderboardForwarder(holder).onLeaderboardLoaded(data);
		assertEquals(4, ((DataResult) holder.results.get(1)).getStatus().getStatusCode());
		// Forwarding a leaderboard also closes its DataHolder.
		assertTrue(data.isClosed());
		try {
			new ZeroResultForwarder(null);
			fail();
		} catch (NullPointerException e) {
			assertEquals("Holder must not be null", e.getMessage());
		}
	}

	@Test
	public void statusAdapterReportsDoneForAStatusOnly() throws Exception {
		final int[] done = new int[1];
		BaseGmsClient.SignOutCallbacks callback = () -> done[0]++;
		// onComplete hands a status to the adapter, which runs the sign-out callback once.
		new ZeroResultForwarder(new StatusCallbackAdapter(callback)).onComplete();
		assertEquals(1, done[0]);
		try {
			// A result that is not a Status fails the cast before the callback runs, so the count
			// stays at 1.
			new StatusCallbackAdapter(callback).setResult("not a status");
			fail();
		} catch (ClassCastException e) {
			assertEquals(1, done[0]);
		}
	}

	@Test
	public void emptyOptionAndInitFlagAreSingletons() {
		assertEquals(EmptyOption.EMPTY, EmptyOption.EMPTY);
		assertNotEquals(EmptyOption.EMPTY, "x");
		assertFalse(EmptyOption.EMPTY.equals(null));
		assertEquals(0, EmptyOption.EMPTY.hashCode());
		assertSame(InitFlag.getInstance(), InitFlag.getInstance());
	}
}
