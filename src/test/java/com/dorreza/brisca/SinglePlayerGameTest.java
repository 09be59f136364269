/*
 * Plays the single-player game through GameActivity, started fresh or from a saved-game string as
 * the menu would, and takes its OnlineGameView by reflection to drive the draw loop directly. Each
 * frame is drawn on a recording Canvas, so tests can check which texts and bitmaps were shown,
 * while taps land on the layout's own rectangles and hand points. Progress is followed through the
 * session's GameState (phase, turn, playedSlots, deck, hands), and outcomes are read from the
 * gamesets and gamestats preferences. Saved games use GameState.serialize's pipe-separated format
 * described above.
 */
package com.dorreza.brisca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import app.ads.AppUtils;
import audio.SoundManager;

/** The game against the CPU as the menu starts it, played by touches on the table's own rectangles. */
@RunWith(RobolectricTestRunner.class)
public class SinglePlayerGameTest {
	// Saved games in GameState.serialize's format: leader|turn|phase|deckMode|level|trump|trickWinner|deck|
	// hand0|hand1|pile0|pile1|played|round|wins|totals|firstPlayer|winLimit|pointLimit|72|1312|version
	static final String PILE0 = "2:1;3:1;4:1;2:3;3:3;1:12;", PILE1 = "1:3;4:3;2:12;3:12;4:12;1:11;2:11;3:11;4:11;1:10;2:10;3:10;4:10;";
	/** Last trick, the human leads the trump ace: 63 - 57 for the human; %d = rounds to win. */
	static final String LAST = "2|2|1|0|1|1:5|0||;;2:4;|1:1;;;|" + PILE0 + "|" + PILE1 + "|0;0;|0|0;0;|0;0;|2|%d|0|0|0|2|";
	/** The human's turn holding the trump 7 and 2 (trump 3), rule 7/2 on. */
	static final String SWAP = "2|2|1|0|1|1:3|0|4:5;4:6;4:7;|2:5;3:6;4:4;|1:2;1:7;3:5;|||0;0;|0|0;0;|0;0;|2|0|0|1|0|2|";

	final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * sets holds the options the game reads at start. stats holds counters, records and the saved
	 * game (G_continue, G_continuedata).
	 */
	final SharedPreferences sets = ctx.getSharedPreferences("gamesets", 0), stats = ctx.getSharedPreferences("gamestats", 0);
	ActivityController<GameActivity> controller;
	GameActivity act;
	/**
	 * controller, act, s and screen are replaced by every start call, so after a second start the
	 * references to the first game are gone.
	 */
	OnlineGameView s;
	Screen screen;

	/** Records what a frame draws. */
	static class Screen extends Canvas {
		final Bitmap bitmap;
		final List<String> texts = new ArrayList<>();
		final List<Bitmap> bitmaps = new ArrayList<>();
		Screen(Bitmap b) { super(b); bitmap = b; }
		@Override public void drawText(String t, float x, float y, Paint p) { texts.add(t); super.drawText(t, x, y, p); }
		@Override public void drawBitmap(Bitmap b, float x, float y, Paint p) { bitmaps.add(b); super.drawBitmap(b, x, y, p); }
	}

	@Before
	public void fastest() {
		sets.edit().putString("speed", "60").commit();
	}

	/** GameActivity as MenuScreen starts it: Start (no extras) or Continue (savedgame). */
	void start(String saved) throws Exception {
		Intent intent = new Intent(ctx, GameActivity.class);
		if (saved != null) intent.putExtra("savedgame", saved);
		// setup() brings the activity to resumed. The layout's width and height, which size the
		// recording bitmap, are read only after that.
		controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		act = controller.get();
		Field f = GameActivity.GameView.class.getDeclaredField("session");
		f.setAccessible(true);
		s = (OnlineGameView) f.get(act.game);
		screen = new Screen(Bitmap.createBitmap((int) s.layout.width, (int) s.layout.height, Bitmap.Config.ARGB_8888));
	}

