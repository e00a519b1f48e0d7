/*
 * Robolectric tests that start the app through AppHost, call the two health plugins by name with
 * JSON arguments, and check the success flag, data and error code of each answer. Each test builds
 * its own host, so nothing carries from one test to the next. The last test skips the bridge and
 * calls the plugins' echo helpers directly.
 */
package com.valrara.syralix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syralix.plugins.applehealth.WSAppleHealth;
import com.syralix.plugins.healthconnect.WSHealthConnect;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startOpensTheBridgeWithBothPluginsLoaded() throws Exception {
        AppHost host = new AppHost();
        // A non-null handle shows that the bridge registered WSAppleHealth under that name when
        // AppHost started.
        assertNotNull(host.activity.get().getBridge().getPlugin("WSAppleHealth"));
        // isAvailable reaches Health Connect only through the context that load() gave the plugin.
        assertTrue(host.call("WSHealthConnect", "isAvailable", "{}").getBoolean("success"));
        JSONObject answer = host.call("WSAppleHealth", "echo", "{\"value\":\"hi\"}");
        assertEquals("hi", answer.getJSONObject("data").getString("value"));
    }

    @Test
    public void appleHealthIsUnavailableAndItsSyncsAreNotImplemented() throws Exception {
        AppHost host = new AppHost();
        assertEquals(1, host.call("WSAppleHealth", "isAvailable", "{}").getJSONObject("data").getInt("unavailable"));
        for (String method : new String[] { "startMonitoring", "stopMonitoring", "syncDays" }) {
            JSONObject answer = host.call("WSAppleHealth", method, "{}");
            // The method name is the assertion message, so a failure says which call unexpectedly
            // succeeded.
            assertFalse(method, answer.getBoolean("success"));
            assertEquals("UNIMPLEMENTED", answer.getJSONObject("error").getString("code"));
        }
    }

    @Test
    public void flushResolves() throws Exception {
        assertTrue(new AppHost().call("WSHealthConnect", "flush", "{}").getBoolean("success"));
    }

    @Test
    public void echoHelpersGiveTheValueBack() {
        // No AppHost is built here, so these helpers run with no bridge or context.
        assertEquals("a", new WSAppleHealth().echo("a"));
        assertEquals("b", new WSHealthConnect().echo("b"));
    }
}
