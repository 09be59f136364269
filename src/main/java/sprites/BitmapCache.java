/*
 * Keeps key and bitmap pairs in a list in insertion order, searched one by one while holding the
 * object's lock. It drops the oldest entries once the list grows past maxSize.
 */
package sprites;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class BitmapCache {
    public class CacheEntry {
        String key;
        Bitmap bitmap;
    }

    private final int defaultTrimSize = 10;
    private final int defaultMaxSize = 20;
    private int trimSize = defaultTrimSize;
    private int maxSize = defaultMaxSize;
    ArrayList<CacheEntry> entries = new ArrayList<CacheEntry>();

    /**
     * The arguments replace the default sizes; nothing checks that trimSize is below maxSize.
     */
    public BitmapCache(int trimSize, int maxSize)
    {
        this.trimSize = trimSize;
        this.maxSize = maxSize;
    }
    public synchronized Bitmap getBitmap(String key)
    {
        for(int i = 0;i < entries.size();i++) {
            CacheEntry entry = entries.get(i);
            // A recycled bitmap is removed from the list and the search goes on; if a key was put
            // twice, the oldest live entry is returned.
            if(entry.key.equals(key)) {
               if(!entry.bitmap.isRecycled())
                   return entry.bitmap;
                else
                   entries.remove(i--);
            }
        }
        return null;
    }
    public synchronized void put(String key, Bitmap bitmap)
    {
        CacheEntry entry = new CacheEntry();
        entry.key = key;
        entry.bitmap = bitmap;
        // put never checks for an existing key, so repeated puts add duplicates.
        entries.add(entry);
        long size = entries.size();
        // Trimming keeps only the trimSize newest entries: with maxSize 20 and trimSize 10, the
        // 21st put removes 11 entries from the front and leaves 10.
        if(size > maxSize) {
            for(int i = 0;i < size - trimSize;i++)
                entries.remove(0);
            }
    }
}
