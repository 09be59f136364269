/*
 * Computes the screen rectangles of the game's menu screens and supplies the text and icons drawn
 * on each button, identified by a numeric id. layout() picks spacing from the screen height, then
 * stacks each button group (main, continue, one-player, two-player, online, stats) downward from
 * the header. Each group has its own id range. findButtonAt maps a touch to one of those ids, and
 * getLabel builds the text from string resources and the shared MenuScreen's settings. getLabel
 * for ids 40–45, and setStatsText, read statsButtons, so layout must run before either of them.
 */
package com.dorreza.brisca;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import app.ads.AdManager;
import app.ads.AppUtils;

import com.DraviZo.InternetClient;
import com.dorreza.brisca.Online.CountryLoader;

import ui.ButtonPanel;
import ui.RectUtil;

import java.util.Locale;

public class BoardLayout 
{
	//======================================================================
	static public class HitArea
	{
		/**
		 * Value returned by findButtonAt for a touch inside bounds; every id that layout assigns
		 * is non-zero, because 0 means "no button".
		 */
		public int id = 0;
		/**
		 * layout() sets 1 for main buttons, 0 for full-height rows, 2 and 3 for the shorter option
		 * rows, and 4 for stats items placed under earlier items.
		 */
		public int type = 0 ; //layout style of the button; 5: image
		public RectF bounds = new RectF();
		/**
		 * Written by layout and setStatsText, and read by getLabel for ids 40, 41, 44 and 45.
		 */
		public String label = null;
	}
	//======================================================================
	public Context context;
	public MenuScreen game;
	
    BoardLayout(MenuScreen game)
    {
    	this.game = game;
    	context = game.context;
    }
    
    public Bitmap loadIcon(MenuScreen game, int id)
    {
    	GameSettings settings = game.settings;
    	switch(id)
    	{
    	case 51: return ((AppGlobal)game.context.getApplicationContext()).loadAvatarSized(game.context, settings.avatarId, game.layout.imageSize);
    	case 52: return ((AppGlobal)game.context.getApplicationContext()).loadAvatarSized(game.context, "@ia" + settings.aiLevel, game.layout.imageSize);    	
    	}
		return null;
    }
    
    /**
     * Works in two passes: the first switch maps the id to a string resource, and the second
     * decorates it. Example: for id 22 the result is "▪ " + rounds text + " : " + the current
     * rounds limit. Ids 51 and 52 have no resource and are replaced by the player name and the
     * level text. Ids missing from both switches return "".
     */
    public String getLabel(int id)
    {
		GameSettings settings = game.settings;
		int txtid = 0;
		switch(id)
		{
		case 1: txtid = R.string.menu_menupla1; break;
		case 2: txtid = R.string.menu_menupla2; break;
		case 3: txtid = R.string.menu_menuonline; break;
		case 4: txtid = R.string.menu_sta; break;
		case 5: txtid = R.string.menu_set; break;
		
		case 20: txtid = R.string.menu_con; break;
		case 21: txtid = R.string.menu_pla2; break;
		case 22: txtid = R.string.menu_rounds; break;
		case 23: txtid = R.string.menu_points; break;
		case 24: txtid = R.string.menu_change72; break;
		case 25: txtid = R.string.menu_win1312; break;
		case 26: txtid = R.string.menu_join; break;
		
		case 42: txtid = R.string.menu_onlstats_prev; break;
		case 43: txtid = R.string.menu_onlstats_next; break;
		
		case 50: txtid = R.string.menu_level; break;
		case 10: txtid = R.string.menu_con; break;
		case 11: txtid = R.string.menu_pla1; break;
		case 2222: txtid = R.string.menu_newapp; break;

		case 51: 
		case 52: txtid = 0; break;
		
		case 54: txtid = R.string.menu_points; break;
		case 53: txtid = R.string.menu_rounds; break;
		case 55: txtid = R.string.menu_change72; break;
		case 56: txtid = R.string.menu_win1312; break;

		case 32: txtid = R.string.menu_onlinefriends; break;
		// The connect and account labels have two forms, chosen by whether the player name is
		// overridden.
		case 30: txtid = settings.isNameOverridden() ? R.string.menu_connect2 : R.string.menu_connect1; break;
		case 31: txtid = settings.isNameOverridden() ? R.string.menu_account2 : R.string.menu_account1; break;
		case 33: txtid = R.string.menu_onlineplay; break;
		case 34: txtid = R.string.menu_onlinestats; break;
		case 57: txtid = R.string.menu_start; break;

		}
		// A txtid of 0 means no resource, which skips the lookup and leaves an empty string.
		String text = txtid > 0 ? context.getResources().getString(txtid) : "";
		
		if (id == 3 && InternetClient.useTestServer)
			text += "*PRIV*";
		
		switch(id)
		{
		case 22: text = "\u25AA " + text + " : " + settings.getRoundsLimitText(context);
				break;
		case 23: text = "\u25AA " + text + " : " + settings.getPointsLimitText(context);
				break;
		case 24: text = "\u25AA " + text + " : " + settings.getChange72Label(context);
				break;
		case 25: text = "\u25AA " + text + " : " + settings.getWin1312Label(context);
				break;
		// id − 40 indexes statsButtons, so id 40 reads slot 0; the label comes from setStatsText
		// or layout.
		case 40: text = "\u25BC " + statsButtons[id - 40].label;
				break;
		case 44: text = "\u25BC " + statsButtons[id - 40].label;
				break;
		case 41: text = "\u25BC " + statsButtons[id - 40].label;
				break;
	    // The position row (45) shows its label without the ▼ marker used on the selectable rows.
	    case 45: text = " " + statsButtons[id - 40].label;
	    		break;
	    case 46: text = "<<";
	    		break;
	    case 47: text = ">>";
	    		break;
		case 50: text = "\u25AA " + text + " : " + settings.getLevelText(context);
		 		break;
		case 51: text = settings.playerName;
		 		break;
		case 52: text = settings.getLevelText(context);
		 		break;
		case 53: text = "\u25AA " + text + " : " + settings.getRoundsLimitText(context);
				break;
		case 54: text = "\u25AA " + text + " : " + settings.getPointsLimitText(context);
				break;
		case 55: text = "\u25AA " + text + " : " + settings.getChange72Label(context);
				break;
		case 56: text = "\u25AA " + text + " : " + settings.getWin1312Label(context);
				break;
		}
		return text;
    }

