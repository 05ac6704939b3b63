// Stand-in for the host's Chromium WebView (not a defect): keeps what addWebMessageListener is given
// for each WebView, and lets a caller post a message string as a page of a given origin and frame
// would through window.<object name>.postMessage, handing back what the app replies.
package stubs;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.robolectric.Shadows.shadowOf;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    private record Listener(WebView view, String objectName, Set<String> allowedOrigins,
                            WebViewCompat.WebMessageListener listener) {}

    // Every listener added in this run; each answers only for its own WebView.
    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Implementation
    public static void addWebMessageListener(WebView view, String objectName, Set<String> allowedOrigins,
                                             WebViewCompat.WebMessageListener listener) {
        listeners.add(new Listener(view, objectName, allowedOrigins, listener));
    }

    /**
     * Posts data as a page of origin (in the main frame or a sub-frame) would; on the main thread.
     * Null when that page has no such object, as its origin is not allowed.
     */
    public static Reply post(WebView view, String objectName, String origin, boolean mainFrame, String data) {
        for (Listener entry : listeners) {
            // Origins match exactly here. Android's origin rules also accept wildcards such as
            // "*", which this stub does not.
            if (entry.view != view || !entry.objectName.equals(objectName) || !entry.allowedOrigins.contains(origin)) continue;
            Reply reply = new Reply();
            entry.listener.onPostMessage(view, new WebMessageCompat(data), Uri.parse(origin), mainFrame, reply);
            return reply;
        }
        return null;
    }

    /** What the app posts back to the page. */
    public static final class Reply extends JavaScriptReplyProxy {
        private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

        @Override public void postMessage(String message) {
            messages.add(message);
        }

        /** Runs the main looper until the app has replied or millis have passed; the reply, or null. */
        public String await(long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            while (messages.isEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            shadowOf(Looper.getMainLooper()).idle();
            return messages.isEmpty() ? null : messages.get(0);
        }
    }
}
