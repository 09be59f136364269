/*
 * Renders the settings screen and its help dialog to PNG files, reusing SettingsScreensTest's
 * openSettings and tap to open them as the menu does. Each view tree is measured and laid out at a
 * fixed 480 by 800 pixels and drawn onto a dark-filled bitmap. For the dialog, the WebView's HTML
 * is drawn as text over the WebView's parent area, and the image is then compressed losslessly.
 */
package com.dorreza.brisca;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runner (not part of the default test run): opens the settings screen as the menu does and its help entry, and
 * writes what they show to target/screens/settings.png and target/screens/help.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowSettings {

	@Test
	public void drawSettingsAndHelp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SettingsNewActivity a = SettingsScreensTest.openSettings(app);
		save(a.getWindow().getDecorView(), "settings.png", null);
		SettingsScreensTest.tap(a, "button_help");
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's WebView is passed along so save can paint its HTML into the area it
		// occupies.
		save(help.getWindow().getDecorView(), "help.png", (WebView) shadowOf(help).getView());
	}

	/** Draws root into target/screens/name; Robolectric's WebView draws nothing, so its HTML is drawn as text in its place. */
	private static void save(View root, String name, WebView web) throws Exception {
		// A minimum height keeps an area in the dialog layout for the text drawn later.
		if (web != null) web.setMinimumHeight(600);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bm = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Opaque dark fill, so the transparent parts of the window come out dark and light text
		// stays readable.
		bm.eraseColor(0xFF202020);
		Canvas c = new Canvas(bm);
		root.draw(c);
		if (web != null) {
			View area = (View) web.getParent();
			TextView tv = new TextView(web.getContext());
			tv.setTextColor(0xFFEEEEEE);
			tv.setPadding(16, 0, 16, 0);
			String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
			// Only the part from "<body>" on is converted, so the head is not shown as text. A
			// page without that tag makes indexOf return -1 and substring throw.
			tv.setText(Html.fromHtml(page.substring(page.indexOf("<body>"))));
			// The text is sized to the WebView's parent, not to the WebView itself.
			tv.measure(View.MeasureSpec.makeMeasureSpec(area.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(area.getHeight(), View.MeasureSpec.EXACTLY));
			tv.layout(0, 0, area.getWidth(), area.getHeight());
			int x = 0, y = 0;
			// Summing left and top from area up to root gives area's position in root's
			// coordinates. For example, an area at top 40 inside a panel at top 100 draws at y
			// 140. root must be an ancestor of area.
			for (View v = area; v != root; v = (View) v.getParent()) {
				x += v.getLeft();
				y += v.getTop();
			}
			c.translate(x, y);
			tv.draw(c);
		}
		// Output goes to target/screens relative to the working directory, whatever the build
		// directory is.
		new File("target/screens").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screens/" + name)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