    /**
     * Rebuilds the label of one stats row from the ranking filter; a null filter leaves every
     * label unchanged. For 44, an empty country code shows the "all countries" text, otherwise the
     * name and code, e.g. "Country: name (XX)". For 45, a positive position shows "#n", otherwise
     * the not-available text.
     */
    public void setStatsText(int id, InternetClient.RankingFilter rf )
    {
    	if (rf == null )
    		return;
		switch(id)
		{
		case 40: statsButtons[id-40].label = AppUtils.lookupLabel(context,rf.ranking,R.array.onlstats_what_names, R.array.onlstats_what_codes); break;
		case 41: statsButtons[id-40].label = AppUtils.lookupLabel(context,rf.periodType,R.array.onlstats_period_names, R.array.onlstats_period_codes) + ": " + rf.describePeriod(); break;
		case 44: statsButtons[id-40].label = context.getResources().getString(R.string.menu_onlstats_country) + ": " +  (rf.country.length() == 0 ? context.getResources().getString(R.string.menu_onlstats_country_all) : CountryLoader.findCountryName(game.getCountries(), rf.country) + " (" + rf.country + ")"); break;
		case 45: statsButtons[id-40].label = context.getResources().getString(R.string.menu_onlstats_yourpos) + " : " + (game.onlineStats.position>0 ? "#" + game.onlineStats.position : context.getResources().getString(R.string.menu_onlstats_na));
		}
    }

