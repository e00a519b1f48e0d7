/*
 * Tests the Health Connect sync, which reads day totals from Health Connect and uploads them to a
 * SyncSite whose received() list records each day that arrived. Sync settings and queues are JSON
 * strings kept in the "NativeStorage" preferences under "sync", "syncdays" and
 * "syncdaylastqueued". Before each test, setUp resets Utils' static sync state, moves the default
 * time zone so that local time is 18:00, installs the provider and grants the four read
 * permissions. Calls reach the WSHealthConnect plugin through AppHost, and scheduled open and
 * background syncs run as AppHost.advance lets Android time pass. Helpers write step records into
 * a chosen local day and read the stored values back.
 */
package com.syralix.plugins.healthconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.records.StepsRecord;
import com.valrara.syralix.AppHost;
import example.syncservice.SyncSite;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * The opening of a sync setting that is live for account u1 with the secret the site accepts;
     * it is left unclosed so that tests can append settings and the closing brace.
     */
    private static final String LIVE = "{\"live\":true,\"uid\":\"u1\",\"secret\":\"s1\"";
    /**
     * Static, so one site serves the whole class; received() keeps growing across tests, which is
     * why each test notes its size before acting and reads only what came after.
     */
    private static SyncSite site;
    /**
     * Captured when the test instance is made, before setUp calls localHour, so tearDown restores
     * the zone the JVM had.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The site is made only once, and its JVM settings become system properties that route the
        // app's HTTPS connections to it; https.proxyPort is among them, since one test changes and
        // then restores it.
        if (site == null) {
            // Accounts given as uid:secret; the one marked stopped (u2) is the account whose sync
            // turns syncing off in theWebsitesStopCommandTurnsSyncOff.
            site = new SyncSite("u1:s1", "u2:s2:stopped");
            site.jvmSettings().forEach(System::setProperty);
        }
        // Utils keeps these in static fields that outlive a test, so a sync flag left set or
        // cached day data from an earlier test would change the next result.
        Utils.syncing = false;
        Utils.lastTodayData = null;
        Utils.lastYesterdayData = null;
        // 18:00 is after 14:00, the hour from which background sync also sends yesterday, as
        // backgroundSyncLeavesTodayAndBefore14YesterdayAndSendsThreeDays shows.
        localHour(18);
        app = RuntimeEnvironment.getApplication();
        AppHost.installHealthConnect(HealthConnectClient.PROVIDER_MIN_VERSION_CODE);
        // With all four read permissions granted, every type can be read when a day total is
        // built.
        shadowOf(app).grantPermissions("android.permission.health.READ_STEPS", "android.permission.health.READ_DISTANCE",
            "android.permission.health.READ_EXERCISE", "android.permission.health.READ_ACTIVE_CALORIES_BURNED");
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultZone);
    }

    /** Moves the default time zone so that the local time now is at the given hour. */
    private static void localHour(int hour) {
        // The whole-hour offset from UTC that makes local time the given hour: at 22:00 UTC, hour
        // 18 gives -4.
        int offset = hour - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        // Kept within -12 to +14, the range of real offsets: at 03:00 UTC, hour 18 gives 15, which
        // becomes -9 and still gives 18:00 local (on the previous day).
        offset = offset > 14 ? offset - 24 : offset < -12 ? offset + 24 : offset;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
    }

    private String day(int daysAgo) {
        // The local date string, in the app's own format, for the day a number of days back;
        // 86,400,000 ms is one day, and the long literal stops daysAgo times it from overflowing
        // an int.
        return Utils.newInstance(app).getDateFormatted(new Date(System.currentTimeMillis() - daysAgo * 86_400_000L));
    }

    private void steps(int daysAgo, long count) {
        // One 10-minute steps record starting 36,000 s (10 hours) after the time Utils' getDate
        // gives for that day's string.
        Instant start = Instant.ofEpochMilli(Utils.newInstance(app).getDate(day(daysAgo)).getTime()).plusSeconds(36_000);
        HealthConnectClient.getOrCreate(app).insertRecords(List.of(new StepsRecord(start, start.plusSeconds(600), count)));
    }

    private void store(String key, String value) {
        app.getSharedPreferences("NativeStorage", 0).edit().putString(key, value).commit();
    }

    private String stored(String key) {
        return app.getSharedPreferences("NativeStorage", 0).getString(key, null);
    }

    private List<String> receivedDates(int from) throws Exception {
        List<String> dates = new ArrayList<>();
        // The dates of the days the site received from index from onward, in arrival order.
        for (JSONObject day : site.received().subList(from, site.received().size())) {
            dates.add(day.getString("date"));
        }
        return dates;
    }

    private int syncDays(AppHost host, String days) throws Exception {
        // Sends the given JSON array of dates and gives the call's value, which the tests below
        // expect as 1, 0 or -1.
        JSONObject answer = host.call("WSHealthConnect", "syncDays", "{\"days\":" + days + "}");
        return answer.getJSONObject("data").getInt("value");
    }

    @Test
    public void syncDaysUploadsTheDayTotals() throws Exception {
        store("sync", LIVE + "}");
        // Day 3 has 1234 steps and today has none.
        steps(3, 1234);
        AppHost host = new AppHost();
        int before = site.received().size();
        // The site gets today first and then day 3, so day 3 is the second new entry.
        assertEquals(1, syncDays(host, "[\"" + day(3) + "\",\"" + day(0) + "\"]"));
        JSONObject sent = site.received().get(before + 1);
        assertEquals(day(3), sent.getString("date"));
        assertEquals(1234, sent.getInt("steps"));
        // Only steps were inserted, so the exercise seconds for the day are 0.
        assertEquals(0, sent.getInt("seconds"));
        assertEquals("u1", sent.getString("uid"));
        assertEquals(List.of(day(0), day(3)), receivedDates(before));
        // Today stays queued after the website's answer, to be sent again as it grows.
        assertEquals("{\"" + day(0) + "\":1}", stored("syncdays"));
        // lastTime is set once the site has accepted an upload.
        assertTrue(new JSONObject(stored("sync")).has("lastTime"));
    }

    @Test
    public void syncDaysGivesZeroOrMinusOneWhenNothingIsSent() throws Exception {
        // A sync that is not live sends nothing and answers 0.
        store("sync", "{\"live\":false,\"uid\":\"u1\",\"secret\":\"s1\"}");
        AppHost host = new AppHost();
        int before = site.received().size();
        assertEquals(0, syncDays(host, "[\"" + day(3) + "\"]"));

        store("sync", LIVE + "}");
        String port = System.getProperty("https.proxyPort");
        // Port 1 sends the proxy to a port nothing listens on, so the site cannot be reached; the
        // call still answers 0, and day 3 stays in the queue with 1.
        System.setProperty("https.proxyPort", "1");
        try {
            assertEquals("the website is unreachable", 0, syncDays(host, "[\"" + day(3) + "\"]"));
        } finally {
            // Restored in finally so that later tests can still reach the site.
            System.setProperty("https.proxyPort", port);
        }
        assertEquals(1, new JSONObject(stored("syncdays")).getInt(day(3)));

        // A queue entry whose value is not a number makes the sync fail with -1, and the service
        // still leaves the foreground.
        store("syncdays", "{\"" + day(3) + "\":\"x\"}");
        assertEquals(-1, syncDays(host, "[\"" + day(3) + "\"]"));
        assertTrue("the failed sync left the foreground", shadowOf(host.syncService.get()).isForegroundStopped());
        // None of the three calls above got a day through to the site.
        assertEquals(before, site.received().size());
        // Two calls in quick succession: both are answered and no binding is left.
        String first = host.post("WSHealthConnect", "syncDays", "{}");
        // Posted without waiting, so the second call can arrive while the first still holds the
        // service; both must be answered and every binding released.
        String second = host.post("WSHealthConnect", "syncDays", "{}");
        host.waitUntil(() -> host.answer(first) != null && host.answer(second) != null);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void aWrongSecretLeavesTheQueue() throws Exception {
        // The site refuses the wrong secret: the call still answers 1, but nothing is recorded,
        // day 4 stays queued and lastTime is not set, so the queue is cleared only after an
        // accepted upload.
        store("sync", "{\"live\":true,\"uid\":\"u1\",\"secret\":\"wrong\"}");
        AppHost host = new AppHost();
        int before = site.received().size();
        assertEquals(1, syncDays(host, "[\"" + day(4) + "\"]"));
        assertEquals(before, site.received().size());
        assertEquals(1, new JSONObject(stored("syncdays")).getInt(day(4)));
        assertFalse(new JSONObject(stored("sync")).has("lastTime"));
    }

    @Test
    public void theWebsitesStopCommandTurnsSyncOff() throws Exception {
        // Account u2, with background sync on and an older day 9 already queued.
        store("sync", "{\"live\":true,\"uid\":\"u2\",\"secret\":\"s2\",\"settings\":{\"auto\":{\"inbackground\":true}}}");
        store("syncdays", "{\"" + day(9) + "\":2}");
        AppHost host = new AppHost();
        assertEquals(1, syncDays(host, "[\"" + day(3) + "\"]"));
        // The stop answer sets live to false and removes the whole queue, day 9 included.
        assertFalse(new JSONObject(stored("sync")).getBoolean("live"));
        assertNull(stored("syncdays"));

        // Exempting the app from battery optimisation and letting 13 hours pass would run the
        // background worker if it were still scheduled, so no started service shows that it was
        // cancelled.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(13));
        // Gives work on other threads time to finish before the check.
        Thread.sleep(300);
        assertNull("the worker was cancelled", shadowOf(app).peekNextStartedService());
    }

    @Test
    public void autoSyncsAndDisconnectTurnTheWorkerAndResumeSyncsOnAndOff() throws Exception {
        AppHost host = new AppHost();
        JSONObject all = host.call("WSHealthConnect", "enableAutoSyncs", "{}").getJSONObject("data");
        // Called with no list, every auto sync is turned on and the answer is a single "all" set
        // to 1.
        assertEquals("{\"all\":1}", all.toString());
        JSONObject off = host.call("WSHealthConnect", "disableAutoSyncs", "{\"autoSyncs\":[\"onopen\",\"inbackground\",\"x\"]}")
            .getJSONObject("data");
        // Each named type answers 1 if it is known and 0 if it is not, such as x.
        assertEquals(1, off.getInt("onopen"));
        assertEquals(1, off.getInt("inbackground"));
        assertEquals(0, off.getInt("x"));
        // Resuming the activity starts the open sync only while onopen is on.
        host.activity.pause().resume();
        assertNull(shadowOf(app).peekNextStartedService());

        host.call("WSHealthConnect", "enableAutoSyncs", "{\"autoSyncs\":[\"onopen\"]}");
        host.activity.pause().resume();
        assertEquals(SyncService.ACTION_ONOPEN_SYNC, shadowOf(app).getNextStartedService().getAction());

        // disconnect answers 1, and afterwards resuming starts nothing again.
        assertEquals(1, host.call("WSHealthConnect", "disconnect", "{}").getJSONObject("data").getInt("value"));
        host.activity.pause().resume();
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void resumeSyncUploadsTheDaysSinceTheLastQueuedDayOnceIn90Seconds() throws Exception {
        // Live with open sync on and day 2 as the last queued day, so the open sync sends the days
        // after it: day 1 and today.
        store("sync", LIVE + ",\"settings\":{\"auto\":{\"onopen\":true}}}");
        store("syncdaylastqueued", day(2));
        steps(1, 4321);
        int before = site.received().size();
        AppHost host = new AppHost();
        // Runs the messages posted while the activity started, which schedule the open sync.
        host.advance(Duration.ZERO);
        host.advance(Duration.ofSeconds(9));
        Thread.sleep(200);
        // After 9 s of Android time nothing has been sent, since the open sync fires at 10 s.
        assertEquals("the open sync waits 10 s", before, site.received().size());
        host.advance(Duration.ofSeconds(1));
        // lastTime appears only after the site has answered, so the uploads are done once it is
        // set.
        host.waitUntil(() -> stored("sync").contains("lastTime"));
        // Today is sent first, then day 1 with its 4321 steps.
        assertEquals(List.of(day(0), day(1)), receivedDates(before));
        assertEquals(4321, site.received().get(before + 1).getInt("steps"));
        // taskOnopen gives false within 90 s of the last open sync, so opening the app again that
        // soon sends nothing.
        assertFalse("a second open within 90 s does nothing", Utils.newInstance(app).taskOnopen());
    }

    @Test
    public void loadSetsUpNothingWhenSyncIsNotLive() {
        // Although both auto syncs are set, a sync that is not live schedules neither the open
        // sync nor the background worker.
        store("sync", "{\"live\":false,\"settings\":{\"auto\":{\"onopen\":true,\"inbackground\":true}}}");
        new AppHost();
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(13));
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void theWorkerRunsTheBackgroundSyncWhenExemptFromBatteryOptimisation() throws Exception {
        // Background sync is on and day 3 is the last queued day.
        store("sync", LIVE + ",\"settings\":{\"auto\":{\"inbackground\":true}}}");
        store("syncdaylastqueued", day(3));
        int before = site.received().size();
        AppHost host = new AppHost();
        // Twelve hours pass without the exemption from battery optimisation, and the worker sends
        // nothing.
        host.advance(Duration.ofHours(12));
        // The sleep lets other threads finish, and the zero advance then runs whatever they
        // started.
        Thread.sleep(300);
        host.advance(Duration.ZERO);
        assertEquals(before, site.received().size());

        // With the exemption, the next 12 hours run the background sync.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        host.advance(Duration.ofHours(12));
        // The website has answered once only today is left in the queue.
        host.waitUntil(() -> ("{\"" + day(0) + "\":1}").equals(stored("syncdays")));
        // The days after the last queued one are sent, newest first, and today stays queued.
        assertEquals(List.of(day(1), day(2)), receivedDates(before));
    }

    @Test
    public void backgroundSyncLeavesTodayAndBefore14YesterdayAndSendsThreeDays() throws Exception {
        store("sync", LIVE + "}");
        // The same sync is run at 08:00 and at 18:00 local time.
        for (int hour : new int[] { 8, 18 }) {
            localHour(hour);
            // Both the flag and the queue are reset so that the second run starts from the same
            // state as the first.
            Utils.syncing = false;
            store("syncdays", "{}");
            JSONArray days = new JSONArray();
            // Queues the last six days, oldest first, today included.
            for (int i = 5; i >= 0; i--) {
                days.put(day(i));
            }
            int before = site.received().size();
            // With these two flags the call leaves out today, and yesterday too before 14:00, then
            // sends three days newest first: at 08:00 days 2, 3 and 4; at 18:00 days 1, 2 and 3.
            assertTrue(Utils.newInstance(app).syncDays(days, true, true));
            List<String> expected = hour < 14 ? List.of(day(2), day(3), day(4)) : List.of(day(1), day(2), day(3));
            assertEquals(expected, receivedDates(before));
        }
    }

    @Test
    public void startAndStopActionsPutTheNotificationOnAndOff() {
        // The start action puts the service in the foreground with notification id 10 and the
        // title below.
        ServiceController<SyncService> service = Robolectric
            .buildService(SyncService.class, new Intent(SyncService.ACTION_START_FOREGROUND_SERVICE))
            .create()
            .startCommand(0, 1);
        ShadowService shadow = shadowOf(service.get());
        assertEquals(10, shadow.getLastForegroundNotificationId());
        assertEquals("Syncing Health Connect", shadowOf(shadow.getLastForegroundNotification()).getContentTitle());
        // The stop action takes it out of the foreground, and the service stops itself.
        service.withIntent(new Intent(SyncService.ACTION_STOP_FOREGROUND_SERVICE)).startCommand(0, 2);
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.isStoppedBySelf());
    }

    @Test
    public void nativeStorageKeepsToThePrefix() throws Exception {
        // The stored prefix "My_App 2" turns into myapp2, the form that is then put before every
        // key.
        store("WS_PREFIX", "My_App 2");
        store("myapp2.sync", "[1,2]");
        store("myapp2.other", "{\"a\":1}");
        NativeStorage storage = new NativeStorage(app);
        assertEquals("myapp2", storage.PREFIX);
        // A value that is not a JSON object, such as the array stored under sync, reads as an
        // empty object.
        assertEquals(0, storage.getItem("sync").length());
        assertEquals(1, storage.getItem("other").getInt("a"));
        // A missing key reads as an empty string, not null.
        assertEquals("", storage.getString("missing"));
        assertTrue(storage.setString("k", "v"));
        assertEquals("v", stored("myapp2.k"));
        // getHostUrl puts the prefix into the site's host name.
        assertEquals("https://myapp2.syncservice.example", Utils.newInstance(app).getHostUrl(storage.PREFIX));
        // With an empty prefix, keys are used as they are, with no dot added.
        store("WS_PREFIX", "");
        assertEquals("sync", new NativeStorage(app).addPrefix("sync"));
    }
}
