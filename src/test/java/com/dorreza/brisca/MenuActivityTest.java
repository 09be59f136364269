/*
 * Exercises the launcher menu the way a user would. Each test builds the activity, dispatches
 * touch events at the centres of the hit rectangles the menu reports, and then checks menu.state,
 * started intents, stored preferences and the strings drawn into an offscreen canvas. The helpers
 * share the controller, activity and menu fields that launch() fills, so launch() must run before
 * tap, tapButton or drawnTexts. Saved games and settings are written straight into
 * SharedPreferences to set up or check state. Results of started activities are fed back with
 * receiveResult.
 */
package com.dorreza.brisca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the launcher as a user does: taps at the centre of the buttons' own rectangles. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MenuActivityTest {
	/**
	 * These stay null until launch() runs; every test below calls it before touching the screen.
	 */
	ActivityController<MenuActivity> controller;
	MenuActivity activity;
	MenuScreen menu;
	Context app;

	@Before
	public void start() {
		// Taken before launch so a test can seed preferences or statistics (saveGame, recordGame)
		// before the activity first reads them.
		app = RuntimeEnvironment.getApplication();
	}

	void launch() {
		// setup() carries the activity through create, start, resume and visible, so the view is
		// laid out with a non-zero size before any button bounds are read.
		controller = Robolectric.buildActivity(MenuActivity.class).setup();
		activity = controller.get();
		menu = activity.menu;
		idle();
	}

	static void idle() {
		// Robolectric's main looper runs queued tasks only when told to. Without this, work posted
		// by a tap, dialog or result would not yet have run when the assertions read state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void tap(RectF r) {
		// A tap is a DOWN followed by an UP at the same point, so the view receives one complete
		// press on one spot.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			long t = SystemClock.uptimeMillis();
			MotionEvent e = MotionEvent.obtain(t, t, action, r.centerX(), r.centerY(), 0);
			activity.view.dispatchTouchEvent(e);
			// The event goes back to the MotionEvent pool once it has been dispatched.
			e.recycle();
		}
		idle();
	}

	void tapButton(int id) {
		// The array depends on menu.state, so an id is found only while its screen is shown;
		// otherwise the error names both the id and the current state.
		BoardLayout.HitArea[] buttons = menu.getButtonsForScreen();
		for (BoardLayout.HitArea b : buttons) if (b.id == id) { tap(b.bounds); return; }
		throw new AssertionError("button " + id + " not on screen " + menu.state);
	}

	/** Texts the menu draws in one frame. */
	List<String> drawnTexts() {
		final List<String> texts = new ArrayList<>();
		// The Canvas subclass records each string passed to this drawText overload instead of
		// painting it; text drawn through other overloads is not captured. The bitmap matches the
		// view's size, so drawing is not cut short.
		Canvas canvas = new Canvas(Bitmap.createBitmap(activity.view.getWidth(), activity.view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		};
		menu.draw(canvas);
		return texts;
	}

	Intent nextStarted() {
		// Each call removes one intent from the shadow's queue, so a second call returns the next
		// one or null.
		return shadowOf(activity).getNextStartedActivity();
	}

	SharedPreferences prefs(String file) {
		// Mode 0 is MODE_PRIVATE.
		return app.getSharedPreferences(file, 0);
	}

	void saveGame() {
		// commit() writes synchronously, so the menu sees the saved game the next time it reads
		// the file.
		prefs("gamestats").edit().putBoolean("G_continue", true).putString("G_continuedata", "saved").commit();
	}

	@Test
	public void mainMenuDrawsItsButtonsAndThePremiumLinkOpensTheBuyScreen() {
		launch();
		assertEquals(1, menu.state);
		assertTrue(activity.view.getWidth() > 0);
		BoardLayout.HitArea[] buttons = menu.getButtonsForScreen();
		assertEquals(5, buttons.length);
		for (int i = 0; i < 5; i++) {
			assertEquals(i + 1, buttons[i].id);
			assertTrue(buttons[i].bounds.width() > 0 && buttons[i].bounds.bottom <= activity.view.getHeight());
		}
		List<String> texts = drawnTexts();
		for (String s : new String[] {"Brisca", "One player", "Two players", "Online", "Statistics", "Settings",
				"Help and more", "[ Go premium ]"})
			assertTrue(s + " in " + texts, texts.contains(s));

		// On the main screen, the footer button rectangle is the premium link.
		tap(menu.layout.footerButtonRect);
		assertEquals(JDPInAppBuyActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void screensAreReachedAndLeftByFooterLinkAndBack() {
		launch();
		tapButton(1);
		// With no saved game, button 1 skips the continue screen (state 2) and goes straight to
		// setup.
		assertEquals(3, menu.state);				// no saved game: setup
		activity.onBackPressed();
		assertEquals(1, menu.state);
		tapButton(2);
		assertEquals(4, menu.state);
		assertTrue(drawnTexts().contains("Two players"));
		// On the sub-screens, the footer rectangle returns to the main menu (state 1).
		tap(menu.layout.footerRect);
		assertEquals(1, menu.state);
		tapButton(3);
		assertEquals(6, menu.state);
		activity.onBackPressed();
		tapButton(4);
		assertEquals(5, menu.state);
		tap(menu.layout.footerRect);
		tapButton(5);
		Intent settings = nextStarted();
		assertEquals(SettingsNewActivity.class.getName(), settings.getComponent().getClassName());
		// Simulates the settings screen changing the level. aiLevel becoming 3 shows that the menu
		// rereads preferences when the result arrives.
		prefs("gamesets").edit().putString("ialevel", "3").commit();	// changed in the settings screen
		shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertEquals(3, menu.settings.aiLevel);

		// A game that leaves a saved game behind: the menu knows it when the game returns.
		tapButton(1);
		// No saved game exists yet, so Start (57) launches GameActivity at once without asking.
		tapButton(57);
		ShadowActivity.IntentForResult game = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GameActivity.class.getName(), game.intent.getComponent().getClassName());
		saveGame();
		// The saved game is written before the result arrives, so button 1 now leads to the
		// continue screen.
		shadowOf(activity).receiveResult(game.intent, Activity.RESULT_CANCELED, null);
		assertEquals(1, menu.state);
		tapButton(1);
		assertEquals(2, menu.state);				// continue screen
		tapButton(11);
		assertEquals(3, menu.state);
		activity.onBackPressed();
		// Back from setup returns to whichever screen opened it: continue here, and the main menu
		// earlier.
		assertEquals(2, menu.state);				// Back from setup returns to continue
		tapButton(11);
		tap(menu.layout.footerRect);
		assertEquals(1, menu.state);				// the footer link goes to the main menu

		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		// Back on the main menu finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void setupScreenStoresItsChoicesAndStartsTheGame() {
		saveGame();
		launch();
		tapButton(1);
		tapButton(11);
		assertEquals(3, menu.state);

		tapButton(50);							// level dialog
		// Item indexes are zero-based, and each dialog maps its own index to a stored string:
		// level index 3 gives "4", rounds index 2 gives "2", points index 3 gives "1000".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals("4", prefs("gamesets").getString("ialevel", null));
		tapButton(53);							// rounds
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("2", prefs("gamesets").getString("totalrounds", null));
		tapButton(54);							// points
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals("1000", prefs("gamesets").getString("totalpoints", null));
		tapButton(55);
		// Buttons 55 and 56 each flip a boolean: change72 from its true default to false, and
		// win1312 to true.
		assertFalse(prefs("gamesets").getBoolean("change72", true));
		tapButton(56);
		assertTrue(prefs("gamesets").getBoolean("win1312", false));
		List<String> texts = drawnTexts();
		assertTrue(texts.toString(), texts.contains("\u25AA Level : Expert") && texts.contains("\u25AA Points to win : 1000"));
		// From level 4 (Expert) the CPU tile wraps back to 1.
		tapButton(52);							// the CPU's tile: next level, Expert wraps to Easy
		assertEquals("1", prefs("gamesets").getString("ialevel", null));

		tapButton(51);							// name/avatar tile
		ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(UserEditActivity.class.getName(), edit.intent.getComponent().getClassName());
		// The request code is the button id, which is how the result is routed back to this tile.
		assertEquals(51, edit.requestCode);
		assertEquals(menu.settings.playerName, edit.intent.getStringExtra("name"));
		shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK,
				new Intent().putExtra("name", "Lucia").putExtra("avatar", "A02"));
		assertEquals("Lucia", prefs("gamesets").getString("name", null));
		assertEquals("A02", prefs("gamesets").getString("avatar", null));
		assertTrue(drawnTexts().contains("Lucia"));

		// Because saveGame() ran, Start first shows the existing-game message; nothing is launched
		// until the positive button is pressed.
		tapButton(57);							// a saved game exists: Start asks first
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.msg_existinggame), shadowOf(ask).getMessage().toString());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult game = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GameActivity.class.getName(), game.intent.getComponent().getClassName());
		assertEquals(57, game.requestCode);
	}

	@Test
	public void statisticsShowTheRecordedGameAndReachTheGamesService() throws Exception {
		// One recorded game with result 1 makes the statistics screen show the name, the 87 points
		// and 100%.
		GameStats.GameRecord record = new GameStats.GameRecord();
		record.seat = 2;
		record.name = "Lucia";
		record.points = 87;
		record.result = 1;
		new GameStats().recordGame(app, record);

		launch();
		tapButton(4);
		assertEquals(5, menu.state);
		List<String> texts = drawnTexts();
		assertTrue(texts.toString(), texts.contains("Lucia") && texts.contains("87") && texts.contains("(100%)"));

		// The panel's rectangles are private, so they are read by reflection; index 0 is the first
		// games-service button.
		java.lang.reflect.Field rects = ui.ButtonPanel.class.getDeclaredField("rects");
		rects.setAccessible(true);
		tap(((RectF[]) rects.get(menu.layout.buttonPanel))[0]);		// first games-service button
		f2.g_2 client = activity.getGamesClient();
		assertEquals(Integer.valueOf(4), client.scores.get(app.getString(R.string.leaderboard_victory_points)));
		assertTrue(client.achievements.contains(app.getString(R.string.achievement_win_your_first_game)));
	}

	@Test
	public void helpLinkShowsTheHelpDialog() {
		launch();
		// On the main screen, the sub-header opens the help dialog, whose view is a WebView loaded
		// with the rules page as HTML data.
		tap(menu.layout.subHeaderRect);
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(help);
		assertTrue(help.isShowing());
		assertEquals(app.getString(R.string.about_title), shadowOf(help).getTitle().toString());
		WebView page = (WebView) shadowOf(help).getView();
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Brisca rules"));
	}
}
