/* Stand-in for the Play Games client (shrunk name kept; play-services-games is not available here):
 * signs in nobody and only remembers the best score per leaderboard and the unlocked achievements. */
package f2;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class g_2 {
    public final Map<String, Integer> scores = new HashMap<>();
    public final Set<String> achievements = new LinkedHashSet<>();
}
