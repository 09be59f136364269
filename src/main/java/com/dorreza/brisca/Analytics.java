/*
 * Turns locally stored game statistics into achievement unlocks and a leaderboard score for the
 * game-services client. Counters live in the "gamestats" preference file under keys with an
 * "achi_" prefix. addStat and incrementStat add to them, and checkAchievements reads them back
 * together with GameStats totals. Each unlock and the score submission resolves a string resource
 * to its id and hands it to the client.
 */
package com.dorreza.brisca;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorreza.brisca.basegameutils.BaseGameActivity;

public class Analytics {
	public static void checkAchievements(BaseGameActivity act, f2.g_2 client) {

		GameStats st = new GameStats();
		
		// Stats are reloaded first so the thresholds below use the latest saved totals.
		st.reload(act);

		int victorias = st.totalWins();
		
		// The checks are independent, so all passed thresholds unlock together: 60 wins unlocks
		// the first-win, 10 and 50 achievements.
		if (victorias >= 1)
			unlockAchievement(act, client, R.string.achievement_win_your_first_game);
		if (victorias >= 10)
			unlockAchievement(act, client, R.string.achievement_win_10_games);
		if (victorias >= 50)
			unlockAchievement(act, client, R.string.achievement_win_50_games);
		if (victorias >= 200)
			unlockAchievement(act, client, R.string.achievement_win_200_games);
		if (victorias >= 500)
			unlockAchievement(act, client, R.string.achievement_win_500_games);
		if (victorias >= 2000)
			unlockAchievement(act, client, R.string.achievement_win_2000_games);
		if (victorias >= 5000)
			unlockAchievement(act, client, R.string.achievement_win_5000_games);
		
		// This is the same file that addStat writes.
		SharedPreferences sh = act.getSharedPreferences("gamestats", Context.MODE_PRIVATE);
		
		if (hasStat(sh, "bluetooth"))
			unlockAchievement(act, client, R.string.achievement_win_a_bluetooth_game_against_a_friend);
		if (hasStat(sh, "online"))
			unlockAchievement(act, client, R.string.achievement_win_an_online_game);
		if (hasStat(sh, "win1312"))
			unlockAchievement(act, client, R.string.achievement_win_a_game_with_brisca_13king_of_trump);
		if (hasStat(sh, "cnfcards"))
			unlockAchievement(act, client, R.string.achievement_customizer_of_cards);
		if (hasStat(sh, "cnftheme"))
			unlockAchievement(act, client, R.string.achievement_customizer_of_theme);

		
		int puntos = st.score();
		submitLeaderboard(act, client, R.string.leaderboard_victory_points, puntos);
	}

	public static void addStat(Context context, String statistic, int val) {
		
		// The prefix keeps these counters apart from other keys in "gamestats"; hasStat adds the
		// same prefix when reading.
		statistic = "achi_" + statistic;
		SharedPreferences pref = context.getSharedPreferences("gamestats", Context.MODE_PRIVATE);
		if (pref != null) {
			int count = pref.getInt(statistic, 0);
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				// The new total is the stored count (0 if absent) plus val, so a negative val
				// lowers it; commit writes synchronously.
				editor.putInt(statistic, count + val);
				editor.commit();
			}
		}
	}

	public static void incrementStat(Context context, String statistic) {
		addStat(context, statistic, 1);
	}
	
	private static boolean hasStat(SharedPreferences sh, String statistic) {
		statistic = "achi_" + statistic;
		// Any count of 1 or more means the event happened at least once.
		return (sh.getInt(statistic, 0) >= 1);
	}

	private static void submitLeaderboard(BaseGameActivity act, f2.g_2 client, int leaderboardResId, int score) {
		String lid = act.getString(leaderboardResId);
		t2.a_2.h.b(client, lid, score);
	}

	private static void unlockAchievement(BaseGameActivity act, f2.g_2 client, int achievementResId) {
		String aid = act.getString(achievementResId);

		t2.a_2.f.a(client, aid);
	}
}
