/*
 * Loads the bitmaps for the start menu, each scaled to the sizes given by a BoardLayout. load
 * reads the saved settings only to get the current theme, which picks the title picture;
 * everything else depends on the layout's rectangles and button heights. The layout must therefore
 * be measured before load is called.
 */
package com.dorreza.brisca;

import android.content.Context;
import android.graphics.Bitmap;

public class MenuBitmaps
{
	/**
	 * All fields stay null until load runs.
	 */
	public Bitmap 
		titleBitmap, 
		menuTitleBitmap,
		avatar1, 
		avatar2, 
		avatar3, 
		avatar4, 
		newAppIcon, 
		player1Icon,
		player2Icon,
		onlineIcon,
		configIcon,
		statsIcon;
	public int themeIndex;

	public MenuBitmaps() {
		titleBitmap = null;
		menuTitleBitmap = null;
		newAppIcon = null;
		themeIndex = 1;
	}
	
    /**
     * Builds a fresh GameSettings and reads all its values from preferences instead of receiving
     * them, so the theme is always the one currently saved.
     */
    public void load( BoardLayout layout ) {
    	AppGlobal app = (AppGlobal) layout.context.getApplicationContext();
    	GameSettings settings = new GameSettings();
    	settings.loadAll(layout.context);
    	themeIndex = settings.theme;


    	// Title resources are consecutive, one per theme
    	titleBitmap = 
    		app.loadScaledResourceBitmap( layout.context, themeIndex - 1 + 2131231291, (int) layout.boardWidth, (int) layout.boardHeight );
    	// Both the menu title and the new-app icon are square, with the side taken from the height
    	// of the header and title rectangles.
    	menuTitleBitmap = 
    		app.loadScaledResourceBitmap( layout.context, R.drawable.menutitle, (int) layout.headerRect.height(), (int) layout.headerRect.height() );
    	newAppIcon = 
    		app.loadScaledResourceBitmap( layout.context, R.drawable.menunewapp, (int) layout.titleRect.height(), (int) layout.titleRect.height() );
       	avatar1 =
    		app.loadScaledResourceBitmap( layout.context, R.drawable.avataria1, layout.imageSize, layout.imageSize );
       	avatar2 =
        	app.loadScaledResourceBitmap( layout.context, R.drawable.avataria2, layout.imageSize, layout.imageSize );
       	avatar3 =
            app.loadScaledResourceBitmap( layout.context, R.drawable.avataria3, layout.imageSize, layout.imageSize );
       	avatar4 =
            app.loadScaledResourceBitmap( layout.context, R.drawable.avataria4, layout.imageSize, layout.imageSize );

		// The icons take 70% of the first main button's height and the stats icon 90%, e.g. 70 and
		// 90 px for a 100 px button; without buttons they fall back to 64 px.
		float buttonSize = 64;
		if( layout.mainButtons != null ) buttonSize = layout.mainButtons[0].bounds.height() * 0.7f;
		float statsSize = 64;
		if( layout.mainButtons != null ) statsSize = layout.mainButtons[0].bounds.height() * 0.9f;

		player1Icon =
				app.loadScaledResourceBitmap( layout.context, R.drawable.menu_player1, (int)buttonSize, (int)buttonSize );
		player2Icon =
				app.loadScaledResourceBitmap( layout.context, R.drawable.menu_player2, (int)buttonSize, (int)buttonSize );
		onlineIcon =
				app.loadScaledResourceBitmap( layout.context, R.drawable.menu_online, (int)buttonSize, (int)buttonSize );
		statsIcon =
				app.loadScaledResourceBitmap( layout.context, R.drawable.menu_stats, (int)statsSize, (int)statsSize );
		configIcon =
				app.loadScaledResourceBitmap( layout.context, R.drawable.menu_config, (int)buttonSize, (int)buttonSize );
    }
}
