/* Stand-in for androidx.webkit's web-message listener calls: a registry of listeners per WebView and name. */
package webview;

import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class WebMessageListeners {

	public interface Listener {
		void onPostMessage(WebView view, String message, String sourceOrigin);
	}

	private static final Map<WebView, Map<String, Listener>> listeners = new WeakHashMap<>();

	public static synchronized void addListener(WebView view, String name, Set<String> allowedOrigins, Listener listener) {
		Map<String, Listener> named = listeners.get(view);
		if (named == null) {
			named = new HashMap<>();
			listeners.put(view, named);
		}
		named.put(name, listener);
	}

	public static synchronized void removeListener(WebView view, String name) {
		Map<String, Listener> named = listeners.get(view);
		if (named != null) {
			named.remove(name);
		}
	}

	public static synchronized Listener getListener(WebView view, String name) {
		Map<String, Listener> named = listeners.get(view);
		return named == null ? null : named.get(name);
	}
}
