/*
 * Robolectric tests of the two-player Bluetooth mode. The lobby buttons on the game screen ask to
 * enable Bluetooth, make the phone discoverable, show help and pick a device. Two game screens are
 * then linked through shadow sockets with cross-wired streams, and the tests play cards, change
 * the trump, finish a round and check that each phone's state mirrors the other's from the
 * opposite seat. Frames are drawn by hand into a 480x800 bitmap and the main looper is idled in a
 * polling loop, since the link runs on its own threads. Every started screen is kept so the After
 * method can destroy it and close its link.
 */
package com.dorreza.brisca;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;

import app.ads.BluetoothConstants;
import bluetooth.BluetoothConnection;
import bluetooth.ClassicBluetooth;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothGameTest {

	/**
	 * Both screens in a test share this one shadow adapter, so bonded devices and the enabled
	 * state apply to both.
	 */
	private BluetoothAdapter adapter;
	private final List<ActivityController<GameActivity>> screens = new ArrayList<>();

	@Before
	public void fastGame() {
		// A speed of 60 replaces the usual pacing, which twoNewGamesAgreeOnOneDealer restores by
		// removing the key; this keeps the polled games short.
		RuntimeEnvironment.getApplication().getSharedPreferences("gamesets", 0).edit().putString("speed", "60").commit();
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	/** Leaves the games, which closes their links. */
	@After
	public void leave() {
		for (ActivityController<GameActivity> c : screens) c.pause().stop().destroy();
	}

	/** Starts the game screen as the menu's 2-player screen does (ids 21, 26, 20). */
	private GameActivity start(boolean join, String saved) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
		intent.putExtra("twoplayers", true);
		if (join) intent.putExtra("twoplayersjoin", true);
		if (saved != null) intent.putExtra("savedgame", saved);
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		screens.add(controller);
		GameActivity activity = controller.get();
		// The session view is sized to 480x800 and drawn once so that its layout rects, which the
		// taps aim at, are filled in.
		view(activity).onSizeChanged(480, 800);
		frame(activity);
		return activity;
	}

	private static OnlineGameView view(GameActivity a) {
		// The game view's session field is the OnlineGameView that draws the table and holds the
		// GameState.
		return ReflectionHelpers.getField(a.game, "session");
	}

	private static void frame(GameActivity a) {
		view(a).onDraw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
	}

	private static void tap(GameActivity a, RectF r) {
		long t = SystemClock.uptimeMillis();
		a.game.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		// A tap is a down and an up 50 ms apart at the rect's centre, both sent to the game view.
		a.game.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
	}

	private static BluetoothConstants.BluetoothManager link(GameActivity a) {
		return ReflectionHelpers.getField(view(a), "session");
	}

	private static BluetoothConnection connection(GameActivity a) {
		// Reaches through the link manager to the classic connection, whose threads and sockets
		// the tests wire by hand.
		return ((ClassicBluetooth) ReflectionHelpers.getField(link(a), "classicBluetooth")).connection;
	}

	/** Runs frames (and the main looper) on the given screens until the condition holds. */
	private static void until(java.util.concurrent.Callable<Boolean> done, GameActivity... screens) throws Exception {
		// Polls up to 1500 times with 10 ms sleeps, about 15 s plus frame time. The final assert
		// makes a timeout fail the test.
		for (int i = 0; i < 1500 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (GameActivity a : screens) frame(a);
			Thread.sleep(10);
		}
		assertTrue(done.call());
	}

	private static String hand(Card[] cards) {
		return java.util.Arrays.toString(cards);
	}

	@Test
	public void lobbyEnablesCreatesSearchesAndHelps() throws Exception {
		shadowOf(adapter).setEnabled(false);
		GameActivity a = start(false, null);
		ShadowActivity sa = shadowOf(a);
		TableLayout layout = view(a).layout;

		// Button 4 shows the help dialog, whose view is a WebView loaded with HTML text.
		tap(a, layout.button4Rect);
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(help.isShowing());
		WebView text = (WebView) shadowOf(help).getView();
		assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Two players over Bluetooth"));

		tap(a, layout.button1Rect);
		ShadowActivity.IntentForResult enable = sa.getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		// Button 1 asks to enable Bluetooth with request code 2. The shadow adapter is enabled
		// before the OK result is delivered, as the system dialog would leave it.
		assertEquals(2, enable.requestCode);
		shadowOf(adapter).setEnabled(true);
		sa.receiveResult(enable.intent, Activity.RESULT_OK, null);
		// Cleared so the next check sees only what button 2 starts.
		sa.clearNextStartedActivities();

		tap(a, layout.button2Rect);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, sa.getNextStartedActivity().getAction());

		BluetoothDevice peer = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(peer).setName("Ana");
		shadowOf(adapter).setBondedDevices(new java.util.HashSet<>(java.util.Collections.singleton(peer)));
		// Button 3 opens the device list for a result with code 1. Returning the list's result for
		// the paired device makes this screen connect out.
		tap(a, layout.button3Rect);
		ShadowActivity.IntentForResult search = sa.getNextStartedActivityForResult();
		assertEquals(1, search.requestCode);
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, search.intent).setup().get();
		pick(list, R.id.paired_devices, 0);
		sa.receiveResult(search.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		// Connecting runs off the main thread, so the test polls until the link reports it has
		// started.
		until(() -> link(a).isStarted(), a);
		assertTrue(link(a).isConnected());
	}

	@Test
	public void refusedEnableLeavesCreateAndSearchInert() {
		shadowOf(adapter).setEnabled(false);
		GameActivity a = start(false, null);
		ShadowActivity sa = shadowOf(a);
		tap(a, view(a).layout.button1Rect);
		// A cancelled enable result shows the unavailability toast and leaves buttons 2 and 3
		// starting nothing.
		sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Bluetooth no disponible", ShadowToast.getTextOfLatestToast());
		sa.clearNextStartedActivities();
		tap(a, view(a).layout.button2Rect);
		tap(a, view(a).layout.button3Rect);
		assertNull(sa.getNextStartedActivity());
	}

	/** Plays the first card in hand when it is this screen's turn. */
	private static void play(GameActivity a) {
		OnlineGameView v = view(a);
		GameState s = v.game;
		// Each screen keeps its own hand at index 1 and counts its own turn as 2. So this acts
		// only in phases 1 and 2, on its turn, while its played slot is empty.
		if ((s.phase != 1 && s.phase != 2) || s.turn != 2 || s.playedSlots[1] != 0) return;
		for (int i = 0; i < 3; i++) {
			if (s.hands[1][i] != null) {
				PointF p = v.layout.handPoints[i];
				// The tap rect covers one card's size from the hand point of the first slot still
				// holding a card.
				tap(a, new RectF(p.x, p.y, p.x + v.layout.cardWidth, p.y + v.layout.cardHeight));
				return;
			}
		}
	}

	private static void pick(DeviceListActivity list, int listId, int position) {
		ListView view = list.findViewById(listId);
		// Clicks a row as a tap would, using a row view built by the list's own adapter.
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
	}

	@Test
	public void deviceListShowsFoundDevicesAndReturnsTheTappedOne() {
		BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(paired).setName("Ana");
		shadowOf(adapter).setBondedDevices(new java.util.HashSet<>(java.util.Collections.singleton(paired)));
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		// A paired row reads the name, a newline, then the address.
		assertEquals("Ana\n00:11:22:33:44:55", ((ListView) list.findViewById(R.id.paired_devices)).getAdapter().getItem(0));

		list.findViewById(R.id.button_scan).performClick();
		assertEquals(list.getString(R.string.BT_scanning), list.getTitle().toString());
		assertTrue(adapter.isDiscovering());
		BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(found).setName("Luis");
		// Discovery results arrive as broadcasts, and the finished broadcast switches the title
		// back to the select prompt.
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(list.getString(R.string.BT_select_device), list.getTitle().toString());
		// Picking a found device returns its address in the device_address extra and finishes the
		// list.
		pick(list, R.id.new_devices, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals("00:11:22:33:44:66", shadowOf(list).getResultIntent().getStringExtra("device_address"));
		assertTrue(list.isFinishing());

		shadowOf(adapter).setBondedDevices(new java.util.HashSet<>());
		DeviceListActivity none = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		// With no paired devices the list still has a row 0, and picking it returns
		// RESULT_CANCELED.
		pick(none, R.id.paired_devices, 0);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
		assertTrue(none.isFinishing());
	}

	/** The guest searches and picks the host's phone; the host's listening socket takes the call. */
	private void connect(GameActivity host, GameActivity guest) throws Exception {
		BluetoothDevice hostDevice = adapter.getRemoteDevice("00:11:22:33:44:01");
		// A socket to the host's address on the SPP UUID; its streams are wired below to the
		// socket the host accepts.
		BluetoothSocket out = hostDevice.createRfcommSocketToServiceRecord(BluetoothConstants.SPP_UUID);
		tap(guest, view(guest).layout.button3Rect);
		shadowOf(guest).receiveResult(shadowOf(guest).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("device_address", hostDevice.getAddress()));
		// The host has been listening since it started. deviceConnected makes its server socket
		// accept a socket from a second address.
		BluetoothServerSocket server = ReflectionHelpers.getField(ReflectionHelpers.getField(connection(host), "acceptThread"), "serverSocket");
		BluetoothSocket in = shadowOf(server).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:02"));
		// Each side's output feeds the other's input, giving a two-way pipe between the screens.
		shadowOf(out).setOutputStream(shadowOf(in).getInputStreamFeeder());
		shadowOf(in).setOutputStream(shadowOf(out).getInputStreamFeeder());
		until(() -> view(host).game.hasStarted && view(guest).game.hasStarted, host, guest);
	}

	private static String mirrored(GameState s) {
		// Swaps hands and piles so a guest's state reads like the host's; the trump and deck order
		// must match exactly.
		return s.trump + hand(s.hands[1]) + hand(s.hands[0]) + pile(s, 1) + pile(s, 0) + s.deck;
	}

	/** A player's won cards, in any order. */
	private static java.util.Set<String> pile(GameState s, int player) {
		java.util.Set<String> cards = new java.util.TreeSet<>();
		// The TreeSet makes the comparison ignore order, since the two phones may keep won cards
		// in different orders.
		for (Card c : s.piles[player]) cards.add(c.toString());
		return cards;
	}

	private static String state(GameState s) {
		return s.trump + hand(s.hands[0]) + hand(s.hands[1]) + pile(s, 0) + pile(s, 1) + s.deck;
	}

	@Test
	public void handshakeDealsTheSameGameAndCardsCross() throws Exception {
		shadowOf(adapter).setEnabled(true);
		GameActivity host = start(false, null);
		GameActivity guest = start(true, null);
		connect(host, guest);
		GameState h = view(host).game, g = view(guest).game;
		assertEquals(state(h), mirrored(g));
		// Turns are numbered 1 and 2 from each screen's own side, so 3 - turn converts between
		// them.
		assertEquals(3 - h.turn, g.turn);

		// Two tricks, each card tapped on its own phone
		until(() -> {
			// The condition also plays a move: each poll lets whichever screen has the turn tap
			// its first card, until two tricks (four cards) sit in the piles.
			if (h.piles[0].size() + h.piles[1].size() < 4) { play(host); play(guest); }
			return g.piles[0].size() + g.piles[1].size() == 4 && h.phase == 1 && g.phase == 1;
		}, host, guest);
		assertEquals(state(h), mirrored(g));
		// Each screen's opponent name is the other screen's own name.
		assertEquals(view(guest).playerTwoName, view(host).playerOneName);
		assertEquals(view(host).playerTwoName, view(guest).playerOneName);

		// A message that arrives in two reads is taken whole
		BluetoothSocket hostSide = ReflectionHelpers.getField(ReflectionHelpers.getField(connection(host), "connectedThread"), "socket");
		java.io.OutputStream toHost = shadowOf(hostSide).getInputStreamFeeder();
		// The two writes together form one message that sets the host's opponent name to Carla.
		// The first write must not be acted on alone.
		toHost.write("NA".getBytes());
		toHost.flush();
		Thread.sleep(300);	// read and handed on alone
		shadowOf(Looper.getMainLooper()).idle();
		toHost.write("ME|Carla||0~".getBytes());
		toHost.flush();
		until(() -> "Carla".equals(view(host).playerOneName), host);
	}

	@Test
	public void twoNewGamesAgreeOnOneDealer() throws Exception {
		shadowOf(adapter).setEnabled(true);
		// Usual speed: the phone that took the call waits 2.5 s before dealing
		RuntimeEnvironment.getApplication().getSharedPreferences("gamesets", 0).edit().remove("speed").commit();
		GameActivity first = start(false, null);
		GameActivity second = start(false, null);
		// The phone that connected out deals at once; the other finds its INIT waiting and takes it
		connect(first, second);
		// Whichever phone deals, the two states mirror each other, so both play from one deal.
		assertEquals(state(view(second).game), mirrored(view(first).game));
	}

	@Test
	public void savedGameIsResumedAndSentWithChangeVictoryAndNextRound() throws Exception {
		shadowOf(adapter).setEnabled(true);
		// The guest leads; the host holds the 7 of the trump suit (trump 12) with its 1 and 3.
		// (the menu's Continue passes gamestats G_continuedata2pl, written as the host left)
		String saved = "1|1|1|0|0|1:12|0|3:1;3:2;3:3;3:4;|2:4;2:5;2:6;|1:1;1:3;1:7;|||0;0;|0|0;0;|0;0;|1|3|0|1|1|2|";
		GameActivity host = start(false, saved);
		GameActivity guest = start(true, null);
		connect(host, guest);
		GameState h = view(host).game, g = view(guest).game;
		// The host's loaded trump, deck and hands match the saved string, and the guest receives
		// the same game mirrored.
		assertEquals("1:12[3:1, 3:2, 3:3, 3:4][2:4, 2:5, 2:6][1:1, 1:3, 1:7]", "" + h.trump + h.deck + hand(h.hands[0]) + hand(h.hands[1]));
		assertEquals(state(h), mirrored(g));

		// The guest's card lands in the host's slot 0, and it then becomes the host's turn.
		until(() -> { play(guest); return h.playedSlots[0] == 1 && h.turn == 2; }, host, guest);
		// Tapping the status area on the host, which holds the trump suit's 7, changes the trump
		// to a 7 on both phones.
		tap(host, view(host).layout.statusRect);
		until(() -> h.trump.rank == 7 && g.trump.rank == 7, host, guest);
		assertEquals(state(h), mirrored(g));
		// A second status tap ends the round. Both phones reach phase 6, with the host's win
		// counted at index 1 on the host and at index 0 on the guest.
		tap(host, view(host).layout.statusRect);
		until(() -> h.phase == 6 && g.phase == 6, host, guest);
		assertEquals(1, h.wins[1]);
		assertEquals(1, g.wins[0]);

		// Both menu taps start the next round. A deck of more than 20 cards shows a fresh deal,
		// and the states must still mirror.
		tap(host, view(host).layout.menuRect);
		tap(guest, view(guest).layout.menuRect);
		until(() -> h.hasStarted && g.hasStarted && h.deck.size() > 20, host, guest);
		assertEquals(state(h), mirrored(g));
	}
}
