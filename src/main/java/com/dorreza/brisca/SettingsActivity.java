/*
 * Builds the settings screen from the "gamesets" preference file and wires each action preference
 * to its screen, dialog or store page. The look is chosen before the screen is built: the saved
 * theme number is read and mapped to a preference style. The avatar picker is started with request
 * code 1, and onActivityResult stores the avatar it returns. A preference-change listener is
 * registered at the end of onCreate and removed in onDestroy. That listener handles side effects
 * of the theme and bar-mode settings.
 */
package com.dorreza.brisca;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.Window;

import com.dorreza.brisca.Online.AvatarsActivity;

import app.ads.AppUtils;
import ads.ChangelogDialog;
import app.ads.ShareHelper;
import app.ads.StatusBarHelper;

public class SettingsActivity extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {

	/**
	 * Holds this activity once onCreate runs, so the anonymous click listeners and
	 * onActivityResult can build intents and save settings.
	 */
	Context context;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Request code 1 is the one the avatar preference passes to startActivityForResult; other
	    // codes are ignored.
	    switch (requestCode) {
	      case (1) :
	        if (resultCode == Activity.RESULT_OK) {
	          Bundle extras = data.getExtras();
	          String avatar = extras.getString("avatar");
	          // Only a non-empty avatar is saved, so a picker result without a choice leaves the
	          // stored avatar unchanged.
	          if (avatar != null && !avatar.isEmpty()) {
	        		GameSettings settings = new GameSettings();
	        		settings.setAvatar(context, avatar);
	          }
	        }
	        break;
	    }
	  }
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		Window window = this.getWindow();
		// Status-bar handling reads the same "gamesets" file that the preferences below are bound
		// to.
		StatusBarHelper.applyFromPrefs(this, "gamesets");
		final GameSettings settings = new GameSettings();
		settings.loadAll(window.getContext());
		// Themes 1 to 3 each have their own preference style; any other value, including 0 or an
		// unknown number, falls back to the style used for theme 2.
		if (settings.theme == 1) {
			this.setTheme(R.style.My_Theme_Preferences1H);
		} else if (settings.theme == 2) {
			this.setTheme(R.style.My_Theme_Preferences2H);
		} else if (settings.theme == 3) {
			this.setTheme(R.style.My_Theme_Preferences3H);
		} else {
			this.setTheme(R.style.My_Theme_Preferences2H);
		}
		// setTheme must run before super.onCreate so the chosen style is in place when the window
		// and its views are created.
		super.onCreate(savedInstanceState);

		// Naming the file before inflating the XML makes every preference in R.xml.settings read
		// and write "gamesets" instead of the default preference file.
		getPreferenceManager().setSharedPreferencesName("gamesets");
		addPreferencesFromResource(R.xml.settings);
		
		// handler for the avatar button
		Preference ava = findPreference("avatar");
		ava.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(context, AvatarsActivity.class);
				// avatarId is the value loaded when this screen was created; when it is null the
				// picker opens without a preselected avatar.
				if (settings.avatarId != null) {
					i.putExtra("avatar", settings.avatarId);
				}
				startActivityForResult(i, 1);
				// Returning true marks the click as handled, so the preference does no default
				// action of its own.
				return true;
			}
		});

		// handler for the "help" button
		Preference butHelp = findPreference("button_help");
		butHelp.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AppGlobal.showHelpDialog(SettingsActivity.this);
				return true;
			}
		});

		// handler for the "share" button
		Preference butShare = findPreference("button_share");
		butShare.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				ShareHelper.shareApp(SettingsActivity.this, R.string.app_name, R.string.share_text, R.string.menu_share, "com.example.brisca");
				return true;
			}
		});

		// handler for the "rate" button
		Preference butRate = findPreference("button_rate_app");
		butRate.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
			    final String appName = getPackageName();
			    // The market: URI opens the store app; if no installed app handles it,
			    // ActivityNotFoundException is caught and the same package id is opened as a web
			    // store link.
			    try {
			        Intent i = new Intent(Intent.ACTION_VIEW,  Uri.parse("market://details?id=" + appName));
			        startActivity(i);
			    } catch (ActivityNotFoundException anfe) {
			        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
			    }
				return true;
			}
		});

		Preference buyPrem = findPreference("button_buy_premium");
		buyPrem.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent iin= new Intent(context, JDPInAppBuyActivity.class);
				startActivity(iin);
				return true;
			}
		});
		
		Preference butPrivacy = findPreference("button_privacy");
		butPrivacy.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				MenuActivity.requestConsent(SettingsActivity.this);
				return true;
			}
		});
		
		// handler for the "about" button
		Preference butAbout = findPreference("button_about");
		butAbout.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				ChangelogDialog cl = new ChangelogDialog(SettingsActivity.this, R.raw.changelog, 
						R.string.changelog_full_title, R.string.changelog_title, R.string.changelog_ok_button, R.string.changelog_show_full);
				cl.getDialog().show();
				return true;
			}
		});
		
		// Registered last, after the preferences exist; the matching unregister is in onDestroy,
		// so the listener lives as long as the activity.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
    
	@Override
	protected void onDestroy() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	    super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equals("theme")) {
			// The theme preference is stored as a string, so it is parsed; a missing value counts
			// as theme 1.
			int theme = Integer.parseInt(sharedPreferences.getString("theme", "1"));
			// Only when theme 6 is chosen while night mode is on does the card back change; commit
			// writes it at once, before the callback returns.
			if ((theme == 6) && (StatusBarHelper.nightMode)) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("reverse", "reverso9");
				editor.commit();

			}
		}

		// Bar-mode changes are not applied here; the toast tells the user the setting takes effect
		// next time.
		if (key.equals("barmode"))
			AppUtils.showToastRes(this, R.string.set_showbar_msg_next);

	}
	
}
