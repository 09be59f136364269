package audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.dorreza.brisca.R;

import java.util.Arrays;

// Game sound effects: id N (1..12) plays R.raw.soundN. Callers check the sounds setting.
public class SoundManager {
	private static final int[] RAW = { R.raw.sound1, R.raw.sound2, R.raw.sound3, R.raw.sound4,
			R.raw.sound5, R.raw.sound6, R.raw.sound7, R.raw.sound8, R.raw.sound9, R.raw.sound10,
			R.raw.sound11, R.raw.sound12 };
	private static SoundPool pool;
	private static Context context;
	private static final int[] loaded = new int[RAW.length + 1];

	public static synchronized boolean isInitialized() {
		return pool != null;
	}

	public static synchronized void create() {
		AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
		pool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attrs).build();
	}

	public static synchronized void setContext(Context ctx) {
		// The application context, so the pool does not hold on to an activity
		Context app = ctx.getApplicationContext();
		context = app != null ? app : ctx;
	}

	public static synchronized void loadSounds() {
		if (pool == null || context == null) return;
		for (int i = 1; i <= RAW.length; i++) {
			loaded[i] = pool.load(context, RAW[i - 1], 1);
		}
	}

	public static synchronized void play(int id, float volume) {
		// A clip still loading (or failed) has no stream yet and is skipped by SoundPool
		if (pool != null && id >= 1 && id <= RAW.length && loaded[id] != 0) {
			pool.play(loaded[id], volume, volume, 1, 0, 1f);
		}
	}

	public static synchronized void release() {
		if (pool != null) pool.release();
		pool = null;
		context = null;
		Arrays.fill(loaded, 0);
	}
}
