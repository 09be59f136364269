/* Stand-in for the Play Games entry points (shrunk names kept; play-services-games is not available
 * here): h submits a leaderboard score, f unlocks an achievement, both into the client's memory. */
package t2;

import f2.g_2;

public final class a_2 {
    public static final class h {
        public static synchronized void b(g_2 client, String leaderboardId, int score) {
            Integer best = client.scores.get(leaderboardId);
            if (best == null || score > best) client.scores.put(leaderboardId, score);
        }
    }

    public static final class f {
        public static synchronized void a(g_2 client, String achievementId) {
            client.achievements.add(achievementId);
        }
    }
}
