/*
 * Robolectric tests, at a fixed screen size, of three things: how the game activity places a
 * bottom banner and shrinks the board unless a licence is saved, how Back chooses between
 * finishing and showing an interstitial, and how the menu footer opens the premium screen whose
 * billing client lives and dies with that activity. Reflection plants a loaded ad, back-dates the
 * interstitial timer and reads billing internals. The static licence cache is cleared before and
 * after each test.
 */
package com.dorreza.brisca;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import app.ads.AdManager;
import app.ads.BillingManager;

/** Ads on the game screen, and the premium screen reached from the menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AdsGameScreenTest {

	@Before
	@After
	public void forgetLicence() {
		ReflectionHelpers.setStaticField(AdManager.class, "licenseState", -1);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static MenuActivity startMenu() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		idle();
		return menu;
	}

	/** A new 1-player game, as the menu starts it. */
	private static ActivityController<GameActivity> startGame(Activity from) {
		// The intent carries no extras, which is what makes this a one-player game.
		ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class, new Intent(from, GameActivity.class)).setup();
		idle();
		return c;
	}

	@Test
	public void bannerUnderTheGameUnlessLicensed() {
		MenuActivity menu = startMenu();
		// The install's first banner request (the menu's) shows none.
		assertNull(menu.adView);
		ActivityController<GameActivity> c = startGame(menu);
		GameActivity game = c.get();
		AdView ad = game.adView;
		assertNotNull(ad);
		RelativeLayout root = (RelativeLayout) ad.getParent();
		// The game view is the first child of the RelativeLayout holding the banner, and the
		// banner is pinned to the parent's bottom.
		assertSame(game.game, root.getChildAt(0));
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) ad.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		// The ad's request field is set while the screen lives and is null after destroy, so
		// loading follows the activity lifecycle.
		assertNotNull(ReflectionHelpers.getField(ad, "request"));
		float banner = AdManager.getBannerHeight(game);
		assertTrue(banner > 0);
		AppGlobal app = (AppGlobal) game.getApplication();
		app.updateLayoutSizes(game, 1080, 2000);
		// The board height is the screen height minus the banner: 2000 less the banner's pixel
		// height.
		assertEquals(2000 - banner, app.boardHeight, 0.01f);
		c.pause().resume().pause().stop().destroy();
		assertNull(ReflectionHelpers.getField(ad, "request"));

		// Once a licence is saved, the banner height is 0 and the board takes all 2000. A new game
		// then has no ad view and puts the game view straight into the content frame.
		AdManager.saveLicense(game);
		assertEquals(0f, AdManager.getBannerHeight(game), 0f);
		app.updateLayoutSizes(game, 1080, 2000);
		assertEquals(2000f, app.boardHeight, 0f);
		GameActivity paid = startGame(menu).get();
		assertNull(paid.adView);
		assertSame(paid.game, ((android.view.ViewGroup) paid.findViewById(android.R.id.content)).getChildAt(0));
	}

	@Test
	public void backLeavesTheGameWhenNoInterstitialLoaded() {
		GameActivity game = startGame(startMenu()).get();
		AppGlobal app = (AppGlobal) game.getApplication();
		assertNotNull(app.layoutInfo);
		assertFalse(app.layoutInfo.isReady());
		game.onBackPressed();
		assertTrue(game.isFinishing());
	}

	/**
	 * Records each show and runs the showed and dismissed callbacks at once, like a full-screen ad
	 * closed immediately.
	 */
	static class LoadedAd extends InterstitialAd {
		FullScreenContentCallback callback;
		int shown;
		Activity shownOn;

		public void setFullScreenContentCallback(FullScreenContentCallback callback) {
			this.callback = callback;
		}

		public void show(Activity activity) {
			shown++;
			shownOn = activity;
			callback.onAdShowedFullScreenContent();
			callback.onAdDismissedFullScreenContent();
		}
	}

	@Test
	public void interstitialOnlyAfter20sAndNeverWithLicence() {
		MenuActivity menu = startMenu();
		AppGlobal app = (AppGlobal) menu.getApplication();
		LoadedAd ad = new LoadedAd();
		// There are three rounds. At 5 s since the last ad, none is shown; at 21 s, one is shown;
		// at 21 s with a licence saved, none is shown. The counts are cumulative, hence {0, 1, 1}.
		long[] sinceLast = {5000, 21000, 21000};
		int[] shown = {0, 1, 1};
		for (int i = 0; i < 3; i++) {
			GameActivity game = startGame(menu).get();
			if (i == 2) AdManager.saveLicense(game);
			// Plants the recording ad as loaded, so Back finds an interstitial ready.
			ReflectionHelpers.setField(app.layoutInfo, "ad", ad);
			ReflectionHelpers.setField(app.layoutInfo, "loaded", true);
			// startTime is back-dated so the time since the last interstitial equals sinceLast[i].
			app.startTime = System.currentTimeMillis() - sinceLast[i];
			game.onBackPressed();
			idle();
			assertEquals(shown[i], ad.shown);
			if (i == 1) assertSame(game, ad.shownOn);
			// Shown: the ad's dismissal finishes the game; not shown: Back does.
			assertTrue(game.isFinishing());
			// The 20 s count restarts when one is shown.
			assertEquals(i == 1, System.currentTimeMillis() - app.startTime < 4000);
		}
	}

	@Test
	public void premiumScreenFromTheMenu() throws Exception {
		MenuActivity menu = startMenu();
		RectF link = menu.menu.layout.footerButtonRect;
		long t = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, and that alone starts the buy screen.
		menu.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, link.centerX(), link.centerY(), 0));
		Intent open = shadowOf(menu).getNextStartedActivity();
		assertEquals(JDPInAppBuyActivity.class.getName(), open.getComponent().getClassName());

		ActivityController<JDPInAppBuyActivity> c = Robolectric.buildActivity(JDPInAppBuyActivity.class, open).setup();
		JDPInAppBuyActivity buy = c.get();
		// The billing manager is fetched now so its client can be checked after the screen is
		// destroyed.
		BillingManager billing = ReflectionHelpers.getField(ReflectionHelpers.getField(buy, "billingHelper"), "billing");
		// The buy tap is handled, but with no purchase reported no licence record is written.
		assertTrue(buy.findViewById(R.id.But1Id).performClick());
		idle();
		assertFalse(AdManager.isLicenseValid(buy));
		assertFalse(buy.getSharedPreferences("dravizo", 0).contains("prp160119"));
		buy.findViewById(R.id.But2Id).performClick();
		assertTrue(buy.isFinishing());
		// The billing client exists while the buy screen is open and is null once it is destroyed.
		assertNotNull(ReflectionHelpers.getField(billing, "billingClient"));
		c.pause().stop().destroy();
		assertNull(ReflectionHelpers.getField(billing, "billingClient"));

		// A purchase reported by billing saves the licence.
		BillingManager.PurchaseListener listener = ReflectionHelpers.getField(billing, "listener");
		// Calling the listener as billing would for a found purchase saves the licence. Clearing
		// the cache afterwards shows it was stored, not just cached.
		listener.onPurchaseFound();
		forgetLicence();
		assertTrue(AdManager.isLicenseValid(menu));
		JDPInAppBuyActivity paid = Robolectric.buildActivity(JDPInAppBuyActivity.class, open).setup().get();
		// With a licence, the buy screen disables its buy button, shows the owned text and never
		// creates billing. The menu footer then starts nothing.
		assertFalse(paid.findViewById(R.id.But1Id).isEnabled());
		assertEquals(paid.getString(R.string.buy_premium_text2), ((TextView) paid.findViewById(R.id.Text1Id)).getText().toString());
		assertNull(ReflectionHelpers.getField(ReflectionHelpers.getField(paid, "billingHelper"), "billing"));
		menu.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, link.centerX(), link.centerY(), 0));
		assertNull(shadowOf(menu).getNextStartedActivity());
	}
}
