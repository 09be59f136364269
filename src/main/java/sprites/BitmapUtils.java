/*
 * Static helpers that load and crop bitmaps and retry after OutOfMemoryError. openBitmap opens an
 * asset and hands the stream to decodeStreamSafely, and cropBitmap cuts out a sub-rectangle. Both
 * call System.gc and sleep between attempts, up to ten in all, and return createFallbackBitmap
 * once every attempt has failed.
 */
package sprites;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    /**
     * Runs GC twice around a 200 ms pause, then returns a blank 32x32 bitmap, using ARGB_8888 when
     * config is null.
     */
    public static Bitmap createFallbackBitmap(Bitmap.Config config)
    {
        System.gc();
        //Pause for one fifth of a second
        try {
            Thread.sleep(200);
        } catch (InterruptedException ex) {
        }
        System.gc();
        return Bitmap.createBitmap(32, 32, config != null ? config : Bitmap.Config.ARGB_8888);
    }
    public static Bitmap decodeStreamSafely(InputStream stream)
    {
        if(stream == null)
            return null;
        // Each retry decodes from the start: the stream is marked here and reset before it.
        if(!stream.markSupported())
            stream = new BufferedInputStream(stream);
        stream.mark(Integer.MAX_VALUE);
        // The pause grows by 50 ms per attempt (0, 50, up to 450), so ten failed decodes wait 2250
        // ms in all before the fallback.
        for(int attempt = 0;attempt < 10;attempt++)
        {
            try
            {
                if(attempt > 0) stream.reset();
                return BitmapFactory.decodeStream(stream);
            }
            catch(OutOfMemoryError error)
            {
                //Try to free up memory and retry
                System.gc();
                //Wait a little longer on each attempt
                try {Thread.sleep(50*attempt);}
                catch(InterruptedException ex) {}
                continue;
            }
            catch(Exception ex) {
                // Any other exception is logged and returns the fallback at once, with no retry.
                Log.d("@@@ERR", ex.getLocalizedMessage());
                return createFallbackBitmap(null);
            }
        }
        return createFallbackBitmap(null);
    }
    public static Bitmap cropBitmap(Bitmap src, int x, int y, int width, int height)
    {
        // A width or height that is zero or less returns null without touching src, which is how
        // cropFrame reports an empty crop.
        if(width > 0 && height > 0)
        {
            for (int attempt = 0; attempt < 10; attempt++) {
                try {
                    return Bitmap.createBitmap(src, x, y, width, height);
                } catch (OutOfMemoryError error) {
                    //Try to free up memory and retry
                    System.gc();
                    //Wait a little longer on each attempt
                    try {
                        // Waits 0, 25, up to 225 ms, which adds up to 1125 ms over ten attempts.
                        Thread.sleep(25 * attempt);
                    } catch (InterruptedException ex) {
                    }
                    continue;
                }
            }
            return createFallbackBitmap(null);
        }
        return null;
    }
    public static Bitmap openBitmap(Context context, String assetName)
    {
        AssetManager manager = context.getAssets();
        try (InputStream stream = manager.open(assetName)) {
            return decodeStreamSafely(stream);
        }catch (IOException e)
        {
            // A missing asset returns null instead of a fallback, so SpriteSheet.loadSheet can go
            // on to try another extension.
            return null;
        }
    }
}
