// Stand-in for AndroidX WebKit's WebMessageCompat.
package androidx.webkit;

/**
 * Unlike the AndroidX class, this stub has no message ports and no getPorts.
 */
public class WebMessageCompat {

    private final String data;

    public WebMessageCompat(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
