package com.dorreza.brisca;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

// Table pictures for the current settings, scaled to the view's TableLayout
public class CardImages {
	public Bitmap background, cardBack, turnMarker, soundOnIcon, soundOffIcon, chatIcon, chatIconBlink, chatToggle;
	private final OnlineGameView view;
	private Bitmap[] faces = new Bitmap[49];	// index 1..48, scaled faces of facesDeck
	private String facesDeck = null;

	// No Context needed: GameState also creates the view headless
	public CardImages(OnlineGameView view) {
		this.view = view;
	}

	// index = 12*(suit-1)+rank
	public Bitmap getCardBitmap(int index) {
		if (index < 1 || index > 48) return cardBack;
		if (view.settings != null && view.settings.deckName != null
				&& !view.settings.deckName.equals(facesDeck)) loadFaces();	// deck changed since the last reload
		return faces[index];
	}

	// After a size change or a deck/back/theme change
	public void reloadImages() {
		Context ctx = view.activity;
		TableLayout l = view.layout;
		GameSettings s = view.settings;
		if (ctx == null || l == null || s == null || !l.layoutDone) return;
		background = load(ctx, "table" + s.theme, l.width, l.height);
		cardBack = load(ctx, s.reverseName, l.cardWidth, l.cardHeight);
		float marker = l.topRect.height() - 2;	// drawn 1px inside the player panel
		turnMarker = load(ctx, "turnmarker", marker, marker);
		soundOnIcon = load(ctx, "soundon", l.chatSoundRect);
		soundOffIcon = load(ctx, "soundoff", l.chatSoundRect);
		chatIcon = load(ctx, "chaticon", l.chatIconRect);
		chatIconBlink = load(ctx, "chaticonblink", l.chatIconRect);
		chatToggle = load(ctx, "chattoggle", l.toggleRect);
		loadFaces();
	}

	private void loadFaces() {
		Context ctx = view.activity;
		TableLayout l = view.layout;
		String deck = view.settings == null ? null : view.settings.deckName;
		if (ctx == null || l == null || deck == null || !l.layoutDone) return;
		Bitmap[] scaled = new Bitmap[49];
		for (int i = 1; i <= 48; i++) {
			scaled[i] = load(ctx, deck + "_" + i, l.cardWidth, l.cardHeight);
		}
		faces = scaled;
		facesDeck = deck;
	}

	private static Bitmap load(Context ctx, String name, RectF rect) {
		return rect == null ? null : load(ctx, name, rect.width(), rect.height());
	}

	// Drawable by name scaled to w x h; a blank bitmap if it is missing
	private static Bitmap load(Context ctx, String name, float width, float height) {
		int w = (int) width, h = (int) height;
		if (w < 1 || h < 1) return null;
		int id = ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
		Bitmap bmp = id == 0 ? null : AppGlobal.loadScaledResourceBitmap(ctx, id, w, h);
		return bmp != null ? bmp : AppGlobal.createBitmapSafely(w, h, Bitmap.Config.ARGB_8888);
	}
}
