/*
 * Runnable that attaches a fresh InterstitialCallback to the holder's ad and shows it on the given
 * activity, logging any exception, such as from a null ad, instead of throwing it.
 */
package app.ads;

import android.app.Activity;
import android.util.Log;

class InterstitialShowTask implements Runnable {
    final AdManager.InterstitialHolder holder;
    final boolean finishOnDismiss;
    final Activity activity;

    InterstitialShowTask(AdManager.InterstitialHolder holder, boolean finishOnDismiss, Activity activity) {
        this.holder = holder;
        this.finishOnDismiss = finishOnDismiss;
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            // The callback is set before show so events raised while showing reach it.
            holder.ad.setFullScreenContentCallback(new InterstitialCallback(this));

            holder.ad.show(activity);

        } catch (Exception e) {
            Log.d("@@@@@Inter", "error : " + e.getLocalizedMessage());
        }
    }
}
