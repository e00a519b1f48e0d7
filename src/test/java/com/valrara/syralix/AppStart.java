/*
 * Reads calls from standard input, one JSON line each, and posts them to the app as the web page
 * would. After each post it loops: it moves Android time forward by the wall time since the last
 * pass, prints every new script the app ran, and stops once the line's callbackId has an answer or
 * 30 s have passed.
 */
package com.valrara.syralix;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command, not a test: opens MainActivity in Robolectric as the phone's launcher does,
 * then plays the web page. Each line of standard input is a call as native-bridge.js posts it,
 * e.g. {"callbackId":"1","pluginId":"WSAppleHealth","methodName":"echo","options":{"value":"hi"}};
 * every script that the app runs in its WebView, the answers among them, is printed. Android time
 * keeps pace with the clock on the wall.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        // The index in SCRIPTS of the first script not yet printed; scripts are never printed
        // twice.
        int printed = 0;
        long last = System.currentTimeMillis();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            // Read before posting, so that the loop below knows which answer ends the wait.
            String callbackId = new JSONObject(line).optString("callbackId");
            host.post(line);
            long end = System.currentTimeMillis() + 30_000;
            while (true) {
                long now = System.currentTimeMillis();
                // Android time moves by exactly the wall time that has passed since the last
                // advance, so delays scheduled in the app take as long as they would on a device.
                host.advance(Duration.ofMillis(now - last));
                last = now;
                for (; printed < ShadowBridgeWebView.SCRIPTS.size(); printed++) {
                    System.out.println(ShadowBridgeWebView.SCRIPTS.get(printed));
                }
                if (host.answer(callbackId) != null || now >= end) {
                    break;
                }
                Thread.sleep(10);
            }
        }
    }

    public static void main(String[] args) {
        // Runs the run test through JUnit and exits with 0 on success and 1 otherwise.
        System.exit(new JUnitCore().run(AppStart.class).wasSuccessful() ? 0 : 1);
    }
}
