/*
 * Drives two logged-in players through the online lobby, a full table with chat, report, block and
 * friend requests, the turn timer, rematches and the ranking screens, using the game server and
 * menu helpers of the base class. Each player gets a menu of its own, and lobby() points the
 * inherited menu and screen fields at one of them before every menu-driven step. Games are set up
 * in a fixed order: twoPlayers, lobby, newGame and create on Alice1's side, then pick on Bobby1's
 * lobby, then start. Reflection reads each table's view, state, layout rectangles and names, while
 * taps and dialog buttons go through real touch and click events. waitFor and until both keep
 * idling the main looper so background network results get posted, and until also draws a frame of
 * each listed phone on every pass.
 */
package com.dorreza.brisca.Online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.DraviZo.InternetClient;
import com.dorreza.brisca.GameActivity;
import com.dorreza.brisca.GameState;
import com.dorreza.brisca.MenuActivity;
import com.dorreza.brisca.MenuScreen;
import com.dorreza.brisca.OnlineGameView;
import com.dorreza.brisca.R;

import app.ads.BluetoothConstants;
import audio.SoundManager;
import errors.ErrorMessages;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/**
 * Online games between two players who start as users do: each logs in on its own menu (online screen) and opens
 * the lobby with "Play online" (33); the menu then starts each side's game screen. Also writes the lobby and an
 * online table with chat to target/screens/lobby.png and online-table.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OnlineGamesTest extends OnlineTestServer {
	/**
	 * One menu and its MenuScreen per player, kept because each openOnlineMenu call overwrites the
	 * inherited menu and screen fields.
	 */
	private MenuActivity menuA, menuB;
	private MenuScreen screenA, screenB;

	/**
	 * Runs before every test and stores a speed of "60" in the preferences that the games read.
	 */
	@Before
	public void fastGames() {
		prefs().edit().putString("speed", "60").commit();
	}

	/**
	 * The same preferences file that the assertions below read back after the lobby and new-game
	 * screens store their options.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("gamesets", Context.MODE_PRIVATE);
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * The localized message for a server error code; the tests compare it with the latest toast,
	 * for example error(-6) after a withdrawn join.
	 */
	private static String error(int code) {
		return ErrorMessages.getMessage(RuntimeEnvironment.getApplication(), code);
	}

	/** Alice1 and Bobby1, each logged in on a menu of its own. */
	private void twoPlayers() throws Exception {
		// Both accounts are registered directly with the client, then logged in again through two
		// separate menus, so each phone holds its own session.
		account("Alice1", "secret1");
		account("Bobby1", "secret1");
		openOnlineMenu();
		logInFromMenu("Alice1", "secret1");
		// Copied out here because the next openOnlineMenu call replaces menu and screen.
		menuA = menu;
		screenA = screen;
		openOnlineMenu();
		logInFromMenu("Bobby1", "secret1");
		menuB = menu;
		screenB = screen;
	}

	/** "Play online" (33) on a menu: the lobby, which loads the open games. */
	private GamesActivity lobby(MenuActivity m, MenuScreen s) {
		// openFromMenu taps through the inherited screen and checks the request code on the
		// inherited menu, so both must point at this player's menu first.
		menu = m;
		screen = s;
		return openFromMenu(33, GamesActivity.class);
	}

	private static ListView list(GamesActivity lobby) {
		return lobby.findViewById(R.id.ListViewId);
	}

	private static String row(GamesActivity lobby, int position, int field) {
		// Builds a fresh row view from the adapter each time, with no view to recycle, so the
		// texts match the adapter's current data.
		View v = list(lobby).getAdapter().getView(position, null, list(lobby));
		return ((TextView) v.findViewById(field)).getText().toString();
	}

	private static void pick(GamesActivity lobby, int position) {
		ListView l = list(lobby);
		// The item id passed is simply the position.
		l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
	}

	/** The lobby's create button opens the new-game screen. */
	private static ActivityController<GameNewActivity> newGame(GamesActivity lobby) {
		click(lobby, R.id.But1Id);
		// The create button starts the new-game screen for a result; its intent is taken from the
		// lobby's shadow and the screen is built and set up from it.
		return Robolectric.buildActivity(GameNewActivity.class, shadowOf(lobby).getNextStartedActivityForResult().intent).setup();
	}

	/** Create; the screen closes (storing its options) and the lobby gets its result. */
	private static void create(ActivityController<GameNewActivity> c, GamesActivity lobby) throws Exception {
		GameNewActivity n = c.get();
		click(n, R.id.But1Id);
		// The screen finishes on its own once the options pass its checks; destroying the
		// controller afterwards completes its lifecycle before the result is read.
		waitFor(n::isFinishing);
		c.destroy();
		// The lobby receives the result under the new-game screen's own intent, the same way the
		// system would return it.
		shadowOf(lobby).receiveResult(n.getIntent(), shadowOf(n).getResultCode(), shadowOf(n).getResultIntent());
	}

	/**
	 * Spinner positions stand as they are: position 0 is stored as a time of 10, and the timer
	 * test treats it as 10 seconds.
	 */
	private static void time(GameNewActivity n, int position) {
		((Spinner) n.findViewById(R.id.time)).setSelection(position);
	}

	/** Both lobbies closed with their result: each menu starts its game screen (deal = another DATA, or null). */
	private GameActivity[] start(GamesActivity a, GamesActivity b, String deal) throws Exception {
		// Both lobbies must have finished before their results can be handed to the menus.
		waitFor(() -> a.isFinishing() && b.isFinishing());
		GameActivity[] g = new GameActivity[2];
		for (int i = 0; i < 2; i++) {
			MenuActivity m = i == 0 ? menuA : menuB;
			GamesActivity l = i == 0 ? a : b;
			// Feeding the lobby's result to its menu makes the menu start the game screen, which
			// is then taken as the next started activity.
			shadowOf(m).receiveResult(l.getIntent(), shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
			Intent game = shadowOf(m).getNextStartedActivity();
			assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
			assertTrue(game.getBooleanExtra("twoplayers", false) && game.getBooleanExtra("online", false));
			InternetClient.UserInfo me = game.getParcelableExtra("userinfo");
			// Alice1, the creator, must get player 0 and Bobby1 player 1, each with the other as
			// the opponent.
			assertEquals(i, me.player);
			assertEquals(i == 0 ? "Bobby1" : "Alice1", me.opponentName);
			// The same deal string goes onto both intents, so both tables start from it; the check
			// after the loop compares the two.
			if (deal != null) game.putExtra("savedgame", deal);
			g[i] = Robolectric.buildActivity(GameActivity.class, game).setup().get();
			// Sized to 480 by 800, the size frame() draws at, so layout rectangles read later
			// match the drawn table.
			view(g[i]).onSizeChanged(480, 800);
		}
		assertEquals(g[0].getIntent().getStringExtra("savedgame"), g[1].getIntent().getStringExtra("savedgame"));
		return g;
	}

	private static OnlineGameView view(GameActivity a) {
		// Two reflective hops: the activity's game view, then its session, which is the
		// OnlineGameView.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(a, "game"), "session");
	}

	private static GameState state(GameActivity a) {
		return view(a).game;
	}

	private static BluetoothConstants.BluetoothManager link(GameActivity a) {
		// The view's own session field, read as the connection object whose getTime gives the
		// seconds used on the current turn.
		return ReflectionHelpers.getField(view(a), "session");
	}

	private static String name(GameActivity a, String field) {
		return ReflectionHelpers.getField(view(a), field);
	}

	private static String chat(GameActivity a) {
		TextView chat = ReflectionHelpers.getField(view(a), "chatView");
		// Empty until the chat view exists, so callers can use contains or startsWith before any
		// chat is opened.
		return chat == null ? "" : chat.getText().toString();
	}

	/** A canvas over a bitmap that also keeps the texts and the timer arc drawn on it. */
	static class Screen extends Canvas {
		final Bitmap bitmap;
		final List<String> texts = new ArrayList<>();
		/**
		 * Keeps the sweep of the last arc drawn; -1 means no arc has been drawn yet on this
		 * canvas.
		 */
		float sweep = -1;

		Screen(Bitmap b) {
			super(b);
			bitmap = b;
		}

		@Override
		public void drawText(String t, float x, float y, Paint p) {
			// Each text is recorded before being drawn, so a test can look for a line inside the
			// whole drawn screen.
			texts.add(t);
			super.drawText(t, x, y, p);
		}

		@Override
		public void drawArc(RectF oval, float start, float sweep, boolean center, Paint p) {
			this.sweep = sweep;
			super.drawArc(oval, start, sweep, center, p);
		}
	}

	private static Screen frame(GameActivity a) {
		// One frame of the table drawn onto a new 480 by 800 bitmap, returned with the texts and
		// arc it recorded.
		Screen s = new Screen(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		view(a).onDraw(s);
		return s;
	}

	/** The render cycle of both phones (and the main looper) until done holds. */
	private static void until(BooleanSupplier done, GameActivity... screens) throws InterruptedException {
		// Allows up to four minutes, which leaves room for whole hands played at the test speed;
		// it checks every 10 ms.
		for (long end = System.currentTimeMillis() + 240000; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			// Draws one frame of each listed phone per pass; a phone left out of the list is not
			// drawn.
			for (GameActivity a : screens) frame(a);
		}
	}

	private static void tap(GameActivity a, RectF r) {
		View v = ReflectionHelpers.getField(a, "game");
		// DOWN and UP share one down time, 50 ms apart, at the rectangle's centre, so the view
		// sees a short tap.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
		// Handlers posted by the tap run before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the first card in hand when it is this phone's turn. */
	private static void play(GameActivity a) {
		OnlineGameView v = view(a);
		GameState s = v.game;
		// Does nothing unless the phase is 1 or 2, the turn value is 2 and slot 1 of the played
		// cards is still empty, so until() can call it on every pass without playing twice.
		if ((s.phase != 1 && s.phase != 2) || s.turn != 2 || s.playedSlots[1] != 0) return;
		for (int i = 0; i < 3; i++)
			if (s.hands[1][i] != null) {
				PointF p = v.layout.handPoints[i];
				// The tap rectangle spans one card from its hand point, using the layout's card
				// width and height.
				tap(a, new RectF(p.x, p.y, p.x + v.layout.cardWidth, p.y + v.layout.cardHeight));
				return;
			}
	}

	private static String hand(GameState s, int i) {
		return Arrays.toString(s.hands[i]);
	}

	/** Both phones hold the same deal, each from its own side. */
	private static void sameDeal(GameActivity a, GameActivity b) {
		GameState x = state(a), y = state(b);
		// Each phone keeps its own hand in the other's opposite row, so one side's rows and piles
		// are swapped before comparing; trump and deck must be equal as they are.
		assertEquals(x.trump + hand(x, 0) + hand(x, 1) + x.piles[0] + x.piles[1] + x.deck,
				y.trump + hand(y, 1) + hand(y, 0) + y.piles[1] + y.piles[0] + y.deck);
		// Turn values mirror between the phones: 1 on one side is 2 on the other, since 3 - 1 = 2.
		assertEquals(3 - x.turn, y.turn);
	}

	private static void yes() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void say(GameActivity a, String words) {
		tap(a, view(a).layout.sendRect);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(words);
		yes();
	}

	private static void picture(Bitmap b, String name) throws Exception {
		// Written under the directory named by the buildDir system property, or target when it is
		// unset; missing directories are created.
		File out = new File(System.getProperty("buildDir", "target"), "screens/" + name);
		out.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(out)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
	}

	@Test
	public void lobbyListsGamesWithTheirOptionsAndCancelsThem() throws Exception {
		twoPlayers();
		InternetClient.UserInfo carlo = new InternetClient.UserInfo();	// plays from France
		// registerUser returns 0 on success; Carlo1 is registered in FR, while account() registers
		// players in ES.
		assertEquals(0, InternetClient.registerUser("Carlo1", token("secret1"), "carlo1@mail.example", "FR", "", "BRISCA", 132, carlo));
		ArrayList<InternetClient.GameDetails> carlos = new ArrayList<>();

		final GamesActivity a = lobby(menuA, screenA);
		// "Test day" is the message the base class gives the server when it starts it.
		assertEquals("Test day", ((TextView) a.findViewById(R.id.GamesMotdId)).getText().toString());
		click(a, R.id.GamesShowNamesId);
		click(a, R.id.GamesPlayChatId);
		// Each of the two clicks above flips its stored option: show-names becomes true and
		// play-chat becomes false.
		assertTrue(prefs().getBoolean("games_shownames", false));
		assertFalse(prefs().getBoolean("games_playchat", true));

		ActivityController<GameNewActivity> c = newGame(a);
		GameNewActivity n = c.get();
		click(n, R.id.radprivate);
		type(n, R.id.friends, "no name");
		click(n, R.id.But1Id);
		// A private game needs a valid user name among its friends, so "no name" is refused with
		// an error on that field and the screen stays open.
		assertEquals(text(R.string.dialog_err_chkusername), fieldError(n, R.id.friends));
		type(n, R.id.friends, "Bobby1");
		click(n, R.id.change72);
		time(n, 0);
		create(c, a);
		assertTrue(prefs().getBoolean("gamenew_private", false) && !prefs().getBoolean("gamenew_change72", true));
		assertEquals("Bobby1", prefs().getString("gamenew_friends", ""));
		// Spinner position 0 was stored as the value 10.
		assertEquals(10, prefs().getInt("gamenew_time", 0));
		// After a game is created the lobby's create button becomes its cancel button.
		assertEquals(text(R.string.dialog_games_cancelgame), ((Button) a.findViewById(R.id.But1Id)).getText().toString());
		waitFor(() -> list(a).getCount() == 1);
		// The option text a row shows for this game; both lobbies must show the same text.
		String options = "[1-3-12] [Time:10] [Chat] ";
		assertEquals(options, row(a, 0, R.id.texto));
		assertEquals("Alice1", row(a, 0, R.id.titulo1));
		assertEquals(text(R.string.online_option_private), row(a, 0, R.id.titulo2));
		picture(drawn(a), "lobby.png");
		pick(a, 0);
		// Picking one's own game is refused with a toast instead of a join.
		assertEquals(text(R.string.online_nojoin_own), toast());

		final GamesActivity b = lobby(menuB, screenB);	// the invited friend sees it; Carlo does not
		waitFor(() -> list(b).getCount() == 1);
		assertEquals(options, row(b, 0, R.id.texto));
		// Carlo1 is neither the creator nor the invited friend, so the private game is left out of
		// his list.
		assertEquals(0, InternetClient.listGames(carlo.sessionId, carlos));
		assertEquals(0, carlos.size());

		click(a, R.id.But1Id);	// cancel my game
		// Cancelling empties the list and turns the button back into create.
		waitFor(() -> list(a).getCount() == 0 && text(R.string.dialog_games_creategame).equals(((Button) a.findViewById(R.id.But1Id)).getText().toString()));
		// Bobby1's lobby is expected to drop the cancelled game after its second button.
		click(b, R.id.But2Id);
		waitFor(() -> list(b).getCount() == 0);

		c = newGame(a);	// the options come back as stored; now public in my country
		n = c.get();
		// The form opens with the stored options: private, no change72 and time position 0.
		assertTrue(((CompoundButton) n.findViewById(R.id.radprivate)).isChecked());
		assertFalse(((CompoundButton) n.findViewById(R.id.change72)).isChecked());
		assertEquals(0, ((Spinner) n.findViewById(R.id.time)).getSelectedItemPosition());
		click(n, R.id.radpubliccou);
		create(c, a);
		click(b, R.id.But2Id);
		waitFor(() -> list(b).getCount() == 1);
		// A public game shows an empty second title where the private one showed the private
		// label.
		assertEquals("", row(b, 0, R.id.titulo2));
		assertEquals(0, InternetClient.listGames(carlo.sessionId, carlos));
		// Carlo1 still sees nothing: the game is public only in Alice1's country and his is FR.
		assertEquals(0, carlos.size());
	}

	@Test
	public void joinedPlayersPlayAWholeGameChatReportBlockAndAddAFriend() throws Exception {
		twoPlayers();
		InternetClient.UserInfo carlo = account("Carlo1", "secret1");
		InternetClient.GameDetails other = new InternetClient.GameDetails();
		// A second open game made straight through the client, so Bobby1's lobby lists two.
		assertEquals(0, InternetClient.createGame(carlo.sessionId, other, "data"));
		final GamesActivity a = lobby(menuA, screenA);
		ActivityController<GameNewActivity> c = newGame(a);
		time(c.get(), 4);
		create(c, a);

		final GamesActivity b = lobby(menuB, screenB);	// a join withdrawn from the progress dialog reaches the server
		waitFor(() -> list(b).getCount() == 2);
		// The list order is not assumed; the row holding Carlo1's game id is looked up.
		int old = ((InternetClient.GameDetails) list(b).getItemAtPosition(0)).gameId == other.gameId ? 0 : 1;
		assertEquals("[Time:0] ", row(b, old, R.id.texto));	// Carlo1's client is too old (VER=1) for chat
		pick(b, old);
		final InternetClient.GameState carlos = new InternetClient.GameState();
		// Picking Carlo1's game must reach the server, which then reports the game ready to
		// Carlo1.
		waitFor(() -> InternetClient.getGameState(carlo.sessionId, other.gameId, carlos) == 0 && carlos.ready == 1);
		// Cancelling the progress dialog withdraws the join, and the server must report the game
		// not ready again.
		ShadowDialog.getLatestDialog().cancel();
		waitFor(() -> InternetClient.getGameState(carlo.sessionId, other.gameId, carlos) == 0 && carlos.ready == 0);
		// Waits until no thread is still inside the join task, so its ending toast is the one
		// checked next.
		waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(t -> Arrays.toString(t).contains("JoinGameTask.doWork")));
		waitFor(() -> error(-6).equals(toast()));
		// Carlo1 quits his game, leaving only Alice1's in the list.
		assertEquals(0, InternetClient.quitGame(carlo.sessionId, other.gameId));
		click(b, R.id.But2Id);
		waitFor(() -> list(b).getCount() == 1);
		pick(b, 0);
		GameActivity[] g = start(a, b, null);
		final GameActivity ga = g[0], gb = g[1];
		// Both tables must reach phase 1 before the deal is compared.
		until(() -> state(ga).phase == 1 && state(gb).phase == 1, ga, gb);
		sameDeal(ga, gb);

		tap(ga, view(ga).layout.chatIconArea);	// chat, with Bobby1's sound off and then on
		tap(gb, view(gb).layout.chatIconArea);
		// Toggles Bobby1's chat sound, here to off, as the toast confirms.
		tap(gb, view(gb).layout.chatSoundRect);
		assertEquals(text(R.string.online_option_chatsound_off), toast());
		ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getStaticField(SoundManager.class, "pool"));
		// Cleared so that only sounds played from now on are checked.
		sounds.clearPlayed();
		say(ga, "Hola");	// names hidden (the lobby's show-names is off): the chat shows the same name as the table
		until(() -> chat(gb).contains(": Hola"), ga, gb);
		assertTrue(chat(gb).startsWith(name(gb, "playerOneName") + ": Hola"));
		// With the sound off the incoming message must not play sound11.
		assertFalse(sounds.wasResourcePlayed(R.raw.sound11));
		tap(gb, view(gb).layout.chatSoundRect);
		say(ga, "Otra");
		until(() -> chat(gb).startsWith(name(gb, "playerOneName") + ": Otra"), ga, gb);
		// After the sound is toggled back on, the next message does play it.
		assertTrue(sounds.wasResourcePlayed(R.raw.sound11));
		say(gb, "Hi");
		until(() -> chat(ga).startsWith(name(ga, "playerOneName") + ": Hi"), ga, gb);
		picture(frame(ga).bitmap, "online-table.png");

		tap(ga, view(ga).layout.reportRect);	// report
		// Report and block each ask for two confirmations.
		yes();
		yes();
		tap(ga, view(ga).layout.blockRect);	// block
		yes();
		yes();
		final ArrayList<InternetClient.BlockInfo> blocked = new ArrayList<>();
		// The block is checked on Alice1's session straight from the server.
		waitFor(() -> InternetClient.getBlocks(screenA.userInfo.sessionId, blocked) == 0 && blocked.size() == 1);
		assertEquals("Bobby1", blocked.get(0).blockName);
		InternetClient.GameDetails bobs = new InternetClient.GameDetails();
		assertEquals(0, InternetClient.createGame(screenB.userInfo.sessionId, bobs, "data"));
		ArrayList<InternetClient.GameDetails> seen = new ArrayList<>();
		assertEquals(0, InternetClient.listGames(carlo.sessionId, seen));
		// After the report, a game Bobby1 opens is listed for another player with a "!" in its
		// rating.
		assertTrue(seen.get(0).rating.contains("!"));
		assertEquals(0, InternetClient.quitGame(screenB.userInfo.sessionId, bobs.gameId));

		tap(gb, view(gb).layout.chatIconArea);	// in-game menu (chat closed): add the opponent as a friend
		tap(gb, view(gb).layout.toggleRect);
		// With the chat closed, the toggle opens the in-game menu, whose item 6 sends the friend
		// request.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
		waitFor(() -> text(R.string.dialog_friends_addmessageok).equals(toast()));
		ArrayList<InternetClient.FriendInfo> friends = new ArrayList<>();
		assertEquals(0, InternetClient.getFriendList(screenB.userInfo.sessionId, friends));
		assertEquals("Alice1", friends.get(0).friendName);

		until(() -> {	// the whole hand, each card tapped on its own phone
			// Each pass taps a card on whichever phone may play, until both tables reach phase 6.
			play(ga);
			play(gb);
			return state(ga).phase == 6 && state(gb).phase == 6;
		}, ga, gb);
		// Each phone counts the same points for the same player from its own side, and the round's
		// points add up to 120.
		assertEquals(state(ga).pointsForPlayer(1), state(gb).pointsForPlayer(0));
		assertEquals(120, state(ga).pointsForPlayer(1) + state(ga).pointsForPlayer(0));

		menu = menuA;	// the results reach the ranking
		screen = screenA;
		// Menu button 34 loads the ranking.
		tap(34);
		waitFor(() -> screenA.onlineStats != null && screenA.onlineStats.entries.size() == 2);
		for (InternetClient.RankingEntry e : screenA.onlineStats.entries) {
			assertEquals(1, e.scoreGames);
			int points = state(e.name.equals("Alice1") ? ga : gb).pointsForPlayer(1);
			// Each player has played one game; only the one with more than 60 of the 120 points
			// has a win.
			assertEquals(points > 60 ? 1 : 0, e.scoreValue);
		}
	}

	/** A new deal in the creator's view: Alice1 (seat 1) leads holding the 1, 3 and 7 of the trump suit, the 12 face up. */
	private static String knownDeal() {
		// The seven cards held by the players: the face-up card, three for one seat and three for
		// the other; they are left out of the deck.
		List<String> held = Arrays.asList("1:12", "2:4", "2:5", "2:6", "1:1", "1:3", "1:7");
		StringBuilder deck = new StringBuilder();
		// Four suits of ten ranks make 40 cards, so the deck string lists the other 33.
		for (int suit = 1; suit <= 4; suit++)
			for (int rank : new int[] { 1, 2, 3, 4, 5, 6, 7, 10, 11, 12 })
				if (!held.contains(suit + ":" + rank)) deck.append(suit).append(':').append(rank).append(';');
		return "2|2|0|0|0|1:12|0|" + deck + "|2:4;2:5;2:6;|1:1;1:3;1:7;|||0;0;|0|0;0;|0;0;|2|0|0|1|1|2|";
	}

	@Test
	public void swapAndWin1312ArriveThenRematchAndQuit() throws Exception {
		twoPlayers();
		GamesActivity a = lobby(menuA, screenA);
		ActivityController<GameNewActivity> c = newGame(a);
		time(c.get(), 4);
		create(c, a);
		GamesActivity b = lobby(menuB, screenB);
		waitFor(() -> list(b).getCount() == 1);
		pick(b, 0);
		GameActivity[] g = start(a, b, knownDeal());
		final GameActivity ga = g[0], gb = g[1];
		final GameState x = state(ga), y = state(gb);
		until(() -> x.phase == 1 && y.phase == 1, ga, gb);

		tap(ga, view(ga).layout.statusRect);	// 7 for the face-up 12
		// The swap must show on both phones: both trumps become 1:7 and the 12 appears in Bobby1's
		// copy of Alice1's hand.
		until(() -> "1:7".equals("" + x.trump) && "1:7".equals("" + y.trump) && Arrays.asList(y.hands[0]).toString().contains("1:12"), ga, gb);
		sameDeal(ga, gb);
		tap(ga, view(ga).layout.statusRect);	// 1-3-12 of trumps wins the round
		until(() -> x.phase == 6 && y.phase == 6, ga, gb);
		// Declaring ends the round with all 120 points to Alice1, who is player 1 on her own phone
		// and player 0 on Bobby1's.
		assertEquals(120, x.pointsForPlayer(1));
		assertEquals(120, y.pointsForPlayer(0));

		// A rematch request gets a new game id above the first one, which is removed from the
		// server before Bobby1 answers.
		final int first = view(ga).userInfo.myGameId;	// a rematch whose game is gone from the server: both stay
		tap(ga, view(ga).layout.menuRect);
		until(() -> (int) ReflectionHelpers.getField(view(ga), "rematchGameId") > first, ga, gb);
		// Locked on the server object while its games map is changed.
		synchronized (server) {
			((Map<?, ?>) ReflectionHelpers.getField(server, "games")).remove(ReflectionHelpers.getField(view(ga), "rematchGameId"));
		}
		tap(gb, view(gb).layout.menuRect);
		// Waits until neither phone still asks for a rematch and no dialog is showing, so both
		// join attempts have ended.
		until(() -> !(boolean) ReflectionHelpers.getField(view(ga), "rematchRequested") && !(boolean) ReflectionHelpers.getField(view(gb), "rematchRequested")
				&& ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing), ga, gb);	// both joins ended
		// Each phone keeps the first game id and its finished table.
		assertEquals(error(104), toast());
		assertEquals(first, view(ga).userInfo.myGameId);
		assertEquals(first, view(gb).userInfo.myGameId);
		assertTrue(x.phase == 6 && y.phase == 6);
		tap(ga, view(ga).layout.menuRect);	// rematch: a new game for both
		tap(gb, view(gb).layout.menuRect);
		// Both tap rematch: both phones move to the same new game id and start a new hand.
		until(() -> view(ga).userInfo.myGameId != first && view(gb).userInfo.myGameId == view(ga).userInfo.myGameId
				&& x.phase == 1 && y.phase == 1, ga, gb);
		sameDeal(ga, gb);

		gb.onBackPressed();	// Bobby1 quits: Alice1 is told
		// Back press asks for confirmation; yes closes Bobby1's table.
		yes();
		assertTrue(gb.isFinishing());
		until(() -> text(R.string.game_user_nop).equals(toast()), ga);
		// The notice also appears in Alice1's chat.
		assertTrue(chat(ga).contains(text(R.string.game_user_nop)));
	}

	@Test
	public void turnTimerCountsTheTimeLimitAndTheLatePlayerLosesTheRound() throws Exception {
		twoPlayers();
		GamesActivity a = lobby(menuA, screenA);
		ActivityController<GameNewActivity> c = newGame(a);
		// Position 0 gives a 10 s limit.
		time(c.get(), 0);	// 10 s
		create(c, a);
		GamesActivity b = lobby(menuB, screenB);
		waitFor(() -> list(b).getCount() == 1);
		pick(b, 0);
		GameActivity[] g = start(a, b, null);
		until(() -> state(g[0]).phase == 1 && state(g[1]).phase == 1, g);
		// The phone whose own turn value is 2 is the one to move; it is left to run out its time.
		final GameActivity late = state(g[0]).turn == 2 ? g[0] : g[1], waiting = late == g[0] ? g[1] : g[0];

		final float[] sweep = new float[1];	// the circle of the player to move fills by the seconds used of 10
		until(() -> {
			// Holds once at least 2 seconds are used, the count did not change while the frame was
			// drawn, and the arc matches: 360 degrees over 10 s is 36 per second, so 3 s gives
			// 108.
			int used = link(waiting).getTime();
			sweep[0] = frame(waiting).sweep;
			return used >= 2 && used == link(waiting).getTime() && sweep[0] == 36f * used;
		}, late);
		// Only the waiting phone is checked: its round ends when the time limit passes.
		until(() -> state(waiting).phase == 6, late, waiting);
		assertEquals(error(106), toast());
		assertEquals(120, state(waiting).pointsForPlayer(1));
		// The late player's name gains the disconnected mark on the waiting phone.
		assertTrue(name(waiting, "playerOneName").endsWith("*** " + text(R.string.disconnected)));

		// The late phone plays after the round is already lost and gets its own loss message.
		play(late);	// the late player comes back and plays: the round is lost
		until(() -> state(late).phase == 6, late, waiting);
		assertEquals(error(107), toast());
		assertEquals(120, state(late).pointsForPlayer(0));
		assertTrue(name(late, "playerTwoName").endsWith("*** " + text(R.string.disconnected)));
	}

	/** A finished game between two other players: both send their hand points (g20). */
	private static void played(InternetClient.UserInfo creator, InternetClient.UserInfo joiner, int creatorPoints) {
		// A game made and accepted by both straight through the client, with no table shown.
		InternetClient.GameDetails g = new InternetClient.GameDetails();
		assertEquals(0, InternetClient.createGame(creator.sessionId, g, "data"));
		assertEquals(0, InternetClient.acceptGame(joiner.sessionId, g.gameId));
		assertEquals(0, InternetClient.acceptGame(creator.sessionId, g.gameId));
		// Each side sends the points from its own view: with creatorPoints 80 the creator sends 40
		// and 80, the joiner 80 and 40.
		assertEquals(0, InternetClient.setGamePoints(creator.sessionId, g.gameId, 120 - creatorPoints, creatorPoints));
		assertEquals(0, InternetClient.setGamePoints(joiner.sessionId, g.gameId, creatorPoints, 120 - creatorPoints));
	}

	private static InternetClient.UserInfo french(String name) {
		InternetClient.UserInfo us = new InternetClient.UserInfo();
		// Registered in FR, unlike account(), so the country filter can leave these players out.
		assertEquals(0, InternetClient.registerUser(name, token("secret1"), name + "@mail.example", "FR", "", "BRISCA", 132, us));
		return us;
	}

	private void choose(int button, int item) {
		// Taps a menu button, then picks an item of the list dialog it opens.
		tap(button);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void rankingShowsTheChosenListPeriodsPagesOwnPositionAndOwnStatistics() throws Exception {
		// Bobby1 creates and wins with 80 points, so Alice1 has a game but no win.
		played(account("Bobby1", "secret1"), account("Alice1", "secret1"), 80);
		// Eleven passes add 22 bots, 24 players in all; the first bot is French when i is 12, 18,
		// 24 or 30, which leaves 20 players in ES.
		for (int i = 10; i < 32; i += 2) {	// 22 others with a win each, a third of them in France
			InternetClient.UserInfo p = i % 6 == 0 ? french("Bot" + i) : account("Bot" + i, "secret1"), q = account("Bot" + (i + 1), "secret1");
			// Each pair plays twice and each bot wins once with 70 points.
			played(p, q, 70);
			played(q, p, 70);
		}
		openOnlineMenu();
		logInFromMenu("Alice1", "secret1");
		final InternetClient.RankingPage[] page = new InternetClient.RankingPage[1];
		tap(34);	// most wins this month: Alice1 is last, on the second page
		// Pages hold 20 entries: 24 players make a full first page, and Alice1, with no win, is
		// 24th.
		waitFor(() -> (page[0] = screen.onlineStats) != null && page[0].total == 24 && page[0].entries.size() == 20);
		assertEquals(24, page[0].position);
		assertEquals(text(R.string.menu_onlstats_yourpos) + " : #24", screen.layout.statsButtons[5].label);
		String month = screen.layout.statsButtons[1].label;
		tap(47);
		// The next page starts at offset 20 and holds the last four, ending with Alice1.
		waitFor(() -> page[0].entries.size() == 4 && page[0].filter.offset == 20);
		assertEquals("Alice1", page[0].entries.get(3).name);
		tap(46);
		waitFor(() -> page[0].entries.size() == 20 && page[0].filter.offset == 0);
		tap(45);
		waitFor(() -> page[0].entries.size() == 4);
		// Changing to the month before empties the ranking and changes the period label; the next
		// button brings back this month.
		tap(42);	// the month before: nobody
		waitFor(() -> page[0].total == 0);
		assertFalse(month.equals(screen.layout.statsButtons[1].label));
		tap(43);
		waitFor(() -> page[0].total == 24 && month.equals(screen.layout.statsButtons[1].label));
		choose(41, 0);	// this year
		waitFor(() -> page[0].filter.periodType == 1 && page[0].total == 24);
		choose(40, 0);	// most games: the others played two
		waitFor(() -> page[0].filter.ranking == 1 && page[0].entries.size() == 20);
		assertEquals(2, page[0].entries.get(0).scoreGames);
		choose(44, 1);	// my country
		// The country filter keeps the 20 players registered in ES.
		waitFor(() -> "ES".equals(page[0].filter.country) && page[0].total == 20);
		for (InternetClient.RankingEntry e : page[0].entries) assertEquals("ES", e.country);

		choose(40, 5);	// my statistics, public then private: Alice1 is 20th of 20 in Spain
		// Ranking 20 is the own statistics list, which has two entries.
		waitFor(() -> page[0].filter.ranking == 20 && page[0].entries.size() == 2);
		Screen drawn = new Screen(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888));
		screen.draw(drawn);
		assertTrue(drawn.texts.toString(), drawn.texts.contains("( " + text(R.string.online_stats_myrank1) + " : ~ #20 "
				+ text(R.string.online_stats_myrank2) + " 20 " + text(R.string.online_stats_myrank3) + " )"));
		assertEquals(1, page[0].entries.get(0).scoreGames);
		// Her own statistics show the one game she played and lost.
		assertEquals(1, page[0].entries.get(0).scoreLost);
	}

	private static Bitmap drawn(GamesActivity a) {
		// The whole window, so the saved lobby picture includes the buttons and check boxes around
		// the list.
		View root = a.getWindow().getDecorView();
		root.jumpDrawablesToCurrentState();	// check boxes drawn as they are, not mid-animation
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		return b;
	}
}
