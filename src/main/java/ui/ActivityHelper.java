package ui;

import android.app.Activity;

import app.ads.StatusBarHelper;

public class ActivityHelper {
	// Called by the screens right after setContentView: the bar handling of the "gamesets" prefs
	public static void setup(Activity activity) {
		StatusBarHelper.applyMenuKeyFromPrefs(activity, "gamesets");
	}
}
