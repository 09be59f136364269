/*
 * Holds the player's game options, keeps them in the private preferences file "gamesets" and turns
 * them into labels for the menus. Each setter updates its public field and writes that one key at
 * once through saveString or saveBoolean. loadAll, or reloadPreference for a single changed key,
 * reads the values back through the per-key load methods. Numbers are stored as strings and parsed
 * on load, so a key written any other way makes its load method throw. A name set by overrideName
 * lives only in memory; the layout code checks isNameOverridden and the hidden flag to choose its
 * menu layout.
 */
package com.dorreza.brisca;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.ads.StatusBarHelper;

import java.util.Locale;

public class GameSettings 
{
	public String playerName;
	public String avatarId;
	public int aiLevel;
	public String deckName; 
	public String reverseName;
	public float speedFactor;  
	public boolean shadows; 
	public boolean solidBack;
	public boolean showAvatars;
	public int theme;  
	/**
	 * Read from the "showpoints" key, default 3.
	 */
	public int showPoints; 
	public boolean showRemaining;    
	public boolean sounds;    
	public boolean change72; 
	public boolean win1312;
	/**
	 * Zero means no limit, as getRoundsLimitText shows; the same holds for totalPoints.
	 */
	public int totalRounds;
	public int totalPoints;
	
	public boolean enabled;
	
	/**
	 * Loaded from "barmode"; when the key is absent it takes StatusBarHelper's default mode.
	 */
	public int barMode;
	
	public boolean hidden;
	
	/**
	 * Set only by overrideName and cleared by clearNameOverride; it is never written to
	 * preferences.
	 */
	private boolean nameOverridden;
	
	/**
	 * These defaults match the default values the load methods use, so a fresh install reads the
	 * same as a new object.
	 */
	public GameSettings() {
		playerName = "Jugador";
		avatarId = "F01";
		aiLevel = 2;
		deckName = "spanish";
		reverseName = "reverso2";
		speedFactor = 1;		
		shadows= true;
		solidBack = false;
		showAvatars = true;
		theme = 1;		
		showPoints = 3;
		showRemaining = true;
		sounds = true;			
		change72 = true;
		win1312 = false;
		totalRounds = 10;
		totalPoints = 0;
		enabled = true;
		barMode = 0;
		hidden = false;
		nameOverridden = false;
	}

    /**
     * commit() writes synchronously, so the value is on disk before the method returns; the lock
     * keeps concurrent setters from interleaving their edits.
     */
    private synchronized void saveBoolean( Context ctxt, String key, boolean value ){
    	SharedPreferences pref = ctxt.getSharedPreferences( "gamesets", Context.MODE_PRIVATE );
    	SharedPreferences.Editor edit = pref.edit();
    	edit.putBoolean(key, value);
    	edit.commit();
    }

    private synchronized void saveString( Context ctxt, String key, String value ){
    	SharedPreferences pref = ctxt.getSharedPreferences( "gamesets", Context.MODE_PRIVATE );
    	SharedPreferences.Editor edit = pref.edit();
    	edit.putString( key, value );
    	edit.commit();
    	// Only writes to the "theme" key also bump the "cnftheme" counter, which covers every
    	// nextTheme call.
    	if(key.equals("theme")) Analytics.incrementStat(ctxt, "cnftheme");

    }

    public void loadTotalPoints( SharedPreferences pref ){
    	totalPoints = Integer.parseInt(pref.getString("totalpoints","0"));;
    }
    public void loadTotalRounds( SharedPreferences pref ){
    	totalRounds = Integer.parseInt(pref.getString("totalrounds","10"));;
    }
    public void loadWin1312( SharedPreferences pref ){
		win1312 = pref.getBoolean("win1312", false);
	}
	
    /**
     * The loads run in this order and share one try block, so if one throws (for example parseInt
     * on a malformed number) the ones after it are skipped and keep their previous values; the
     * error is only logged.
     */
    public void loadAll( Context ctxt ){
	   	try {
	    	SharedPreferences pref = ctxt.getSharedPreferences("gamesets", Context.MODE_PRIVATE);
	    	loadName(pref);
	    	loadAvatar(pref);
	    	loadAiLevel(pref);
	    	loadDeck(ctxt, pref);
	    	loadReverse(pref);
	    	loadSpeed(pref);
	    	loadShadows(pref);
	    	loadSolidBack(pref);
	    	loadShowAvatars(pref);
	    	loadTheme(pref);
	    	loadShowPoints(pref);
	    	loadRemaining(pref);
	    	loadSounds(pref);
	    	loadChange72(pref);
	    	loadWin1312(pref);
	    	loadTotalRounds(pref);
	    	loadTotalPoints(pref);
	    	loadBarMode(pref);
	    }
	    catch ( Throwable ex ){    	
	    	Log.d("@@@@ GAME @@@@", " ***** EXC120521114." + ex.toString());
	    }

    }
    
