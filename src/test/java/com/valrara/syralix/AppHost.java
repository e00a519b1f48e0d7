/*
 * Builds the app in Robolectric and acts as its web page. The constructor sets a WebView package,
 * clears the recorded scripts, creates one SyncService and registers its binder so that binds
 * reach it, then launches MainActivity. post hands a JSON message to the androidBridge interface,
 * and answer searches the recorded scripts for the fromNative call with a given callbackId; call
 * joins the two. advance idles the main looper and delivers the intents the app started to that
 * one service, skipping those that came from binds. waitUntil repeats advance without moving
 * Android time until a condition holds or 30 s of wall time pass.
 */
package com.valrara.syralix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import com.getcapacitor.MessageHandler;
import com.syralix.plugins.healthconnect.SyncService;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the app in Robolectric as a phone would, doing the part of Android that Robolectric leaves
 * to its caller (a WebView package; services that the app starts or binds are created and run),
 * and plays the web page: calls go to the WebView's "androidBridge" interface as native-bridge.js
 * posts them, and answers are the scripts that the app runs in the WebView.
 */
public final class AppHost {

    /**
     * Static, so ids keep counting across AppHost instances in one run and never repeat.
     */
    private static final AtomicInteger CALLBACK_IDS = new AtomicInteger();

    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivity> activity;
    /** The app's SyncService, bound and started as the app asks. */
    public final ServiceController<SyncService> syncService;
    /**
     * The start id passed with each delivered intent, counting up from 1.
     */
    private int startId;
    /**
     * How many bind intents have been skipped so far, set against the number of connections ever
     * made in advance.
     */
    private int bindsSkipped;

    public AppHost() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // SCRIPTS is static and would still hold an earlier host's scripts; clearing it limits
        // answer() and AppStart's printing to this host.
        ShadowBridgeWebView.SCRIPTS.clear();
        // One instance is created up front: binds get its binder, and every started intent is
        // delivered to it.
        syncService = Robolectric.buildService(SyncService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, SyncService.class),
            syncService.get().onBind(null)
        );
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start and resume, so the bridge and its WebView
        // exist once the constructor returns.
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Installs the Health Connect provider app at the given version. */
    public static void installHealthConnect(long versionCode) {
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.apps.healthdata";
        provider.setLongVersionCode(versionCode);
        // Installing again replaces the earlier package info, which lets a test change the version
        // code.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(provider);
    }

    /** Hands a call to the bridge as the page's JavaScript does, and gives its callbackId. */
    public String post(String pluginId, String methodName, String options) throws JSONException {
        // The id is both put in the message and returned, so the caller can look up the matching
        // answer.
        String callbackId = Integer.toString(CALLBACK_IDS.incrementAndGet());
        post(new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId).put("methodName", methodName)
            .put("options", new JSONObject(options)).toString());
        return callbackId;
    }

    public void post(String message) {
        // The bridge registers this object as the androidBridge JavaScript interface on its
        // WebView; calling postMessage on it is the same as the page's script posting.
        MessageHandler bridge = (MessageHandler) shadowOf(activity.get().getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.postMessage(message);
    }

    /** Posts a call and waits for its answer: the object that window.Capacitor.fromNative gets. */
    public JSONObject call(String pluginId, String methodName, String options) throws JSONException {
        String callbackId = post(pluginId, methodName, options);
        // A one-element array lets the lambda keep the answer it found, so the scripts are not
        // searched a second time.
        JSONObject[] answer = new JSONObject[1];
        waitUntil(() -> (answer[0] = answer(callbackId)) != null);
        return answer[0];
    }

    public JSONObject answer(String callbackId) {
        try {
            for (String script : ShadowBridgeWebView.SCRIPTS) {
                if (script.startsWith("window.Capacitor.fromNative(")) {
                    // 28 is the length of "window.Capacitor.fromNative(", and the last character
                    // is the closing parenthesis, which leaves just the JSON argument.
                    JSONObject data = new JSONObject(script.substring(28, script.length() - 1));
                    if (callbackId.equals(data.optString("callbackId"))) {
                        return data;
                    }
                }
            }
            return null;
        } catch (JSONException e) {
            // A fromNative script that is not valid JSON fails the test.
            throw new AssertionError(e);
        }
    }

    /** Lets Android time pass: due messages run, and so do the services that were started. */
    public void advance(Duration duration) {
        // Messages due within the duration run first, which is when the app posts its service
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        ShadowApplication shadowApp = shadowOf(app);
        List<Intent> started = new ArrayList<>();
        // Takes every intent started so far, binds included.
        for (Intent intent = shadowApp.getNextStartedService(); intent != null; intent = shadowApp.getNextStartedService()) {
            started.add(intent);
        }
        // Robolectric lists the intents of bindService among the started ones: those are bound
        // (to the service that was ready for it), not started. The app binds on its own thread and
        // records the connection before the intent, so binds are counted after the intents are
        // taken, and a bind whose intent comes later is skipped when it comes.
        int binds = shadowApp.getBoundServiceConnections().size() + shadowApp.getUnboundServiceConnections().size();
        // For example, with one connection ever made and two intents taken, the first is skipped
        // as the bind and the second is delivered as a start command.
        for (Intent intent : started) {
            if (bindsSkipped < binds) {
                bindsSkipped++;
                continue;
            }
            // Every start goes to the one service made in the constructor, with a new start id.
            syncService.withIntent(intent).startCommand(0, ++startId);
        }
        // Runs what the start commands posted to the main thread before advance returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the app, without letting Android time pass, until the condition holds (30 s at most). */
    public void waitUntil(BooleanSupplier condition) {
        // Measured in wall time, not Android time.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            // Zero keeps the Android clock still, and the 5 ms sleep gives the app's own threads
            // real time between checks.
            advance(Duration.ZERO);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
