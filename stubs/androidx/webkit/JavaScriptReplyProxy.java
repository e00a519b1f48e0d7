// Stand-in for AndroidX WebKit's JavaScriptReplyProxy.
package androidx.webkit;

public abstract class JavaScriptReplyProxy {

    public abstract void postMessage(String message);
}
