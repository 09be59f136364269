package ui;

import android.graphics.RectF;

public class RectUtil {
	// Insets the rect in place by amount on each side
	public static void shrink(RectF rect, float amount) {
		rect.inset(amount, amount);
	}
}
