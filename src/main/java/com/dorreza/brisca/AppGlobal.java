/*
 * Holds application-wide state shared by the game's activities. It sizes the board and cards from
 * the screen and banner height, decodes and caches avatar and card bitmaps with retries on memory
 * errors, hands out cached fonts, and wraps Firebase Analytics logging and consent gathering.
 * onCreate must run first, because it builds the sprite sheet and caches that the loaders read
 * without null checks. The cache and logging methods are synchronized on this instance, so
 * concurrent callers take turns on the same caches.
 */
package com.dorreza.brisca;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.ads.AdManager;
import ads.ChangelogDialog;
import app.ads.ConsentManager;
import app.ads.PrivacyPolicyDialog;
import app.ads.RateDialog;
import sprites.BitmapCache;
import sprites.SpriteSheet;

public class AppGlobal extends Application {
    private Typeface typeface1 = null;
    private Typeface typeface2 = null;
    private Typeface typeface3 = null;
    private Typeface typeface4 = null;
    private SpriteSheet avatarLoader = null;
    private BitmapCache bitmapCache = null;
    private BitmapCache smallBitmapCache = null;
    private BitmapCache cardBitmapCache = null;

    /**
     * Creates a new Bitmap with retry logic to handle OutOfMemoryError.
     * This method tries to create the bitmap multiple times, forcing garbage collection between attempts.
     *
     * @param width   The width of the bitmap
     * @param height  The height of the bitmap
     * @param config  The bitmap configuration
     * @return A new bitmap, a 100x100 fallback bitmap if all retries failed, or null if width or height is 0
     */
    public static Bitmap createBitmapSafely(int width, int height, Bitmap.Config config) {
        // A zero side returns null at once, so callers must handle null as well as the small
        // fallback bitmap.
        if (width == 0 || height == 0) {
            return null;
        }

        Bitmap result = null;

        // Makes up to ten attempts, sleeping 25 * tries ms after each failure (0, 25, ..., 225
        // ms), which is at most 1125 ms of waiting in total.
        for (int tries = 0; tries < 10; tries++) {
            try {
                result = Bitmap.createBitmap(width, height, config);
                break; // Success
            } catch (OutOfMemoryError error) {
                // Suggest garbage collection before retrying, though we can't force it
                System.gc();
                try {
                    Thread.sleep(25 * tries);
                } catch (InterruptedException ignored) {
                }
            }
        }
        // When every attempt fails, one more pause and collection come before a 100x100 bitmap of
        // the same config. This last allocation is outside any try, so an OutOfMemoryError here
        // reaches the caller, and on success the caller gets a bitmap smaller than requested.
        if (result == null) {
            System.gc();
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
            System.gc();
            return Bitmap.createBitmap(100, 100, config);
        } else {
            return result;
        }
    }

    // Firebase Analytics
    private static FirebaseAnalytics analytics;

    private void initAnalytics() {
        try {
            // An exception here leaves analytics null or unconfigured. The logging methods check
            // for null and then do nothing.
            analytics = FirebaseAnalytics.getInstance(this);
            if (analytics != null) {
                analytics.setAnalyticsCollectionEnabled(true);
                // 30 * 60 * 1000 = 1,800,000 ms, which is a 30 minute session timeout.
                analytics.setSessionTimeoutDuration(30 * 60 * 1000);
            }
        } catch (Exception ignored) {
        }
    }

