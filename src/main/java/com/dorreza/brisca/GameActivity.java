/*
 * Hosts a card game screen: a SurfaceView subclass runs its own render loop and hands drawing,
 * touch, resize, back-press, activity-result and preference events to an OnlineGameView session.
 * The activity adds banner and interstitial ads, a rules dialog, menu actions and a friend request
 * sent to the server. onCreate reads the launch extras and builds the view and session, onResume
 * starts the render thread and onPause joins it, and onDestroy releases the banner, the preference
 * listener and the session. The interstitial holder and the time of the last shown interstitial
 * live in the AppGlobal application object, so every instance of this screen shares them.
 */
package com.dorreza.brisca;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.DraviZo.InternetClient;
import com.google.android.gms.ads.AdView;

import app.ads.AdManager;
import app.ads.AppUtils;
import app.ads.ProgressTask;
import app.ads.StatusBarHelper;
import errors.ErrorMessages;

public class GameActivity extends AppCompatActivity 
			implements SharedPreferences.OnSharedPreferenceChangeListener
{

	/**
	 * Game view built in onCreate; every lifecycle and event callback below reaches the session
	 * through it.
	 */
	GameView game;
	/**
	 * Holds whatever AdManager.showBannerAd returned; if that is null the lifecycle methods skip
	 * the banner calls.
	 */
	AdView adView = null;

	/**
	 * Turns the add-friend result code into a toast: 0 shows the confirmation text, any other code
	 * is looked up in ErrorMessages and shown as a long toast.
	 */
	private void showServerMessage(int code) {
		if (code != 0) {
			AppUtils.showLongToast(this, ErrorMessages.getMessage(this, code));
		} else {
			AppUtils.showToastRes(this, R.string.dialog_friends_addmessageok);
		}
	}

	/**
	 * Null-safe walk from the view to the game state; true only when the game is both multiplayer
	 * and online.
	 */
	public boolean isOnlineGame(){
		return game != null && game.session != null && game.session.game != null &&
						game.session.game.multiplayer && game.session.game.online;
	}

	/** The table's toggle icon: the in-game menu; add friend only in an online game. */
	public void onToggleButton() {
		final int[] ids = {1, 2, 3, 6, 10, 11, 12, 13};
		final boolean online = isOnlineGame();
		final String[] labels = getResources().getStringArray(R.array.game_menu_items);
		String[] shown = new String[online ? 8 : 7];
		for (int i = 0, j = 0; i < 8; i++) if (online || ids[i] != 12) shown[j++] = labels[i];
		new AlertDialog.Builder(this).setItems(shown, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				handleMenuItem(ids[!online && which >= 6 ? which + 1 : which]);
			}
		}).show();
	}

	/** Continue or Exit on the round-end screen. */
	public void onGameEndButton(boolean finishOnClose) {
		showInterstitialAd(finishOnClose);
	}

	/**
	 * Mostra un interstitial solo se sono passati almeno 20 secondi dall'ultimo e non c'è licenza
	 * @return true se è stato mostrato
	 */
	public boolean showInterstitialAd(boolean oncClose)
	{
		AppGlobal app = (AppGlobal) getApplicationContext();

		// A startTime of 0 means no interstitial has been shown yet, so the first may show at
		// once; with one shown at second 100, a call at second 115 is refused and one at 120
		// passes.
		boolean enoughTime = app.startTime == 0
			|| (System.currentTimeMillis() - app.startTime) >= 20 * 1000L;
		if (enoughTime &&
		    !AdManager.isLicenseValid(this))
		{
			if (app.layoutInfo != null && app.layoutInfo.isReady())
			{
				if(app.layoutInfo.tryShow(oncClose, this))
				{
					// The clock restarts only when the ad actually showed, so a failed attempt
					// does not delay the next one.
					app.startTime = System.currentTimeMillis();
					return true;//mostrato
				}
			}
		}

		return false;//non mostrato
	}
	

	/**
	 * Builds a plain-text summary of the current game and shows it in a dialog with only an OK
	 * button; the title picks the online, rules_bluetooth (multiplayer but not online) or
	 * single-player text.
	 */
	public void showRules()
	{
		//senza sessione non c'è nulla da mostrare
		if (game.session == null) { return; }

		GameState g = game.session.game;
		if (g == null) { return; }
	
		String title;
		if (g.multiplayer){
			if (g.online){
				title = getResources().getString(R.string.rules_online);
			}else{
				title = getResources().getString(R.string.rules_bluetooth);
			}
		}else{
			title = getResources().getString(R.string.rules_singleplayer);
		}

		String s="";
		// Online games first list the game id and both player names.
		if (g.multiplayer && g.online) {
			s += "   gid= "+ game.session.userInfo.myGameId+"\n";
			s+="   (1) : "+game.session.playerOneName + "\n";
			s+="   (2) : "+game.session.playerTwoName + "\n\n";
		}
		s+=getResources().getString(R.string.menu_rules)+":\n";

		// Offline games show the level (single player only) and the round and point limits; online
		// games show instead the time option from userInfo.timeLimit and the chat option from
		// userInfo.useChat. Both end with wins and total points, player one first.
		if (! g.online){
			if (! g.multiplayer)
				s+=" \u2666 "+ getResources().getString(R.string.menu_level)  +" : "+ g.getLevelText(this) +"\n";
			s+=" \u2666 "+ getResources().getString(R.string.menu_rounds) +" : "+ g.getWinLimitText(this) +"\n";
			s+=" \u2666 "+ getResources().getString(R.string.menu_points) +" : "+ g.getPointLimitText(this) +"\n";
			s+=" \u2666 "+ getResources().getString(R.string.menu_change72)+" : "+ g.getRulesVariantAText(this) +"\n";
			s+=" \u2666 "+ getResources().getString(R.string.menu_win1312) +" : "+ g.getRulesVariantBText(this) +"\n";
			s+="\n";
			s+=" "+ getResources().getString(R.string.rules_totwins) +" : "+ g.wins[0]        +" - "+
							g.wins[1]        +"\n";
			s+=" "+ getResources().getString(R.string.rules_totpoints)+" : "      +g.totalPoints[0] +" - "+
							g.totalPoints[1];                    
		}else{
			s+=" \u2666 "+ getResources().getString(R.string.menu_change72)+" : "+ g.getRulesVariantAText(this) +"\n";
			s+=" \u2666 "+ getResources().getString(R.string.menu_win1312) +" : "+ g.getRulesVariantBText(this) +"\n";
			s+=" \u2666 "+ getResources().getString(R.string.online_option_time) +" : "+ game.session.userInfo.timeLimit +"s.\n";
			s+=" \u2666 "+ getResources().getString(R.string.online_option_chat) +" : "
							+ getResources().getString(game.session.userInfo.useChat?R.string.yes:R.string.no)
							+"\n";
			s+="\n";
			s+=" "+ getResources().getString(R.string.rules_totwins) +" : "+ g.wins[0]        +" - "+
							g.wins[1]        +"\n";
			s+=" "+ getResources().getString(R.string.rules_totpoints)+" : "      +g.totalPoints[0] +" - "+
							g.totalPoints[1];                    
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.menurules);

		builder.setTitle(title);                    
		builder.setMessage(s);

		// A null listener means OK just dismisses the dialog.
		builder.setPositiveButton(android.R.string.ok,null);
		builder.show();
	}
	
	
	/**Esegue l'azione relativa al menu selezionato.
	 * @return True se è stata avviata un'activity
	 */
	public boolean handleMenuItem(int id)
	{
		// Only cases 1 and 3 set an intent, so only they return true; the other cases act in
		// place, and an unknown id does nothing and returns false.
		Intent intent=null;
		switch(id)
		{
		case 1: //impostazioni
			intent = new Intent(this, SettingsNewActivity.class);
			break;
			
		case 2: //aiuto
			AppGlobal.showHelpDialog(this);
			break;

		case 3: //informazioni
			intent = new Intent(this, AboutActivity.class);
			break;
			
		case 10: //tema successivo
		{	
			// Settings are loaded from storage before advancing, so the next theme is chosen from
			// the saved value.
			GameSettings gs=new GameSettings();
			gs.loadAll(this);
			gs.nextTheme(this);
			intent=null;
			break;
		}	
	
		case 11: //orientamento successivo
		{	
			GameSettings gs=new GameSettings();
			gs.loadAll(this);
			// Same load-then-advance step for the reverse setting.
			gs.nextReverse(this);
			intent=null;
			break;
		}	
		
		case 13: //uscita
			finish();
			break;
			
		case 6: //regole
			showRules();
			break;
						
		case 12: //aggiungi amico
			// Needs an online session with userInfo; its session id and notes become the
			// task's session id and friend name, and the result comes back through
			// showServerMessage.
			new AddFriendTask(game.session.userInfo.sessionId, game.session.userInfo.opponentName)
							.runSilently();
			break;	
		}
		
		if (intent!=null)
		{
			startActivity(intent);
			return true;
		}else return false;
	}

	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Every result is passed on to the session unfiltered.
		game.session.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed()
	{
		// The session decides whether back may leave the game; when it returns false the press is
		// consumed and the activity stays.
		if (game.session.onBackPressed())
			//Mostra un interstitial prima di uscire
		{
			// When an interstitial was shown, default back handling is skipped here; the ad is
			// asked for with its close flag set.
			if (showInterstitialAd(true)) return;
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		((AppGlobal) getApplicationContext()).adManager.activity = this;

		Bundle extras = getIntent().getExtras();

		String savedGame=null;
		boolean twoPlayers = false;
		boolean joinGame = false;
		boolean online = false;
		InternetClient.UserInfo userInfo = null;
		if (extras != null) 
		{
			savedGame = extras.getString("savedgame"); //Può essere null
			twoPlayers = extras.getBoolean("twoplayers", false);
			joinGame = extras.getBoolean("twoplayersjoin", false);
			online = extras.getBoolean("online", false);
			// userinfo is read only for online launches; otherwise it stays null.
			if (online)
				userInfo = extras.getParcelable("userinfo");
		}
		
		// The view and its session are created from the extras before orientation, ads and
		// listeners are set up, because showBannerAd below takes this view.
		game = new GameView(this,savedGame,twoPlayers,userInfo);

		if (twoPlayers && !online){
			// For a local two-player game the join flag and saved-game string are also stored on
			// the session for its later setup.
			game.session.initFlag = joinGame;
			game.session.pendingInit = savedGame;
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		//impostazioni generali di visualizzazione (barre, etc)
		StatusBarHelper.applyFromPrefs(this, "gamesets");

		//tipo di banner: 8 online, 3 due giocatori, 2 giocatore singolo
		int adType = (online?8:
						       twoPlayers?3:
										     2);
		adView = AdManager.showBannerAd(this,game,adType,true);

		// --- inizio codice preferenze
		SharedPreferences prefs = getSharedPreferences("gamesets", MODE_PRIVATE);
		// Registered here and unregistered in onDestroy; changes to gamesets reach the session
		// through onSharedPreferenceChanged.
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		StatusBarHelper.applyMenuKeyFromPrefs(this, "gamesets");

		//Contabilità della sessione di gioco
		((AppGlobal) getApplicationContext()).startAnalytics(this, "Brisca.Game");

	}//OnCreate
	
	@Override
	protected void onDestroy() 
	{
		if (adView != null) 
			adView.destroy();
		AppGlobal app = (AppGlobal) getApplicationContext();
		if (app.adManager.activity == this) app.adManager.activity = null;

		super.onDestroy();

		game.session.saveContinueState();
		
		SharedPreferences prefs = getSharedPreferences("gamesets", MODE_PRIVATE);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		
		// The session is released last, after the listener that forwards to it has been removed.
		game.session.release();
	}

	@Override
	protected void onPause() 
	{
		if (adView != null) 
			adView.pause();

		super.onPause();

		// Waits for the render thread to end before the session calls below, so no frame is drawn
		// while they run.
		game.stopThread();
		
		game.session.saveContinueState();
		game.session.onPause();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// A new Thread is created on every resume, since a joined Thread cannot be started again.
		game.startThread();
		
		game.session.onResume();

		if (adView != null)
			adView.resume();
	}

	/**
	 * Surface view with its own render thread: startThread and stopThread bracket a loop that
	 * draws the session on each pass, and touch and size events go straight to the session.
	 */
	class GameView extends SurfaceView 
		       	implements Runnable 
	{

		Thread thread=null;
		/**
		 * volatile so the render thread sees the false written by stopThread and leaves its loop.
		 */
		volatile boolean running=false;
		SurfaceHolder holder;

        Activity activity;
		Context context;
		long lastTick=0;
		
		float offsetX=0.f;
		float offsetY=0.f;
		private OnlineGameView session;

		/**
		 * Clears the running flag and waits for the render thread to finish, retrying the join
		 * after each interrupt so it never returns while a frame may still be drawing; startThread
		 * must have run first, since thread starts null.
		 */
		public void stopThread()
		{
			running = false;
			boolean retry = true;
			while (retry) 
			{
				try 
				{
					thread.join();
					retry = false;  
				} catch (InterruptedException e) {
					e.printStackTrace();
				}  
			}
		}
	
		public void startThread()
		{
			running=true;                                           

			thread=new Thread(this);
			thread.start();            
		}
	
		/**
		 * touch event handler
		 */
		float minDistance=999;

		@Override
		public boolean onTouchEvent(MotionEvent evt) 
		{
			// Don't process commands while running the animation loop.
			if (! running) { return false;  }
		
			return session.onTouch(evt);
		}

		@Override
		public void run()
		{
			while (running) 
			{
				try 
				{
					// The 1 ms pause yields between frames.
					Thread.sleep(1);
				} catch (Exception e) { }

				// While the surface is not valid the frame is skipped but the loop keeps running
				// until running turns false.
				if (!holder.getSurface().isValid()) 
					continue;
				Canvas c = null;
				try 
				{
					c = holder.lockCanvas(null);
					if (c != null && session != null) 
					{
						// Drawing holds the holder's lock.
						synchronized (holder) 
						{ 
							session.onDraw(c);
						}
					} 
				} 
				finally 
				{
					// The canvas is posted only if it was locked and the surface is still valid,
					// since the surface can be destroyed while a frame is drawn.
					if (c != null) 
					{
						Surface surf = holder.getSurface();
						if (surf != null && surf.isValid())
							holder.unlockCanvasAndPost(c);
					}
				}
			}//while
		}//public void run
    
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) 
		{
			session.onSizeChanged(w,h);
		}
    
		Paint paint=null;
		
		public GameView(GameActivity activity, String savedGame, boolean twoPlayers, InternetClient.UserInfo userInfo) 
		{
			super(activity);

			this.holder=getHolder();

			this.activity=activity;

			this.context=activity;

			// The session is created and started inside the constructor, so it exists before any
			// callback that uses it.
			session = new OnlineGameView();

			session.startGame(activity, thread, savedGame, twoPlayers, userInfo);

			AppGlobal app = (AppGlobal) getApplicationContext();
			// The interstitial holder is built once and kept in AppGlobal; with a valid license it
			// is left null, so each new view checks again.
			if (app.layoutInfo == null)
				app.layoutInfo = (AdManager.isLicenseValid(activity)?
						null:
						new AdManager.InterstitialHolder(activity, 9));
			// Preloading here gives the ad time to load before showInterstitialAd checks isReady.
			if (app.layoutInfo != null && ! app.layoutInfo.isReady()) {
				//precarica l'interstitial
				app.layoutInfo.preload();
			}
		}//GameView
	}
	
	public void openRateDialog(){
		showRateDialog();
	}
	
	/**
	 * Show the rating dialog for the application.
	 */
	public void showRateDialog() {
		((AppGlobal) getApplicationContext()).rateDialog.showIfNeeded(this, R.string.rate_title, R.drawable.icon,
				R.string.rate_message, R.string.yes, R.string.no, R.string.rate_later);
	}

	/**
	 * Add-friend request: doWork calls InternetClient.addFriend with the two stored values and
	 * onResult passes the code to showServerMessage, where 0 means success.
	 */
	private class AddFriendTask extends ProgressTask {
		int sessionId;
		String friendName;

		AddFriendTask(int sessionId, String friendName){
			this.sessionId = sessionId;
			this.friendName = friendName;
		}

		@Override
		public int doWork() {
			return InternetClient.addFriend(sessionId, friendName);
		}

		@Override
		public void onResult(int code) {
			showServerMessage(code);
		}
	}

    @Override
	public void onSharedPreferenceChanged(SharedPreferences prefs,String s)
	{
		// Every changed key in gamesets is forwarded, whatever its name.
		game.session.onPreferenceChanged(prefs,s);
	}

}
