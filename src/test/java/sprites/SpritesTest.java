/*
 * Tests the sprite helpers against the app's own assets: how BitmapCache handles recycled and
 * evicted entries, and how SpriteSheet and BitmapUtils read frames, text lines and missing files.
 */
package sprites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpritesTest {

	@Test
	public void cacheSkipsRecycledEntriesAndKeepsTheNewest() {
		BitmapCache cache = new BitmapCache(2, 3);
		Bitmap dead = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Bitmap live = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		cache.put("a", dead);
		cache.put("a", live);
		// The lookup of a must give the live bitmap, even though the other bitmap stored under a
		// is now recycled.
		dead.recycle();
		assertSame(live, cache.getBitmap("a"));
		cache.put("b", live);
		cache.put("c", live);
		cache.put("d", live);
		// After b, c and d are added, b has been dropped while the newest key, d, is still held.
		assertNull(cache.getBitmap("b"));
		assertSame(live, cache.getBitmap("d"));
	}

	@Test
	public void sheetFramesFromTheAssets() {
		Context context = RuntimeEnvironment.getApplication();
		SpriteSheet sheet = new SpriteSheet("avatars");
		Bitmap frame = sheet.getScaledFrame(context, "emo223", 40, 30);
		assertEquals(40, frame.getWidth());
		assertEquals(30, frame.getHeight());
		// Unknown frame names and missing asset files give null or an empty list rather than
		// throwing.
		assertNull(sheet.getScaledFrame(context, "unknown", 40, 30));
		assertTrue(SpriteSheet.readLines(context, "avatars.txt").size() > 100);
		assertTrue(SpriteSheet.readLines(context, "missing.txt").isEmpty());
		assertNull(BitmapUtils.openBitmap(context, "missing.png"));
	}
}
