package com.dorreza.brisca.Online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.DraviZo.InternetClient;
import com.dorreza.brisca.BoardLayout;
import com.dorreza.brisca.MenuActivity;
import com.dorreza.brisca.MenuScreen;
import com.dorreza.brisca.R;

import app.ads.AppUtils;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import server.GameServer;

/**
 * Base of the online tests: a fresh stand-in game server (stubs/server) on a free loopback port for each test, the
 * client pointed at it through the JVM's HTTP proxy settings (InternetClient keeps its host name), and the menu.
 */
public abstract class OnlineTestServer {
	protected GameServer server;
	protected MenuActivity menu;
	/** The menu's MenuScreen (MenuActivity.menu is package-private). */
	protected MenuScreen screen;
	private ActivityController<MenuActivity> menuController;
	/** The intent of the last activity opened from the menu (for feeding its result back). */
	protected Intent menuRequest;

	@Before
	public void startServer() throws Exception {
		server = new GameServer("Test day").start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@After
	public void stopServer() throws Exception {
		if (menuController != null) menuController.pause();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	/** Runs the main looper until done holds: network tasks run on background threads and post their results. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String token(String password) {
		return AppUtils.buildToken(password);
	}

	/** An account made straight through InternetClient (another player), logged in. */
	protected static InternetClient.UserInfo account(String name, String password) {
		InternetClient.UserInfo us = new InternetClient.UserInfo();
		assertEquals(0, InternetClient.registerUser(name, token(password), name.toLowerCase() + "@mail.example", "ES", "F01", "BRISCA", 1, us));
		return us;
	}

	/** The launcher's menu on its online screen. */
	protected MenuActivity openOnlineMenu() throws ReflectiveOperationException {
		menuController = Robolectric.buildActivity(MenuActivity.class).setup();
		menu = menuController.get();
		Field field = MenuActivity.class.getDeclaredField("menu");
		field.setAccessible(true);
		screen = (MenuScreen) field.get(menu);
		shadowOf(Looper.getMainLooper()).idle();
		screen.setScreen(6);
		return menu;
	}

	/** Taps a button of the menu's current screen. */
	protected void tap(int buttonId) {
		for (BoardLayout.HitArea b : screen.getButtonsForScreen())
			if (b.id == buttonId) {
				long t = SystemClock.uptimeMillis();
				for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
					screen.onTouchEvent(MotionEvent.obtain(t, t, action, b.bounds.centerX(), b.bounds.centerY(), 0));
				return;
			}
		fail("no button " + buttonId);
	}

	/** Taps a menu button and opens the activity it asks for (for a result, with that button as request code). */
	protected <T extends Activity> T openFromMenu(int buttonId, Class<T> type) {
		tap(buttonId);
		ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(buttonId, started.requestCode);
		return open(started.intent, type);
	}

	protected <T extends Activity> T open(Intent intent, Class<T> type) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		menuRequest = intent;
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands a finished screen's result to the menu, as MenuActivity.onActivityResult does. */
	protected void returnToMenu(Activity screen) {
		shadowOf(menu).receiveResult(menuRequest, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	protected static String fieldError(Activity a, int id) {
		CharSequence e = ((EditText) a.findViewById(id)).getError();
		return e == null ? null : e.toString();
	}

	/** Logs in through the menu's login screen (button 30) and hands the result to the menu. */
	protected void logInFromMenu(String name, String password) throws InterruptedException {
		final LoginActivity login = openFromMenu(30, LoginActivity.class);
		type(login, R.id.username, name);
		type(login, R.id.password, password);
		click(login, R.id.But1Id);
		waitFor(login::isFinishing);
		returnToMenu(login);
	}
}
