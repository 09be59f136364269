package com.dorreza.brisca;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Plays a round against the CPU as a user does: GameActivity started as the menu's Start button starts
 * it, the render cycle drawn frame by frame, the bottom cards tapped. Writes the table mid-game to
 * target/screens/game-table.png and the round-end screen to target/screens/game-roundend.png.
 * Not part of the default test run: mvn -B test -Dtest=PlayGame
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PlayGame {
	GameActivity game;
	OnlineGameView session;
	Canvas canvas;
	Bitmap screen;

	@Test
	public void play() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("gamesets", 0).edit().putString("speed", "60").commit();
		game = Robolectric.buildActivity(GameActivity.class, new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Field f = GameActivity.GameView.class.getDeclaredField("session");
		f.setAccessible(true);
		session = (OnlineGameView) f.get(game.game);
		screen = Bitmap.createBitmap((int) session.layout.width, (int) session.layout.height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(screen);

		// A few tricks in, the CPU has led and the human is to answer (or the deck is used up)
		GameState g = session.game;
		play(() -> g.deck.size() == 0 || g.deck.size() <= 27 && g.phase == 2 && g.turn == 2 && g.playedSlots[1] == 0);
		write("game-table.png");
		play(() -> g.phase == 6);
		Thread.sleep(300);
		play(() -> true);
		write("game-roundend.png");
	}

	/** Frames until the condition holds; on its turn the human taps its first card. */
	void play(BooleanSupplier until) throws Exception {
		while (true) {
			session.onDraw(canvas);
			if (until.getAsBoolean()) return;
			GameState g = session.game;
			if ((g.phase == 1 || g.phase == 2) && g.turn == 2 && g.playedSlots[1] == 0) {
				for (int k = 0; k < 3; k++) if (g.hands[1][k] != null) {
					float x = session.layout.handPoints[k].x + session.layout.cardWidth / 2, y = session.layout.handPoints[k].y + session.layout.cardHeight / 2;
					long now = SystemClock.uptimeMillis();
					game.game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
					game.game.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
					break;
				}
			}
			Thread.sleep(5);
		}
	}

	void write(String name) throws Exception {
		File out = new File(System.getProperty("buildDir", "target"), "screens/" + name);
		out.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(out)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("Screen written to " + out.getAbsolutePath());
	}
}
