/*
 * Draws and drives a canvas-based menu whose current screen is the number held in state, and turns
 * touches into button presses that change screens, change settings, open choice dialogs or start
 * other activities. The owning MenuActivity is expected to call initialize first and then
 * onSizeChanged, which lays out the rectangles, loads bitmaps and builds every Paint; draw and
 * onTouchEvent read all of these. onTouchEvent records a pressed button id and touch point, and a
 * release over the same button runs handleButton, whose button id also serves as the request code
 * that onActivityResult later switches on. Online ranking pages are fetched by a StatsLoader
 * progress task into onlineStats, and lock guards that data between the loader's result and
 * drawing.
 */
package com.dorreza.brisca;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;

import app.ads.AdManager;
import app.ads.AppUtils;
import app.ads.ProgressTask;
import app.ads.StatusBarHelper;

import com.DraviZo.InternetClient;
import com.dorreza.brisca.Online.BlocksActivity;
import com.dorreza.brisca.Online.CountryLoader;
import com.dorreza.brisca.Online.FriendsActivity;
import com.dorreza.brisca.Online.GamesActivity;
import com.dorreza.brisca.Online.LoginActivity;
import com.dorreza.brisca.Online.OnlineUserEditActivity;
import com.dorreza.brisca.Online.UserNewActivity;
import com.dorreza.brisca.Online.UserPassEditActivity;

import errors.ErrorMessages;

import java.util.List;

/**
 * Drawing and touch handling share pressedButton, touchPoint and state; the first two pass through
 * synchronized accessors, and ranking data is guarded by lock.
 */
public class MenuScreen {

	//GAME CONSTANTS
	// screens: 1 menu, 2 continue, 3 single player, 4 two players, 5 statistics, 6 online, 7 online ranking
	public int state = 1;
	/**
	 * Set by initialize; the activity starts other screens and receives their results, while
	 * context supplies resources, preferences and intent targets.
	 */
	public MenuActivity activity;
	public Context context;
	
	/**
	 * Both flags come from the "gamestats" preferences in loadSavedGameFlags; they choose between
	 * the continue and new-game screens and grey out the continue buttons when false.
	 */
	private boolean hasSavedGame = false;
	private boolean hasSavedTwoPlayerGame = false;
	
	//LAYOUT AND DRAWING
	public BoardLayout layout;
    /**
     * Bitmaps are loaded from the layout in onSizeChanged, settings are loaded in initialize, and
     * userInfo is replaced whenever login or registration returns a user.
     */
    public MenuBitmaps bitmaps;
    public GameSettings settings;
    public InternetClient.UserInfo userInfo;
    
    /**
     * Theme palette colours filled in by createPaints; they stay zero until the first
     * onSizeChanged.
     */
    private int shadowColor = 0;
    private int buttonStrokeColor = 0, buttonFillColor = 0;
    private int disabledStrokeColor = 0, disabledFillColor = 0;
    private int pressedStrokeColor = 0, pressedFillColor = 0;
    private int textColor = 0, textShadowColor = 0, disabledTextColor = 0, accentColor = 0; 
    private int titleColor = 0, titleShadowColor = 0;

    /**
     * Colours for statistics text, picked by the type argument of drawStatText and
     * drawStatTextSized as the colour of the offset second pass.
     */
    private int statTextColor = 0, statShadowColor = 0, statHighlightColor = 0;
    private int statColorTwo = 0, statColorThree = 0, statColorFour = 0, statColorFive = 0;
    private int colorExtra = 0;

    /**
     * All paints are created in createPaints, so they are null until onSizeChanged has run and
     * draw must not be called before then.
     */
    private Paint bitmapPaint, iconPaint;
    private Paint fillPaint, borderPaint, shadowPaint;
    private Paint buttonTextPaint, smallButtonTextPaint, moreLinkPaint, backLinkPaint, statusPaint;
    private Paint titlePaint, aboutPaint, statsPaint, onlineStatsPaint, rowPaint, overlayPaint;
    
    /**
     * Set in onSizeChanged to width / 180 with a floor of 2; a 720-pixel width gives 4, a
     * 300-pixel width gives 1.67 which is raised to 2.
     */
    private float shadowOffset = 0;
    /**
     * Id of the button held down, 0 when none; only one button can be pressed at a time.
     */
    private int pressedButton = 0;
    /**
     * Last position of the pressing finger; a button is drawn pressed only while this point is
     * still inside it.
     */
    PointF touchPoint = new PointF();
    