    public synchronized void setAvatar( Context ctxt, String idAvatar ){
    	avatarId = idAvatar;
    	saveString( ctxt, "avatar", idAvatar );
    }
    public synchronized void setChange72( Context ctxt, boolean isChange72 ){
    	change72 = isChange72;
    	saveBoolean( ctxt, "change72", change72 );
    }

    public synchronized void setAiLevel( Context ctxt, int level){
    	// Stored as a decimal string under "ialevel" because loadAiLevel reads it back with
    	// getString and parseInt.
    	aiLevel = level;		// Should be 1 to 4
    	saveString( ctxt, "ialevel", "" + level ); 
    }
    
    /**
     * Cycles 1→2→3→4→1; any value of 4 or more wraps to 1, and a stored 0 would step to 1.
     */
    public synchronized void nextAiLevel( Context ctxt){
    	int level = aiLevel + 1;
    	if(level >= 5) level = 1;
    	setAiLevel( ctxt, level );
    }
    
    /**
     * Package-private, unlike the other setters; it writes the name even if it is unchanged.
     */
    synchronized void setName( Context ctxt, String name ){
    	playerName = name;
    	saveString( ctxt, "name", name );		// Aunque no cambie
    }
    
    public synchronized void setTotalPoints( Context ctxt, int points ){
		totalPoints = points;
    	saveString( ctxt, "totalpoints", points + "" );		// Aunque no cambie
	}
    
    public synchronized void setTotalRounds( Context ctxt, int rounds ){
		totalRounds = rounds;
    	saveString( ctxt, "totalrounds", rounds + "" );		// Aunque no cambie
	}
    
    public synchronized void setWin1312( Context ctxt, boolean isWin1312 ){
    	win1312 = isWin1312;
    	saveBoolean( ctxt, "win1312", isWin1312 );		// Aunque no cambie
	}
    
    public String getLevelText( Context ctxt ){
    	switch( this.aiLevel ){
    		case 1: return ctxt.getResources().getString(R.string.menu_level1);
    		case 2: return ctxt.getResources().getString(R.string.menu_level2);
    		case 3: return ctxt.getResources().getString(R.string.menu_level3);
    		case 4: return ctxt.getResources().getString(R.string.menu_level4);
    		// Values outside 1–4 show as "?" plus the number, e.g. "?7".
    		default: return "?" + this.aiLevel;
    	}
    }
    
    public String getPointsLimitText( Context ctxt ){
    	if(totalPoints == 0) return ctxt.getResources().getString(R.string.no_limit);
    	else return "" + totalPoints;
    }

    public String getRoundsLimitText( Context ctxt ){
    	if(totalRounds == 0) return ctxt.getResources().getString(R.string.no_limit);
    	else return "" + totalRounds;
    }
    
    /**
     * Each key is tested on its own, so an unknown key loads nothing; exceptions from a load are
     * logged and dropped just as in loadAll.
     */
    public void reloadPreference( Context ctxt, SharedPreferences pref, String preference ){
    	try {
	    	if(preference.equals("name")) loadName(pref);
	    	if(preference.equals("avatar")) loadAvatar(pref);
	    	if(preference.equals("ialevel")) loadAiLevel(pref);
	    	if(preference.equals("deck")) loadDeck(ctxt, pref);
	    	if(preference.equals("reverse")) loadReverse(pref);
	    	if(preference.equals("speed")) loadSpeed(pref);
	    	if(preference.equals("shadows")) loadShadows(pref);
	    	if(preference.equals("solidback")) loadSolidBack(pref);
	    	if(preference.equals("showavatars")) loadShowAvatars(pref);
	    	if(preference.equals("theme")) loadTheme(pref);
	    	if(preference.equals("showpoints")) loadShowPoints(pref);
	    	if(preference.equals("remaining")) loadRemaining(pref);
	    	if(preference.equals("sounds")) loadSounds(pref);
	    	if(preference.equals("change72")) loadChange72(pref);
	    	if(preference.equals("win1312")) loadWin1312(pref);
	    	if(preference.equals("totalrounds")) loadTotalRounds(pref);
	    	if(preference.equals("totalpoints")) loadTotalPoints(pref);
	        if(preference.equals("barmode")) loadBarMode(pref);
	    }
	    catch ( Throwable ex ){    	
	    	Log.d("@@@@ GAME @@@@", " ***** EXC120521115." + ex.toString());
	    }
    }
    
    /**
     * Changes only the in-memory name and raises the flag; nothing is saved, so a later loadName
     * replaces it.
     */
    public synchronized void overrideName( String name ){
    	nameOverridden = true;
    	this.playerName = name;
    }
    
    /**
     * Clears only the flag; playerName keeps the overriding value until the name is reloaded or
     * set again.
     */
    public synchronized void clearNameOverride( ){
    	nameOverridden = false;
    }

