/* Stand-in for the Unity Ads SCAR adapter (not available here): the signal objects kept by placement id. */
package v4;

import java.util.HashMap;
import java.util.Map;

public class SignalHolder<T> {
    private final Map<String, T> byPlacement = new HashMap<>();

    public synchronized void put(String placementId, T value) {
        byPlacement.put(placementId, value);
    }

    public synchronized T get(String placementId) {
        return byPlacement.get(placementId);
    }
}
