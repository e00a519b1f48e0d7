// Stand-in for AndroidX WebKit's ScriptHandler.
package androidx.webkit;

/**
 * Empty here; the AndroidX interface has remove.
 */
public interface ScriptHandler {}
