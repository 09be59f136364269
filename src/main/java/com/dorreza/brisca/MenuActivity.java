/*
 * The launcher: hosts the canvas-drawn MenuScreen in a SurfaceView with its own render loop, as
 * GameActivity hosts a game. Drawing, touches, size changes, activity results and the back key go
 * to MenuScreen. At start it gathers consent, starts the ads SDK and analytics.
 */
package com.dorreza.brisca;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorreza.brisca.basegameutils.BaseGameActivity;
import com.google.android.gms.ads.AdView;

import app.ads.AdManager;
import app.ads.ConsentManager;
import app.ads.StatusBarHelper;

public class MenuActivity extends BaseGameActivity {

	public MenuScreen menu;
	MenuView view;
	AdView adView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppGlobal app = (AppGlobal) getApplicationContext();
		app.initHelper(this);
		AdManager.initializeAds(this);
		app.startAnalytics(this, "menu");

		menu = new MenuScreen();
		menu.initialize(this, this);
		view = new MenuView();
		StatusBarHelper.applyFromPrefs(this, "gamesets");
		adView = AdManager.showBannerAd(this, view, 1, true);
		StatusBarHelper.applyMenuKeyFromPrefs(this, "gamesets");
	}

	/** The statistics screen's two games-service buttons: report achievements and score. */
	public void reportAchievements(int buttonId) {
		Analytics.checkAchievements(this, getGamesClient());
	}

	public void showHelp() {
		AppGlobal.showHelpDialog(this);
	}

	/** The settings' privacy entry: the consent form again. */
	public static void requestConsent(Activity activity) {
		ConsentManager helper = ((AppGlobal) activity.getApplicationContext()).getHelper();
		// No menu ran in this process (a game restored after the process ended): ask afresh, forced
		if (helper == null) new ConsentManager().gatherConsent(activity, ConsentManager.ConsentShowMode.YES_FORCED);
		else helper.showConsentForm(activity, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		menu.onActivityResult(requestCode, resultCode, data);
		// A game leaves or clears a saved game, and a game or the settings screen may have changed
		// names, levels, the card back or the theme: show them as they are now.
		synchronized (view.holder) {
			menu.loadSavedGameFlags();
			menu.settings.loadAll(this);
			if (menu.userInfo.isLoggedIn()) menu.settings.overrideName(menu.userInfo.userName);
			if (view.getWidth() > 0) menu.onSizeChanged(view.getWidth(), view.getHeight());
		}
	}

	@Override
	public void onBackPressed() {
		if (menu.onBackPressed()) {
			menu.logOff();
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		view.startThread();
		if (adView != null) adView.resume();
	}

	@Override
	protected void onPause() {
		if (adView != null) adView.pause();
		super.onPause();
		view.stopThread();
	}

	@Override
	protected void onDestroy() {
		if (adView != null) adView.destroy();
		menu.onDestroy();
		super.onDestroy();
	}

	class MenuView extends SurfaceView implements Runnable {
		Thread thread = null;
		volatile boolean running = false;
		final SurfaceHolder holder;

		MenuView() {
			super(MenuActivity.this);
			holder = getHolder();
		}

		void startThread() {
			running = true;
			thread = new Thread(this);
			thread.start();
		}

		void stopThread() {
			running = false;
			while (true) {
				try {
					thread.join();
					return;
				} catch (InterruptedException e) {
				}
			}
		}

		@Override
		public void run() {
			while (running) {
				try {
					Thread.sleep(15);
				} catch (InterruptedException e) {
				}
				Surface surface = holder.getSurface();
				if (surface == null || !surface.isValid()) continue;
				Canvas c = holder.lockCanvas(null);
				if (c == null) continue;
				try {
					synchronized (holder) {
						menu.draw(c);
					}
				} finally {
					Surface surf = holder.getSurface();
					if (surf != null && surf.isValid()) holder.unlockCanvasAndPost(c);
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			synchronized (holder) {
				return menu.onTouchEvent(event);
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			synchronized (holder) {
				menu.onSizeChanged(w, h);
			}
		}
	}
}