    /**
     * Skips the 7-character "reverso" prefix and parses the number after it: "reverso2" becomes
     * "reverso3", and "reverso17" wraps to "reverso1". A name without that prefix makes substring
     * or parseInt throw.
     */
    public synchronized void nextReverse( Context ctxt){
    	int num = Integer.parseInt( reverseName.substring(7) );
    	num++;
    	if(num > 17) num = 1;
    	reverseName = "reverso" + num;
    	saveString( ctxt, "reverse", reverseName );
    }
    
    /**
     * Cycles 1 to 8 and back to 1. When it lands on 6 in night mode, it also switches the card
     * back to "reverso9" and saves that.
     */
    public synchronized void nextTheme( Context ctxt){
   		theme++;
   		if(theme > 8) theme = 1;
   		saveString( ctxt, "theme", "" + theme );
   		if(theme == 6 && StatusBarHelper.nightMode){
    		reverseName = "reverso9";
   			saveString( ctxt, "reverse", reverseName );
	    } 		
    }
    public void loadAvatar( SharedPreferences pref ){
    	avatarId = pref.getString("avatar", "F01");
    }

    public void loadChange72( SharedPreferences pref ){
    	change72 = pref.getBoolean("change72", true);
    }
    
    /**
     * Does a one-time setup guarded by the "verchk_deck" flag. With no stored deck it picks
     * "napoletane" for an Italian display language or "spanish" otherwise, then saves the choice
     * and sets the flag. A stored "spanish" seen while the flag is unset is changed to "spaold"
     * and saved once. After the flag is set, the stored value is used as it is.
     */
    public void loadDeck( Context ctxt, SharedPreferences pref ){
    	deckName = pref.getString("deck", "spanish" );
    	if(!pref.contains("deck")){
        	if(Locale.getDefault().getDisplayLanguage().equals("italiano")) 
        		deckName = "napoletane";
        	if(!pref.getBoolean("verchk_deck", false)){
            	saveString( ctxt, "deck", deckName );
            	saveBoolean( ctxt, "verchk_deck", true);
        	}
        } 
        else if(deckName != null && deckName.equals("spanish")){
        	if(!pref.getBoolean("verchk_deck", false)){
	           	saveString( ctxt, "deck", "spaold" );
        		saveBoolean( ctxt, "verchk_deck", true);
	           	deckName = "spaold";
        	}           		
        } 
   }
    public void loadAiLevel( SharedPreferences pref ){
      	aiLevel = Integer.parseInt( pref.getString("ialevel", "2") );
    }

    public void loadName( SharedPreferences pref ){
      	playerName = pref.getString("name", "Jugador" );
    }

    public void loadRemaining( SharedPreferences pref ){
    	showRemaining = pref.getBoolean("remaining", true ); 
    }
    
    public void loadReverse( SharedPreferences pref ){
    	reverseName = pref.getString("reverse", "reverso2");
    }
    
    public void loadShadows( SharedPreferences pref ){
    	shadows = pref.getBoolean("shadows", true);
    }
    public void loadShowAvatars( SharedPreferences pref ){
    	showAvatars = pref.getBoolean("showavatars", true );
    }
    public void loadShowPoints( SharedPreferences pref ){
    	showPoints = Integer.parseInt(pref.getString("showpoints", "3") );
    }
    public void loadSolidBack( SharedPreferences pref ){
    	solidBack = pref.getBoolean("solidback", false );
    }
    public void loadSounds( SharedPreferences pref ){
    	sounds = pref.getBoolean("sounds", true );	
    }
    /**
     * The stored string picks the factor; any value other than 10–60 in steps of ten, such as
     * "35", keeps the factor at 1.
     */
    public void loadSpeed( SharedPreferences pref ){
    	int speed = Integer.parseInt(pref.getString("speed", "30") );
   	   	// Speed increase: /2, /1.4, /1.0, /.92 /.7 /.5 /.2
   	   	speedFactor = 1;
   	   	if(speed == 10) speedFactor = 2;
   	   	if(speed == 20) speedFactor = 1.4f;
   	   	if(speed == 30) speedFactor = 0.92f;
   	   	if(speed == 40) speedFactor = 0.7f;
   	   	if(speed == 50) speedFactor = 0.5f;
   	   	if(speed == 60) speedFactor = 0.2f;
	   }
    public void loadTheme( SharedPreferences pref ){
    	theme = Integer.parseInt(pref.getString("theme", "1") );
    }
	public String getChange72Label(Context ctxt) {
		return ctxt.getResources().getString( change72 ? R.string.yes : R.string.no );
	}
	public String getWin1312Label(Context ctxt) {
		return ctxt.getResources().getString( win1312 ? R.string.yes : R.string.no );
	}

	public boolean isNameOverridden() {
		return nameOverridden;
	}

	/**
	 * The default is passed as a string so that it goes through the same parseInt path as a stored
	 * value.
	 */
	public void loadBarMode( SharedPreferences pref ){
		int mode = StatusBarHelper.getDefaultMode();
		barMode = Integer.parseInt(pref.getString("barmode", "" + mode));
	}
}
