/*
 * Drives the online account activities end to end. Each test creates accounts through the
 * inherited helpers, opens an activity from the online menu or from an intent, types into fields
 * and clicks buttons. It then waits for the asynchronous reply to finish the activity or show a
 * toast. Malformed input fails locally with a field error; server refusals show the message for a
 * code, which these tests pair as 101 wrong password, 102 name taken and 103 unknown user.
 * Outcomes are checked on the menu's user info, the saved preferences, or a fresh InternetClient
 * call. One test places a loopback relay in front of the server to cut the first reply short.
 */
package com.dorreza.brisca.Online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.DraviZo.InternetClient;
import com.dorreza.brisca.R;

import errors.ErrorMessages;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The online account screens (login, register, profile, password, avatars, friends, blocks) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends OnlineTestServer {

	/**
	 * Reads from the application's resources, so assertions compare against the same text the
	 * screens show.
	 */
	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * The text a screen shows in its toast for a server error code.
	 */
	private static String error(int code) {
		return ErrorMessages.getMessage(RuntimeEnvironment.getApplication(), code);
	}

	/**
	 * The same file in which the login screen keeps the remembered password token under
	 * login_pass.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("gamesets", Context.MODE_PRIVATE);
	}

	private static void selectCountry(Activity a, String code) {
		// Loads the list the spinner is built from and selects the index whose code matches; if no
		// code matches, the selection is left as it was.
		List<CountryLoader.Country> countries = new CountryLoader().loadCountries(a, R.raw.countries);
		for (int i = 0; i < countries.size(); i++)
			if (countries.get(i).code.equals(code)) ((Spinner) a.findViewById(R.id.country)).setSelection(i);
	}

	/** Long-press row `position` of the screen's list: its context menu offers item 1 (delete); pick it and say yes. */
	private static void deleteRow(Activity a, final int position) {
		final ListView list = a.findViewById(R.id.ListViewId);
		final List<Object> items = new ArrayList<>();
		// The proxy stands in for a ContextMenu: it records the second argument of each add call
		// (the item id) and answers every call with null.
		ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[] { ContextMenu.class },
				(proxy, method, args) -> {
					if (method.getName().equals("add")) items.add(args[1]);	// add(group, id, order, title)
					return null;
				});
		// The row position goes in through AdapterContextMenuInfo, as a long-press would supply
		// it, both when the menu is built and when the item is chosen.
		a.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, position, 0));
		// The first entry offered must be item 1, the delete action.
		assertEquals(1, items.get(0));
		// A bare RoboMenuItem carries no menu info, so getMenuInfo is overridden to hand the row
		// position to the activity.
		a.onContextItemSelected(new RoboMenuItem(1) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(list, position, 0);
			}
		});
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static String row(Activity a, int position, int field) {
		ListView list = a.findViewById(R.id.ListViewId);
		// Builds a fresh row view from the adapter, so the text can be read whether or not the
		// list has laid out its children.
		View v = list.getAdapter().getView(position, null, list);
		return ((TextView) v.findViewById(field)).getText().toString();
	}

	@Test
	public void registerChecksFieldsAndNamesThenConnectsTheMenu() throws Exception {
		// Taken1 already exists, so the second register attempt below is refused with 102.
		account("Taken1", "secret1");
		openOnlineMenu();
		final UserNewActivity reg = openFromMenu(31, UserNewActivity.class);
		// Kept so it can be restored before returnToMenu, after the avatar picker has been opened
		// in between.
		Intent request = menuRequest;

		// Three bad values at once: each field shows its own error text after a single click.
		type(reg, R.id.username, "ab");
		type(reg, R.id.password, "pw!");
		type(reg, R.id.email, "nomail");
		click(reg, R.id.But1Id);
		assertEquals(text(R.string.dialog_err_chkusername), fieldError(reg, R.id.username));
		assertEquals(text(R.string.dialog_err_chkpassword), fieldError(reg, R.id.password));
		assertEquals(text(R.string.dialog_err_chkemail), fieldError(reg, R.id.email));

		type(reg, R.id.username, "Taken1");
		type(reg, R.id.password, "pass1");
		type(reg, R.id.email, "new@mail.example");
		click(reg, R.id.But1Id);
		// The reply arrives asynchronously, so the test polls until the toast for 102 appears; the
		// screen stays open.
		waitFor(() -> error(102).equals(toast()));
		assertFalse(reg.isFinishing());

		click(reg, R.id.ButAvatarId);
		Intent picker = shadowOf(reg).getNextStartedActivityForResult().intent;
		AvatarsActivity avatars = open(picker, AvatarsActivity.class);
		GridView grid = avatars.findViewById(R.id.GridViewId);
		// Cell 11 is chosen; the login at the end shows that E01 was stored for the account.
		grid.performItemClick(null, 11, 0);
		shadowOf(reg).receiveResult(picker, shadowOf(avatars).getResultCode(), shadowOf(avatars).getResultIntent());

		selectCountry(reg, "FR");
		type(reg, R.id.username, "Newbie");
		click(reg, R.id.But1Id);
		waitFor(reg::isFinishing);
		menuRequest = request;
		returnToMenu(reg);

		assertTrue(screen.settings.isNameOverridden());
		assertTrue(screen.userInfo.isLoggedIn());
		assertEquals("Newbie", screen.userInfo.userName);
		InternetClient.UserInfo back = new InternetClient.UserInfo();
		// A fresh login reads back the country, avatar and email, showing that registration sent
		// all three.
		assertEquals(0, InternetClient.login("Newbie", token("pass1"), "BRISCA", 1, back));
		assertEquals("FR", back.userCountry);
		assertEquals("E01", back.avatar);
		assertEquals("new@mail.example", back.email);
	}

	@Test
	public void loginRefusesRemembersRemindsAndDisconnects() throws Exception {
		account("Player1", "secret1");
		openOnlineMenu();
		final LoginActivity login = openFromMenu(30, LoginActivity.class);
		type(login, R.id.username, "Player1");
		type(login, R.id.password, "wrong1");
		click(login, R.id.But1Id);
		// A wrong password gets 101 and leaves the login screen open.
		waitFor(() -> error(101).equals(toast()));
		assertFalse(login.isFinishing());

		type(login, R.id.password, "secret1");
		click(login, R.id.But1Id);
		waitFor(login::isFinishing);
		returnToMenu(login);
		final int sid = screen.userInfo.sessionId;
		assertTrue(screen.settings.isNameOverridden() && sid > 0);
		assertEquals(token("secret1"), prefs().getString("login_pass", ""));

		tap(30);	// Disconnect
		assertFalse(screen.userInfo.isLoggedIn() || screen.settings.isNameOverridden());
		// The old session id is refused with 100 once the logout reaches the server; the test
		// polls because the logout is not awaited.
		waitFor(() -> InternetClient.getFriendList(sid, new ArrayList<InternetClient.FriendInfo>()) == 100);

		// The remembered name and token let this second login succeed with a single button press.
		final LoginActivity again = openFromMenu(30, LoginActivity.class);	// remembered: logs in without typing
		assertEquals("Player1", ((EditText) again.findViewById(R.id.username)).getText().toString());
		click(again, R.id.But1Id);
		waitFor(again::isFinishing);
		assertTrue(((InternetClient.UserInfo) shadowOf(again).getResultIntent().getParcelableExtra("UserInfo")).isLoggedIn());

		// Opened directly from an intent. But3Id sends a reminder: a one-letter name fails
		// locally, an unknown name gets 103, and the account's email succeeds and finishes the
		// screen.
		final LoginActivity forgot = open(new Intent(menu, LoginActivity.class), LoginActivity.class);
		type(forgot, R.id.username, "a");
		click(forgot, R.id.But3Id);
		assertEquals(text(R.string.dialog_loginpassword_error), fieldError(forgot, R.id.username));
		type(forgot, R.id.username, "Nobody99");
		click(forgot, R.id.But3Id);
		waitFor(() -> error(103).equals(toast()));
		type(forgot, R.id.username, "player1@mail.example");
		click(forgot, R.id.But3Id);
		waitFor(forgot::isFinishing);
		assertEquals(text(R.string.dialog_loginpassword_sent), toast());
	}

	@Test
	public void aReplyCutOffMidwayIsAskedForAgain() throws Exception {
		final InternetClient.UserInfo registered = account("Player1", "secret1");
		// Port 0 lets the system choose a free port, bound to loopback with a backlog of 50.
		final ServerSocket relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());	// cuts its first reply short
		Thread t = new Thread(() -> {
			// n counts connections. The first gets a chunk header announcing the full body length
			// but only 20 bytes of body before the socket closes; later ones get the whole chunk
			// and the terminating zero chunk.
			for (int n = 0; ; n++) {
				try (Socket c = relay.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
					String line = in.readLine();
					// The header lines are skipped up to the blank line; only the request line is
					// used.
					for (String h = line; h != null && !h.isEmpty(); ) h = in.readLine();
					// The request target, the text between the method and " HTTP/", goes to
					// server.handle, so the relay answers exactly what the server would.
					String body = server.handle(line.substring(line.indexOf(' ') + 1, line.lastIndexOf(" HTTP/")));
					String head = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n" + Integer.toHexString(body.length()) + "\r\n";
					c.getOutputStream().write((n == 0 ? head + body.substring(0, 20) : head + body + "\r\n0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				} catch (Exception e) {
					// Any exception ends the thread, including the one accept throws once the
					// relay is closed in the finally block.
					return;
				}
			}
		});
		t.start();
		System.setProperty("http.proxyPort", String.valueOf(relay.getLocalPort()));
		InternetClient.UserInfo us = new InternetClient.UserInfo();
		try {
			// The login must still return 0 with complete user info despite the first reply being
			// cut short.
			assertEquals(0, InternetClient.login("Player1", token("secret1"), "BRISCA", 132, us));
		} finally {
			// Closing in finally stops the relay's loop even when the assertion fails.
			relay.close();
		}
		assertEquals(registered.userId, us.userId);
		assertEquals("Test day", us.motd);
	}

	@Test
	public void profileChangesPasswordAndUnblocks() throws Exception {
		account("Taken1", "secret1");
		InternetClient.UserInfo rival = account("Rival1", "secret1");
		account("Player1", "secret1");
		openOnlineMenu();
		logInFromMenu("Player1", "secret1");
		int sid = screen.userInfo.sessionId;

		OnlineUserEditActivity edit = openFromMenu(31, OnlineUserEditActivity.class);
		// The edit screen opens prefilled with the stored email.
		assertEquals("player1@mail.example", ((EditText) edit.findViewById(R.id.email)).getText().toString());
		type(edit, R.id.email, "bad@");
		click(edit, R.id.But1Id);
		assertEquals(text(R.string.dialog_err_chkemail), fieldError(edit, R.id.email));
		type(edit, R.id.email, "new@mail.example");
		type(edit, R.id.username, "Taken1");
		click(edit, R.id.But1Id);
		waitFor(() -> error(102).equals(toast()));
		type(edit, R.id.username, "Renamed1");
		selectCountry(edit, "IT");
		click(edit, R.id.But1Id);
		waitFor(edit::isFinishing);
		returnToMenu(edit);
		assertEquals("Renamed1", screen.userInfo.userName);
		assertEquals("IT", screen.userInfo.userCountry);

		edit = openFromMenu(31, OnlineUserEditActivity.class);
		// But3Id returns to the menu, which then starts the password screen; its intent is taken
		// from the menu's queue.
		click(edit, R.id.But3Id);	// change password: the menu opens the password screen
		returnToMenu(edit);
		final UserPassEditActivity pass = open(shadowOf(menu).getNextStartedActivityForResult().intent, UserPassEditActivity.class);
		type(pass, R.id.password1, "secret1");
		type(pass, R.id.password2, "newpass1");
		type(pass, R.id.password3, "newpass2");
		click(pass, R.id.But1Id);
		// The new and repeated passwords differ, so the screen refuses locally with a toast and
		// sends nothing. The next try sends a wrong old password and gets 101.
		assertEquals(text(R.string.dialog_userpassedit_notmatch), toast());
		type(pass, R.id.password1, "wrong11");
		type(pass, R.id.password3, "newpass1");
		click(pass, R.id.But1Id);
		waitFor(() -> error(101).equals(toast()));
		type(pass, R.id.password1, "secret1");
		click(pass, R.id.But1Id);
		waitFor(pass::isFinishing);
		assertEquals(token("newpass1"), prefs().getString("login_pass", ""));
		// The login uses the renamed user and the new password, proving that both changes reached
		// the server.
		assertEquals(0, InternetClient.login("Renamed1", token("newpass1"), "BRISCA", 1, new InternetClient.UserInfo()));

		// Blocking goes through a shared game: Player1 creates it, Rival1 accepts it, then
		// blocking by that game id blocks Rival1.
		InternetClient.GameDetails game = new InternetClient.GameDetails();	// a game with Rival1, who gets blocked
		assertEquals(0, InternetClient.createGame(sid, game, "data"));
		assertEquals(0, InternetClient.acceptGame(rival.sessionId, game.gameId));
		assertEquals(0, InternetClient.blockUser(sid, game.gameId));

		edit = openFromMenu(31, OnlineUserEditActivity.class);
		click(edit, R.id.But4Id);	// blocked players
		returnToMenu(edit);
		final BlocksActivity blocks = open(shadowOf(menu).getNextStartedActivity(), BlocksActivity.class);
		waitFor(() -> ((ListView) blocks.findViewById(R.id.ListViewId)).getCount() == 1);
		assertEquals("Rival1", row(blocks, 0, R.id.titulo1));
		deleteRow(blocks, 0);
		// After the delete, the counter shows the no-blocks text and the list is empty.
		waitFor(() -> text(R.string.dialog_blocks_nocounter).equals(((TextView) blocks.findViewById(R.id.CounterId)).getText().toString()));
		assertEquals(0, ((ListView) blocks.findViewById(R.id.ListViewId)).getCount());
	}

	@Test
	public void friendsAreListedAddedAndRemoved() throws Exception {
		account("Buddy1", "secret1");
		// Buddy2 is logged out while Buddy1 stays logged in, so only the first row carries the
		// online label.
		assertEquals(0, InternetClient.logout(account("Buddy2", "secret1").sessionId));
		account("Player1", "secret1");
		openOnlineMenu();
		logInFromMenu("Player1", "secret1");
		final FriendsActivity friends = openFromMenu(32, FriendsActivity.class);
		final TextView counter = friends.findViewById(R.id.CounterId);
		waitFor(() -> text(R.string.dialog_friends_nofriends).equals(counter.getText().toString()));

		final ListView list = friends.findViewById(R.id.ListViewId);
		// Four adds in turn: a too-short name fails locally, an unknown name gets 103, then a name
		// and an email each add one friend.
		String[] names = { "ab", "Nobody99", "Buddy1", "buddy2@mail.example" };
		for (int i = 0; i < names.length; i++) {
			click(friends, R.id.But1Id);
			AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(add).getView()).setText(names[i]);
			add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Friends present after index i: i - 1, so 1 after Buddy1 and 2 after the email add.
			final int friendsNow = i - 1;
			if (i == 0) assertEquals(text(R.string.dialog_err_chkusername), toast());
			else if (i == 1) waitFor(() -> error(103).equals(toast()));
			else waitFor(() -> list.getCount() == friendsNow);
		}
		assertEquals("Buddy1", row(friends, 0, R.id.titulo1));
		assertEquals(text(R.string.dialog_friends_online), row(friends, 0, R.id.titulo2));
		assertEquals("", row(friends, 1, R.id.titulo2));
		// The counter text carries the total of 2 and, in its parentheses, 1, matching the single
		// friend online.
		assertTrue(counter.getText().toString().contains(": 2 (") && counter.getText().toString().contains(": 1 )"));

		// Deleting row 0 removes Buddy1, which leaves Buddy2 at row 0.
		deleteRow(friends, 0);
		waitFor(() -> list.getCount() == 1);
		assertEquals("Buddy2", row(friends, 0, R.id.titulo1));
	}

	@Test
	public void avatarGridShowsEveryAvatarAndReturnsACode() {
		AvatarsActivity avatars = open(new Intent(RuntimeEnvironment.getApplication(), AvatarsActivity.class), AvatarsActivity.class);
		GridView grid = avatars.findViewById(R.id.GridViewId);
		// There are 131 cells, and none may show the app icon, which would mean an avatar code had
		// no drawable of its own.
		assertEquals(131, grid.getAdapter().getCount());
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			ImageView cell = (ImageView) grid.getAdapter().getView(i, null, grid);
			assertNotEquals(R.drawable.icon, shadowOf(cell.getDrawable()).getCreatedFromResId());
		}
		grid.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(avatars).getResultCode());
		// Cell 0 returns A02 with RESULT_OK.
		assertEquals("A02", shadowOf(avatars).getResultIntent().getStringExtra("avatar"));

		avatars = open(new Intent(RuntimeEnvironment.getApplication(), AvatarsActivity.class), AvatarsActivity.class);
		click(avatars, R.id.But1Id);
		// But1Id returns "0" as the avatar; But2Id finishes with no result intent.
		assertEquals("0", shadowOf(avatars).getResultIntent().getStringExtra("avatar"));
		avatars = open(new Intent(RuntimeEnvironment.getApplication(), AvatarsActivity.class), AvatarsActivity.class);
		click(avatars, R.id.But2Id);
		assertTrue(avatars.isFinishing());
		assertNull(shadowOf(avatars).getResultIntent());
	}

	@Test
	public void rankingWeeksWrapAtTheLastWeekOfTheYear() {
		InternetClient.RankingFilter f = new InternetClient.RankingFilter();
		// Type 3 steps ISO weeks in a yyyyww date. 202030 minus one week gives 202029. 202052 plus
		// one gives 202053 because 2020 has 53 weeks, and one more wraps to 202101. Going back
		// from there returns 202053. 2021 has 52 weeks, so 202152 plus one gives 202201.
		f.periodType = 3;
		f.date = 202030;
		f.shift(-1);
		assertEquals(202029, f.date);
		f.date = 202052;
		f.shift(1);
		assertEquals(202053, f.date);	// 2020 has 53 ISO weeks
		f.shift(1);
		assertEquals(202101, f.date);
		f.shift(-1);
		assertEquals(202053, f.date);
		f.date = 202152;
		f.shift(1);
		assertEquals(202201, f.date);
	}
}
