/*
 * Drives the settings, about, help and user-edit screens in Robolectric the way a user would: rows
 * are tapped in the preference list, dialog items and buttons are clicked, and started activities
 * and results are captured through the activity shadow. Values set on the screen are checked by
 * reading them back through GameSettings.loadAll, so every key set here must match what
 * GameSettings reads. Steps that post work are followed by idle(), because dialogs, clicks and
 * listeners only take effect once the main looper runs. ShowSettings reuses the static helpers
 * openSettings, tap and html.
 */
package com.dorreza.brisca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dorreza.brisca.Online.AvatarsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	/**
	 * The Robolectric application. Its SharedPreferences are where both the screens and
	 * GameSettings read and write.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	static void idle() {
		// Runs every message queued on the main looper, so posted clicks, dialog shows and
		// preference listeners finish before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The settings screen as the menu's button 5 (and the in-game menu) opens it. */
	static SettingsNewActivity openSettings(Context app) {
		// setup() takes the activity through creation to resumed. The idle that follows lets
		// anything posted during start-up run, so the preference fragment and its list are in
		// place when tap looks them up.
		SettingsNewActivity a = Robolectric.buildActivity(SettingsNewActivity.class, new Intent(app, SettingsNewActivity.class)).setup().get();
		idle();
		return a;
	}

	private static PreferenceFragment fragment(Activity a) {
		// The fragment is found by the content container's id. If the activity hosts it elsewhere,
		// this returns null and pref or tap fails with a NullPointerException.
		return (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
	}

	private static Preference pref(Activity a, String key) {
		return fragment(a).findPreference(key);
	}

	/** Taps the row of a preference in the screen's list. */
	static void tap(Activity a, String key) {
		// The row is matched by the identity of the Preference object in the list adapter, not by
		// its position, so rows added or moved above it do not break the lookup.
		ListView list = fragment(a).getView().findViewById(android.R.id.list);
		Preference p = pref(a, key);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == p) {
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				idle();
				return;
			}
		}
		// Reached when the key has no row in the list, for example when the preference is not on
		// the screen.
		throw new AssertionError("no row " + key);
	}

	/**
	 * Writes the value through the Preference object instead of the UI. A list preference must be
	 * given a String and a checkbox a Boolean; any other pairing throws ClassCastException in the
	 * casts below.
	 */
	private static void set(Activity a, String key, Object value) {
		Preference p = pref(a, key);
		if (p instanceof ListPreference) ((ListPreference) p).setValue((String) value);
		else ((CheckBoxPreference) p).setChecked((Boolean) value);
		idle();
	}

	static String html(Dialog d) {
		// The dialog's custom view must be a WebView. Its shadow keeps the last HTML passed to
		// loadDataWithBaseURL, and that is the text the tests search.
		WebView wv = (WebView) shadowOf((AlertDialog) d).getView();
		return shadowOf(wv).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void settingsChangedOnTheScreenAreReadBackByGameSettings() {
		SettingsNewActivity a = openSettings(app);

		// the theme row is tapped and "Teal" (6) picked from its list
		tap(a, "theme");
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// Item indexes start at 0, so index 5 is the sixth entry, which GameSettings reads back as
		// theme 6.
		shadowOf(choice).clickOnItem(5);
		idle();
		set(a, "ialevel", "4");
		set(a, "speed", "10");
		set(a, "deck", "napoletane");
		set(a, "reverse", "reverso7");
		set(a, "showpoints", "1");
		set(a, "totalrounds", "5");
		set(a, "totalpoints", "500");
		set(a, "change72", false);
		set(a, "win1312", true);
		set(a, "sounds", false);
		set(a, "shadows", false);
		set(a, "solidback", true);
		set(a, "showavatars", false);
		set(a, "remaining", false);
		// None of the changes above shows a toast. The bar mode change next is the one expected to
		// show the "next game" message.
		assertNull(ShadowToast.getTextOfLatestToast());
		set(a, "barmode", "2");
		assertEquals(app.getString(R.string.set_showbar_msg_next), ShadowToast.getTextOfLatestToast());

		GameSettings s = new GameSettings();
		s.loadAll(app);
		assertEquals(6, s.theme);
		assertEquals(4, s.aiLevel);
		// GameSettings converts the stored speed string into a factor: "10" set above reads back
		// as 2.
		assertEquals(2f, s.speedFactor, 0f);
		assertEquals("napoletane", s.deckName);
		assertEquals("reverso7", s.reverseName);
		assertEquals(1, s.showPoints);
		assertEquals(5, s.totalRounds);
		assertEquals(500, s.totalPoints);
		assertFalse(s.change72);
		assertTrue(s.win1312);
		assertFalse(s.sounds);
		assertFalse(s.shadows);
		assertTrue(s.solidBack);
		assertFalse(s.showAvatars);
		assertFalse(s.showRemaining);
		assertEquals(2, s.barMode);

		// The action bar's home item finishes the settings screen.
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
	}

	@Test
	public void settingsClickEntriesOpenTheirScreens() {
		SettingsNewActivity a = openSettings(app);
		ShadowActivity sa = shadowOf(a);

		tap(a, "avatar");
		// The avatar row starts AvatarsActivity for a result. receiveResult hands back "A02" as if
		// it had been picked, and the screen must store it where loadAll reads avatarId.
		ShadowActivity.IntentForResult pick = sa.getNextStartedActivityForResult();
		assertEquals(AvatarsActivity.class.getName(), pick.intent.getComponent().getClassName());
		sa.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("avatar", "A02"));
		GameSettings s = new GameSettings();
		s.loadAll(app);
		assertEquals("A02", s.avatarId);

		tap(a, "button_share");
		Intent chooser = sa.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Share wraps a text intent in a chooser. The inner intent comes from EXTRA_INTENT, and
		// its text must begin with the share_text string.
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith(app.getString(R.string.share_text)) && text.contains("details?id=com.example.brisca"));

		tap(a, "button_rate_app");
		// With activity checks off, the market URI is recorded as started even though nothing
		// resolves it.
		assertEquals("market://details?id=com.dorreza.brisca", sa.getNextStartedActivity().getDataString());
		// without a store app the web store page opens
		String web = "http://play.google.com/store/apps/details?id=com.dorreza.brisca";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Only the web store URL gets a handler. With checkActivities on, starting the unresolved
		// market intent throws ActivityNotFoundException, and the screen must then open the web
		// URL.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		shadowOf((Application) app).checkActivities(true);
		tap(a, "button_rate_app");
		// Checks go back off, so later taps start activities without needing a handler.
		shadowOf((Application) app).checkActivities(false);
		assertEquals(web, sa.getNextStartedActivity().getDataString());

		tap(a, "button_buy_premium");
		assertEquals(JDPInAppBuyActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());

		// no menu ran in this process (as when a game is restored): the privacy entry still shows the consent form
		tap(a, "button_privacy");
		// The consent form's outcome is checked through the status value it leaves in the default
		// preferences file, named after the package plus "_preferences".
		assertEquals(3, app.getSharedPreferences(app.getPackageName() + "_preferences", 0).getInt("UMP_stand_in_consent_status", 0));

		tap(a, "button_about");
		Dialog log = ShadowDialog.getLatestDialog();
		// About opens the changelog dialog directly from this screen instead of starting an
		// activity.
		assertEquals(app.getString(R.string.changelog_title), shadowOf((AlertDialog) log).getTitle().toString());
	}

	@Test
	public void helpDialogAndChangelog() {
		SettingsNewActivity a = openSettings(app);
		// Help shows an AlertDialog whose view is a WebView holding the rules page.
		tap(a, "button_help");
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(help.isShowing());
		assertEquals(app.getString(R.string.about_title), shadowOf(help).getTitle().toString());
		assertTrue(html(help).contains("<div class='title'>Brisca rules</div>"));

		// Each dialog's negative button leads to the next one: help to the short changelog, and
		// the short changelog to the full one.
		help.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		AlertDialog log = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.changelog_title), shadowOf(log).getTitle().toString());
		String latest = html(log);
		assertTrue(latest.contains("Version 1.0") && latest.contains("<li>Two-player games over Bluetooth.</li>"));
		// The short changelog holds only the latest version; older versions appear only in the
		// full changelog.
		assertFalse(latest.contains("Version 0.9"));

		log.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		AlertDialog full = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.changelog_full_title), shadowOf(full).getTitle().toString());
		assertTrue(html(full).contains("Version 0.9") && html(full).contains("Version 0.8"));
	}

	@Test
	public void aboutAndHelpScreens() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class)).setup().get();
		// The about text scrolls inside its TextView through a ScrollingMovementMethod.
		assertTrue(((TextView) about.findViewById(R.id.tv1)).getMovementMethod() instanceof ScrollingMovementMethod);
		// In AboutActivity and HelpActivity alike, But2Id opens the changelog dialog and But1Id
		// closes the screen.
		about.findViewById(R.id.But2Id).performClick();
		idle();
		assertEquals(app.getString(R.string.changelog_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		about.findViewById(R.id.But1Id).performClick();
		assertTrue(about.isFinishing());

		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		help.findViewById(R.id.But2Id).performClick();
		idle();
		assertEquals(app.getString(R.string.changelog_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		help.findViewById(R.id.But1Id).performClick();
		assertTrue(help.isFinishing());

		// The two-player help screen is only checked to start without finishing.
		assertFalse(Robolectric.buildActivity(Help2PlActivity.class).setup().get().isFinishing());
	}

	@Test
	public void userEditShowsChecksAndReturnsNameAndAvatar() {
		AppGlobal g = (AppGlobal) app;
		Intent start = new Intent(app, UserEditActivity.class).putExtra("name", "Jugador").putExtra("avatar", "F01");
		UserEditActivity a = Robolectric.buildActivity(UserEditActivity.class, start).setup().get();
		ShadowActivity sa = shadowOf(a);
		EditText name = a.findViewById(R.id.username);
		ImageButton avatar = a.findViewById(R.id.ButAvatarId);
		assertEquals("Jugador", name.getText().toString());
		// assertSame expects loadAvatar to return the very Bitmap object the button shows for that
		// id.
		assertSame(g.loadAvatar(app, "F01"), ((BitmapDrawable) avatar.getDrawable()).getBitmap());

		avatar.performClick();
		ShadowActivity.IntentForResult pick = sa.getNextStartedActivityForResult();
		assertEquals(AvatarsActivity.class.getName(), pick.intent.getComponent().getClassName());
		// The picker is given the current avatar through the "avatar" extra.
		assertEquals("F01", pick.intent.getStringExtra("avatar"));
		sa.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("avatar", "A02"));
		assertSame(g.loadAvatar(app, "A02"), ((BitmapDrawable) avatar.getDrawable()).getBitmap());

		View saveButton = a.findViewById(R.id.But1Id);
		String err = app.getString(R.string.dialog_pl_err_chkusername);
		// Length bounds: one character ("A") and 31 characters are both rejected with the same
		// error, while two ("Al") and four ("Alba") are accepted.
		name.setText("A");
		saveButton.performClick();
		assertEquals(err, name.getError().toString());
		name.setText("Al");
		// Changing the text clears the error without another save.
		assertNull(name.getError());
		name.setText("1234567890123456789012345678901");
		saveButton.performClick();
		assertEquals(err, name.getError().toString());
		assertFalse(a.isFinishing());

		name.setText("Alba");
		saveButton.performClick();
		assertTrue(a.isFinishing());
		// The result carries the edited name and the avatar picked earlier, not the one passed in
		// at start.
		assertEquals(Activity.RESULT_OK, sa.getResultCode());
		assertEquals("Alba", sa.getResultIntent().getStringExtra("name"));
		assertEquals("A02", sa.getResultIntent().getStringExtra("avatar"));

		// A second screen from the same start intent is cancelled: RESULT_CANCELED and no result
		// intent.
		UserEditActivity b = Robolectric.buildActivity(UserEditActivity.class, start).setup().get();
		b.findViewById(R.id.But2Id).performClick();
		assertTrue(b.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
		assertNull(shadowOf(b).getResultIntent());
	}

	@Test
	public void olderSettingsScreenOpensWithItsEntries() {
		// In this screen the preferences are found on the activity itself, and clicks go straight
		// through each preference's listener instead of list rows.
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ShadowActivity sa = shadowOf(a);
		for (String key : new String[] {"button_help", "button_share", "button_rate_app", "button_buy_premium", "button_privacy", "button_about"}) {
			assertNotNull(key, a.findPreference(key).getOnPreferenceClickListener());
		}
		a.findPreference("avatar").getOnPreferenceClickListener().onPreferenceClick(a.findPreference("avatar"));
		ShadowActivity.IntentForResult pick = sa.getNextStartedActivityForResult();
		// The avatar picker is started with request code 1, and the result is delivered back under
		// that code.
		assertEquals(1, pick.requestCode);
		sa.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("avatar", "A02"));
		GameSettings s = new GameSettings();
		s.loadAll(app);
		assertEquals("A02", s.avatarId);

		((ListPreference) a.findPreference("barmode")).setValue("1");
		idle();
		assertEquals(app.getString(R.string.set_showbar_msg_next), ShadowToast.getTextOfLatestToast());
	}
}
