/*
 * Shows the same game settings as a single PreferenceFragment hosted in an action-bar preference
 * activity, with no header list. onCreate sets up the up button and replaces the content area with
 * GeneralPreferenceFragment. That fragment binds its preferences to the "gamesets" file and
 * attaches the click actions. It also receives the avatar picker result. Its change listener is
 * active only between onResume and onPause, and it shows a "next time" toast for the bar and
 * status settings. Pressing the home button finishes the host activity.
 */
package com.dorreza.brisca;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.dorreza.brisca.Online.AvatarsActivity;

import app.ads.AppUtils;
import ads.ChangelogDialog;
import app.ads.ShareHelper;

import java.util.List;

public class SettingsNewActivity extends AppCompatPreferenceActivity {

	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		// Some themes give no action bar, so the calls are skipped when there is none.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
	}

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity refuses to instantiate any fragment class that this method does not
        // accept; only the base PreferenceFragment and GeneralPreferenceFragment names pass.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();

		Fragment fragment = new GeneralPreferenceFragment();
        // The fragment replaces android.R.id.content, so it fills the whole window instead of a
        // header/detail layout.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onIsMultiPane() {
		// Two-pane layout is requested only on extra-large screens.
		return isLargeScreen(this);
	}

	/**
	 * Helper method to determine if the device has an extra-large screen. For
	 * example, 10" tablets are extra-large.
	 */
	private static boolean isLargeScreen(Context context) {
		// The mask keeps only the size bits of screenLayout, so the comparison ignores the other
		// layout flags; sizes at or above XLARGE count as large.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class GeneralPreferenceFragment extends PreferenceFragment
			implements OnSharedPreferenceChangeListener {

		 /**
		  * The picker is started from the fragment with startActivityForResult, so its result
		  * arrives here and not in the host activity.
		  */
		 @Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
		    // Request code 1 matches the avatar preference; a null or empty avatar leaves the
		    // stored one unchanged.
		    switch (requestCode) {
		      case (1) :
		        if (resultCode == Activity.RESULT_OK) {
		          Bundle extras = data.getExtras();
		          String avatar = extras.getString("avatar");
		          if (avatar != null && !avatar.isEmpty()) {
		        		GameSettings settings = new GameSettings();
		        		settings.setAvatar(getActivity(), avatar);
		          }
		        }
		        break;
		    }
		  }


		/**
		  * Defines the listener handlers for the preference actions
		  */
	    private void bindPreferenceActions(Activity activity) {
			// Settings are read once when the fragment is created; the avatar click passes the
			// avatarId loaded at that moment.
			final GameSettings settings = new GameSettings();
			settings.loadAll(activity);
			
			// Each preference key must exist in R.xml.settings, because findPreference is
			// dereferenced without a check.
			Preference ava = findPreference("avatar");
			ava.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(activity, AvatarsActivity.class);
					if (settings.avatarId != null) {
						i.putExtra("avatar", settings.avatarId);
					}
					// Called on the fragment rather than the activity, so onActivityResult of this
					// fragment receives request code 1.
					startActivityForResult(i, 1);
					return true;
				}
			});

			// help button
			Preference butHelp = findPreference("button_help");
			butHelp.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					AppGlobal.showHelpDialog(activity);
					return true;
				}
			});
			
			// handler for the "share" button
			Preference butShare = findPreference("button_share");
			butShare.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					ShareHelper.shareApp(activity, R.string.app_name, R.string.share_text, R.string.menu_share, "com.example.brisca");
					return true;
				}
			});

			// handler for the "rate" button
			Preference butRate = findPreference("button_rate_app");
			butRate.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
				    final String appName = activity.getPackageName();
				    try {
				        // The store app is tried first through market:, and the web store address
				        // is used when no activity can handle that URI.
				        Intent i = new Intent(Intent.ACTION_VIEW,  Uri.parse("market://details?id=" + appName));
				        startActivity(i);
				    } catch (ActivityNotFoundException anfe) {
				        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
				    }
					
					return true;
				}
			});
			
			// Handler for the "buy premium" button
			Preference buyPrem = findPreference("button_buy_premium");
			buyPrem.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent iin= new Intent(activity, JDPInAppBuyActivity.class);
					startActivity(iin);
					return true;
				}
			});
			
			Preference butPrivacy = findPreference("button_privacy");
			butPrivacy.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					MenuActivity.requestConsent(activity);
					return true;
				}
			});
			
			// handler for the "about" button
			Preference butAbout = findPreference("button_about");
			butAbout.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					ChangelogDialog cl = new ChangelogDialog(activity, R.raw.changelog, 
							R.string.changelog_full_title, R.string.changelog_title, R.string.changelog_ok_button, R.string.changelog_show_full);
					cl.getDialog().show();
					return true;
				}
			});
	    }
	    
		@SuppressWarnings("deprecation")
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// The file name is set before addPreferencesFromResource, so the preferences inflated
			// from R.xml.settings bind to "gamesets".
			super.onCreate(savedInstanceState);

			getPreferenceManager().setSharedPreferencesName("gamesets");
			addPreferencesFromResource(R.xml.settings);
			// Without this the fragment is not asked about menu items, and the home-button
			// handling in onOptionsItemSelected would never run.
			setHasOptionsMenu(true);

			// getActivity() is non-null here because onCreate runs after the fragment is attached
			// to its host.
			bindPreferenceActions(this.getActivity());
		}
		
		@Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        int id = item.getItemId();
	        // The up arrow enabled by setupActionBar arrives as android.R.id.home; finishing the
	        // host activity closes the settings screen.
	        if (id == android.R.id.home) {
				getActivity().finish();
	            return true;
	        }
	        return super.onOptionsItemSelected(item);
	    }
	    
		@Override
		public void onPause()
		{
		    // Unregistered on pause and registered again on resume, so changes made while the
		    // fragment is hidden do not trigger toasts.
		    getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		    super.onPause();
		}
		
		@Override
		public void onResume()
		{
			super.onResume();
		    getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}

		@SuppressWarnings("unused")
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			Activity activity = this.getActivity();

			// These three display settings are not applied on the spot; each change shows the same
			// message that they take effect next time.
			if ((key.equals("barmode")) || (key.equals("immersive")) || (key.equals("hidestatus"))) {
				AppUtils.showToastRes(activity, R.string.set_showbar_msg_next);
			}
		}
		
	}

}