	/**
	 * Set from the first avatar box during layout; stays 0 until then.
	 */
	public int imageSize = 0;
	public float fontSize = 0;
	public float gap;
	public float lineWidth;
	//======================================================================
	public float boardWidth = 0;
	public float boardHeight = 0;
	public RectF headerRect, titleRect,subHeaderRect, footerRect, footerButtonRect;
	public HitArea mainButtons[] = null;
	public HitArea continueButtons[] = null;
	public HitArea onePlayerButtons[] = null;
	public HitArea twoPlayerButtons[] = null;
	public HitArea onlineButtons[] = null;
	public HitArea statsButtons[] = null;
	public RectF statsRect = null;
	public RectF onlineRect = null;
	/**
	 * Replaced with a fresh panel on every layout call.
	 */
	ButtonPanel buttonPanel = new ButtonPanel();
	//----------------------------------------------------------------------
	synchronized public void layout(int screenWidth, int screenHeight)
	{
		// Spacing has three tiers by screen height: below 500 px, 500–1200 px, and above 1200 px.
		// A 1000 px screen keeps these middle values.
		gap = 6;
		lineWidth = 2;
		float hGap = 30;
		float vGap = 20;
		if (screenHeight < 500)
		{
			gap = 4;
			lineWidth = 1;
			hGap = 20;
			vGap = 10;
		}
		else
		if (screenHeight > 1200)
		{
			gap = 8;
			lineWidth = 3;
			hGap = 40;
			vGap = 30;
		}

		
		boardWidth = screenWidth;
		boardHeight = screenHeight;
		
		try
		{
			// Falls back to 32 px when the dimension resource cannot be read; large screens then
			// scale the size by 1.45.
			fontSize = context.getResources().getDimensionPixelSize(R.dimen.font_size);
		} catch (Exception e1)
		{
			fontSize = 32;
		}
		
		if (AppUtils.isLargeScreen(game.activity))
			fontSize = fontSize * 1.45f;

		context.getResources().getDisplayMetrics();
        float adHeight = AdManager.getBannerHeight(game.activity);

		float gridLy = .10f;

		// usable height above the banner
		float by = boardHeight - adHeight;

		// Main-menu rows are 10% of the height left above the banner. Example: 1000 px with a 100
		// px banner gives by = 900 and dy = 90, and headerRect.bottom = 180.
		float dy = by * gridLy;

		headerRect = new RectF();
		headerRect.left = 0;
		headerRect.right = boardWidth;
		headerRect.top = 0;
		headerRect.bottom = by * .2f;
		// The title band ends half a row below the header, less a tenth of a row: 180 − 9 + 45 =
		// 216 in the example.
		float y = headerRect.bottom - dy * .1f + dy * .5f;
		
		titleRect = new RectF();
		titleRect.left = hGap;
		titleRect.right = boardWidth - hGap;
		titleRect.top = headerRect.bottom - dy * .05f; 
		titleRect.bottom = y; 
		
		// Five main buttons, ids 1–5, each vGap below the previous one and dy tall. With vGap 20
		// the first spans 236–326.
		mainButtons = new HitArea[5];
		int i = 0;
		for(i = 0; i < 5; i++)
		{
			int id = i + 1;
			HitArea hitarea = new HitArea();
			mainButtons[i] = hitarea;
			hitarea.id = id;
			hitarea.type = 1;

			hitarea.bounds.left = hGap;
			hitarea.bounds.right = boardWidth - hGap;
			hitarea.bounds.top = y ;
			hitarea.bounds.top += vGap;  
			hitarea.bounds.bottom = hitarea.bounds.top + dy; 			
			y = hitarea.bounds.bottom;
		}
		
		// The last main button anchors the sub-header and footer widths and positions.
		HitArea roundBounds = mainButtons[mainButtons.length - 1];
		
		subHeaderRect = new RectF();
		subHeaderRect.left = roundBounds.bounds.left;
		subHeaderRect.right = roundBounds.bounds.right;
		subHeaderRect.top = roundBounds.bounds.bottom + gap;
		subHeaderRect.bottom = subHeaderRect.top + (roundBounds.bounds.height()) * .6f;
		
		footerRect = new RectF();
		footerRect.left = roundBounds.bounds.left;
		footerRect.right = boardWidth * .3f;
		// The footer sits two gaps above the banner line and is as tall as the sub-header.
		footerRect.top = by - (subHeaderRect.height()) - gap*2f;
		footerRect.bottom = footerRect.top + subHeaderRect.height();

		footerButtonRect = new RectF();
		footerButtonRect.left = subHeaderRect.left;
		footerButtonRect.right = boardWidth * .5f;
		footerButtonRect.top = subHeaderRect.bottom;
		footerButtonRect.bottom = footerButtonRect.top + subHeaderRect.height()*.85f; 
				
		//  ---------------------------------------------
				
		dy = by * .09f;
		
		
		// Sub-menus use rows of 9% of the usable height; dy2 is the 70% height used by the option
		// rows.
		float dy2 = dy * .7f;
		float boxSpc = dy * 0.1f;
		y = headerRect.bottom - boxSpc;
		// The continue screen has two buttons, ids 10 and 11.
		continueButtons = new HitArea[2];
		int u = 0;
		for(i = 10; i <= 11; i++)
		{
			int id = i;
			HitArea hitarea = new HitArea();
			continueButtons[u++] = hitarea;
			hitarea.id = id;
			hitarea.type = 0;

			hitarea.bounds.left = hGap;
			hitarea.bounds.right = boardWidth - hGap;
			hitarea.bounds.top = y + vGap;
			hitarea.bounds.bottom = hitarea.bounds.top + dy; 			
			y = hitarea.bounds.bottom;
		}
		
		float ddy = dy * 2.0f;
		
		// Splits the width, less four gaps, into three columns for the avatars. Example: 600 px
		// wide with hGap 30 gives dxEach 160, so id 51 spans 90–250 and id 52 spans 250–410, each
		// then shrunk by 15 on every side.
		float dxEach = (boardWidth - 4.0f * hGap) / 3.0f;		
		y = headerRect.bottom - boxSpc;
		onePlayerButtons = new HitArea[8];

		u = 0;
		for(i = 50; i <= 57; i++)
		{
			int id = i;
			int type= 0;
			// Types are 3 for 55 and 56, 2 for 50, 53 and 54, 0 for 57, and 5 for the two avatar
			// ids 51 and 52.
			if (id == 56 ||id==55)
				type=3;
			else
				type = id < 57 ? 2 : 0; 

			if (id >= 51 && id <= 52) //images
				type = 5;
			
			HitArea hitarea = new HitArea();
			onePlayerButtons[u++] = hitarea;
			hitarea.id = id;
			hitarea.type = type ;

			// Non-zero types get half the gap and the shorter dy2 height.
			float spc = type == 0 ? vGap : vGap * .5f;
			float y2 = type == 0 ? dy : dy2;

			
			if (id >= 51 && id <= 52)
			{
				hitarea.bounds.left = hGap * 3.0f + (id - 51) * dxEach;
				hitarea.bounds.right = hitarea.bounds.left + dxEach;
				hitarea.bounds.top = vGap*.1f + y;
				hitarea.bounds.bottom = hitarea.bounds.top + ddy; 	
				RectUtil.shrink(hitarea.bounds, hGap/2);
				// imageSize is the smaller side of the first shrunk avatar box, less half an hGap.
				if (id == 51)
					imageSize = (int)Math.min(onePlayerButtons[u-1].bounds.width(), onePlayerButtons[u-1].bounds.height()) - (int)(hGap/2);
			}
			else
			{
				hitarea.bounds.left = hGap;
				hitarea.bounds.right = boardWidth - hGap;
				hitarea.bounds.top = y + spc;
				hitarea.bounds.bottom = hitarea.bounds.top + y2; 
			}

			// the second image sits beside the first one
			if (!(id >= 51 && id <= 51))
				y = onePlayerButtons[u-1].bounds.bottom;
		}
		
		y = headerRect.bottom - boxSpc;
		// The two-player screen has ids 20–26. Rows 22–25 are indented by 5% of the width and use
		// the shorter height.
		twoPlayerButtons = new HitArea[7];
		u = 0;
		for(i = 20; i <= 26; i++)
		{
			int id = i;
			int type= 0;
			if (id == 25 || id==24)
				type=3;
			if (id == 22 || id==23)
				type=2;
			HitArea hitarea = new HitArea();
			twoPlayerButtons[u++] = hitarea;
			hitarea.id = id;
			hitarea.type = type ;

			float spc = type == 0 ? vGap : vGap * .5f;
			float y2 = type == 0 ? dy : dy * .7f;

			hitarea.bounds.left = (type == 0 ? 0 : boardWidth * 0.05f) + hGap;
			hitarea.bounds.right = boardWidth - hGap;
			hitarea.bounds.top = y + spc;
			hitarea.bounds.bottom = hitarea.bounds.top + y2; 			
			y = hitarea.bounds.bottom;	
		
		}
		
		// Box just under the header; the online buttons (ids 30–34) start inside its lower part,
		// lifted by boxCorrection.
		onlineRect = new RectF();
		onlineRect.left = hGap;
		onlineRect.top = headerRect.bottom  - dy * .2f; 
		onlineRect.right = boardWidth - hGap;
		onlineRect.bottom = onlineRect.top + dy * 1.1f; 
		
		float boxCorrection = dy * .2f; 
		onlineButtons = new HitArea[5];
		y = onlineRect.bottom - boxCorrection;
		u = 0;
		for (i = 30; i <= 34; i++)
		{
			int id = i;
			HitArea hitarea = new HitArea();
			onlineButtons[u++] = hitarea;
			hitarea.id = id;
			hitarea.type = 0;

			hitarea.bounds.left = hGap;
			hitarea.bounds.right = boardWidth - hGap;
			hitarea.bounds.top = y + vGap;
			hitarea.bounds.bottom = hitarea.bounds.top + dy; 	
			y = hitarea.bounds.bottom;
		}
		
		// y advances only after ids 40, 43, 44 and 47, which gives four rows: 40; 41, 42 and 43
		// side by side; 44; and 45, 46 and 47 side by side.
		statsButtons = new HitArea[8];
		u = 0;
		
		float smallBoxHeight = dy * .7f;
		float smallButtonGap = vGap * .5f;
		float boxTx = hGap * .5f;
		y = 0;
		for (i = 40; i <= 47; i++)
		{
			int type = 2;
			HitArea hitarea = new HitArea();
			statsButtons[u] = hitarea;
			hitarea.id = i;
			hitarea.type = type;

			hitarea.bounds.left = boxTx; 
			hitarea.bounds.right = boardWidth - boxTx;
			hitarea.bounds.top = y + smallButtonGap;
			hitarea.bounds.bottom = hitarea.bounds.top + smallBoxHeight; 	
			
			// Splits the second row into three columns. With width 600 and boxTx 15: id 41 ends at
			// 361.5, id 42 spans 369–477, and id 43 spans 477–585.
			if (i == 41)
				hitarea.bounds.right = boardWidth - 1.5f * boxTx - 0.36f * boardWidth;
			else 
			if (i == 42)
			{
				hitarea.bounds.left = statsButtons[u - 1].bounds.right + boxTx * 0.5f;
				hitarea.bounds.right = boardWidth - boxTx - 0.18f * boardWidth;
			}
			else
			if (i == 43)
			{
				hitarea.bounds.left = statsButtons[u - 1].bounds.right;
				hitarea.bounds.right = boardWidth - boxTx;
			}
			
			if (i == 45) //position
			{
				// u − 4 points at the item four slots back (41, 42 or 43), so the fourth row
				// reuses the second row's columns; the position row takes only the right half of
				// 41's column.
				hitarea.bounds.left = statsButtons[u - 4].bounds.centerX(); 
				statsButtons[u].bounds.right = statsButtons[u - 4].bounds.right; 
				statsButtons[u].type = 4;
			}
			else
			if (i == 46) //prev
			{
				hitarea.bounds.left = statsButtons[u - 4].bounds.left; 
				hitarea.bounds.right = statsButtons[u - 4].bounds.right; 
				statsButtons[u].type = 4;
			}
			else
			if (i == 47) //next
			{
				hitarea.bounds.left = statsButtons[u - 4].bounds.left; 
				hitarea.bounds.right = statsButtons[u - 4].bounds.right; 
				statsButtons[u].type = 4;
			}
			
			if (i == 40 || i == 43 || i == 44 || i == 47)
				y = statsButtons[u].bounds.bottom;
			u++;
		}

		
		// With u now 8, these are slots 0, 1 and 4 (ids 40, 41 and 44); setStatsText overwrites
		// them.
		statsButtons[u - 8 + 0].label = "Public games: Number of victories";
		statsButtons[u - 8 + 1].label = "Day: 17 Feb 2013";
		statsButtons[u - 8 + 4].label = "Country: ALL";
		

		// Spans from just above the bottom of the last stats row down to the footer top.
		statsRect = new RectF(
			boxTx * 0.5f,
			y - smallButtonGap,
			boardWidth - boxTx * 0.5f,
			footerRect.top
		);

		// Spanish button images are chosen when the default locale's display language name equals
		// "español".
		boolean es = Locale.getDefault().getDisplayLanguage().equals("español");
		// The two panel buttons sit one footer height above footerRect. Each covers nearly half
		// the width, with 1% margins and a 1% gap in the middle.
		float footerTop = footerRect.top - footerRect.height();
		
		buttonPanel = new ButtonPanel();
		buttonPanel.init(context, 2, game.settings.theme);
		buttonPanel.addButton(1000, new RectF(0.01f*boardWidth, footerTop, 0.495f*boardWidth, footerRect.height() + footerTop),   AppGlobal.loadResourceBitmap(context, es?R.drawable.gplaybut1es:R.drawable.gplaybut1en));
		buttonPanel.addButton(1001, new RectF(0.505f*boardWidth, footerTop, 0.99f*boardWidth, footerRect.height() + footerTop),   AppGlobal.loadResourceBitmap(context, es?R.drawable.gplaybut2es:R.drawable.gplaybut2en));
        
	}
	//----------------------------------------------------------------------
	public int findButtonAt(HitArea areas[], float x, float y)
	{
		// Returns the id of the first area, in array order, whose bounds contain the point, so
		// overlapping areas resolve to the earlier one. A null array or a miss returns 0.
		if (areas == null)
			return 0;
		int i = 0;
		for(i = 0; i < areas.length; i++)
		{
			if (areas[i].bounds.contains(x, y))
				return areas[i].id;
		}
		return 0;
	}
	//----------------------------------------------------------------------

}
