/*
 * Robolectric shadow for WebView: evaluateJavascript first runs ShadowWebView's own handling, then
 * appends the script to a static list that tests read.
 */
package com.valrara.syralix;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script that the app runs in its WebView: what the web page gets back. */
@Implements(WebView.class)
public class ShadowBridgeWebView extends ShadowWebView {

    /**
     * Shared by every WebView, and nothing in this class clears it.
     */
    public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        SCRIPTS.add(script);
    }
}
