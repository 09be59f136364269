/*
 * Keeps parallel arrays of button ids, screen rectangles and bitmaps. It draws each bitmap, adds a
 * translucent highlight over the button being pressed, and turns touch sequences into tap
 * messages. init resets the list and takes the highlight colour from the theme palette, then
 * addButton appends buttons; draw and handleTouch read the same state. Every method is
 * synchronized, so drawing and touch handling on different threads see a consistent list.
 */
package ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.Arrays;

import app.ads.StatusBarHelper;

// Image buttons; a tap (down and up on the same button) sends handler message (what, id, 0)
public class ButtonPanel {
	private int[] ids = new int[0];
	private RectF[] rects = new RectF[0];
	private Bitmap[] bitmaps = new Bitmap[0];
	/**
	 * This is the number of buttons in use; the arrays can be longer after init presizes them, so
	 * loops stop at count rather than at length.
	 */
	private int count = 0;
	private int down = -1;			// button the current touch started on
	private boolean inside = false;	// finger still over that button
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint pressedPaint = new Paint();

	public synchronized void init(Context context, int count, int theme) {
		ids = new int[count];
		rects = new RectF[count];
		bitmaps = new Bitmap[count];
		this.count = 0;
		down = -1;
		pressedPaint.setColor(StatusBarHelper.getPaletteColor(theme, 6));
		// The alpha is set after the colour so it overrides the palette colour's own alpha; 110 of
		// 255 leaves the bitmap visible under the highlight.
		pressedPaint.setAlpha(110);
	}

	public synchronized void addButton(int id, RectF rect, Bitmap bitmap) {
		// Only once init's presized capacity is used up do the arrays grow, one slot per added
		// button.
		if (count == ids.length) {
			ids = Arrays.copyOf(ids, count + 1);
			rects = Arrays.copyOf(rects, count + 1);
			bitmaps = Arrays.copyOf(bitmaps, count + 1);
		}
		ids[count] = id;
		rects[count] = rect;
		bitmaps[count++] = bitmap;
	}

	public synchronized void draw(Canvas canvas) {
		for (int i = 0; i < count; i++) {
			if (bitmaps[i] != null) canvas.drawBitmap(bitmaps[i], null, rects[i], bitmapPaint);
			if (i == down && inside) canvas.drawRect(rects[i], pressedPaint);
		}
	}

	// Returns true when the event belongs to a button touch
	public synchronized boolean handleTouch(MotionEvent event, Handler handler, int what) {
		int hit = -1;
		// When rectangles overlap, the first one containing the point wins.
		for (int i = 0; i < count && hit < 0; i++) {
			if (rects[i].contains(event.getX(), event.getY())) hit = i;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			down = hit;
			inside = hit >= 0;
			return inside;
		case MotionEvent.ACTION_MOVE:
			// Sliding off the button drops the highlight but keeps the touch owned, so sliding
			// back on restores the highlight.
			inside = down >= 0 && hit == down;
			return down >= 0;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int started = down;
			down = -1;
			inside = false;
			// A message is sent only on UP over the button the touch started on. A CANCEL, or a
			// release elsewhere, just clears the state; for example, down on button 2 and up on
			// button 0 sends nothing but still returns true.
			if (started >= 0 && hit == started && event.getActionMasked() == MotionEvent.ACTION_UP
					&& handler != null) {
				handler.sendMessage(handler.obtainMessage(what, ids[started], 0));
			}
			return started >= 0;
		}
		// Other actions, such as an extra pointer, are claimed only while a button touch is under
		// way.
		return down >= 0;
	}
}
