// Stand-in for AndroidX WebKit's WebViewFeature: this WebView supports none of the optional
// features, so Capacitor keeps to its addJavascriptInterface bridge.
package androidx.webkit;

public class WebViewFeature {

    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";
    public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";

    public static boolean isFeatureSupported(String feature) {
        return false;
    }
}