    /**
     * Serves both buttons of the "existing game" dialog from button 57; only the positive answer
     * starts a fresh GameActivity, the negative one just lets the dialog close.
     */
    DialogInterface.OnClickListener confirmGameListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Intent i = new Intent(context, GameActivity.class);
				// Request code 57 matches button 57, so onActivityResult sends the menu back to
				// screen 1 when the game ends.
				activity.startActivityForResult(i, 57);
            }           
        }
    };
	
    // UI AND THREADS
    float dragStartY = 0;
    /**
     * True between a DOWN inside statsRect and the next UP on the ranking screen; MOVE events
     * scroll the list only while it is set.
     */
    boolean dragging = false;

    /**
     * Handed to the statistics button panel in onTouchEvent; a message with what 1 and a positive
     * arg1 is forwarded to reportAchievements, anything else is left unhandled.
     */
    final Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message m) {
            // Returning false lets the Handler fall back to its own handleMessage for messages
            // this callback does not take.
            if (m.what == 1) {
                if (m.arg1 > 0) {
                    activity.reportAchievements(m.arg1);
                    return true;
                }
            }
            return false;
        }
	}); 
    
    //STATISTICS
    private List<CountryLoader.Country> countryCache = null;
    /**
     * Created lazily by showStatsList and then overwritten in place by onStatsLoaded;
     * drawOnlineStats returns early while it or its entries are null.
     */
    public InternetClient.RankingPage onlineStats = null;
    /**
     * Query edited by the ranking buttons and dialogs; StatsLoader calls copyFrom into its own
     * RankingFilter when constructed, and onStatsLoaded copies the server's filter back here.
     */
    private InternetClient.RankingFilter statsFilter = null;
    /**
     * Held while onlineStats and statsFilter are replaced and while the ranking list is drawn, so
     * a frame never mixes two pages.
     */
    private final Object lock = new Object();
    /**
     * lineHeight of 0 means "not measured yet"; createPaints resets it so the next ranking frame
     * remeasures with the new font size, and scrollOffset is clamped into 0..maxScroll on each
     * frame.
     */
    float lineHeight = 0, lineDescent = 0, maxScroll = 0, scrollOffset = 0;
    RectF rowRect = new RectF();
    /**
     * Local statistics, loaded on entering screen 5 and lazily by drawStats if still null.
     */
    private GameStats playerStats = null;

	//BUTTON HANDLING
	private void handleButton(int button ){
		if (button == 0) return;
		((AppGlobal)activity.getApplicationContext()).logCustomEvent("Brisca.Menu.doButton", "" + button);
		
		// Stays null for actions handled in place, so only cases that build an intent reach the
		// startActivityForResult call at the end.
		Intent intent = null;
		switch(button) {
		case 1:
			// With a saved single-player game the continue screen (2) is shown first, otherwise
			// the new-game screen (3).
			setScreen(!hasSavedGame? 3 : 2);
			break;
		case 2:
			setScreen(4);
			break;
		case 3:
			setScreen(6);
			break;
		case 4:
			setScreen(5);
			break;
		case 5:
			intent = new Intent(context, SettingsNewActivity.class);
			break;
		case 51:
			intent = new Intent(context, UserEditActivity.class);
			// The current name and avatar are passed in, and onActivityResult for code 51 stores
			// what comes back.
			intent.putExtra("name", settings.playerName);
			intent.putExtra("avatar", settings.avatarId);
			break;
		case 50:
			showLevelDialog();
			break;
		case 52:
	    	// Steps the AI level forward in place, while button 50 opens a dialog to pick one.
	    	settings.nextAiLevel(context);
			break;
		case 53:
			showRoundsDialog();
			break;
		case 54:
			showPointsDialog();
			break;
		case 55:
	    	settings.setChange72(context, !settings.change72);
			break;
		case 56:
	    	settings.setWin1312(context, !settings.win1312);
			break;
		case 10:
			// Continue is only started when the flag says a game exists; the saved game is the
			// "G_continuedata" string from "gamestats", and the button is drawn disabled when the
			// flag is false.
			if(hasSavedGame) {
				intent = new Intent(context, GameActivity.class);
				String saved = context.getSharedPreferences("gamestats", Context.MODE_PRIVATE).getString("G_continuedata", null);
				intent.putExtra("savedgame", saved);
			}
			break;
		case 11:
			setScreen(3);
			break;
		case 57:
			// With a saved game the player must confirm first; the return skips the start at the
			// end, and confirmGameListener starts the game later if the answer is yes.
			if(hasSavedGame) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);	        
                alert.setMessage(R.string.msg_existinggame)
                     .setPositiveButton(R.string.yes, confirmGameListener)
                     .setNegativeButton(R.string.no, confirmGameListener)
                     .show();
				return;
			}
			intent = new Intent(context, GameActivity.class);
			break;
		case 20:
			// Same as button 10 but for the two-player save under "G_continuedata2pl", with the
			// twoplayers extra set.
			if(hasSavedTwoPlayerGame) {
				intent = new Intent(context, GameActivity.class);
				String saved2p = context.getSharedPreferences("gamestats", Context.MODE_PRIVATE).getString("G_continuedata2pl", null);
				intent.putExtra("twoplayers", true);
				intent.putExtra("savedgame", saved2p);
			}
			break;
		case 21:
			intent = new Intent(context, GameActivity.class);
			intent.putExtra("twoplayers", true);
			break;
		case 26:
			intent = new Intent(context, GameActivity.class);
			intent.putExtra("twoplayers", true);
			// Starts a two-player game with both twoplayers and twoplayersjoin extras;
			// onActivityResult returns to screen 1 for this code.
			intent.putExtra("twoplayersjoin", true);
			break;
		case 22:
			showRoundsDialog();
			break;
		case 23:
			showPointsDialog();
			break;
		case 24:
	    	settings.setChange72(context, !settings.change72);
			break;
		case 25:
	    	settings.setWin1312(context, !settings.win1312);
			break;

		case 30:
			// Acts as a toggle: when logged in it logs off with a progress dialog and clears the
			// local name override and user data right away without waiting for the server result;
			// otherwise it opens the login screen.
			if((settings.isNameOverridden() && userInfo.sessionId>0)){
				new LogoffTask(userInfo.sessionId).showProgress(activity, context.getResources().getString(R.string.dialog_logoff_title), 
						context.getResources().getString(R.string.dialog_logoff_message), R.drawable.iconinetserver);
				settings.clearNameOverride();
				userInfo.reset();
			}else{
				intent = new Intent(context, LoginActivity.class);
			}
			break;
		case 31:
			// Without a live session this opens registration; with one it opens profile editing
			// with the current user data.
			if(!settings.isNameOverridden() || userInfo.sessionId<=0){
				intent = new Intent(context, UserNewActivity.class);
			}else{
				intent = new Intent(context, OnlineUserEditActivity.class);
				intent.putExtra("UserInfo",  userInfo);
			}
			break;
		case 32:
			// Friends and games (32, 33) need both a name override and a positive session id;
			// otherwise the press does nothing.
			if((settings.isNameOverridden() && userInfo.sessionId > 0) ) {
				intent = new Intent(context, FriendsActivity.class);
				intent.putExtra("UserInfo",  userInfo);
			}
			break;
		case 33:
			if((settings.isNameOverridden() && userInfo.sessionId > 0) ) {
				intent = new Intent(context, GamesActivity.class);
				intent.putExtra("UserInfo",  userInfo);
			}
			break;
		case 34:
			// The ranking screen is also reachable without login when the test server is in use.
			if((settings.isNameOverridden() && userInfo.sessionId > 0) || InternetClient.useTestServer)
				setScreen(7);
			break;
		case 40:
			showWhatDialog();
			break;
		case 41:
			showPeriodDialog();
			break;
		case 42:
			// Shifts the filter one step back (42) or forward (43) and reloads with changed=true,
			// so the list restarts at offset 0.
			statsFilter.shift(-1);
			showStatsList(true);
			break;
		case 43:
			statsFilter.shift(1);
			showStatsList(true);
			break;
		case 44:
			showCountryDialog();
			break;
		case 45:
			// Jumps to the page holding the player's own position, but only when the server
			// reported a position above 0; changed=false keeps the offset just set.
			if(onlineStats.position>0) {
				statsFilter.alignOffset(onlineStats);
				showStatsList(false);
			}
			break;			
		case 46:
			// Previous page exists only while the filter has an offset; next page only while
			// hasMore says the server has further rows.
			if(statsFilter.hasOffset()) {
				statsFilter.retreat(onlineStats);
				showStatsList(false);
			}
			break;
		case 47:
			if(statsFilter.hasMore(onlineStats)) {
				statsFilter.advance(onlineStats);
				showStatsList(false);
			}
			break;
		}
		if(intent!=null){
			// The button id doubles as the request code, which is how onActivityResult tells the
			// screens apart.
			activity.startActivityForResult(intent, button);
		}
	}
	
    @SuppressWarnings("deprecation")
	private void drawScreen(Canvas canvas) {	
        //background
    	if(settings.solidBack) {
    		// A solid theme colour sized to the title bitmap replaces the picture, so bitmaps must
    		// be loaded even when solidBack is on.
    		overlayPaint.setColor(StatusBarHelper.getPaletteColor(settings.theme, 30));
    		canvas.drawRect(0, 0, bitmaps.titleBitmap.getWidth(), bitmaps.titleBitmap.getHeight(), overlayPaint);
    	}else 
    		canvas.drawBitmap(bitmaps.titleBitmap, 0, 0, null);

        float gap = layout.gap;
    	
		int buttonPressed = getPressedButton();
    	PointF touchPoint = getTouchPoint();
    	// Null for screen 5, whose buttons are drawn by layout.buttonPanel instead.
    	BoardLayout.HitArea[] buttons = getButtonsForScreen(); 
    	
    	if(state == 1) {
			// Promotion banner drawn as a type 2 button, shown pressed only while id 2222 is held
			// and the finger is inside titleRect.
			if(layout.titleRect!=null) {
	    		drawButton(canvas, layout.titleRect, 0, 2, 
    				(buttonPressed==2222 && layout.titleRect.contains(touchPoint.x, touchPoint.y))?4:3);
	    		Bitmap bitmap = bitmaps.newAppIcon;
				// The same offset is used for left and top, so the icon is vertically centred and
				// inset from the left by that amount; a 100-pixel banner with an 80-pixel icon
				// gives 10.
				float offset = (layout.titleRect.height() - bitmap.getHeight())/2f;
				float left = layout.titleRect.left + offset;
				float top = layout.titleRect.top + offset;
	    		canvas.drawBitmap(bitmap, left, top, iconPaint);
				// Text starts 5% of the icon width past its right edge, with the baseline 60% of
				// the icon height below the icon top.
				left = left + bitmap.getWidth() * 1.05f;
				top = top + bitmaps.newAppIcon.getHeight() * .6f;			
				aboutPaint.setTextAlign(Paint.Align.LEFT);
	    		String s = "\u2605 " + layout.getLabel(2222) + " \u2605";
	    		canvas.drawText(s, left, top, aboutPaint);
	    		
	    		s =context.getResources().getString(R.string.menu_newapp_ad); 
				aboutPaint.setTextAlign(Paint.Align.RIGHT);
				// The shared aboutPaint is restored to its colour and LEFT alignment after the
				// hint, since later text in this frame reuses it.
				int oldColor = aboutPaint.getColor();
				aboutPaint.setColor(textShadowColor);
				canvas.drawText("[" + s + "]  ", layout.titleRect.right, top-1, aboutPaint);
				aboutPaint.setTextAlign(Paint.Align.LEFT);
				aboutPaint.setColor(oldColor);
	    	}
    		if(buttons!=null)
    			for(int i=0;i<buttons.length;i++) {
    				RectF rc= buttons[i].bounds;
					// A button is drawn pressed only when its id is held and the finger is still
					// inside it, so sliding off shows it released.
					int ton = 3;	    					
	    			if(buttonPressed == buttons[i].id && rc.contains(touchPoint.x, touchPoint.y)) ton = 4;
		    		drawButton(canvas, rc, buttons[i].id, buttons[i].type, ton);
					Bitmap bitmap = null;
					// Only main-menu ids 1 to 5 carry an icon; any other id draws none.
					switch(buttons[i].id) {
					case 1: bitmap = bitmaps.player1Icon; break;
					case 2: bitmap = bitmaps.player2Icon; break;
					case 3: bitmap = bitmaps.onlineIcon; break;
					case 4: bitmap = bitmaps.statsIcon; break;
					case 5: bitmap = bitmaps.configIcon; break;
					}
					if(bitmap!=null) {
						float offset = (buttons[i].bounds.height() - bitmap.getHeight())/2f;
						float left = buttons[i].bounds.left + offset;
						float top = buttons[i].bounds.top + offset;
						// Moves the icon by the same half gap that drawButton moves a pressed
						// button, so icon and box stay aligned.
						if(ton == 4) {left+= gap/2f; top+= gap/2f;}
						canvas.drawBitmap(bitmap, left, top, bitmapPaint);
					}
    			}
	    		
	    	//header
	    	float x = layout.subHeaderRect.centerX();
	    	// Subtracting half of descent + ascent centres the text vertically; with ascent -30
	    	// and descent 8 the baseline lands 11 below centreY.
	    	float y = layout.subHeaderRect.centerY() - (moreLinkPaint.descent() + moreLinkPaint.ascent()) / 2f;
	    	canvas.drawText(context.getResources().getString(R.string.menu_more), x, y, moreLinkPaint);
	    	
	    	x = layout.headerRect.centerX();
	    	y = layout.headerRect.centerY() - (titlePaint.descent() + titlePaint.ascent()) / 2f;
	    	// The title bitmap is centred horizontally and pinned to the top edge behind the title
	    	// text.
	    	canvas.drawBitmap(bitmaps.menuTitleBitmap, layout.headerRect.centerX() - bitmaps.menuTitleBitmap.getWidth()/2, 0, bitmapPaint);
	    	titlePaint.setColor(titleColor);
	    	canvas.drawText(context.getResources().getString(R.string.app_title), x, y, titlePaint);
	    	titlePaint.setColor(titleShadowColor);
			// The second pass in the shadow colour is shifted up and left by shadowOffset and
			// drawn over the first.
			canvas.drawText(context.getResources().getString(R.string.app_title), x - shadowOffset, y - shadowOffset, titlePaint);
	    	x = layout.subHeaderRect.right;
	    	y = layout.subHeaderRect.bottom + layout.subHeaderRect.height()*0.5f;
			aboutPaint.setTextAlign(Paint.Align.RIGHT);
			aboutPaint.setColor(titleShadowColor);
	    	canvas.drawText(context.getResources().getString(R.string.set_about), x, y, aboutPaint);

	    	// The premium link is only shown without a valid licence; onTouchEvent checks the same
	    	// condition before opening the purchase screen.
	    	if(!AdManager.isLicenseValid(activity)) {
	    		aboutPaint.setTextAlign(Paint.Align.LEFT);
	    		x = layout.footerButtonRect.left;
		    	y = layout.footerButtonRect.centerY() - (aboutPaint.descent() + aboutPaint.ascent()) / 2f;
		    	canvas.drawText("[ " + context.getResources().getString(R.string.menu_premium) + " ]", x, y, aboutPaint);		    		
	    	}
    	}else
    	if(state == 2) {
    		if(buttons!=null)
    			for(int i=0;i<buttons.length;i++) {
    				RectF rc= buttons[i].bounds;
					int ton = 3;	    					
					// Continue is disabled without a saved game, and the pressed check runs only
					// while ton is still 3, so a disabled button never looks pressed.
					if(buttons[i].id == 10 && !hasSavedGame) ton = 1;
	    			if(ton==3 && buttonPressed == buttons[i].id && rc.contains(touchPoint.x, touchPoint.y)) ton = 4;
		    		drawButton(canvas, rc, buttons[i].id, buttons[i].type, ton);
    			}
			    	
	    	//header
	    	float x = layout.headerRect.centerX();
	    	float y = layout.headerRect.centerY() - (titlePaint.descent() + titlePaint.ascent()) / 2f;
	    	canvas.drawBitmap(bitmaps.menuTitleBitmap, layout.headerRect.centerX() - bitmaps.menuTitleBitmap.getWidth()/2, 0, bitmapPaint);
	    	titlePaint.setColor(titleColor);
	    	canvas.drawText(context.getResources().getString(R.string.menu_menupla1), x, y, titlePaint);
			titlePaint.setColor(titleShadowColor);
			canvas.drawText(context.getResources().getString(R.string.menu_menupla1), x - shadowOffset, y - shadowOffset, titlePaint);

	    	//back link text
	    	x = layout.footerRect.left;
	    	y = layout.footerRect.centerY() - (backLinkPaint.descent() + backLinkPaint.ascent()) / 2f;
	    	canvas.drawText(context.getResources().getString(R.string.menu_back), x, y, backLinkPaint);
    	}else
    	if(state == 3) {
    		 {
        		if(buttons!=null)
        			for(int i=0;i<buttons.length;i++) {
        				RectF rc= buttons[i].bounds;
    					int ton = 3;	    					
    	    			if(ton==3 && buttonPressed == buttons[i].id && rc.contains(touchPoint.x, touchPoint.y)) ton = 4;
    		    		drawButton(canvas, rc, buttons[i].id, buttons[i].type, ton);
        			}
    		    	
		    	//header
		    	float x = layout.headerRect.centerX();
		    	float y = layout.headerRect.centerY() - (titlePaint.descent() + titlePaint.ascent()) / 2f;
		    	canvas.drawBitmap(bitmaps.menuTitleBitmap, layout.headerRect.centerX() - bitmaps.menuTitleBitmap.getWidth()/2, 0, bitmapPaint);
		    	titlePaint.setColor(titleColor);
		    	canvas.drawText(context.getResources().getString(R.string.menu_menupla1), x, y, titlePaint);
				titlePaint.setColor(titleShadowColor);
				canvas.drawText(context.getResources().getString(R.string.menu_menupla1), x - shadowOffset, y - shadowOffset, titlePaint);

		    	//back link text
		    	x = layout.footerRect.left;
		    	y = layout.footerRect.centerY() - (backLinkPaint.descent() + backLinkPaint.ascent()) / 2f;
		    	canvas.drawText(context.getResources().getString(R.string.menu_back), x, y, backLinkPaint);
        	}
    	} else
    	if(state == 5) {
    		{
    			//header
		    	float x = layout.headerRect.centerX();
		    	float y = layout.headerRect.centerY() - (titlePaint.descent() + titlePaint.ascent()) / 2f;
		    	canvas.drawBitmap(bitmaps.menuTitleBitmap, layout.headerRect.centerX() - bitmaps.menuTitleBitmap.getWidth()/2, 0, bitmapPaint);
		    	titlePaint.setColor(titleColor);
		    	canvas.drawText(context.getResources().getString(R.string.stats_title), x, y, titlePaint);
		    	titlePaint.setColor(titleShadowColor);
				canvas.drawText(context.getResources().getString(R.string.stats_title), x - shadowOffset, y - shadowOffset, titlePaint);

				// Local statistics are drawn between the header and the back link; the button
				// panel is drawn last, over them.
				drawStats(canvas);
    			
	    		//back link text
	    		float  x2 = layout.footerRect.left;
	    		float  y2 = layout.footerRect.centerY() - (backLinkPaint.descent() + backLinkPaint.ascent()) / 2f;
	    		canvas.drawText(context.getResources().getString(R.string.menu_back), x2, y2, backLinkPaint);
        	}
    		
    		layout.buttonPanel.draw(canvas);
    		
    	} else
    	if(state == 4) {
        	if(buttons!=null)
        		for(int i=0;i<buttons.length;i++) {
        			RectF rc= buttons[i].bounds;
        			int ton = 3;	    					
        			// Two-player continue is disabled without a saved two-player game.
        			if(buttons[i].id == 20 && !hasSavedTwoPlayerGame) ton = 1;
        			if(ton==3 && buttonPressed == buttons[i].id && rc.contains(touchPoint.x, touchPoint.y)) ton = 4;
        			drawButton(canvas, rc, buttons[i].id, buttons[i].type, ton);
        		}
        	
    		//header
	    	float x = layout.headerRect.centerX();
	    	float y = layout.headerRect.centerY() - (titlePaint.descent() + titlePaint.ascent()) / 2f;
	    	canvas.drawBitmap(bitmaps.menuTitleBitmap, layout.headerRect.centerX() - bitmaps.menuTitleBitmap.getWidth()/2, 0, bitmapPaint);
	    	titlePaint.setColor(titleColor);
	    	canvas.drawText(context.getResources().getString(R.string.menu_menupla2), x, y, titlePaint);
			titlePaint.setColor(titleShadowColor);
			canvas.drawText(context.getResources().getString(R.string.menu_menupla2), x - shadowOffset, y - shadowOffset, titlePaint);

	    	//back link text
	    	x = layout.footerRect.left;
	    	y = layout.footerRect.centerY() - (backLinkPaint.descent() + backLinkPaint.ascent()) / 2f;
	    	canvas.drawText(context.getResources().getString(R.string.menu_back), x, y, backLinkPaint);
        	
    	}else
    	if(state == 6) {
    		{
        		// The status line shows the user name only with both a name override and a
        		// logged-in user; otherwise it shows the not-connected text.
        		if(settings.isNameOverridden()  && userInfo.isLoggedIn()) {
        			statusPaint.setColor(backLinkPaint.getColor());
    				canvas.drawText("\u2714 " + context.getResources().getString(R.string.online_connected) + " : " + userInfo.userName, 
    						layout.onlineRect.centerX(), layout.onlineRect.centerY(), statusPaint);   
    			}else{
        			statusPaint.setColor(titlePaint.getColor());
    				canvas.drawText(context.getResources().getString(R.string.online_notconnected), 
    						layout.onlineRect.centerX(), layout.onlineRect.centerY(), statusPaint);   	    				
    			}
        		if(buttons!=null)
        			for(int i=0;i<buttons.length;i++) {
        				RectF rc= buttons[i].bounds;
    					int ton = 3;	    					
    					// Buttons 32 to 34 are drawn disabled when no name override is set;
    					// handleButton separately checks the session id before acting.
    					if(buttons[i].id >= 32 && buttons[i].id <= 34) {
    						if(!settings.isNameOverridden())ton = 1;
    					}
    	    			if(ton==3 && buttonPressed == buttons[i].id && rc.contains(touchPoint.x, touchPoint.y)) ton = 4;
    		    		drawButton(canvas, rc, buttons[i].id, buttons[i].type, ton);
        			}
        		
		    	//header
		    	float x = layout.headerRect.centerX();
		    	float y = layout.headerRect.centerY() - (titlePaint.descent() + titlePaint.ascent()) / 2f;
		    	canvas.drawBitmap(bitmaps.menuTitleBitmap, layout.headerRect.centerX() - bitmaps.menuTitleBitmap.getWidth()/2, 0, bitmapPaint);
		    	titlePaint.setColor(titleColor);
		    	canvas.drawText(context.getResources().getString(R.string.menu_menuonline), x, y, titlePaint);
				titlePaint.setColor(titleShadowColor);
				canvas.drawText(context.getResources().getString(R.string.menu_menuonline), x - shadowOffset, y - shadowOffset, titlePaint);

		    	//back link text
		    	x = layout.footerRect.left;
		    	y = layout.footerRect.centerY() - (backLinkPaint.descent() + backLinkPaint.ascent()) / 2f;
		    	canvas.drawText(context.getResources().getString(R.string.menu_back), x, y, backLinkPaint);
        	}
    		
    	}else if(state == 7) {
    		if(buttons!=null)
    			for(int i=0;i<buttons.length;i++) {
    				RectF rc= buttons[i].bounds;
					int ton = 3;	    					
	    			// The disabled checks come after the pressed check, so they win and a disabled
	    			// paging button never looks pressed.
	    			if(buttonPressed == buttons[i].id && rc.contains(touchPoint.x, touchPoint.y)) ton = 4;
	    			// onlineStats exists here because setScreen(7) runs showStatsList, which
	    			// creates it, before this screen is drawn.
	    			if(buttons[i].id == 45 && onlineStats.position==0) ton = 1;
	    			if(buttons[i].id == 46 && !onlineStats.filter.hasOffset()) ton = 1;
	    			if(buttons[i].id == 47 && !onlineStats.filter.hasMore(onlineStats)) ton = 1;
		    		drawButton(canvas, rc, buttons[i].id, buttons[i].type, ton);
	    		}
    		
    		// The ranking rows and footer note come from drawOnlineStats, which returns without
    		// drawing when no entries are loaded.
    		drawOnlineStats(canvas);
    			
	    		//back link text
	    		float  x2 = layout.footerRect.left;
	    		float  y2 = layout.footerRect.centerY() - (backLinkPaint.descent() + backLinkPaint.ascent()) / 2f;
	    		canvas.drawText(context.getResources().getString(R.string.menu_back), x2, y2, backLinkPaint);
        	
    	}
    }

    // ton: 0 hidden, 1 disabled, 3 normal, 4 pressed
    private void drawButton(Canvas canvas, RectF rc, int buttonId, int type, int ton) {
    	// Styles one button from its id, layout type and ton; the text paints are shared, so their
    	// size, alignment, colour and underline are set on every call.
    	if(ton == 0) return;
		Paint p = buttonTextPaint;
		// Ids 40 to 47 are the ranking screen buttons and use the smaller paint.
		if(buttonId >= 40 && buttonId <= 47)
			p = smallButtonTextPaint;

	    //draw button
        float gap = layout.gap;
		// Normal colours are replaced by the disabled or pressed pair according to ton.
		int buttonStrokeColorBri = buttonStrokeColor;
		int buttonFillColorBri = buttonFillColor;
		if(ton == 1) {buttonStrokeColorBri = disabledStrokeColor; buttonFillColorBri = disabledFillColor;}
		else if(ton == 4) {buttonStrokeColorBri = pressedStrokeColor; buttonFillColorBri = pressedFillColor;}
	    borderPaint.setColor(buttonStrokeColorBri);
	    fillPaint.setColor(buttonFillColorBri);
	    // Type 4 is a bare underlined text link with no box; for the others a normal button gets a
	    // shadow box shifted by half a gap, and a pressed button is drawn at that shifted spot so
	    // it appears pushed into its shadow.
	    if(type != 4) {
	    	if(ton==1) {
	    		canvas.drawRoundRect(rc, gap, gap,  fillPaint);
	    		canvas.drawRoundRect(rc, gap, gap, borderPaint);
	    	}else if(ton==3) {
			    RectF rc2 = new RectF(rc);
			    rc2.offset(gap/2, gap/2);
	    		canvas.drawRoundRect(rc2, gap, gap,  shadowPaint);
	    		canvas.drawRoundRect(rc, gap, gap,  fillPaint);
	    		canvas.drawRoundRect(rc, gap, gap, borderPaint);
	    	}else if(ton==4) {
			    RectF rc2 = new RectF(rc);
			    rc2.offset(gap/2, gap/2);
	    		canvas.drawRoundRect(rc2, gap, gap,  fillPaint);
	    		canvas.drawRoundRect(rc2, gap, gap, borderPaint);
	    	}
	    }
	   
		// The size is set before y is measured, because the vertical centring below depends on the
		// paint's ascent and descent.
		if(buttonId >= 40 && buttonId <= 47) p.setTextSize(layout.fontSize * (buttonId == 45 ? 0.7f : 1.0f));

		float x = rc.centerX();
		float y = rc.centerY() - (p.descent() + p.ascent()) / 2f;
		// Pressed text moves by the same half gap as the pressed box.
		if(ton==4) {x = x + gap/2f; y = y + gap/2f;}
		
		if(type == 0) {
			// Type 0 text is centred at 1.32 times the font size; theme 6 in night mode makes the
			// main button paint twice the font size.
			p.setTextSize(layout.fontSize * 1.2f * 1.1f);
			p.setTextAlign(Paint.Align.CENTER);
			if(settings.theme == 6 && StatusBarHelper.nightMode) buttonTextPaint.setTextSize(2.0f * layout.fontSize); //bigger
		}else if(type == 1) {
			p.setTextSize(layout.fontSize * 1.2f * 1.1f);
			p.setTextAlign(Paint.Align.LEFT);
			if(settings.theme == 6 && StatusBarHelper.nightMode) buttonTextPaint.setTextSize(2.0f * layout.fontSize); //bigger
			// Type 1 text starts one rect height from the left edge, leaving a square space for an
			// icon.
			x = rc.left + rc.height();
			if(ton==4) x = x + gap/4.0f;
		}else if(type == 4){
			p.setUnderlineText(true);
			p.setTextAlign(Paint.Align.CENTER);
		}else if(type == 5){
			p.setTextSize(layout.fontSize * 0.75f * 1.2f);
			p.setTextAlign(Paint.Align.CENTER);
			// Since ascent is negative, adding descent + ascent lifts the baseline above the
			// bottom edge by about the text height.
			y = rc.bottom + (p.descent() + p.ascent()); //change baseline to bottom
		}else {
			// Any other type is left-aligned two gaps in from the left edge at 1.02 times the font
			// size.
			p.setTextSize(layout.fontSize * 0.85f * 1.2f);
			if(settings.theme == 6 && StatusBarHelper.nightMode) p.setTextSize(1.2f * layout.fontSize); //bigger
			p.setTextAlign(Paint.Align.LEFT);
			x = rc.left + gap*2;
		}
		// Repeated because the type branches above may have changed the size of the small paint.
		if(buttonId >= 40 && buttonId <= 47)
			p.setTextSize(layout.fontSize * (buttonId == 45 ? 0.7f : 1.0f));
		
		String label = layout.getLabel(buttonId);	
			
		if(type == 5) {
			// The icon is centred horizontally with its top a quarter of the spare height down,
			// keeping it above the label drawn at the bottom.
			Bitmap bitmap = layout.loadIcon(this, buttonId);
			if(bitmap!=null) {
				float left = rc.left + (rc.width()-bitmap.getWidth())/2f;
				float top = rc.top + (rc.height()-bitmap.getHeight())/4f;
				if(ton == 4) {left+= gap/4f; top+= gap/4f;}
				canvas.drawBitmap(bitmap, left, top, iconPaint);
			}
			
			p.setColor(textColor);
			canvas.drawText(label, x, y, p);
			p.setColor(textShadowColor);
			// The second pass in the shadow colour is offset one pixel up and left.
			canvas.drawText(label, x -1, y-1, p);
		}else {
			if(ton==1) {
				p.setColor(disabledTextColor);
				canvas.drawText(label, x, y, p);
			}else {
				p.setColor(textColor);
				canvas.drawText(label, x, y, p);
				p.setColor(textShadowColor);
				canvas.drawText(label, x -1, y-1, p);
			}
		}

		
		// The underline is cleared again because the paint is shared with other buttons.
		if(type == 4) p.setUnderlineText(false);
    }

    /**
     * These accessors share the object's monitor with setScreen and getButtonsForScreen;
     * getTouchPoint hands back the shared PointF itself.
     */
    private synchronized int getPressedButton() {
    	return pressedButton;
    }

    private synchronized void setPressedButton( int id) {
    	pressedButton = id;
    }

    private synchronized PointF getTouchPoint() {
    	return touchPoint;
    }
    
    private synchronized void setTouchPoint(float x, float y) {
    	touchPoint.x = x;
    	touchPoint.y = y;
    }
	
    /**
     * Under lock a non-null page resets the scroll, is copied into onlineStats, its filter is
     * copied back into statsFilter and the labels of buttons 40, 41, 44 and 45 are refreshed; a
     * non-zero error code shows a toast whether or not a page came back.
     */
    private void onStatsLoaded(InternetClient.RankingPage stats, int errorCode) {
    	if(stats!=null) {
    		synchronized (lock) {
    			scrollOffset = 0;
    			onlineStats.copyFrom(stats);
    			statsFilter.copyFrom(onlineStats.filter);
    			layout.setStatsText(40, onlineStats.filter);
    			layout.setStatsText(41, onlineStats.filter);
    			layout.setStatsText(44, onlineStats.filter);
    			layout.setStatsText(45, onlineStats.filter);
    		}
    	}

		if(errorCode != 0){
			AppUtils.showLongToast(activity, ErrorMessages.getMessage(context, errorCode));			
		}
    }
    
    /**
     * Builds the page and a default filter on first use (ranking 2, period type 2, date from
     * AppUtils.getTodayDate divided by 100, offset 0) and labels the buttons from it, then starts
     * a StatsLoader behind a progress dialog.
     */
    private void showStatsList(boolean changed) {
    	synchronized (lock) {
    		if(onlineStats==null) {
    			onlineStats=new InternetClient.RankingPage();
        	}
    		if(statsFilter == null) {
    			statsFilter = new InternetClient.RankingFilter();
    			statsFilter.reset();
    			
    			int date = AppUtils.getTodayDate(); 
    			statsFilter.ranking=2; //DEFAULT STATS
    			statsFilter.periodType=2;
    			statsFilter.date = date/100;
    			statsFilter.offset = 0;
    			//to load the right labels in button
    			layout.setStatsText(40, statsFilter);
    			layout.setStatsText(41, statsFilter);
    			layout.setStatsText(44, statsFilter);
    			layout.setStatsText(45, statsFilter);
    		}
    	}

    	if(changed) {
    		// changed=true restarts a new query at its first page; paging actions pass false to
    		// keep the offset they set.
    		statsFilter.offset = 0;
    	}
		new StatsLoader(userInfo.sessionId, statsFilter).showProgress(activity, context.getResources().getString(R.string.dialog_statslist_title), 
				context.getResources().getString(R.string.dialog_statslist_message), R.drawable.iconinetserver);
    }
    
	private void showLevelDialog() {
		CharSequence[] items = context.getResources().getTextArray(R.array.set_ialevel_names);
		// The list is zero-based while aiLevel starts at 1, so level 1 preselects item 0 and the
		// choice handler adds 1 back.
		showChoiceDialog(context.getResources().getString(R.string.menu_level_select), items, settings.aiLevel - 1, 50);		
	}
	
	private void showCountryDialog() {
		List<CountryLoader.Country> aCountry = getCountries();
		// Two fixed entries, "all" and the user's own country, come before the loaded countries,
		// so country i appears at index i + 2.
		String[] sCountry = new String[aCountry.size()+2];
		int sel = 0;
		int found = -1;
		sCountry[0] = new String(" ★ " + context.getResources().getString(R.string.menu_onlstats_country_all) + " ★");
		sCountry[1] = new String(" ★ " + CountryLoader.findCountryName(aCountry, userInfo.userCountry) + " (" + userInfo.userCountry + ") ★");
		for(int i=0;i<aCountry.size();i++) {
			String code = aCountry.get(i).code;
			if(code.equalsIgnoreCase(statsFilter.country)) found = i;
			sCountry[i+2] = new String(aCountry.get(i).name + " (" + code + ")"); 
		}
		// Preselection: an empty filter selects "all", the user's own country selects 1, a country
		// found at index 3 of the list selects 5, and an unknown code falls back to 0.
		if(!TextUtils.isEmpty(statsFilter.country)) {
			if(userInfo.userCountry.equalsIgnoreCase(statsFilter.country)) sel = 1;
			else if(found>=0) sel = found + 2;
		}
		showChoiceDialog(context.getResources().getString(R.string.dialog_statsselect_country), sCountry, sel, 44);		
	}

	private void showPeriodDialog() {
		CharSequence[] items = context.getResources().getTextArray(R.array.onlstats_period_names);
		// Preselects the entry whose code matches the current period type, or the first entry when
		// none matches.
		int sel = AppUtils.indexOfValue(context, onlineStats.filter.periodType, R.array.onlstats_period_codes);
		if(sel<0) sel = 0;
		showChoiceDialog(context.getResources().getString(R.string.dialog_statsselect_period), items, sel, 41);		
	}
	
	private void showWhatDialog() {
		CharSequence[] items = context.getResources().getTextArray(R.array.onlstats_what_names);
		int sel = AppUtils.indexOfValue(context, onlineStats.filter.ranking, R.array.onlstats_what_codes);
		if(sel<0) sel = 0;
		showChoiceDialog(context.getResources().getString(R.string.dialog_statsselect_what), items, sel, 40);		
	}
	
    private void showPointsDialog() {
    	CharSequence[] items = context.getResources().getTextArray(R.array.set_points_names);
		int sel = AppUtils.indexOfValue(context, settings.totalPoints, R.array.set_points_codes);
    	if(sel<0) sel = 0;
		showChoiceDialog(context.getResources().getString(R.string.menu_points_select), items, sel, 54);
	}

    private void showRoundsDialog() {
    	CharSequence[] items = context.getResources().getTextArray(R.array.set_rounds_names);
		int sel = AppUtils.indexOfValue(context, settings.totalRounds, R.array.set_rounds_codes);
    	if(sel<0) sel = 0;
    	showChoiceDialog(context.getResources().getString(R.string.menu_rounds_select), items, sel, 53);
	}

	/**
	 * action is the id of the button that opened the dialog and decides which setting the tapped
	 * item changes; the dialog closes on the first tap, and a null list shows nothing.
	 */
	private void showChoiceDialog(String title, CharSequence[] items, int sel, final int action) {
		if(items==null) return;
	
		ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.My_Theme_HoloDialog);
	    
			AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
			builder.setTitle(title);
			
			builder.setSingleChoiceItems(items, sel, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	switch(action) {
			    	case 50:
			    		settings.setAiLevel(context, item + 1);
			    		break; 
					case 54:
				    	// Points and rounds store the code at the tapped index, not the index
				    	// itself.
				    	settings.setTotalPoints(context, AppUtils.getValueFromArray(context, item, R.array.set_points_codes));
						break;
					case 53:
				    	settings.setTotalRounds(context, AppUtils.getValueFromArray(context, item, R.array.set_rounds_codes));
						break;
					case 40:
						// Ranking and period changes relabel their button and reload from offset
						// 0.
						statsFilter.ranking = AppUtils.getValueFromArray(context, item, R.array.onlstats_what_codes);
						layout.setStatsText(action, statsFilter);
						showStatsList(true);
						break;
					case 41:
						statsFilter.setPeriodType(AppUtils.getValueFromArray(context, item, R.array.onlstats_period_codes));
						layout.setStatsText(action, statsFilter);
						showStatsList(true);
						break;
					case 44:
						List<CountryLoader.Country> aCountry = getCountries();
			    		// Item 0 clears the country (all), item 1 takes the user's country, and
			    		// any other item indexes the cached list after removing the two fixed
			    		// entries; an out-of-range index leaves the filter as it was but still
			    		// reloads.
			    		if(item==0)
			    			statsFilter.country = "";
			    		else if(item==1)
			    			statsFilter.country = userInfo.userCountry;
			    		else {
			    			item -= 2;
			    			if(item<aCountry.size())
			    				statsFilter.country = aCountry.get(item).code;
			    		}
			    		showStatsList(true);
			    		break;
			    	}
			        dialog.dismiss();
			    }
			});
		
			builder.show();
	}    	
    /**
     * Lays out local statistics as rows whose x positions are fractions of the board width; each
     * row step depends on the paint size left by the previous drawStatText call.
     */
    private void drawStats(Canvas canvas) {
    	if (playerStats == null) loadPersonalStats();

        // Extra top padding: a board under 500 high gets 2, so the first row sits 4 below the
        // header; larger boards get 10.
        float dpi = (layout.boardHeight<500)? 2f: 5f;
		float x = 0.1f;
		float y = layout.headerRect.bottom + dpi * 2;
		drawStatText(canvas, x, y, context.getResources().getString(R.string.stats_totpoints) + " :", Paint.Align.LEFT, 3);
		drawStatText(canvas, 0.75f, y, "" + playerStats.score(), Paint.Align.RIGHT, 3);
		
		y+= scaledLineHeight(1.2f);
		drawStatText(canvas, x, y, context.getResources().getString(R.string.stats_played) + " :", Paint.Align.LEFT, 0);
		drawStatText(canvas, 0.75f, y, "" + playerStats.started, Paint.Align.RIGHT, 1);
		
		y+= scaledLineHeight(1.0f);
		drawStatText(canvas, x, y, context.getResources().getString(R.string.stats_finished) + " :", Paint.Align.LEFT, 0);
		drawStatText(canvas, 0.75f, y, "" + playerStats.finished, Paint.Align.RIGHT, 1);
		
		y+= scaledLineHeight(1.0f);
		drawStatText(canvas, 0.15f, y, context.getResources().getString(R.string.stats_victory) + " :", Paint.Align.LEFT, 0);
		drawStatText(canvas, 0.75f, y, "" + playerStats.won, Paint.Align.RIGHT, 1);
		// percent(1), percent(2) and percent(3) give the won, tied and lost shares shown beside
		// each count.
		drawStatText(canvas, 0.85f, y, "(" + playerStats.percent(1) + "%)", Paint.Align.CENTER, 2);
		
		y+= scaledLineHeight(1.1f);
		drawStatText(canvas, 0.15f, y, context.getResources().getString(R.string.stats_tie) + " :", Paint.Align.LEFT, 0);
		drawStatText(canvas, 0.75f, y, "" + playerStats.tied, Paint.Align.RIGHT, 1);
		drawStatText(canvas, 0.85f, y, "(" + playerStats.percent(2) + "%)", Paint.Align.CENTER, 2);
	
		y+= scaledLineHeight(1.1f);
		drawStatText(canvas, 0.15f, y, context.getResources().getString(R.string.stats_lost) + " :", Paint.Align.LEFT, 0);
		drawStatText(canvas, 0.75f, y, "" + playerStats.lost, Paint.Align.RIGHT, 1);
		drawStatText(canvas, 0.85f, y, "(" + playerStats.percent(3) + "%)", Paint.Align.CENTER, 2);
		
		y+= scaledLineHeight(2.0f) + dpi * 2;
		drawStatText(canvas, x, y, context.getResources().getString(R.string.stats_best), Paint.Align.LEFT, 0);
		y+= scaledLineHeight(0.8f);
		String s = new String();

		//RECENT GAMES
        for( int i = 0; i< 8; i++) {
           GameStats.GameRecord g = playerStats.recentGames.get(i);
            s = "";
            if(g.result == 1) s = context.getResources().getString(R.string.stats_result1);
            if(g.result == 2) s = context.getResources().getString(R.string.stats_result2);
            if(g.result == 3) s = context.getResources().getString(R.string.stats_result3);
            drawStatText(canvas, 0.08f, y, "#" + (i+1), Paint.Align.CENTER, 2);
            // A missing or empty name shows as "-".
            drawStatText(canvas, 0.15f, y, ((g.name!=null) && g.name.length()>0) ? g.name: "-", Paint.Align.LEFT, 4);
			drawStatText(canvas, 0.7f, y, "" + g.points, Paint.Align.RIGHT, 2);
			drawStatText(canvas, 0.85f, y, s, Paint.Align.CENTER, 2);
			y+= scaledLineHeight(1.0f);
		}
    }

	private void loadPersonalStats() {
		playerStats = new GameStats();
		playerStats.reload(context);
	}

    /**
     * Line height is measured from statsPaint at its current text size, so a row following a size
     * 1.2 row steps 1.2 times as far.
     */
    private float scaledLineHeight(float Factor){
    	Paint p = statsPaint;
    	return (p.descent() - p.ascent()) * Factor;    	
    }
    
    private void drawStatText(Canvas canvas, float x, float y, String text, Paint.Align align, int type) {
    	// x arrives as a fraction of board width; 0.75 on a 400-wide board gives 300.
    	x = x * layout.boardWidth;
    	Paint p = statsPaint;
    	if(align == Paint.Align.LEFT) p.setTextAlign(Paint.Align.LEFT);
    	if(align == Paint.Align.CENTER) p.setTextAlign(Paint.Align.CENTER);
    	if(align == Paint.Align.RIGHT) p.setTextAlign(Paint.Align.RIGHT);
    	int color = statTextColor, color2 = statShadowColor;
    	float size = 1f;
    	// Type 0 keeps the default shadow colour at size 1; types 2 and 4 shrink to 0.8 and type 3
    	// grows to 1.2.
    	switch(type) {
    	case 1: color2 = statHighlightColor; break;
    	case 2: color2 = statColorTwo; size = 0.8f; break;
    	case 3: color2 = statColorThree; size = 1.2f; break;
    	case 4: color2 = statColorFour; size = 0.8f; break;
    	}
    	p.setTextSize(size * layout.fontSize);
		p.setColor(color);
		canvas.drawText(text, x, y, p);
		p.setColor(color2);
		canvas.drawText(text, x-1, y-1, p);
	}	
    
    /**
     * Same two-pass drawing on onlineStatsPaint, but the size comes from the caller and type 5
     * adds its own colour.
     */
    private void drawStatTextSized(Canvas canvas, float x, float y, String text, Paint.Align align, int type, float size) {
    	x = x * layout.boardWidth;
    	Paint p = onlineStatsPaint;
    	if(align == Paint.Align.LEFT) p.setTextAlign(Paint.Align.LEFT);
    	if(align == Paint.Align.CENTER) p.setTextAlign(Paint.Align.CENTER);
    	if(align == Paint.Align.RIGHT) p.setTextAlign(Paint.Align.RIGHT);
    	int color = statTextColor, color2 = statShadowColor;
    	switch(type) {
    	case 1: color2 = statHighlightColor; break;
    	case 2: color2 = statColorTwo; break;
    	case 3: color2 = statColorThree; break;
    	case 4: color2 = statColorFour; break;
    	case 5: color2 = statColorFive; break;
    	}
    	p.setTextSize(size * layout.fontSize);
		p.setColor(color);
		canvas.drawText(text, x, y, p);
		p.setColor(color2);
		canvas.drawText(text, x-1, y-1, p);
	}	
    
    /**
     * Public so the activity can refresh the flags, for example after a game has saved or cleared
     * its state.
     */
    public void loadSavedGameFlags() {
		//check if we have any saved game
		SharedPreferences stats = context.getSharedPreferences("gamestats", Context.MODE_PRIVATE);
		hasSavedGame = stats.getBoolean("G_continue", false);
		hasSavedTwoPlayerGame = stats.getBoolean("G_continue2pl", false);
    }

    /**
     * Only loads data; layout sizes, bitmaps and paints come later from onSizeChanged.
     */
    public void initialize(MenuActivity a, Context c) {
    	activity = a;
    	context = c;
    	layout = new BoardLayout(this);
    	bitmaps = new MenuBitmaps();
    	settings = new GameSettings();
    	settings.loadAll(c);    	
    	userInfo = new InternetClient.UserInfo();

		loadSavedGameFlags();
    }

    public List<CountryLoader.Country> getCountries() {
    	// The country list is read from the raw resource once and then served from the cache.
    	if(countryCache == null) countryCache = new CountryLoader().loadCountries(context, R.raw.countries);
    	return countryCache;
    }
    
    /**
     * Picks the hit areas for the current state; screen 5 and any unknown state give null, which
     * findButtonAt receives as well.
     */
    public synchronized BoardLayout.HitArea[] getButtonsForScreen() {
    	switch(state) {
    	case 1: return layout.mainButtons;
    	case 2: return layout.continueButtons;
    	case 3: return layout.onePlayerButtons;
    	case 4: return layout.twoPlayerButtons;
    	case 6: return layout.onlineButtons;
    	case 7: return layout.statsButtons;
    	}
    	return null;
    }
    
	public void createPaints() {
    	// The theme is read from a freshly loaded GameSettings, and palette indices 1 to 13 and 20
    	// to 26 fill the button and statistics colours; it must run after layout.layout since
    	// paints use its line width and font size.
    	AppGlobal appGlobal = ((AppGlobal)activity.getApplicationContext());
    	GameSettings sets = new GameSettings();
    	sets.loadAll(context);

    	shadowColor = StatusBarHelper.getPaletteColor(sets.theme, 1);
    	buttonStrokeColor = StatusBarHelper.getPaletteColor(sets.theme, 2);
    	buttonFillColor = StatusBarHelper.getPaletteColor(sets.theme, 3);
    	disabledStrokeColor = StatusBarHelper.getPaletteColor(sets.theme, 4);
    	disabledFillColor = StatusBarHelper.getPaletteColor(sets.theme, 5);
    	pressedStrokeColor = StatusBarHelper.getPaletteColor(sets.theme, 6);
    	pressedFillColor = StatusBarHelper.getPaletteColor(sets.theme, 7);
    	textColor = StatusBarHelper.getPaletteColor(sets.theme, 8);
    	textShadowColor = StatusBarHelper.getPaletteColor(sets.theme, 9);
    	disabledTextColor = StatusBarHelper.getPaletteColor(sets.theme, 10);
    	accentColor = StatusBarHelper.getPaletteColor(sets.theme, 11);
    	titleColor = StatusBarHelper.getPaletteColor(sets.theme, 12);
    	titleShadowColor = StatusBarHelper.getPaletteColor(sets.theme, 13);
    	
    	statTextColor = StatusBarHelper.getPaletteColor(sets.theme, 20);
    	statShadowColor = StatusBarHelper.getPaletteColor(sets.theme, 21);
    	statHighlightColor = StatusBarHelper.getPaletteColor(sets.theme, 22);
    	statColorTwo = StatusBarHelper.getPaletteColor(sets.theme, 23);
    	statColorThree = StatusBarHelper.getPaletteColor(sets.theme, 24);
    	statColorFour = StatusBarHelper.getPaletteColor(sets.theme, 25);
    	statColorFive = StatusBarHelper.getPaletteColor(sets.theme, 26);

    	//PAINTS
        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        bitmapPaint.setDither(true);
        // An alpha of 160 out of 255 draws menu bitmaps partly see-through.
        bitmapPaint.setAlpha(160);
        
        overlayPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        overlayPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        
        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setDither(true);
        
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setDither(true);
        
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setDither(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(layout.lineWidth);
        
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setDither(true);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setColor(shadowColor);
        shadowPaint.setStrokeWidth(layout.lineWidth);
       
    	Typeface thin = appGlobal.getFont(context, 3);
    	Typeface italic = appGlobal.getFont(context, 4);

		buttonTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		buttonTextPaint.setDither(true);
        buttonTextPaint.setTextSize(layout.fontSize*1.2f);
        buttonTextPaint.setTextAlign(Paint.Align.CENTER);
        buttonTextPaint.setTypeface(thin);
        
		smallButtonTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		smallButtonTextPaint.setDither(true);
		smallButtonTextPaint.setTextSize(layout.fontSize*1.2f);
		smallButtonTextPaint.setTextAlign(Paint.Align.CENTER);
		
		moreLinkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		moreLinkPaint.setDither(true);
		moreLinkPaint.setColor(accentColor);
		moreLinkPaint.setTextSize(layout.fontSize*0.7f);
		moreLinkPaint.setTextAlign(Paint.Align.CENTER);
		moreLinkPaint.setTypeface(italic);
		moreLinkPaint.setUnderlineText(true);

		backLinkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backLinkPaint.setDither(true);
		backLinkPaint.setColor(accentColor);
		backLinkPaint.setTextSize(layout.fontSize*1.f);
		backLinkPaint.setTextAlign(Paint.Align.LEFT);
		backLinkPaint.setTypeface(italic);
		backLinkPaint.setUnderlineText(true);

		statusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		statusPaint.setDither(true);
		statusPaint.setColor(accentColor);
		statusPaint.setTextSize(layout.fontSize*1.f);
		statusPaint.setTextAlign(Paint.Align.CENTER);
		statusPaint.setTypeface(italic);
		
		titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		titlePaint.setDither(true);
		titlePaint.setTextSize(layout.fontSize*2.f);
		titlePaint.setTextAlign(Paint.Align.CENTER);
		titlePaint.setTypeface(italic);
		
		aboutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		aboutPaint.setDither(true);
		aboutPaint.setTextSize(layout.fontSize*0.7f);
		aboutPaint.setTextAlign(Paint.Align.RIGHT);
		aboutPaint.setTypeface(italic);
		aboutPaint.setColor(titleShadowColor);	// as every later frame, so the first one matches
	
		statsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		statsPaint.setDither(true);
		statsPaint.setTextSize(layout.fontSize*1.f);
		statsPaint.setTextAlign(Paint.Align.LEFT);
		statsPaint.setTypeface(italic);
		
		onlineStatsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		onlineStatsPaint.setDither(true);
		onlineStatsPaint.setTextSize(layout.fontSize*1.f);
		// Forces drawOnlineStats to remeasure line height and descent with the new font size.
		lineHeight = 0;
		
		rowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		rowPaint.setDither(true);
		rowPaint.setColor(0x50808080);
	}	  

	/**
	 * The request code is the button id that started the activity; codes 33 and 10, 57 and 26 are
	 * handled before the result check, so they apply even when the user cancelled.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 33) {
			userInfo.myGameId = 0;
		}
		if(requestCode == 10 || requestCode == 57 || requestCode == 26) {
			setScreen(1);
		}
		if (resultCode != Activity.RESULT_OK) return;
		
		if(requestCode == 51){
			// Name and avatar from the profile editor are stored through settings.
			String sName= data.getExtras().getString("name");
			String sAvatar= data.getExtras().getString("avatar");
		    settings.setName(context, sName);
		    settings.setAvatar(context, sAvatar);
		}
		else if(requestCode == 30){
			// A missing parcel becomes an empty user; the name override follows whether the
			// returned user is logged in.
			userInfo = data.getExtras().getParcelable("UserInfo");
			if(userInfo==null) {
				userInfo = new InternetClient.UserInfo();
			}
			 
			if(userInfo.isLoggedIn()) {
				settings.overrideName(userInfo.userName);
			}else {
				settings.clearNameOverride();
			}
		}
		else if(requestCode == 31){
			boolean bChangePass = data.getExtras().getBoolean("CHANGEPASS", false);
			boolean bAdminBlocks = data.getExtras().getBoolean("ADMINBLOCKS", false);
			// The password editor is started with code 31 so its result comes back through this
			// same branch; the blocks screen is started without a result.
			if(bChangePass){
				Intent intent = new Intent(context, UserPassEditActivity.class);
				intent.putExtra("UserInfo",  userInfo);
				activity.startActivityForResult(intent, 31);
			}else 	if(bAdminBlocks){
				Intent intent = new Intent(context, BlocksActivity.class);
				intent.putExtra("UserInfo",  userInfo);
				activity.startActivity(intent);
			}else{
				InternetClient.UserInfo newuserInfo = data.getExtras().getParcelable("UserInfo");
				if(newuserInfo!=null) {
					// An existing session keeps its object and takes only the non-empty fields;
					// with no session a logged-in user from registration is adopted whole and its
					// name becomes the override.
					if(userInfo.isLoggedIn()) {
						if(!TextUtils.isEmpty(newuserInfo.password)) userInfo.password = newuserInfo.password; 
						if(!TextUtils.isEmpty(newuserInfo.userName)) userInfo.userName = newuserInfo.userName; 
						if(!TextUtils.isEmpty(newuserInfo.email)) userInfo.email = newuserInfo.email; 
						if(!TextUtils.isEmpty(newuserInfo.userCountry)) userInfo.userCountry = newuserInfo.userCountry; 
						if(!TextUtils.isEmpty(newuserInfo.avatar)) userInfo.avatar = newuserInfo.avatar; 
					}else if(newuserInfo.isLoggedIn()){
						userInfo = newuserInfo;
						settings.overrideName(newuserInfo.userName);
					}
				}		
			}
		}
		else if(requestCode == 33 ){
			// When the games screen reports a ready game, its id, version, seat, opponent, time
			// limit and chat flag are copied into userInfo and the online game is started with
			// that data.
			boolean ready = data.getExtras().getBoolean("ready", false);
			if(ready) {
				String savedgame = data.getExtras().getString("gamedata"); 
				userInfo.myGameId = data.getExtras().getInt("gameid");
				userInfo.gameClientVersion = data.getExtras().getInt("gamecliver");
				userInfo.player = data.getExtras().getInt("player"); //player in my game
				userInfo.opponentName = data.getExtras().getString("nameopp");
				userInfo.opponentAvatar = data.getExtras().getString("avataropp");
				userInfo.timeLimit = data.getExtras().getInt("timelimit");
				userInfo.useChat = data.getExtras().getBoolean("usechat", true);

				//let user disable chat anytime
				SharedPreferences sp = context.getSharedPreferences("gamesets", Context.MODE_PRIVATE);
				// A false "games_playchat" preference turns chat off even when the game allows it.
				if(!sp.getBoolean("games_playchat", true)) userInfo.useChat = false; 
				Intent intent = new Intent(context, GameActivity.class);
				intent.putExtra("twoplayers", true);
				intent.putExtra("online", true);
				intent.putExtra("userinfo", userInfo);
				intent.putExtra("savedgame", savedgame);
				activity.startActivity(intent);
			}
		}
	}

	public void draw(Canvas canvas) {
		drawScreen(canvas);
	}
	
	/**
	 * Returns true only on the main menu so the caller can leave; ranking goes back to the online
	 * screen, the new-game screen to continue or main depending on the saved game, and any other
	 * screen to main.
	 */
	public boolean onBackPressed() {
		if(state == 7) {
			setScreen(6);
			return false;
		}else if(state == 3) {
			setScreen(hasSavedGame? 2 : 1);
			return false;
		}else if(state != 1) {
			setScreen(1);
			return false;
		}else{
			return true;
		}		
	}
	
	
	/**
	 * Logs off without a progress dialog and clears local login data without waiting for the
	 * server.
	 */
	public void logOff() {
		if(userInfo.isLoggedIn()) {
			new LogoffTask(userInfo.sessionId).runSilently();
	 		settings.clearNameOverride();
			userInfo.reset();
		}		
	}
	
	public void onDestroy() {
	}

	/**
	 * Order matters: the layout needs the updated global sizes, bitmaps are loaded from the new
	 * layout, and paints use its font size and line width.
	 */
	public void onSizeChanged(int w, int h) {
    	((AppGlobal)activity.getApplicationContext()).updateLayoutSizes(activity, w, h);
		shadowOffset = (float)w / 180f; 
		if (shadowOffset <= 2f) shadowOffset = 2f;
		layout.layout(w, h);
		bitmaps.load(layout);
		createPaints();
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		// On the statistics screen the button panel gets the first chance at the event.
		if (state == 5) {
			if(layout.buttonPanel.handleTouch(event, messageHandler, 1)) return true;
		}

		if(state == 7) {
			// A DOWN inside the list area is taken as the start of a scroll and never presses a
			// button.
			if (event.getAction() == MotionEvent.ACTION_DOWN && layout.statsRect.contains(event.getX(), event.getY())){
				dragStartY = event.getY();
				dragging = true;
				return true;
			}
	
			if (event.getAction() == MotionEvent.ACTION_MOVE && dragging){
				// Moving the finger up scrolls down: from y 500 to 470 adds 30 to the offset,
				// which drawOnlineStats clamps.
				float diff = dragStartY - event.getY();  
				scrollOffset += diff * 1f;
				dragStartY = event.getY();
				return true;
			}

			if (event.getAction() == MotionEvent.ACTION_UP){
				dragging = false;
			}
		}
		
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
    	    float x = event.getX(), y = event.getY();
    	    int buttonid = layout.findButtonAt(getButtonsForScreen(), x, y);
    	    // A press registers only if no other button is held, which keeps a second finger from
    	    // taking over.
    	    if(getPressedButton() == 0 && buttonid>0) { //only one finger
    	    	setPressedButton(buttonid);
    	    	setTouchPoint(x, y);
    	    	return true;
    	    }
    	    // Touches outside every button can open help, the purchase screen, the back link or
    	    // the promotion banner's external page.
    	    if(buttonid==0) {
    	    	if(state == 1 && layout.subHeaderRect.contains(x, y)) {
					activity.showHelp();
    	    		return true;
    	    	}
    	    	if(state == 1 && !AdManager.isLicenseValid(activity) && layout.footerButtonRect.contains(x, y)) {
    				Intent intent = new Intent(context, JDPInAppBuyActivity.class);
    				activity.startActivity(intent);
        	    	return true;    		
    	    	}
    	    	if(state != 1 && layout.footerRect.contains(x, y)) {
    				// The back link leaves ranking for the online screen and every other screen
    				// for main; unlike onBackPressed, screen 3 goes straight to main.
    				setScreen(state == 7 ? 6 : 1);
		    		return true;
    	    	}
    	    	if(state == 1 && layout.titleRect.contains(x, y)){
    				Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.newapp"); 
    				Intent shop = new Intent(Intent.ACTION_VIEW, uri);
    				activity.startActivity(shop);
    	    		return true;
    	    	}
    	    	
    	    }
        }
        // Tracking the finger lets drawing show the button released once it leaves, and lets
        // release skip the action.
        if(event.getAction() == MotionEvent.ACTION_MOVE && getPressedButton() != 0) {
	    	setTouchPoint(event.getX(), event.getY()); //to move the finger, to prevent wrong click
	    	return true;
        }
        if(event.getAction() == MotionEvent.ACTION_UP ) {
    		float x = event.getX(), y = event.getY();
    		int pressed = getPressedButton();
    		if(pressed != 0) {
	    		int buttonid = layout.findButtonAt(getButtonsForScreen(), x, y);
	    		// The action runs only if the finger is lifted over the same button it pressed;
	    		// the pressed id is cleared either way.
	    		if(buttonid == pressed){ 
	    			handleButton(buttonid);
	    		}
    		}
    		setPressedButton(0);
    		return true;
        }
		return false;
	}

	/**
	 * Entering ranking reloads it from offset 0, and entering statistics reloads the local
	 * figures.
	 */
	public synchronized void setScreen(int newState) {    
		this.state = newState;

   		//some tasks when changing screen
   		if(newState == 7) {
   	   		showStatsList(true);
   		}
   		if(newState == 5) {
   			loadPersonalStats();
   		}

	}

	/**
	 * Sends a logout for the given session id; the result code is ignored.
	 */
	private class LogoffTask extends ProgressTask {
		int userId;
		LogoffTask(int userid){
			this.userId = userid;
		}
		@Override
		public int doWork(){
			return InternetClient.logout(userId);	
		}
		@Override
		public void onResult(int errorCode){			
		}
	}
	
	/**
	 * Fetches one ranking page for the filter copied at construction, so later edits to
	 * statsFilter do not change a request already started.
	 */
	private class StatsLoader extends ProgressTask {
		int userId;
		InternetClient.RankingFilter query = new InternetClient.RankingFilter();
		InternetClient.RankingPage result = new InternetClient.RankingPage();

		StatsLoader(int userid, InternetClient.RankingFilter query){
			this.userId = userid;
			this.query.copyFrom(query);
		}
		@Override
		public int doWork(){
			return InternetClient.getRanking(userId, query, result);	
		}
		@Override
		public void onResult(int errorCode){
	  		// result is passed on even when errorCode reports a failure, since onStatsLoaded
	  		// handles both parts separately.
	  		onStatsLoaded(result, errorCode);
		}
	}	

	/**
	 * Draws either the ranking table or, for ranking type 20, the personal summary, under lock so
	 * a new page cannot arrive mid-frame.
	 */
	public void drawOnlineStats(Canvas canvas) {
		if(onlineStats==null) return;
		if(onlineStats.entries==null) return;
		
		if(lineHeight==0) {
			lineHeight = onlineStatsPaint.descent() - onlineStatsPaint.ascent();
			lineDescent = onlineStatsPaint.descent();
		}
		
		synchronized (lock) {
			int type = onlineStats.filter.ranking;
			
	    	float x;
	    	float y;
			float marginX = 0.02f;
	    	// The total-count line sits on the row of the seventh ranking button, lowered by 0.4
	    	// of a line.
	    	float infoY = layout.statsButtons[6].bounds.centerY() + (lineHeight * 0.4f);
	    	
			// Content height is the entries plus the header row plus half a line; with 20 entries,
			// 40-pixel lines and a 600-pixel area, maxScroll is 860 - 600 = 260.
			maxScroll = (onlineStats.entries.size()+1+0.5f) * lineHeight - layout.statsRect.height();
			if(maxScroll<0) maxScroll = 0;
			if(scrollOffset < 0) scrollOffset = 0;
			else if(scrollOffset > maxScroll) scrollOffset = maxScroll;
			float scroll = scrollOffset;

			if(type != 20) { //RANKING LIST
		    	drawStatTextSized(canvas, marginX, infoY, 
						context.getResources().getString(R.string.menu_onlstats_info) + " : " + ((onlineStats.total>=onlineStats.limit)?">":"") + onlineStats.total, Paint.Align.LEFT, 5, 0.7f);

				rowRect.left = layout.statsRect.left;
				rowRect.right = layout.statsRect.right;

				// Column anchors as fractions of board width: name, games, won|tied|lost and
				// percentage.
				float sep1 = 0.12f, sep2 = 0.62f, sep3 = 0.73f, sep4 = 0.99f;

				//highlighted column: 1 games, 2 won|tied|lost, 3 percentage
				int columnBase;
				// The ranked column (types 2 and 11 on results, 3 and 12 on percentage, any other
				// on games) gets colour type 3 and the rest type 1.
				if(type == 2 || type == 11) columnBase = 2;
				else if(type == 3 || type == 12) columnBase = 3;
				else columnBase = 1;

				for(int i=0;i<onlineStats.entries.size() + 1;i++) {
					RectF rc = layout.statsRect;
		    		// Row i has its baseline at (i + 1) lines below the top minus scroll; row 0 is
		    		// the header, and rows falling above the header line or below the area are
		    		// skipped.
		    		y = rc.top + (i+1) * lineHeight - scroll;
		    		if(y < rc.top + lineHeight) continue; //do not paint over header rect
		    		if(y > rc.bottom) continue; //do not paint under footer rect
		    		
		    		if(i==0){
		    			onlineStatsPaint.setUnderlineText(true);
						x = sep1;
						drawStatTextSized(canvas, x, y, 
								context.getResources().getString(R.string.menu_onlstats_playername), Paint.Align.LEFT, 4, 0.85f);
						x = sep2;
						drawStatTextSized(canvas, x, y, 
								context.getResources().getString(R.string.menu_onlstats_games), Paint.Align.RIGHT, 4, 0.85f);
						x = sep3;
						drawStatTextSized(canvas, x, y, 
								" " + context.getResources().getString(R.string.menu_onlstats_vtl) + " ", Paint.Align.CENTER, 4, 0.8f);
						x = sep4;
						drawStatTextSized(canvas, x, y, 
								"  " + context.getResources().getString(R.string.menu_onlstats_vip), Paint.Align.RIGHT, 4, 0.85f);
			    		onlineStatsPaint.setUnderlineText(false);
		    			continue;
		    		}
		    		
		    		// Entries 1, 3, 5 and so on get a shaded band reaching from the previous
		    		// baseline's descent to this one's.
		    		boolean bOdd = (i-1)%2 ==0 ;
			    	if(bOdd) {
						rowRect.top = y - lineHeight + lineDescent;
						rowRect.bottom = y - lineHeight + lineDescent + lineHeight;
						canvas.drawRect(rowRect, rowPaint);
			    	}

					InternetClient.RankingEntry item = onlineStats.entries.get(i-1);
	    			// The player's own row gets a temporary highlight colour, and the shared row
	    			// colour is restored afterwards.
	    			if(onlineStats.position == item.position) {
	    				int c = rowPaint.getColor();
	    		    	rowPaint.setColor(0xA08EFFAA);

						rowRect.top = y - lineHeight + lineDescent;
						rowRect.bottom = y - lineHeight + lineDescent + lineHeight;
						canvas.drawRect(rowRect, rowPaint);

	    				rowPaint.setColor(c);
	    			}
	    			x = 0.06f;
					drawStatTextSized(canvas, x, y, "#"+ (item.position), Paint.Align.CENTER, 4, 0.75f);
					x = sep1;
					drawStatTextSized(canvas, x, y, item.country + " " + item.name, Paint.Align.LEFT, 2, 0.85f);
					x = sep2;
					drawStatTextSized(canvas, x, y, "" + item.scoreGames, Paint.Align.RIGHT, (columnBase==1)?3:1, 0.8f);
					x = sep3;
					drawStatTextSized(canvas, x, y, item.scoreValue + "|" + item.scoreTied + "|" + item.scoreLost, Paint.Align.CENTER, (columnBase==2)?3:1, 0.6f);
	    			// A value of -1 shows the "not available" text; otherwise the value is divided
	    			// by 1000, so 52345 shows as 52.345%.
	    			if(item.scoreValuePoints==-1) {
						drawStatTextSized(canvas, 0.98f, y, "" + context.getResources().getString(R.string.menu_onlstats_na), Paint.Align.RIGHT, (columnBase==3)?3:1, 0.65f);
	    			}else {
						float f = (float)item.scoreValuePoints / 1000f;
						drawStatTextSized(canvas, sep4, y, f+"%", Paint.Align.RIGHT, (columnBase==3)?3:1, 0.65f);
	    			}
				}
			} else { //PERSONAL STATISTICS
				// The summary is drawn only when exactly two entries came back, each under one of
				// two labels chosen by its index.
				if(onlineStats.entries.size() == 2) {
					float y2 = layout.statsRect.top + lineHeight * 1.2f;
					onlineStatsPaint.setUnderlineText(true);
					drawStatTextSized(canvas, 0.03f, y2, 
							context.getResources().getString(R.string.stats_title).toUpperCase() + " : " + userInfo.userName, Paint.Align.LEFT, 0, 1.1f);
					onlineStatsPaint.setUnderlineText(false);
					// The period text is taken from the label of the period button.
					String period = layout.statsButtons[1].label;
					for(int i=0;i<2;i++) {
						InternetClient.RankingEntry item = onlineStats.entries.get(i);
						y2+=lineHeight*1.3f;
						String label = context.getResources().getString(i == 0 ? R.string.online_stats_gamespub : R.string.online_stats_gamespri);
						drawStatTextSized(canvas, 0.04f, y2, label + " " + period, Paint.Align.LEFT, 4, 1.0f);

						// If either rank is 0 the block is drawn in type 1 colours with a no-data
						// note instead of the rank line.
						boolean noData = item.rank1 == 0 || item.rank0 == 0;
						y2+=lineHeight*1.0f;
						String rank = noData
								? "( " + context.getResources().getString(R.string.menu_onlstats_nodata) + " )"
								: "( " + context.getResources().getString(R.string.online_stats_myrank1) + " : ~ #" + item.rank0 + " "
										+ context.getResources().getString(R.string.online_stats_myrank2) + " " + item.rank1 + " "
										+ context.getResources().getString(R.string.online_stats_myrank3) + " )";
						drawStatTextSized(canvas, 0.08f, y2, rank, Paint.Align.LEFT, noData ? 1 : 4, noData ? 0.75f : 0.9f);

						y2+=lineHeight*1.2f;
						drawStatTextSized(canvas, 0.1f, y2, context.getResources().getString(R.string.stats_played) + " :", Paint.Align.LEFT, noData ? 1 : 3, 1.05f);
						drawStatTextSized(canvas, 0.75f, y2, "" + item.scoreGames, Paint.Align.RIGHT, noData ? 1 : 3, 1.05f);
						// Boards under 400 high put the three results on one line; taller boards
						// give each its own line with a percentage.
						if(layout.boardHeight < 400) {
							drawStatTextSized(canvas, 0.77f, y2, "" + formatPercent(item.scoreValue, item.scoreGames), Paint.Align.LEFT, noData ? 1 : 2, 0.75f);
							y2+=lineHeight*1.0f;
							drawStatTextSized(canvas, 0.13f, y2, "( " + item.scoreValue + " | " + item.scoreTied+ " | " + item.scoreLost + " )", Paint.Align.LEFT, noData ? 1 : 4, 0.95f);
						}else {
							y2+=lineHeight*1.1f;
							drawStatTextSized(canvas, 0.13f, y2, context.getResources().getString(R.string.stats_victory) + " :", Paint.Align.LEFT, noData ? 1 : 2, 0.95f);
							drawStatTextSized(canvas, 0.75f, y2, "" + item.scoreValue, Paint.Align.RIGHT, noData ? 1 : 4, 0.85f);
							drawStatTextSized(canvas, 0.77f, y2, "" + formatPercent(item.scoreValue, item.scoreGames), Paint.Align.LEFT, noData ? 1 : 2, 0.75f);
							y2+=lineHeight*1.1f;
							drawStatTextSized(canvas, 0.13f, y2, context.getResources().getString(R.string.stats_tie) + " :", Paint.Align.LEFT, noData ? 1 : 2, 0.95f);
							drawStatTextSized(canvas, 0.75f, y2, "" + item.scoreTied, Paint.Align.RIGHT, noData ? 1 : 4, 0.85f);
							drawStatTextSized(canvas, 0.77f, y2, "" + formatPercent(item.scoreTied, item.scoreGames), Paint.Align.LEFT, noData ? 1 : 2, 0.75f);
							y2+=lineHeight*1.1f;
							drawStatTextSized(canvas, 0.13f, y2, context.getResources().getString(R.string.stats_lost) + " :", Paint.Align.LEFT, noData ? 1 : 2, 0.95f);
							drawStatTextSized(canvas, 0.75f, y2, "" + item.scoreLost, Paint.Align.RIGHT, noData ? 1 : 4, 0.85f);
							drawStatTextSized(canvas, 0.77f, y2, "" + formatPercent(item.scoreLost, item.scoreGames), Paint.Align.LEFT, noData ? 1 : 2, 0.75f);
						}

						y2+=lineHeight*0.1f;
					}				
				}
			}
			// An empty page shows a placeholder where the second entry would be, moving with the
			// scroll.
			if(onlineStats.entries.size()==0) {
				x = 0.05f;
				y =layout.statsRect.top + (2 + 1) * lineHeight - scroll;
				drawStatTextSized(canvas, x, y,"(" + context.getResources().getString(R.string.menu_onlstats_nodata) + ")", Paint.Align.LEFT, 2, 0.75f);
			}
			
			x = 0.96f;
			// The note is right-aligned just below the footer's centre.
			y = layout.footerRect.centerY() + lineHeight * 0.2f; 
			drawStatTextSized(canvas, x, y, 
					context.getResources().getString(R.string.menu_onlstats_delayed), Paint.Align.RIGHT, 5, 0.6f);
	    }
	}
	
	/**
	 * Returns an empty string when value or total is 0, which also avoids dividing by zero; 3 of 8
	 * gives 37.50%.
	 */
	public String formatPercent(int value, int total) {
		if(value==0 || total==0) return "";
		float ratio = (float)value/total*100f;
	    return String.format("%.02f%%", ratio);
	}
}
