/*
 * Robolectric tests covering the consent flow through the menu and settings screens, the IAB TCF
 * strings read by the consent checks, and the cookies dialog's stored answer. They also cover the
 * licence record kept in shared preferences and the ad-request and signal helpers. The licence
 * check caches its result in a static field, so the cache is reset around each test and before
 * each validWith check. The consent tests read counters and flags written to the default shared
 * preferences.
 */
package app.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.dorreza.brisca.AppGlobal;
import com.dorreza.brisca.MenuActivity;
import com.dorreza.brisca.R;
import com.dorreza.brisca.SettingsNewActivity;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.unity3d.scar.adapter.common.a_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ads.AdRequestFactory;
import ads.signal.SignalProvider;
import adconfig.AdConfig;
import v4.SignalHolder;

/** Consent, the licence record, the cookies dialog and the ad-request/signal helpers. */
@RunWith(RobolectricTestRunner.class)
public class AdsConsentLicenceTest {

	/**
	 * Writing -1 makes the next isLicenseValid read the stored record again instead of a state
	 * left by an earlier test or by saveLicense.
	 */
	@Before
	@After
	public void forgetLicence() {
		ReflectionHelpers.setStaticField(AdManager.class, "licenseState", -1);
	}

	private static MenuActivity startMenu() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// Idling runs whatever the menu posted during start-up before the test reads any
		// preference.
		shadowOf(Looper.getMainLooper()).idle();
		return menu;
	}

	private static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static int noAdsCount(SharedPreferences p) {
		// A result of -1 means the counter was never written.
		return p.getInt("CMP_NOAds_Count", -1);
	}

	@Test
	public void consentAtStartAndFromThePrivacyEntry() {
		MenuActivity menu = startMenu();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(menu);
		// Required at first: the form showed; its dismissal and the start each counted a start without ad consent.
		assertEquals(ConsentInformation.ConsentStatus.OBTAINED, UserMessagingPlatform.getConsentInformation(menu).getConsentStatus());
		assertEquals(2, noAdsCount(p));
		ConsentManager helper = ((AppGlobal) menu.getApplication()).getHelper();
		assertTrue(helper.isCmpRequired(menu));
		assertFalse(helper.isCmpDisabled(menu));
		assertTrue(p.getBoolean("CMP_IsCMPRequired", false));
		assertFalse(p.getBoolean("CMP_CMPDisabled", true));

		SettingsNewActivity settings = Robolectric.buildActivity(SettingsNewActivity.class).setup().get();
		PreferenceFragment f = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		Preference privacy = f.findPreference("button_privacy");
		// The test calls the privacy entry's click listener directly, as a tap would, and this
		// counts one more start without ad consent.
		privacy.getOnPreferenceClickListener().onPreferenceClick(privacy);
		assertEquals(3, noAdsCount(p));

		// Next start: consent obtained, no form.
		startMenu();
		// The second menu start shares the same preferences, so the count goes on from 3.
		assertEquals(4, noAdsCount(p));
	}

	@Test
	public void consentRulesOnStoredAnswers() {
		MenuActivity menu = startMenu();
		AppGlobal app = (AppGlobal) menu.getApplication();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(menu);
		// The 20th start without ad consent makes the next start show the form anyway.
		p.edit().putInt("CMP_NOAds_Count", 19).commit();
		app.initHelper(menu);
		// Reaching 20 resets the counter to 0 and sets the must-show flag. The next init clears
		// the flag and counts up to 2, as the form and start did on the first run.
		assertEquals(0, noAdsCount(p));
		assertTrue(p.getBoolean("CMP_NOAds_MustShowCMP", false));
		app.initHelper(menu);
		assertEquals(2, noAdsCount(p));
		assertFalse(p.getBoolean("CMP_NOAds_MustShowCMP", true));
		// With ad consent stored nothing is counted.
		storeTcf(p, "1111111111", "0000000000", true, true);
		app.initHelper(menu);
		// With every purpose and the vendor bit consented, the count stays at 2.
		assertEquals(2, noAdsCount(p));
		// Before UMP answers, the stored answers count.
		p.edit().putBoolean("CMP_IsCMPRequired", false).putBoolean("CMP_CMPDisabled", true).commit();
		ConsentManager fresh = new ConsentManager();
		assertFalse(fresh.isCmpRequired(menu));
		assertTrue(fresh.isCmpDisabled(menu));
	}

	private static void storeTcf(SharedPreferences p, String purposes, String purposesLi, boolean vendor, boolean vendorLi) {
		// Both vendor strings are 755 characters of '0'. When the flag asks for it, only the last
		// character is set to '1'. The purpose strings are stored exactly as given, one character
		// per purpose starting at purpose 1.
		char[] v = new char[755];
		Arrays.fill(v, '0');
		String none = new String(v);
		v[754] = '1';
		p.edit().putString("IABTCF_PurposeConsents", purposes).putString("IABTCF_PurposeLegitimateInterests", purposesLi)
				.putString("IABTCF_VendorConsents", vendor ? new String(v) : none)
				.putString("IABTCF_VendorLegitimateInterests", vendorLi ? new String(v) : none).commit();
	}

	@Test
	public void iabConsentForGoogle() {
		Activity act = activity();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(act);
		// With no TCF strings stored, ads may not be requested.
		assertFalse(AdsHelper.canRequestAds(act));
		// All ten purposes consented, plus the vendor consent bit, pass both checks even without
		// legitimate interest.
		storeTcf(p, "1111111111", "0000000000", true, false);
		assertTrue(AdsHelper.canRequestAds(act));
		assertTrue(IabConsentChecker.hasConsent(act));
		// Purpose 7 through legitimate interest only.
		storeTcf(p, "1111110111", "0000001000", true, true);
		assertTrue(IabConsentChecker.hasConsent(act));
		// The same purposes without the vendor's legitimate-interest bit fail, so purpose 7 by
		// interest alone needs that bit.
		storeTcf(p, "1111110111", "0000001000", true, false);
		assertFalse(IabConsentChecker.hasConsent(act));
		// A missing consent for purpose 1 fails even with every purpose under legitimate interest.
		storeTcf(p, "0111111111", "1111111111", true, true);
		assertFalse(IabConsentChecker.hasConsent(act));
		// Nine-character purpose strings, one short of ten, fail.
		storeTcf(p, "111111111", "000000000", true, true);
		assertFalse(IabConsentChecker.hasConsent(act));
		// An unset vendor consent bit blocks requests even with every purpose and the vendor's
		// legitimate interest set.
		storeTcf(p, "1111111111", "1111111111", false, true);
		assertFalse(AdsHelper.canRequestAds(act));
	}

	@Test
	public void cookiesDialogStoresTheAnswer() {
		Activity act = activity();
		SharedPreferences p = act.getSharedPreferences("EUCookiesConsent", 0);
		CookiesConsentDialog cookies = new CookiesConsentDialog(act, R.layout.online_games, R.id.GamesMotdId, R.id.But1Id, R.id.But2Id, R.id.But3Id);
		TimeZone tz = TimeZone.getDefault();
		// The default time zone is JVM-wide, so the previous one is saved and restored in finally
		// to keep it from leaking into later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
		try {
			assertTrue(cookies.showIfFirstRun());
			Dialog d = ShadowDialog.getLatestDialog();
			assertTrue(((TextView) d.findViewById(R.id.GamesMotdId)).getText().toString().contains("tailor ads"));
			assertEquals("Exit App", ((TextView) d.findViewById(R.id.But3Id)).getText().toString());
			// The third button exits: the activity finishes and no answer is recorded, so
			// isFirstRun stays absent.
			d.findViewById(R.id.But3Id).performClick();
			assertTrue(act.isFinishing());
			assertFalse(p.contains("isFirstRun"));

			cookies.showDialog();
			d = ShadowDialog.getLatestDialog();
			// The second button stores the no-relevant-ads answer and marks the first run done, so
			// showIfFirstRun then returns false.
			d.findViewById(R.id.But2Id).performClick();
			assertFalse(d.isShowing());
			assertTrue(p.getBoolean("setNoRelevantAds", false));
			assertFalse(p.getBoolean("isFirstRun", true));
			assertFalse(cookies.showIfFirstRun());

			cookies.showDialog();
			ShadowDialog.getLatestDialog().findViewById(R.id.But1Id).performClick();
			// The first button then overwrites the stored answer with relevant ads allowed.
			assertFalse(p.getBoolean("setNoRelevantAds", true));
		} finally {
			TimeZone.setDefault(tz);
		}
	}

	private static boolean validWith(Activity act, String record) {
		// The record is written under the licence key and the cached state is cleared, so the
		// check below judges this record alone.
		act.getSharedPreferences("dravizo", 0).edit().putString("prp160119", record).commit();
		ReflectionHelpers.setStaticField(AdManager.class, "licenseState", -1);
		return AdManager.isLicenseValid(act);
	}

	private static String record(String fields) {
		return AppUtils.appendChecksum(AppUtils.encodeSecure(fields, AdManager.keyMain));
	}

	@Test
	public void licenceRecord() {
		Activity act = activity();
		assertFalse(AdManager.isLicenseValid(act));
		AdManager.saveLicense(act);
		assertTrue(AdManager.isLicenseValid(act));
		String saved = act.getSharedPreferences("dravizo", 0).getString("prp160119", "");
		assertTrue(validWith(act, saved));

		String dev = AppUtils.getDeviceId(), pkg = act.getPackageName();
		int today = AppUtils.getTodayDate();
		// Device id, package name and today's date, joined by '|', make a valid record. Each case
		// after it changes one thing: a date shifted by offsetDate, another package, a device id
		// with a leading '0', or a missing device field.
		assertTrue(validWith(act, record(dev + "|" + pkg + "|" + today)));
		assertFalse(validWith(act, record(dev + "|" + pkg + "|" + AppUtils.offsetDate(today, -1, 0, 0))));
		assertFalse(validWith(act, record(dev + "|other.package|" + today)));
		assertFalse(validWith(act, record("0" + dev + "|" + pkg + "|" + today)));
		assertFalse(validWith(act, record(pkg + "|" + today)));
		char[] changed = saved.toCharArray();
		// Flipping the low bit of the fourth character of a valid saved record makes it invalid.
		changed[3] ^= 1;
		assertFalse(validWith(act, new String(changed)));
	}

	@Test
	public void adRequestAndSignalHelpers() {
		Bundle extras = new Bundle();
		extras.putString("npa", "1");
		// The factory copies the agent and ad string into the request and files the very same
		// extras bundle under the AdMob adapter class.
		AdRequest request = new AdRequestFactory(new AdConfig("unity-agent", extras)).buildRequestWithAdString("ad-string");
		assertEquals("unity-agent", request.requestAgent);
		assertEquals("ad-string", request.adString);
		assertSame(extras, request.networkExtras.get(AdMobAdapter.class));

		SignalHolder<QueryInfo> holder = new SignalHolder<>();
		a_2 collector = new a_2();
		List<String> errors = new ArrayList<>();
		SignalProvider signals = new SignalProvider(holder);
		// A placement's signal lands both in the collector and in the holder under the placement
		// id.
		signals.retrieveSignal(activity(), "placement1", true, collector, errors::add);
		assertEquals("format=interstitial", collector.signals.get("placement1"));
		assertEquals("format=interstitial", holder.get("placement1").getQuery());
		// Without a placement, nothing is collected: the error callback gets one fixed message and
		// the collector still holds only placement1.
		signals.retrieveSignalWithoutPlacement(activity(), false, collector, errors::add);
		assertEquals(Arrays.asList("GMA v2000 - SCAR signal retrieval without a placementId not relevant"), errors);
		assertEquals(1, collector.signals.size());
	}
}
