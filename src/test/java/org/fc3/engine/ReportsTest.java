/*
 * Tests crash and log reports against a LoopbackServer whose address each test writes to
 * files/reports_url. Reports travel as gzipped JSON. A report that cannot be sent waits as a
 * .json.gz file under files/reports/out until a later flush sends it. installJavaHandler sets a
 * process-wide handler, so the default uncaught handler is cleared before and after each test.
 */
package org.fc3.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.WebView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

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

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private LoopbackServer server;

    @Before public void start() throws Exception {
        // Clears any handler installed by an earlier test, so a crash there cannot write into this
        // test's folders.
        Thread.setDefaultUncaughtExceptionHandler(null);
        server = new LoopbackServer(tmp.newFolder());
        // Reports reads its endpoint from this file in the app's files folder.
        Files.write(new File(app.getFilesDir(), "reports_url").toPath(), server.url("api/reports").getBytes());
    }

    @After public void stop() {
        Thread.setDefaultUncaughtExceptionHandler(null);
        server.close();
    }

    static String[] queue(Context app) {
        // list() returns null when the folder does not exist yet; that counts as an empty queue.
        String[] q = new File(app.getFilesDir(), "reports/out").list((d, n) -> n.endsWith(".json.gz"));
        return q == null ? new String[0] : q;
    }

    private JSONObject posted(int i) throws Exception {
        // Decompresses the i-th body the server received and parses it as JSON.
        return new JSONObject(Reports.gunzip(server.posts.get(i).body));
    }

    @Test public void sendLogsPostsOrQueuesAndCrashesAreQueued() throws Exception {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        WebView web = LauncherTest.web(a);
        LauncherTest.call(web, "sendLogs", "игра вылетела");
        // The page is told 1 after a successful send.
        LauncherTest.script(web, "window.fc3LogsSent && window.fc3LogsSent(1)");
        JSONObject report = posted(0);
        assertEquals("manual", report.getString("kind"));
        assertEquals("игра вылетела", report.getString("user_text"));
        assertEquals("gzip", server.posts.get(0).headers.get("Content-encoding").get(0));

        // With the server failing, the report stays queued and a later flush sends it.
        server.status = 503;
        LauncherTest.call(web, "sendLogs", "второй раз");
        LauncherTest.script(web, "window.fc3LogsSent && window.fc3LogsSent(0)");
        assertEquals(1, queue(app).length);
        server.status = 0;
        // Run directly, flush sends the queued report and removes its file.
        Reports.flush(app);
        assertEquals(0, queue(app).length);
        assertEquals("второй раз", posted(server.posts.size() - 1).getString("user_text"));

        // An uncaught exception on a thread leaves a queued java report.
        Thread.setDefaultUncaughtExceptionHandler(null);
        Reports.installJavaHandler(app);
        Thread t = new Thread(() -> { throw new IllegalStateException("boom"); }, "worker");
        t.start();
        // The handler runs on the dying thread, so join() waits for it to finish writing the
        // report.
        t.join();
        String[] q = queue(app);
        assertEquals(1, q.length);
        JSONObject crash = new JSONObject(Reports.gunzip(
                Files.readAllBytes(new File(app.getFilesDir(), "reports/out/" + q[0]).toPath())));
        assertEquals("java", crash.getString("kind"));
        assertTrue(crash.getString("summary").startsWith("java.lang.IllegalStateException: boom"));
    }

    @Test public void aCrashIsQueuedWhileAFlushWaitsOnASlowServer() throws Exception {
        // A backlog of 1 on a loopback port, with a socket that accepts but never answers.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Files.write(new File(app.getFilesDir(), "reports_url").toPath(),
                    ("http://127.0.0.1:" + slow.getLocalPort() + "/api/reports").getBytes());
            // The queue starts with one report for the flush to send.
            Reports.enqueue(app, new JSONObject().put("kind", "manual"));
            Thread flush = new Thread(() -> Reports.flush(app));
            flush.start();
            Socket held = slow.accept(); // the flush now waits for an answer that doesn't come
            Reports.installJavaHandler(app);
            Thread t = new Thread(() -> { throw new IllegalStateException("boom"); }, "worker");
            t.start();
            // The timeout makes a crash handler blocked behind the flush fail the assertion below
            // instead of hanging the test.
            t.join(5_000);
            // One file while the flush is still blocked, and two once the connection drops. The
            // crash was written without waiting, and after the failed send both reports are in the
            // queue.
            assertEquals(1, queue(app).length);
            held.close();
            flush.join();
            assertEquals(2, queue(app).length);
        }
    }
}
