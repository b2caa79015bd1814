/*
 * Robolectric tests of the launcher's update check, the update job and the update notification,
 * all run against a LoopbackServer on 127.0.0.1. Before each test, start writes the server's root
 * address to update_bases in the external files dir and its report address to reports_url, so the
 * app's requests reach the server; stop closes it. One test serves an update file the app must
 * refuse, then seeds a newer update straight into the prefs and follows it through the page
 * callback and the download. The other runs the job, then checks when the notification is posted.
 */
package org.fc3.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The Robolectric application; every file and pref the tests seed goes through its dirs and
     * prefs.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private LoopbackServer server;
    private File served;

    @Before public void start() throws Exception {
        served = tmp.newFolder();
        server = new LoopbackServer(served);
        // The checker fetches UpdateChecker.GAME + ".json" from this root, so files written into
        // served are what it sees.
        Files.write(new File(app.getExternalFilesDir(null), "update_bases").toPath(), server.url("").getBytes());
        Files.write(new File(app.getFilesDir(), "reports_url").toPath(), server.url("api/reports").getBytes());
    }

    @After public void stop() {
        server.close();
    }

    /**
     * Puts a cached update (version 2.0, code 2) into the checker's prefs, bypassing the network
     * and its signature; commit makes it visible before the next activity is built.
     */
    private void cacheNewer() {
        UpdateChecker.prefs(app).edit().putString("version", "2.0").putLong("code", 2)
                .putString("changelog", "новое").putString("download", "http://127.0.0.1/fc3.apk").commit();
    }

    /**
     * Drives a fresh activity until the page has been told about an update, then returns the last
     * JavaScript sent to the page.
     */
    private String pageUpdate(LauncherActivity a) throws Exception {
        WebView web = LauncherTest.web(a);
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/launcher/index.html");
        // The periodic check runs 5 s after the first resume.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // The served file still fails verification here, so the wait can end only once the GET is
        // logged and the page has received something other than the empty answer.
        Wait.until(() -> server.requests.contains("GET /" + UpdateChecker.GAME + ".json")
                && !shadowOf(web).getLastEvaluatedJavascript().equals("window.fc3Update && window.fc3Update(null,false)"));
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    @Test public void wronglySignedFileIsRefusedAndCachedUpdateShowsOncePerVersion() throws Exception {
        String payload = "{\"game\":\"" + UpdateChecker.GAME + "\",\"version\":\"9.0\",\"version_code\":9}";
        Files.write(new File(served, UpdateChecker.GAME + ".json").toPath(),
                new JSONObject().put("payload", payload).put("sig", "MEUCIQDk").toString().getBytes());
        ActivityController<LauncherActivity> first = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity a = first.get();
        // Building the launcher schedules the background job with id 3301.
        assertNotNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(3301));
        WebView web = LauncherTest.web(a);
        shadowOf(web).getWebViewClient().onPageFinished(web, "");
        LauncherTest.call(web, "checkUpdate");
        Wait.until(() -> server.requests.contains("GET /" + UpdateChecker.GAME + ".json"));
        // The GET is logged when it arrives, before the app has read and rejected the answer; the
        // pause and idle let that finish and deliver the callback.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals("window.fc3Update && window.fc3Update(null,false)", shadowOf(web).getLastEvaluatedJavascript());
        // No version key means the refused file left nothing in the cache.
        assertFalse(UpdateChecker.prefs(app).contains("version"));

        // A newer version in the cache: the dialog once per version, then the download address.
        first.destroy();
        cacheNewer();
        ActivityController<LauncherActivity> second = Robolectric.buildActivity(LauncherActivity.class).setup();
        String js = pageUpdate(second.get());
        // First showing of version 2.0 ends the call with true, which asks the page for the
        // dialog.
        assertTrue(js, js.endsWith(",true)") && js.contains("\"version\":\"2.0\""));
        // Cleared so the next pageUpdate waits for a new GET, not the one logged here.
        server.requests.clear();
        second.destroy();
        LauncherActivity again = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        js = pageUpdate(again);
        // Same version again: the flag is false, so the dialog isn't shown twice.
        assertTrue(js, js.endsWith(",false)") && js.contains("\"version\":\"2.0\""));
        LauncherTest.call(LauncherTest.web(again), "downloadUpdate");
        ShadowLooper.idleMainLooper();
        Intent view = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/fc3.apk", view.getDataString());
    }

    @Test public void jobChecksAndFlushesAndNotificationPostsOnce() throws Exception {
        // With 503 the report can't be sent, so it stays in the queue for the job to flush.
        server.status = 503;
        Reports.manual(app, "в очереди", code -> {});
        Wait.until(() -> ReportsTest.queue(app).length == 1);
        server.status = 0;
        UpdateJobService job = Robolectric.buildService(UpdateJobService.class).create().get();
        // True means the job goes on in the background; its end is seen through getIsJobFinished.
        assertTrue(job.onStartJob(null));
        Wait.until(() -> shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertTrue(server.requests.contains("GET /" + UpdateChecker.GAME + ".json"));
        // An empty queue shows the job resent the report once the server answered normally.
        assertEquals(0, ReportsTest.queue(app).length);

        cacheNewer();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo();
        game.processName = app.getPackageName();
        game.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(am).setProcesses(Collections.singletonList(game));
        // While the app's process is in the foreground, no notification is posted and false is
        // returned.
        assertFalse(UpdateChecker.notifyIfNew(app, UpdateChecker.cached(app)));
        assertNull(shadowOf(nm).getNotification(3302));
        game.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        assertTrue(UpdateChecker.notifyIfNew(app, UpdateChecker.cached(app)));
        assertNotNull(shadowOf(nm).getNotification(3302));
        nm.cancelAll();
        // Still true for the same version, but nothing new is posted after cancelAll, so each
        // version notifies once.
        assertTrue(UpdateChecker.notifyIfNew(app, UpdateChecker.cached(app)));
        assertNull(shadowOf(nm).getNotification(3302));
    }
}
