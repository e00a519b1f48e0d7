/*
 * Tests the WSHealthConnect plugin under Robolectric by way of AppHost, which posts calls to the
 * bridge the way the web page would and reads back the answers; data() unwraps a successful
 * answer, and addActivity registers activities so that intents for a store, a browser or the
 * provider resolve. Whether the provider is available is set with AppHost.installHealthConnect.
 * Permission states are kept in the "PluginPermStates" preferences, which the plugin reads and
 * writes between calls, so each test seeds or checks that file around its calls. The last test
 * drives Client directly: it inserts records through the client instance and checks the per-type
 * totals that queryAggregated gives for one day.
 */
package com.syralix.plugins.healthconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.PermissionController;
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord;
import androidx.health.connect.client.records.DistanceRecord;
import androidx.health.connect.client.records.ExerciseSessionRecord;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.units.Energy;
import androidx.health.connect.client.units.Length;
import com.valrara.syralix.AppHost;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric gives each test a fresh application, so preferences, installed packages and granted
 * permissions set by one test are gone in the next.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthConnectTest {

    /**
     * Used both as the key of a stored state in PluginPermStates and as the system permission;
     * checkPermissions reports it under the name "steps".
     */
    private static final String STEPS = "android.permission.health.READ_STEPS";
    /**
     * The package that installHealthConnect installs and the plugin treats as the provider; the
     * store links the plugin opens end with it.
     */
    private static final String PROVIDER = "com.google.android.apps.healthdata";

    /**
     * Fails the test unless success is true, with the whole answer as the message, then gives the
     * data object, or an empty object when data is absent, so callers can read fields without a
     * null check.
     */
    private static JSONObject data(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
    }

    /**
     * Registers an activity named after the package plus ".Main" with one intent filter, so that
     * intents of that action, category and optional scheme resolve to it; a null scheme leaves the
     * filter without data, which is what launcher intents match.
     */
    private static void addActivity(String packageName, String action, String category, String scheme) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        // If the component is already known it is kept, and the filter below is still added to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void isAvailableFollowsTheProviderAndClearsStatesWhenItNeedsAnUpdate() throws Exception {
        AppHost host = new AppHost();
        // With no provider package installed the plugin reports unavailable as 1, and at the
        // minimum supported version code it reports 0.
        assertEquals(1, data(host.call("WSHealthConnect", "isAvailable", "{}")).getInt("unavailable"));
        AppHost.installHealthConnect(HealthConnectClient.PROVIDER_MIN_VERSION_CODE);
        assertEquals(0, data(host.call("WSHealthConnect", "isAvailable", "{}")).getInt("unavailable"));

        // Version 1 is below PROVIDER_MIN_VERSION_CODE, so unavailable is 2; the stored denial of
        // steps is then removed and the answer says clearedpermissions is true.
        AppHost.installHealthConnect(1);
        host.app.getSharedPreferences("PluginPermStates", 0).edit().putString(STEPS, "denied").commit();
        JSONObject answer = data(host.call("WSHealthConnect", "isAvailable", "{}"));
        assertEquals(2, answer.getInt("unavailable"));
        assertTrue(answer.getBoolean("clearedpermissions"));
        assertFalse(host.app.getSharedPreferences("PluginPermStates", 0).contains(STEPS));
    }

    @Test
    public void promptInstallOpensTheStoreElseTheWebPage() throws Exception {
        AppHost host = new AppHost();
        // Makes starting an intent that no activity resolves fail as it would on a device, so the
        // first answer of 0 means nothing could be opened, with neither a store nor a browser
        // present.
        shadowOf(host.app).checkActivities(true);
        assertEquals(0, data(host.call("WSHealthConnect", "promptInstall", "{}")).getInt("value"));

        // Only a browser that handles https exists, so the plugin opens the store's web page for
        // the provider.
        addActivity("org.browser", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "https");
        assertEquals(1, data(host.call("WSHealthConnect", "promptInstall", "{}")).getInt("value"));
        assertEquals("https://play.google.com/store/apps/details?id=" + PROVIDER,
            shadowOf(host.activity.get()).getNextStartedActivity().getDataString());

        // Once an activity handles the market scheme, the market link is opened instead, so the
        // store app wins over the browser.
        addActivity("com.android.vending", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "market");
        assertEquals(1, data(host.call("WSHealthConnect", "promptInstall", "{}")).getInt("value"));
        assertEquals("market://details?id=" + PROVIDER, shadowOf(host.activity.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void promptPermissionsOpensHealthConnectOnlyWhenAvailable() throws Exception {
        AppHost host = new AppHost();
        addActivity(PROVIDER, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        // The provider's launcher activity on its own is not enough: without the installed package
        // the plugin answers 0 and starts nothing.
        assertEquals(0, data(host.call("WSHealthConnect", "promptPermissions", "{}")).getInt("value"));
        AppHost.installHealthConnect(HealthConnectClient.PROVIDER_MIN_VERSION_CODE);
        addActivity(PROVIDER, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        // With both the installed package and a launcher activity, the call answers 1 and starts
        // an activity in the provider's package.
        assertEquals(1, data(host.call("WSHealthConnect", "promptPermissions", "{}")).getInt("value"));
        assertEquals(PROVIDER, shadowOf(host.activity.get()).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void checkPermissionsGivesGrantedDeniedOrPrompt() throws Exception {
        AppHost.installHealthConnect(HealthConnectClient.PROVIDER_MIN_VERSION_CODE);
        // Steps is held as a system permission and distance has a stored denial; exercise and
        // active calories have neither, which the plugin reports as prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STEPS);
        RuntimeEnvironment.getApplication().getSharedPreferences("PluginPermStates", 0).edit()
            .putString("android.permission.health.READ_DISTANCE", "denied").commit();
        // The answer is keyed by the short type names (steps, distance, exercise, caloriesActive),
        // not by permission strings.
        JSONObject states = data(new AppHost().call("WSHealthConnect", "checkPermissions", "{}"));
        assertEquals("granted", states.getString("steps"));
        assertEquals("denied", states.getString("distance"));
        assertEquals("prompt", states.getString("exercise"));
        assertEquals("prompt", states.getString("caloriesActive"));
    }

    @Test
    public void requestPermissionsAsksHealthConnectAndStoresTheDenials() throws Exception {
        AppHost.installHealthConnect(HealthConnectClient.PROVIDER_MIN_VERSION_CODE);
        RuntimeEnvironment.getApplication().getSharedPreferences("PluginPermStates", 0).edit()
            .putString("android.permission.health.READ_DISTANCE", "denied").commit();
        AppHost host = new AppHost();
        // The first request launches the permission screen and stays pending; the launch is taken
        // here but never answered.
        String interrupted = host.post("WSHealthConnect", "requestPermissions", "{}");
        host.waitUntil(() -> shadowOf(host.activity.get()).peekNextStartedActivityForResult() != null);
        shadowOf(host.activity.get()).getNextStartedActivityForResult();
        // A second request while the first is pending makes the plugin answer the first with an
        // Interrupted error, so only the newest call waits on the screen.
        String callbackId = host.post("WSHealthConnect", "requestPermissions", "{}");
        host.waitUntil(() -> host.answer(interrupted) != null);
        assertEquals("Interrupted", host.answer(interrupted).getJSONObject("error").getString("message"));

        // Health Connect's permission screen: the user grants steps alone.
        host.waitUntil(() -> shadowOf(host.activity.get()).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(host.activity.get()).getNextStartedActivityForResult();
        assertEquals(PermissionController.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        List<String> asked = request.intent.getStringArrayListExtra(PermissionController.EXTRA_REQUESTED_PERMISSIONS);
        // Four types are known and distance already has a stored denial, so only the other three
        // are asked.
        assertEquals(3, asked.size());
        assertFalse("a stored denial is not asked again", asked.contains("android.permission.health.READ_DISTANCE"));
        // Steps is granted in the shadow application and also listed in the result extra, while
        // the other two asked types come back not granted.
        shadowOf(host.app).grantPermissions(STEPS);
        ArrayList<String> granted = new ArrayList<>(List.of(STEPS));
        shadowOf(host.activity.get()).receiveResult(request.intent, Activity.RESULT_OK,
            new Intent().putStringArrayListExtra(PermissionController.EXTRA_GRANTED_PERMISSIONS, granted));
        host.waitUntil(() -> host.answer(callbackId) != null);
        JSONObject states = data(host.answer(callbackId));
        assertEquals("granted", states.getString("steps"));
        assertEquals("denied", states.getString("exercise"));
        // Types that were asked and not granted are stored as denied, and the granted one has no
        // stored entry, so the file holds denials only.
        assertEquals("denied", host.app.getSharedPreferences("PluginPermStates", 0)
            .getString("android.permission.health.READ_ACTIVE_CALORIES_BURNED", null));
        assertFalse(host.app.getSharedPreferences("PluginPermStates", 0).contains(STEPS));

        // Nothing is left at prompt: the call resolves at once, with nothing launched.
        JSONObject again = data(host.call("WSHealthConnect", "requestPermissions", "{}"));
        // Every type is now either granted or denied, so no screen is launched and the call
        // answers at once with the states.
        assertEquals("denied", again.getString("caloriesActive"));
        assertNull(shadowOf(host.activity.get()).peekNextStartedActivityForResult());
    }

    @Test
    public void rationaleActivityShowsThePolicyAndClosesOnReturn() {
        // Started with the action used to ask an app why it needs the permissions; during setup
        // the activity opens its privacy policy page in a viewing activity.
        ActivityController<PermissionsRationaleActivity> rationale = Robolectric.buildActivity(
            PermissionsRationaleActivity.class, new Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE")).setup();
        Intent tab = shadowOf(rationale.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(Uri.parse("https://www.company.example/device-privacy-policy"), tab.getData());
        // It stays open while the page is shown and finishes once it is stopped and brought back
        // to the front, so returning from the page closes it.
        assertFalse(rationale.get().isFinishing());
        rationale.pause().stop().restart().start().resume();
        assertTrue(rationale.get().isFinishing());
    }

    @Test
    public void queryAggregatedGivesEachDaysTotal() throws Exception {
        AppHost.installHealthConnect(HealthConnectClient.PROVIDER_MIN_VERSION_CODE);
        // init must run before getInstance, which gives the HealthConnectClient that the records
        // are written to.
        Client client = new Client();
        client.init(RuntimeEnvironment.getApplication());
        Instant start = Instant.parse("2026-03-01T00:00:00Z");
        Instant end = Instant.parse("2026-03-01T23:59:59Z");
        Instant nine = Instant.parse("2026-03-01T09:00:00Z");
        // The third steps record ends a minute before start, so it lies outside the range and must
        // not count.
        client.getInstance().insertRecords(List.of(
            new StepsRecord(nine, nine.plusSeconds(600), 500),
            new StepsRecord(nine.plusSeconds(3600), nine.plusSeconds(4200), 700),
            new StepsRecord(start.minusSeconds(3600), start.minusSeconds(60), 9000),
            new DistanceRecord(nine, nine.plusSeconds(600), Length.meters(1234.5)),
            new ExerciseSessionRecord(nine, nine.plusSeconds(1800)),
            new ActiveCaloriesBurnedRecord(nine, nine.plusSeconds(1800), Energy.kilocalories(210.5))));

        JSONObject steps = client.queryAggregated(start, end, "steps").getJSONObject("data");
        // The two records inside the day give 500 + 700 = 1200 steps in unit "count"; the 9000
        // from before start is left out.
        assertEquals(1200, steps.getLong("value"));
        assertEquals("count", steps.getString("unit"));
        // Distance comes back as the meters inserted, exercise as the session length in seconds
        // (30 minutes gives 1800), and active calories as the kilocalories inserted.
        assertEquals(1234.5, client.queryAggregated(start, end, "distance").getJSONObject("data").getDouble("value"), 0);
        assertEquals(1800, client.queryAggregated(start, end, "exercise").getJSONObject("data").getLong("value"));
        assertEquals(210.5, client.queryAggregated(start, end, "caloriesActive").getJSONObject("data").getDouble("value"), 0);

        // An unknown type is still a success (result 1) with value 0 and no unit, whereas an empty
        // type is a failure (result 0) with a message.
        JSONObject unknown = client.queryAggregated(start, end, "heartRate");
        assertEquals(1, unknown.getInt("result"));
        assertEquals(0, unknown.getJSONObject("data").getInt("value"));
        assertFalse(unknown.getJSONObject("data").has("unit"));
        JSONObject missing = client.queryAggregated(start, end, "");
        assertEquals(0, missing.getInt("result"));
        assertEquals("Missing argument dataType", missing.getString("message"));
        // A Client that was never initialised answers value 0 rather than failing.
        assertEquals(0, new Client().queryAggregated(start, end, "steps").getJSONObject("data").getInt("value"));
    }
}
