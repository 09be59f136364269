/*
 * Reacts to full-screen ad events for one InterstitialShowTask and resets its holder after each
 * outcome; a dismissal also starts loading the next ad and may finish the activity, and a
 * successful show records the time.
 */
package app.ads;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

class InterstitialCallback extends FullScreenContentCallback {
    final InterstitialShowTask task;

    InterstitialCallback(InterstitialShowTask task) {
        super();
        this.task = task;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        task.holder.reset();
        task.holder.loadAd();
        if (task.finishOnDismiss)//if order to finish activity
        {
            task.activity.finish();//finish
        }
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError error) {
        task.holder.reset();
    }

    @Override
    public void onAdShowedFullScreenContent() {
        // The time is stored before reset so the holder keeps when the last ad appeared.
        task.holder.lastShowTime = System.currentTimeMillis();
        task.holder.reset();
    }

    @Override
    public void onAdImpression() {

    }
}
