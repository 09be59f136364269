/*
 * Keeps local match statistics in the private "gamestats" preferences file: result counters, ten
 * recent game records ordered by points, and per-seat win counts stored with a checksum.
 * recordGame reloads everything, applies one finished game and writes it all back. recordStart and
 * the continue methods write their keys directly without touching the fields. percent and score
 * derive figures from the fields loaded last.
 */
package com.dorreza.brisca;

import android.content.Context;
import android.content.SharedPreferences;

import app.ads.AppUtils;

import java.util.ArrayList;

public class GameStats {
	//======================================================================
	static public class GameRecord
	{
		int seat = 0;
		String name = new String();			
		String country = new String();
		int points = 0;
		int result = 0;
		/**
		 * Reads a pipe-separated record such as "2|P|ES|87|1". It returns −1 for null text, −2 for
		 * fewer than five fields and −3 when a number fails to parse. Fields assigned before a
		 * failure keep their new values, and an empty string yields −2 with the record unchanged.
		 */
		public int parse(String text)
		{
			if (text == null)
				return -1;
			try
			{
				String tokens[] = text.split("\\|");
				if (tokens.length < 5)
					return -2;
				seat = Integer.parseInt(tokens[0]);
				name = tokens[1];
				country = tokens[2];
				points = Integer.parseInt(tokens[3]);
				result = Integer.parseInt(tokens[4]);
			}
			catch(Throwable th)
			{
				return -3;
			}
			return 0;
		}
		@Override
		public String toString()
		{
			// Writes the fields in the same order parse reads them.
			return String.valueOf(seat) + "|" + name + "|" + country + "|" + String.valueOf(points) + "|" + result;
		}
	}
	//======================================================================
	//======================================================================
	//Stats
	public final int maxEntries = 10;
	/**
	 * Holds exactly maxEntries records: the constructor fills it, and insertSorted removes one
	 * record for each it adds.
	 */
	public ArrayList<GameRecord> recentGames  = new ArrayList<GameRecord>();
	int started = 0;
	int finished = 0;
	int won = 0;
	int tied = 0;
	int lost = 0;
	int winsSeat1 = 0;
	int winsSeat2 = 0;
	int winsSeat3 = 0;
	int winsSeat4 = 0;