	/** The render cycle until the condition holds; with autoPlay the human taps its first card when it is its turn. */
	void frames(boolean autoPlay, BooleanSupplier until) throws Exception {
		// A 30-second wall-clock limit per call; running past it fails with the current phase in
		// the message.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// The lists are cleared before each frame, so when the condition is checked they hold
			// only what the last frame drew.
			screen.texts.clear();
			screen.bitmaps.clear();
			s.onDraw(screen);
			// The condition is checked after drawing and before any tap, so frames(false, () ->
			// true) draws exactly one frame.
			if (until.getAsBoolean()) return;
			assertTrue("timed out in phase " + s.game.phase, System.currentTimeMillis() < end);
			if (autoPlay && humanToPlay()) {
				// At most one card is tapped per frame: the first non-empty slot of the human's
				// hand.
				for (int k = 0; k < 3; k++) if (s.game.hands[1][k] != null) { tapCard(k); break; }
			}
			Thread.sleep(2);
		}
	}

	boolean humanToPlay() {
		// The human's turn is turn value 2, while its hand and played slot sit at index 1. A
		// played slot of 0 means no card has been played yet this trick.
		return (s.game.phase == 1 || s.game.phase == 2) && s.game.turn == 2 && s.game.playedSlots[1] == 0;
	}

	void tap(float x, float y) {
		long now = SystemClock.uptimeMillis();
		act.game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Down and up 50 ms apart at the same point. idle then runs whatever the touch posted,
		// such as a dialog.
		act.game.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	void tap(RectF r) { tap(r.centerX(), r.centerY()); }

	/**
	 * Taps the centre of hand slot k.
	 */
	void tapCard(int k) { tap(s.layout.handPoints[k].x + s.layout.cardWidth / 2, s.layout.handPoints[k].y + s.layout.cardHeight / 2); }

	/**
	 * True if any of the given raw sounds was played; each kind of sound comes from one of several
	 * files.
	 */
	static boolean played(ShadowSoundPool sounds, int... raw) {
		for (int r : raw) if (sounds.wasResourcePlayed(r)) return true;
		return false;
	}

	/**
	 * Arrays.toString prints empty slots as "null", which the full-hand checks look for.
	 */
	String hand(int player) { return Arrays.toString(s.game.hands[player]); }

	@Test
	public void aMatchFromTheMenuIsPlayedByTouchToItsEnd() throws Exception {
		sets.edit().putString("ialevel", "3").putString("totalrounds", "3").commit();
		start(null);
		frames(false, () -> s.game.phase == 1);
		assertEquals(33, s.game.deck.size());
		assertFalse(hand(0).contains("null") || hand(1).contains("null"));
		assertEquals(3, s.game.level);
		assertEquals(3, s.game.winLimit);
		assertTrue(screen.texts.containsAll(Arrays.asList("CPU (hard)", "Jugador")));
		assertEquals(1, stats.getInt("G_started", 0));
		// One trick: the human's card by touch, the CPU's answer, both cards to the winner, both draw
		frames(true, () -> s.game.deck.size() == 31 && s.game.phase == 1);
		assertEquals(2, s.game.piles[0].size() + s.game.piles[1].size());
		assertFalse(hand(0).contains("null") || hand(1).contains("null"));
		// SoundManager's pool is a private static field. Reflection gets it so the Robolectric
		// shadow can tell which resources were played.
		Field pool = SoundManager.class.getDeclaredField("pool");
		pool.setAccessible(true);
		ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(null));
		assertTrue(played(sounds, R.raw.sound1, R.raw.sound2, R.raw.sound3, R.raw.sound4));	// dealing
		assertTrue(played(sounds, R.raw.sound6, R.raw.sound7, R.raw.sound8, R.raw.sound9));	// a card played

		// The last trick of a saved match (2 rounds to win): the human takes it and the round
		start(String.format(LAST, 2));
		frames(false, this::humanToPlay);
		// Slot 0 holds the human's only card in this save.
		tapCard(0);
		frames(false, () -> s.game.phase == 6);
		assertTrue(screen.texts.toString(), screen.texts.containsAll(Arrays.asList("63", "57", "Jugador wins", "Continue")));
		// Both arrays are indexed CPU first: 57 points for the CPU and 63 for the human, who has
		// won one round.
		assertEquals("[0, 1] [57, 63]", Arrays.toString(s.game.wins) + " " + Arrays.toString(s.game.totalPoints));
		tap(s.layout.menuRect);	// Continue: the next round is dealt, the totals stay
		frames(false, () -> s.game.phase == 1);
		// Continue raises the round number to 1 and deals a full new round (33 left in the deck);
		// wins and totals carry over.
		assertEquals("1 [0, 1] [57, 63] 33", s.game.roundNumber + " " + Arrays.toString(s.game.wins) + " "
				+ Arrays.toString(s.game.totalPoints) + " " + s.game.deck.size());

		// The same trick with 1 round to win ends the match: Finished deals nothing, Exit leaves, the save is gone
		stats.edit().putBoolean("G_continue", true).commit();
		start(String.format(LAST, 1));
		frames(false, this::humanToPlay);
		tapCard(0);
		frames(false, () -> s.game.phase == 6);
		assertTrue(screen.texts.containsAll(Arrays.asList("End of the match", "Finished", "Jugador (\u2714)")));
		tap(s.layout.menuRect);
		// One frame after tapping Finished, the phase is still 6, since no new round is dealt.
		frames(false, () -> true);
		assertEquals(6, s.game.phase);
		tap(s.layout.menuRectRight);
		assertTrue(act.isFinishing());
		// The rest of the lifecycle runs before the saved-game keys are checked.
		controller.pause().stop().destroy();
		assertFalse(stats.getBoolean("G_continue", true));
		assertEquals("", stats.getString("G_continuedata", null));
	}

	@Test
	public void trumpSwapsAndTheWinWith1312ForBothPlayers() throws Exception {
		start(SWAP);	// the human swaps the 7, then the 2 for the 7
		frames(false, () -> screen.texts.contains("Swap the 7"));
		// The swap offer is shown as status text, and tapping statusRect accepts it.
		tap(s.layout.statusRect);
		frames(false, () -> screen.texts.contains("Swap the 2"));
		// After the first swap the 7 is face up and the former face-up 3 is in the hand.
		assertEquals("1:7 [1:2, 1:3, 3:5]", s.game.trump + " " + hand(1));
		tap(s.layout.statusRect);
		// One extra frame after the second swap confirms no swap text is offered any more.
		frames(false, () -> s.game.trump.rank == 2);
		frames(false, () -> true);
		assertFalse(screen.texts.toString().contains("Swap"));
		assertEquals("[1:7, 1:3, 3:5]", hand(1));

		// The CPU leads with the trump 7 in hand: it takes the face-up ace before playing
		start("1|1|1|0|1|1:1|0|4:5;4:6;|1:7;2:5;3:6;|2:4;3:5;4:4;|||0;0;|0|0;0;|0;0;|1|0|0|1|0|2|");
		// Waits until the CPU's played slot holds a card.
		frames(false, () -> s.game.playedSlots[0] != 0);
		assertEquals("1:7", s.game.trump.toString());
		// The face-up ace is now in the CPU's first hand slot.
		assertEquals("1:1", s.game.hands[0][0].toString());

		// Next round after a finished one: dealt 1, 3 and 12 of trumps, the human wins it with 120
		start("1|1|6|0|1|1:5|0||;;;|;;;|" + PILE0 + "2:4;|" + PILE1 + "1:1;|0;0;|1|0;1;|57;63;|1|3|0|0|1|2|");
		frames(false, () -> screen.texts.contains("Continue"));
		// The session's random is replaced after the round-end screen is drawn and before Continue
		// is tapped, so the new deal comes from this seed.
		s.random = new Random(6082);	// this deal gives the human the trump 1, 3 and 12
		tap(s.layout.menuRect);
		frames(false, () -> screen.texts.contains("Win with 1-3-12"));
		assertEquals("[1:12, 1:3, 1:1]", hand(1));
		tap(s.layout.statusRect);
		frames(false, () -> s.game.phase == 6);
		assertTrue(screen.texts.containsAll(Arrays.asList("120", "0", "Jugador wins")));
		HashSet<Bitmap> faces = new HashSet<>();
		// Collects which of the 48 card faces the last frame drew. Only the three winning cards
		// may be among them.
		for (int i = 1; i <= 48; i++) if (screen.bitmaps.contains(s.images.getCardBitmap(i))) faces.add(s.images.getCardBitmap(i));
		assertEquals(new HashSet<>(Arrays.asList(s.images.getCardBitmap(1), s.images.getCardBitmap(3), s.images.getCardBitmap(12))), faces);
		// The 1-3-12 win also adds one to its achievement counter in the stats.
		assertEquals(1, stats.getInt("achi_win1312", 0));

		// The CPU holds them on its turn
		start("1|1|1|0|1|1:5|0|4:5;4:6;|1:1;1:3;1:12;|2:4;3:5;4:4;|||0;0;|0|0;0;|0;0;|1|0|0|0|1|2|");
		frames(false, () -> s.game.phase == 6);
		// Player 0 is the CPU, and the 1-3-12 win scores it 120.
		assertEquals(120, s.game.pointsForPlayer(0));
		assertTrue(screen.texts.contains("CPU (easy) wins"));
	}

	@Test
	public void leavingSavesTheGameAndContinueResumesIt() throws Exception {
		sets.edit().putString("ialevel", "2").commit();
		start(null);
		frames(true, () -> s.game.deck.size() == 31 && humanToPlay());
		// Back finishes the game. Destroying the activity then stores serialize()'s string under
		// G_continuedata and sets G_continue.
		act.onBackPressed();
		assertTrue(act.isFinishing());
		controller.pause().stop().destroy();
		String saved = s.game.serialize();
		assertTrue(stats.getBoolean("G_continue", false));
		assertEquals(saved, stats.getString("G_continuedata", null));

		// The level changed in the menu meanwhile; Continue resumes the saved game at its own level
		sets.edit().putString("ialevel", "4").commit();
		start(stats.getString("G_continuedata", null));
		// The resumed game serializes to the same string as the one saved.
		assertEquals(saved, s.game.serialize());
		// From 31, one more trick with both draws brings the deck to 29.
		frames(true, () -> s.game.deck.size() == 29);
		assertTrue(screen.texts.contains("CPU (medium)"));
		// The level set in the menu afterwards (4) is ignored; the saved level 2 stays in effect.
		assertEquals(2, s.game.level);
	}

	@Test
	public void theToggleIconOpensTheGameMenuWhoseItemsAct() throws Exception {
		sets.edit().putString("ialevel", "3").putString("totalrounds", "5").putString("totalpoints", "0").commit();
		start(null);
		frames(false, () -> s.game.phase == 1);
		// Counts the dialogs shown so far, so the tap must add exactly one.
		int shown = ShadowDialog.getShownDialogs().size();
		tap(s.layout.toggleRect);
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Opening the menu once more for every item keeps the item index fixed for each click.
		assertEquals(7, menu.getItems().length);	// no "add friend" offline

		String[] started = new String[2];
		for (int item = 0; item < 7; item++) {
			tap(s.layout.toggleRect);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(dialog).clickOnItem(item);
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(act).getNextStartedActivity();
			// Items 0 and 2 start activities; item / 2 stores them at indexes 0 and 1. For other
			// items, getNextStartedActivity may return null, so it is not dereferenced.
			if (item == 0 || item == 2) started[item / 2] = next.getComponent().getClassName();
			Dialog latest = ShadowDialog.getLatestDialog();
			if (item == 1) assertTrue(latest != dialog && latest.isShowing());	// help
			if (item == 3) {
				String rules = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
				assertTrue(rules, rules.contains("Hard") && rules.contains("Rounds to win : 5")
						&& rules.contains("Points to win : No limit") && rules.contains("Rounds won : 0 - 0"));
			}
		}
		assertEquals(SettingsNewActivity.class.getName(), started[0]);
		assertEquals(AboutActivity.class.getName(), started[1]);
		// The menu items left theme "2" and card back "reverso3" in gamesets.
		assertEquals("2 reverso3", sets.getString("theme", "") + " " + sets.getString("reverse", ""));
		// The last item, 6, exits the game.
		assertTrue(act.isFinishing());	// exit
	}

	@Test
	public void aRoundSavedAtItsLastCardIsRecordedInTheStats() throws Exception {
		// Seeds one finished and won match, an existing record R_0, and a checksummed G_wonl
		// string. The saved game has empty hands and all cards in the piles, so the round ends
		// without a tap.
		stats.edit().putInt("G_finished", 1).putInt("G_won", 1).putString("R_0", "2|Ana||70|1")
				.putString("G_wonl", AppUtils.appendChecksum("0|1|0|0")).commit();
		start("1|2|5|0|4|1:5|0||;;;|;;;|" + PILE0 + "2:4;|" + PILE1 + "1:1;|0;0;|0|0;0;|0;0;|1|0|0|0|0|2|");
		frames(false, () -> s.game.phase == 6);
		assertTrue(screen.texts.containsAll(Arrays.asList("63", "57", "Jugador wins")));
		// The finished and won counts each rise from 1 to 2; lost stays 0.
		assertEquals("2 2 0", stats.getInt("G_finished", 0) + " " + stats.getInt("G_won", 0) + " " + stats.getInt("G_lost", 0));
		// The new record goes into R_1, after the existing R_0.
		assertEquals("2|Ana||70|1 4|Jugador||63|1", stats.getString("R_0", "") + " " + stats.getString("R_1", ""));
		// G_wonl is stored with a checksum, which verifyAndStrip removes. Its fourth field goes
		// from 0 to 1.
		assertEquals("0|1|0|1", AppUtils.verifyAndStrip(stats.getString("G_wonl", "")));
		assertEquals("0 0", stats.getInt("achi_win1312", 0) + " " + stats.getInt("achi_cnfcards", 0));	// a plain win; the deck never changed
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void changingThemeBackOrDeckInTheSettingsRedrawsTheTable() throws Exception {
		start(SWAP);
		// Waits until slot 0 has a position, then draws one more frame before sampling pixels.
		frames(false, () -> s.slots[0].position != null);
		frames(false, () -> true);
		// Sample points: the centre of the CPU's trick card, the centre of the human's third card,
		// and a point 3 pixels from the right edge in the info area.
		float cpuX = s.layout.trickPoints[0].x + s.layout.cardWidth / 2, cpuY = s.layout.trickPoints[0].y + s.layout.cardHeight / 2;
		float myX = s.layout.handPoints[2].x + s.layout.cardWidth / 2, myY = s.layout.handPoints[2].y + s.layout.cardHeight / 2;
		float tableX = s.layout.width - 3, tableY = s.layout.infoArea.centerY();
		// Each sampled pixel is compared with the centre pixel of the drawable expected at that
		// spot.
		assertEquals(center(R.drawable.reverso2), screen.bitmap.getPixel((int) cpuX, (int) cpuY));
		assertEquals(center(R.drawable.table1), screen.bitmap.getPixel((int) tableX, (int) tableY));
		assertEquals(center(R.drawable.spanish_29), screen.bitmap.getPixel((int) myX, (int) myY));	// 3:5
		sets.edit().putString("reverse", "reverso5").commit();
		sets.edit().putString("theme", "2").commit();
		sets.edit().putString("deck", "spaold").commit();
		// idle lets the preference changes reach the game, so the next frame must draw the new
		// back, table and deck.
		shadowOf(Looper.getMainLooper()).idle();
		frames(false, () -> true);
		assertEquals(center(R.drawable.reverso5), screen.bitmap.getPixel((int) cpuX, (int) cpuY));
		assertEquals(center(R.drawable.table2), screen.bitmap.getPixel((int) tableX, (int) tableY));
		assertEquals(center(R.drawable.spaold_29), screen.bitmap.getPixel((int) myX, (int) myY));
	}

	int center(int drawable) {
		// Decodes the drawable from resources and returns its middle pixel, at half width and half
		// height.
		Bitmap b = BitmapFactory.decodeResource(ctx.getResources(), drawable);
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}
}
