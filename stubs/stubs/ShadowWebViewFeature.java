// Stand-in for the host's Chromium WebView (not a defect): Robolectric has no Chromium behind
// android.webkit.WebView, so androidx.webkit finds no web message feature. With ShadowWebViewCompat,
// this shadow lets the app's MczPrinter bridge start as on a device with a current WebView.
package stubs;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {

    /** WEB_MESSAGE_LISTENER is the feature that ShadowWebViewCompat provides. */
    @Implementation
    public static boolean isFeatureSupported(String feature) {
        // Other features report false; the real WebViewFeature asks the installed WebView.
        return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
}