	GameStats()
	{
		for(int i = 0; i < maxEntries; i++)
			recentGames.add(new GameRecord());
	}
    private void load(Context context)
    {
        SharedPreferences sett = context.getSharedPreferences("gamestats", Context.MODE_PRIVATE);
        started = sett.getInt("G_started", 0);
		finished = sett.getInt("G_finished", 0);
		won = sett.getInt("G_won", 0);
		tied = sett.getInt("G_tie", 0);
		lost = sett.getInt("G_lost", 0);

		int i = 0;
		for(i = 0; i < maxEntries; i++)
		{
			//--read
			GameRecord record = recentGames.get(i);
			// A missing key reads as "", which parse rejects, so that slot keeps its default
			// record.
			String text = sett.getString("R_" + i, "");
			record.parse(text);
		}
		
		String wonl = sett.getString("G_wonl", null);
		// Without a stored seat list, every win counts for seat 2.
		if (wonl == null)
		{
			winsSeat1 = winsSeat3 = winsSeat4 = 0;
			winsSeat2 = won;
		}
		else
		{
			// If verification returns null or the payload lacks exactly four fields, the seat
			// counts keep their current values.
			String text = AppUtils.verifyAndStrip(wonl);
			if (text != null)
			{
				String tokens[] = text.split("\\|");
				if (tokens.length == 4)
				{
					winsSeat1 = Integer.parseInt(tokens[0]);
					winsSeat2 = Integer.parseInt(tokens[1]);
					winsSeat3 = Integer.parseInt(tokens[2]);
					winsSeat4 = Integer.parseInt(tokens[3]);
				}
			}
		}
    }
    private void save(Context context)
    {
		SharedPreferences sett = context.getSharedPreferences("gamestats", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sett.edit();
		editor.putInt("G_started", started);
		editor.putInt("G_finished", finished);
		editor.putInt("G_won", won);
		editor.putInt("G_tie", tied);
		editor.putInt("G_lost", lost);
		
		int i = 0;
		for(i = 0; i < maxEntries; i++)
		{
			GameRecord record = recentGames.get(i); 
			editor.putString("R_" + i, record.toString());
		}
		
		String wonl = winsSeat1 + "|" + winsSeat2 + "|" + winsSeat3 + "|" + winsSeat4; 
		// The seat counts are stored as a checksummed string, so load can verify them before
		// parsing.
		wonl = AppUtils.appendChecksum(wonl);
		editor.putString("G_wonl", wonl);
		editor.commit();
    }
	/**
	 * Inserts before the first record with fewer points and drops the last one. Example: points
	 * 90, 80, … with 85 goes to index 1. A record that beats none of the ten is not kept.
	 */
	private void insertSorted(ArrayList<GameRecord> list, GameRecord record)
	{
		int i = 0;
		for(i = 0; i < maxEntries; i++)	
		{
			//insert before the first record with fewer points; on equal points the older record stays first
			if (record.points > list.get(i).points)
			{
				list.add(i, record);
				list.remove(list.size() - 1);
				break;
			}
		}
	}

	//======================================================================
	public void clearContinue(Context context, boolean twoPlayers)
	{
		SharedPreferences sett = context.getSharedPreferences("gamestats", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sett.edit();
		// One-player and two-player games use separate keys, so clearing one leaves the other's
		// saved game.
		editor.putBoolean(twoPlayers ? "G_continue2pl" : "G_continue", false);
		editor.putString(twoPlayers ? "G_continuedata2pl" : "G_continuedata", "");
		editor.commit();		
	}

	public void saveContinue(Context context, String data, boolean twoPlayers)
	{
		SharedPreferences sett = context.getSharedPreferences("gamestats", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sett.edit();
		editor.putBoolean(twoPlayers ? "G_continue2pl" : "G_continue", true);
		editor.putString(twoPlayers ? "G_continuedata2pl" : "G_continuedata", data);
		editor.commit();		
	}

	/**
	 * The codes are 1 = won, 2 = tied and 3 = lost; any other code gives 0. "Lost" is computed as
	 * the remainder so the three percentages add up to 100 despite truncation. Example: 3 finished
	 * games with 1 of each give 33, 33 and 34.
	 */
	int percent(int result)
	{
		if (finished == 0)
			return 0;
		int matchResult = 0;
		switch(result)
		{
		case 1: matchResult = won; break; 
		case 2: matchResult = tied; break; 
		case 3: matchResult = lost; break; 
		}
		
		if (matchResult == 0)
			return 0;
		
		if (result == 3)
			return 100 - percent(1) - percent(2);
		
		return (matchResult * 100)/finished;
	}
	/**
	 * Loads first, so counts written since the last load, such as recordStart's, are kept when
	 * save writes every field back.
	 */
	public void recordGame(Context context, GameRecord record)
	{
		load(context);
		
		insertSorted(recentGames, record);
		finished++;
		if (record.result == 1) won++;
		if (record.result == 2) tied++;
		if (record.result == 3) lost++;
		
		if (record.result == 1)
		{
			if (record.seat == 1) winsSeat1++; else
			if (record.seat == 2) winsSeat2++; else
			if (record.seat == 3) winsSeat3++; else
			if (record.seat == 4) winsSeat4++;			
		}
		
		save(context);
	}
	public void recordStart(Context context)
	{
		SharedPreferences sett = context.getSharedPreferences("gamestats", Context.MODE_PRIVATE);
		int started = sett.getInt("G_started", 0);
		SharedPreferences.Editor editor = sett.edit();
		editor.putInt("G_started", started + 1);
		editor.commit();
	}
	//======================================================================
	public int score()
	{
		// Weights a loss 1, a tie 2 and a win 3 to 6 by seat number. Example: 2 losses, 1 tie and
		// 3 seat-2 wins give 2 + 2 + 12 = 16.
		return lost + tied * 2 + winsSeat1 * 3 + winsSeat2 * 4
			 + winsSeat3 * 5 + winsSeat4 * 6;
	}
	public void reload(Context context)
	{
		load(context);
	}
	//======================================================================
	public int totalWins()
	{
		return winsSeat1 + winsSeat2 + winsSeat3 + winsSeat4;
	}

}