    // Help dialog with a button that opens the changelog
    public static void showHelpDialog(final Activity activity) {
        // Shows the help text from a raw resource. Its negative button opens the changelog as a
        // second dialog, built anew on each press.
        final PrivacyPolicyDialog pDlg = new PrivacyPolicyDialog(activity, R.raw.help, R.string.about_title, R.string.changelog_ok_button);
        pDlg.setNegativeButton(R.string.button_showlog, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                ChangelogDialog cDlg = new ChangelogDialog(activity, R.raw.changelog, R.string.changelog_full_title, R.string.changelog_title, R.string.changelog_ok_button, R.string.changelog_show_full);
                cDlg.getDialog().show();
            }
        });
        pDlg.getDialog().show();
    }

    public void updateLayoutSizes(Activity activity, int innerWidth, int innerHeight) {

        // Update screen dimensions
        if (innerWidth > 0) {
            // A zero or negative size keeps the previous value, so a call with 0, 0 still lays out
            // from the last known screen size.
            screenWidth = innerWidth;
        }
        if (innerHeight > 0) {
            screenHeight = innerHeight;
        }

        // Calculate available height considering banner ad via AdManager
        float bannerHeight = AdManager.getBannerHeight(activity);
        // The banner height comes from AdManager for the given activity. All the areas below are
        // measured from this board height, not from the full screen.
        boardHeight = screenHeight - bannerHeight;

        // Define layout rectangles
        RectF topArea = new RectF(0, 0, screenWidth, boardHeight * 0.2f);
        // Splits the board vertically: top 20%, middle 50%, and bottom the remaining 30%. For
        // example, screenHeight 1000 and a banner of 100 give a board of 900, with top 0–180,
        // middle 180–630 and bottom 630–900.
        RectF midArea = new RectF(0, topArea.bottom, screenWidth, topArea.bottom + boardHeight * 0.5f);
        RectF bottomArea = new RectF(0, midArea.bottom, screenWidth, boardHeight);

        // Calculate card dimensions
        // Card size that fits the width of the midArea
        float maxCardWidthInMidArea = midArea.width() / 4.5f;
        // Width limit: four and a half card widths span the middle area, and cards are 1.5 times
        // as tall as they are wide. With screenWidth 540 this gives 120 wide by 180 tall.
        float maxCardHeightInMidArea = maxCardWidthInMidArea * 1.5f;

        // Card size that fits the height of the bottomArea
        float maxCardHeightInBottomArea = bottomArea.height() * 0.75f;
        // Height limit: a card may take 75% of the bottom area. With the 270 px bottom area above,
        // that is 202.5 tall and 135 wide.
        float maxCardWidthInBottomArea = maxCardHeightInBottomArea * 0.6666667f; // Maintain 0.6666667 aspect ratio

        // Use the smaller scaling potential to ensure all cards fit within their respective areas
        if (maxCardWidthInMidArea < maxCardWidthInBottomArea) {
            // The smaller width wins, so cards fit both areas. In the example 120 < 135, so cards
            // become 120 by 180. Both limits keep the same 2:3 shape, so comparing the widths
            // alone is enough.
            tempCardWidth = maxCardWidthInMidArea;
            tempCardHeight = maxCardHeightInMidArea;
        } else {
            tempCardWidth = maxCardWidthInBottomArea;
            tempCardHeight = maxCardHeightInBottomArea;
        }
        
        // Set card sizes
        cardWidth = tempCardWidth;
        cardHeight = tempCardHeight;

    }

    public long startTime = 0;

    public RateDialog rateDialog = null;
    public AdManager.InterstitialHolder layoutInfo = null;
    public final RoundEndAds adManager = new RoundEndAds();

    /** Ads at the end of a round (called from the render thread): the game screen's interstitial. */
    public static class RoundEndAds {
        public GameActivity activity;

        public void showAd() {
            showInterstitial();
        }

        public void showInterstitial() {
            final GameActivity a = activity;
            if (a != null) a.runOnUiThread(new Runnable() {
                public void run() {
                    a.showInterstitialAd(false);
                }
            });
        }
    }
    /**
     * These public sizes stay 0 until updateLayoutSizes runs with positive values, and code
     * reading them earlier gets zero-sized cards.
     */
    public float screenWidth = 0;
    public float screenHeight = 0;
    public float boardHeight = 0; // Screen height minus the banner height
    public float cardWidth = 0;  // display width and height of the cards
    public float cardHeight = 0;
    private float tempCardWidth = 0; // internal temporary values for calculations
    private float tempCardHeight = 0;

    public synchronized void logActivitySelected(Activity a) {
        // Logging does nothing until startAnalytics has set up the shared static instance. Any
        // exception while logging is swallowed and does not reach the caller.
        if (analytics == null) return;
        try {
            Bundle bundle = new Bundle();
            // The simple class name becomes item_id: an activity class named AboutActivity is
            // logged under select_content with item_id "AboutActivity" and content_type
            // "activity".
            String name = a.getClass().getSimpleName();
            bundle.putString("item_id", name);
            bundle.putString("content_type", "activity");
            analytics.logEvent("select_content", bundle);
        } catch (Exception ignored) {
        }
    }

    public synchronized void logCustomEvent(String name, String value) {
        if (analytics == null) return;
        try {
            Bundle bundle = new Bundle();
            bundle.putString("Value", value);
            // Custom events get an "A_" prefix and carry their value under "Value". For example,
            // name "win" with value "3" logs event "A_win" with Value "3".
            analytics.logEvent("A_" + name, bundle);
        } catch (Exception ignored) {
        }
    }

    public synchronized void logEventValue(String name, String value) {
        // Logs the same event as logCustomEvent, with the same prefix and bundle key.
        logCustomEvent(name, value);
    }

    public synchronized void startAnalytics(Activity a, String id) {
        // Initialization runs again on every call, and then the calling activity is logged as
        // selected content.
        initAnalytics();
        logActivitySelected(a);
    }

    public synchronized Bitmap loadAvatar(Context context, String key) {
        // Avatars are cached under the bare key at 64x64. loadAvatarSized appends "_" and the
        // size, so both methods can share bitmapCache without clashing.
        Bitmap bmp = bitmapCache.getBitmap(key);
        if (bmp == null) {
            bmp = avatarLoader.getScaledFrame(context, key, 64, 64);
            // A null frame is not cached, so a missing key is looked up again on the next call.
            if (bmp != null) bitmapCache.put(key, bmp);
        }
        return bmp;
    }

    public synchronized Bitmap loadAvatarSized(Context context, String key, int sizePx) {

        // check the pre-scaled cache
        String cacheKey = key + "_" + sizePx;
        // Example: key "@ia2" at 96 px gives cache key "@ia2_96" and is decoded from avataria2
        // scaled to 96 by 96.
        Bitmap bmp = bitmapCache.getBitmap(cacheKey);

        if (bmp == null) {
            // decode the avatar picture and scale it down
            if (key.equals("@ia1")) {
                // Keys @ia1 to @ia4 select built-in drawables. Any other key is looked up as a
                // frame of the avatars sprite sheet.
                bmp = decodeResourceBitmap(context, R.drawable.avataria1, sizePx, sizePx);
            } else if (key.equals("@ia2")) {
                bmp = decodeResourceBitmap(context, R.drawable.avataria2, sizePx, sizePx);
            } else if (key.equals("@ia3")) {
                bmp = decodeResourceBitmap(context, R.drawable.avataria3, sizePx, sizePx);
            } else if (key.equals("@ia4")) {
                bmp = decodeResourceBitmap(context, R.drawable.avataria4, sizePx, sizePx);
            } else { // key of the custom avatar to be loaded
                bmp = avatarLoader.getScaledFrame(context, key, sizePx, sizePx);
            }
            if (bmp != null) bitmapCache.put(cacheKey, bmp);
        }

        return bmp;
    }

    /**
     * Each fontId from 1 to 4 has its own cached slot, filled on the first request. Any other fontId
     * returns null without touching the cache. A failed load returns Typeface.DEFAULT uncached, so
     * the load is tried again next time.
     */
    public Typeface getFont(Context context, int fontId) {

        if (fontId == 1 && typeface1 != null) {
            return typeface1;
        }
        if (fontId == 2 && typeface2 != null) {
            return typeface2;
        }
        if (fontId == 3 && typeface3 != null) {
            return typeface3;
        }
        if (fontId == 4 && typeface4 != null) {
            return typeface4;
        }

        Typeface t = null;
        try {
            if (fontId == 1) {
                t = Typeface.createFromAsset(context.getAssets(), "robotol.ttf");
                typeface1 = t;
            } else if (fontId == 2) {
                t = Typeface.createFromAsset(context.getAssets(), "robotol.ttf");
                typeface2 = t;
            } else if (fontId == 3) {
                t = Typeface.createFromAsset(context.getAssets(), "robotol.ttf");
                typeface3 = t;
            } else if (fontId == 4) {
                t = Typeface.createFromAsset(context.getAssets(), "robotol.ttf");
                typeface4 = t;
            }
            return t;
        } catch (Exception ignore) {
        }
        return Typeface.DEFAULT;
    }

    //////////// Advertisements - Consent Manager //////////////
    ConsentManager helper = null;

    public void initHelper(Activity activity) {
        // Each call creates a new ConsentManager, replacing any earlier one that getHelper would
        // have returned.
        helper = new ConsentManager();
        helper.gatherConsent(activity, ConsentManager.ConsentShowMode.IF_REQUIRED);
    }

    /////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Class.forName initializes AsyncTask on the thread running Application.onCreate, and
            // any failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }
        avatarLoader = new SpriteSheet("avatars");
        // The caches and sprite sheet are built here, before any loader can run, because the
        // loader methods read them without null checks.
        bitmapCache = new BitmapCache(10, 200);
        smallBitmapCache = new BitmapCache(16, 24);
        cardBitmapCache = new BitmapCache(100, 100); // Card bitmap cache
        rateDialog = new RateDialog(5);
    }

    // Helper function to load and scale resource bitmaps with retry logic for memory management
    private static Bitmap decodeResourceBitmap(Context context, int resourceId, int targetWidth, int targetHeight) {
        Bitmap originalBitmap = null;
        Bitmap result = null;
        android.content.res.Resources res = context.getResources();

        // Makes ten attempts with pauses of 25 * tries ms. The decoded original is kept across
        // attempts, so after a failed scale only the scaling is retried. Memory errors and other
        // exceptions both lead to a retry rather than reaching the caller, and the result is null
        // if every attempt fails.
        for (int tries = 0; tries < 10; tries++) {
            try {
                if (originalBitmap == null) {
                    originalBitmap = BitmapFactory.decodeResource(res, resourceId);
                    // decodeResource can return null instead of throwing. That counts as a failed
                    // attempt, with the same collection and pause.
                    if (originalBitmap == null) {
                        System.gc();
                        try {
                            Thread.sleep(25 * tries);
                        } catch (InterruptedException ignored) {
                        }
                        continue;
                    }
                }

                // When both sizes are 0 there is no scaling, and the decoded original is returned
                // as is. loadResourceBitmap and getScaledCardBitmap rely on this.
                if (targetWidth == 0 && targetHeight == 0) {
                    result = originalBitmap;
                } else {
                    result = Bitmap.createScaledBitmap(originalBitmap, targetWidth, targetHeight, true);
                }
                break;
            } catch (OutOfMemoryError | Exception error) {
                // Force garbage collection before retry
                System.gc();
                try {
                    Thread.sleep(25 * tries);
                } catch (InterruptedException ignored) {
                }
            }
        }

        return result;
    }

    public synchronized Bitmap getCardBitmap(Context context, int resourceId, int targetWidth, int targetHeight) {
        // Use a unique key for caching based on all parameters
        String cacheKey = resourceId + "_" + targetWidth + "_" + targetHeight;

        // The key joins the resource id and the requested size, so resource 7 at 100x150 is
        // "7_100_150". getScaledCardBitmap builds the same key in the same cardBitmapCache, so a
        // bitmap stored by either method is returned by the other.
        Bitmap bmp = cardBitmapCache.getBitmap(cacheKey);
        // A cached entry is reloaded if it was recycled or has another size. With a target of 0 by
        // 0 the unscaled original never matches, so it is decoded again on every call.
        if (bmp == null || bmp.isRecycled() || bmp.getWidth() != targetWidth || bmp.getHeight() != targetHeight) {
            // Use the helper to load and scale
            bmp = decodeResourceBitmap(context, resourceId, targetWidth, targetHeight);
            if (bmp != null) { // Only cache if bitmap was successfully loaded/scaled
                cardBitmapCache.put(cacheKey, bmp);
            }
        }
        return bmp;
    }

    // this does not create a new copy always (only if resizing is needed)
    public synchronized Bitmap getScaledCardBitmap(Context context, int resourceId, int targetWidth, int targetHeight) {
        // Use a unique key for caching based on all parameters
        String cacheKey = resourceId + "_" + targetWidth + "_" + targetHeight;

        Bitmap bmp = cardBitmapCache.getBitmap(cacheKey);
        if (bmp == null || bmp.isRecycled() || bmp.getWidth() != targetWidth || bmp.getHeight() != targetHeight) {
            // check the standardly loaded card bitmap
            Bitmap origBmp = decodeResourceBitmap(context, resourceId, 0, 0);

            // The full-size resource is decoded first (0, 0 means unscaled), so its size can be
            // compared with the target.
            if (origBmp != null && (origBmp.getWidth() != targetWidth || origBmp.getHeight() != targetHeight)) {
                // create the new scaled instance
                bmp = createBitmapSafely(targetWidth, targetHeight, Bitmap.Config.RGB_565);

                // The copy is an RGB_565 bitmap, which has no alpha channel, so any transparency
                // in the card image is lost. If createBitmapSafely falls back to 100x100, that
                // smaller bitmap is cached under the target key, and the size check above reloads
                // it on the next call.
                Canvas canvas = new Canvas();
                canvas.setBitmap(bmp);
                // A null source rectangle with this destination scales the whole original to fill
                // the target width and height.
                canvas.drawBitmap(origBmp, null, new RectF(0, 0, targetWidth, targetHeight), null);
            } else { // use the original bitmap without scaling in the cache
                // An original already at the target size is cached as decoded, without a copy.
                bmp = origBmp;
            }
            if (bmp != null) { // Only cache if bitmap was successfully loaded/scaled
                cardBitmapCache.put(cacheKey, bmp);
            }
        }
        return bmp;
    }



    public static Bitmap loadResourceBitmap(Context context, int resourceId) {
        return decodeResourceBitmap(context, resourceId, 0, 0);
    }

    public static Bitmap loadScaledResourceBitmap(Context context, int originalResourceId,
                                                  int width, int height) {
        return decodeResourceBitmap(context, originalResourceId, width, height);
    }

    public BitmapCache getSmallCache() {
        return smallBitmapCache;
    }

    public ConsentManager getHelper() {
        // Returns null until initHelper has run.
        return helper;
    }
}
