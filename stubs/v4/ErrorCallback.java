/* Stand-in for the Unity Ads SCAR adapter (not available here): told the message of a failed signal retrieval. */
package v4;

public interface ErrorCallback {
    void onError(String message);
}
