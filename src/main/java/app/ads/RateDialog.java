/*
 * Decides whether to offer a rate-the-app dialog from a stored last action and an in-memory score.
 * loadState reads shared preferences and arms showAtEnd on first run or when a "later" choice is
 * more than 120 hours old. increaseScore and decreaseScore move the score, and showIfNeeded shows
 * the dialog once when it is armed and the score has reached the threshold. Each button stores its
 * action: 1 rate, 2 no, 3 later.
 */
package app.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

public class RateDialog {
	private boolean debug = false;
	private String tag = "";
	private boolean showAtEnd = false;

	private int statusScore = 0;
	/**
	 * Inclusive minimum: with threshold 2, a score of 2 is enough to show the dialog.
	 */
	private int threshold;

	public RateDialog(int minScore) {
		super();
		this.threshold = minScore;
	}

	// stores the chosen action; "later" also stores the current hour
	private void saveAction(Activity activity, int action) {
		SharedPreferences sharedPreferences = activity.getSharedPreferences(
				"gameofferrate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("last_action", action);
		if (action == 3)// rate later
		{
			editor.putInt("last_hours", currentHours());
		}
		// commit writes synchronously, so a following finish() cannot lose the choice.
		editor.commit();
	}

	private void showRateDialog(
			final Activity activity, int titleRid, int iconRid, int messageRid,
			int yesBtnRid, int noBtnRid, int laterBtnRid) {

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int buttonIndex) {
				switch (buttonIndex) {
				case DialogInterface.BUTTON_NEUTRAL:
					saveAction(activity, 3);
					// The neutral and negative buttons finish the activity; the positive button
					// leaves it open while the store is shown.
					activity.finish();
					break;
				case DialogInterface.BUTTON_POSITIVE:
					saveAction(activity, 1);
					
					String appPackageName = activity.getPackageName(); 
					 
		            try {
		                // Tries the store app's market scheme first and falls back to the web page
		                // when no app handles it.
		                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		            } catch (ActivityNotFoundException anfe) {
		            	activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
		            }
							
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					saveAction(activity, 2);
					activity.finish();
					break;
				}
			}
		};
		new AlertDialog.Builder(activity).setTitle(titleRid)
				.setIcon(iconRid).setMessage(messageRid)
				.setPositiveButton(yesBtnRid, clickListener)
				.setNegativeButton(noBtnRid, clickListener)
				.setNeutralButton(laterBtnRid, clickListener).show();
	}

	private int currentHours() {
		// Whole hours since the Unix epoch, a number small enough to fit in an int.
		return (int) (System.currentTimeMillis() / 3600000);
	}

	public boolean showIfNeeded(Activity activity, int title, int icon, int message, int posBtn, int negBtn, int neuBtn) {
		if (debug) {
			Log.d(tag, "OFFER_RATE. show_at_end=" + showAtEnd
					+ " ,status_good_bad=" + statusScore);
		}
		if (showAtEnd && statusScore >= threshold) {
			// Cleared so the dialog appears at most once for each call to loadState.
			showAtEnd = false;
			showRateDialog(activity, title, icon, message, posBtn, negBtn, neuBtn);
			return true;
		}
		return false;
	}

	public void loadState(Activity activity) {
		showAtEnd = false;
		statusScore = 0;
		SharedPreferences sharedPreferences = activity.getSharedPreferences("gameofferrate", Context.MODE_PRIVATE);
		int actionTaken = sharedPreferences.getInt("last_action", 0);
		if (actionTaken == 0)// for first time
		{
			showAtEnd = true;//show dialog
			return;
		}
		// After "rate" (1) or "no" (2) nothing re-arms the dialog; only "later" can bring it back.
		if (actionTaken == 3)// already have been late, show after 5 days
		{
			int savedHours = sharedPreferences.getInt("last_hours", 0);
			// With 1000 saved hours, 1121 now gives 121 > 120 and shows the dialog, while 1120
			// does not.
			if (currentHours() - savedHours > 5 * 24)//5 * 24 hours
			{
				showAtEnd = true;//show dialog again
				return;
			}
		}
	}

	public void decreaseScore() {
		statusScore--;
	}

	public void increaseScore() {
		statusScore++;
	}
}
