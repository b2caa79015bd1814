/*
 * Runs the whole start path once and prints what it sees. serveData from MainActivityTest fills a
 * temporary server root, and the installer is confirmed. The intent the installer starts is then
 * used to build LauncherActivity, and the LauncherTest helpers read the page URL, its version and
 * the state the launcher hands the page. Only the final class-name check can fail the run;
 * everything else is printed output.
 */
package org.fc3.engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.an1.unpackdata.MainActivity;
import com.an1.unpackdata.MainActivityTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as a device would, on the stand-ins: the data installer downloads from the
 * loopback server, hands on to the launcher, and the state the launcher page is handed is
 * printed. Not part of the test run; README names the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test public void start() throws Exception {
        // A directory from Files.createTempDirectory is not deleted after the run, unlike one from
        // a TemporaryFolder rule.
        File root = Files.createTempDirectory("fc3-server").toFile();
        try (LoopbackServer server = new LoopbackServer(root)) {
            MainActivityTest.serveData(server, root);
            System.out.println("server: " + server.url("manifest.json"));
            MainActivity installer = Robolectric.buildActivity(MainActivity.class).setup().get();
            Wait.until(() -> ShadowAlertDialog.getLatestDialog() != null);
            AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            System.out.println("installer: " + shadowOf(confirm).getTitle() + " — " + shadowOf(confirm).getMessage());
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent[] next = new Intent[1];
            Wait.until(() -> (next[0] = shadowOf(installer).getNextStartedActivity()) != null);
            System.out.println("installer started: " + next[0].getComponent().getClassName());
            System.out.println("requests: " + server.requests);

            // Building the launcher from the installer's own intent gives it the same extras a
            // device would pass on.
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, next[0]).setup().get();
            WebView web = LauncherTest.web(launcher);
            System.out.println("launcher page: " + shadowOf(web).getLastLoadedUrl());
            System.out.println("version: " + LauncherTest.call(web, "version"));
            LauncherTest.call(web, "requestState", 1);
            // The state is read as the script whose text starts with a window.fc3State(1, call,
            // which matches the 1 passed to requestState.
            String state = LauncherTest.script(web, "window.fc3State && window.fc3State(1,");
            System.out.println("page state: " + state);
            assertEquals(LauncherActivity.class.getName(), next[0].getComponent().getClassName());
        } finally {
            // Cleared in finally so the address does not reach other tests in the same JVM, even
            // when the run fails.
            System.clearProperty("an1.manifest.url");
        }
    }
}
