/*
 * Checks GameActivity's side of a game start. This covers the launch request it writes to
 * launch.json, the startup loading overlay, and the return to LauncherActivity. It also covers the
 * HUD values its static native-named methods return from a key=value file named by the
 * fc3.hud.file property, and the upload of reports found in the crash folder. All of these files
 * live under the app's external files dir. @After clears the HUD property so a later test starts
 * without it.
 */
package org.fc3.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private final File ext = app.getExternalFilesDir(null);

    @After public void clear() {
        System.clearProperty("fc3.hud.file");
    }

    private static void write(File f, String text) throws Exception {
        // Creates the parent folders, so files in a new crash folder can be written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    @Test public void launchRequestLoadingScreenHudAndReturn() throws Exception {
        Intent i = new Intent(app, GameActivity.class).putExtra("mode", "new").putExtra("slot", "save3");
        GameActivity g = Robolectric.buildActivity(GameActivity.class, i).setup().get();
        JSONObject launch = new JSONObject(new String(Files.readAllBytes(new File(ext, "launch.json").toPath())));
        assertEquals("new", launch.getString("mode"));
        assertEquals("save3", launch.getString("slot"));
        assertNotNull(TouchPlayTest.field(g, "startupLoading"));
        g.hideStartupLoading();
        assertNull(TouchPlayTest.field(g, "startupLoading"));

        File hud = tmp.newFile();
        // play=1 is expected to give menu state 2 and pause=1 to give state 1; the other keys feed
        // the HUD state, item counts and slot names.
        write(hud, "play=1\naction=ВЗЯТЬ\nammo=30\nmag=90\nslot=2\nslot1=нож\nslot2=автомат\nn_heal=2\nn_rock=3\n");
        System.setProperty("fc3.hud.file", hud.getPath());
        TouchPlayTest.freshHud();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(2, GameActivity.nativeMenuState());
        // Splitting with limit -1 keeps trailing empty fields, so each field keeps a fixed
        // position.
        String[] state = GameActivity.nativeHudState().split("\n", -1);
        assertEquals("ВЗЯТЬ", state[0]);
        assertEquals("30", state[1]);
        assertEquals("90", state[2]);
        assertEquals("2", state[3]);
        GameActivity.nativeSetItemLists("heal|rock,heal|craft");
        assertArrayEquals(new int[]{2, 5, 0}, GameActivity.nativeItemCounts());
        // Slots with no key come back as empty lines after the two named ones.
        assertEquals("нож\nавтомат\n\n\n\n", GameActivity.nativeSlotInfo());
        write(hud, "pause=1\n");
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(1, GameActivity.nativeMenuState());
        // While paused, no item counts are returned.
        assertNull(GameActivity.nativeItemCounts());

        g.returnToLauncher();
        assertEquals(LauncherActivity.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
        assertTrue(g.isFinishing());

        // A start with no launch mode takes the old request away.
        Robolectric.buildActivity(GameActivity.class).setup();
        assertFalse(new File(ext, "launch.json").exists());
    }

    @Test public void crashReportsAreUploadedAndKeptOnServerError() throws Exception {
        try (LoopbackServer server = new LoopbackServer(tmp.newFolder())) {
            File crash = new File(ext, "crash");
            write(new File(crash, "config.txt"), "enabled=1\nurl=" + server.url("crash") + "\n");
            File report = new File(crash, "report_1.txt");
            write(report, "native crash");
            Robolectric.buildActivity(GameActivity.class).setup();
            // A report is deleted once the server accepts it; its body and the X-fc3-report header
            // naming the file are then checked.
            Wait.until(() -> !report.exists());
            assertEquals("native crash", new String(server.posts.get(0).body));
            assertEquals("report_1.txt", server.posts.get(0).headers.get("X-fc3-report").get(0));

            server.status = 500;
            write(report, "again");
            Robolectric.buildActivity(GameActivity.class).setup();
            Wait.until(() -> server.requests.size() == 2);
            // The pause gives any deletion time to happen before the check that the report was
            // kept after the 500.
            Thread.sleep(200);
            assertTrue(report.exists());
        }
    }
}
