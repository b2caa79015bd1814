/*
 * Checks the data installer, MainActivity, against a LoopbackServer that serves a manifest and its
 * files from a temporary folder. The manifest address reaches the installer through the
 * an1.manifest.url system property. serveData builds the served files and sets that property, and
 * it is public and static so other tests can reuse it. Each test builds the activity with
 * Robolectric, finds dialogs by title through dialogTitled and reads the started intent through
 * startedLauncher. The @After method clears the property and closes the server, so no address or
 * listener carries over to the next test.
 */
package com.an1.unpackdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.DialogInterface;


import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.fc3.engine.LoopbackServer;
import org.fc3.engine.Wait;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Each test gets a fresh folder as its server root, and the rule deletes it afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Stays null if a test fails before creating it, hence the null check in stop.
     */
    private LoopbackServer server;

    @After public void stop() {
        System.clearProperty("an1.manifest.url");
        if (server != null) server.close();
    }

    /**
     * Entry names written into data.zip, each holding the text "data of " plus its own name, so a
     * test can check any extracted file by its path.
     */
    static final String[] ZIPPED = {"install.ok", "common.fat", "common.dat", "patch.fat", "patch.dat", "sound.fat",
            "worlds/fc3_main/fc3_main.fat", "worlds/fc3_main/fc3_main.dat",
            "worlds/fc3_main/fc3_main_vistas.fat", "worlds/fc3_main/fc3_main_vistas.dat"};

    /** A manifest with one zip and sound.dat in two split parts, the first with its sha256. */
    public static void serveData(LoopbackServer server, File root) throws Exception {
        // The zip is written before the manifest because the manifest needs its final length.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(root, "data.zip")))) {
            for (String name : ZIPPED) {
                z.putNextEntry(new ZipEntry(name));
                z.write(("data of " + name).getBytes(StandardCharsets.UTF_8));
            }
        }
        Files.write(new File(root, "p1").toPath(), "AAAAAAAAAA".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "p2").toPath(), "BBBBB".getBytes(StandardCharsets.UTF_8));
        // Hex of the SHA-256 of p1's bytes, two lowercase digits per byte, used as the offset-0
        // part's sha256 in the manifest.
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest("AAAAAAAAAA".getBytes(StandardCharsets.UTF_8)))
            sha.append(String.format("%02x", b));
        long zip = new File(root, "data.zip").length();
        // The manifest lists sound.dat.001 first even though its split offset is 10, so the
        // installer must place parts by offset. p1's ten A's go at 0 and p2's five B's go at 10,
        // giving AAAAAAAAAABBBBB with fileSize 15. totalSize is the zip length plus 5 plus 10, so
        // a 300-byte zip would give 315.
        String manifest = "{\"totalSize\":" + (zip + 15) + ",\"files\":["
                + "{\"name\":\"data.zip\",\"url\":\"" + server.url("data.zip") + "\",\"size\":" + zip + "},"
                + "{\"name\":\"sound.dat.001\",\"url\":\"" + server.url("p2") + "\",\"size\":5,"
                + "\"split\":{\"file\":\"sound.dat\",\"offset\":10,\"fileSize\":15}},"
                + "{\"name\":\"sound.dat.002\",\"url\":\"" + server.url("p1") + "\",\"size\":10,"
                + "\"split\":{\"file\":\"sound.dat\",\"offset\":0,\"fileSize\":15,\"sha256\":\"" + sha + "\"}}]}";
        Files.write(new File(root, "manifest.json").toPath(), manifest.getBytes(StandardCharsets.UTF_8));
        // Set last, so the installer only sees the address once every file the manifest names
        // exists.
        System.setProperty("an1.manifest.url", server.url("manifest.json"));
    }

    private static AlertDialog dialogTitled(String title) {
        // Matches only a showing dialog whose title equals the given one, so an older dialog still
        // held as the latest does not count.
        Wait.until(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            return d != null && d.isShowing() && title.equals(shadowOf(d).getTitle().toString());
        });
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static Intent startedLauncher(MainActivity a) {
        // A one-element array lets the lambda store the intent, since a lambda cannot assign a
        // local variable.
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off Robolectric's queue, so the value is kept at
        // the moment it is not null.
        Wait.until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test public void downloadsFillsGameDirAndStartsLauncherThenGoesStraightThere() throws Exception {
        File root = tmp.newFolder();
        server = new LoopbackServer(root);
        serveData(server, root);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Confirming the first dialog starts the download; the test then waits for an activity to
        // be started.
        dialogTitled("Data Download Required").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = startedLauncher(a);
        assertEquals("org.fc3.engine.LauncherActivity", next.getComponent().getClassName());
        // The installer is expected to finish itself after handing on to the launcher.
        assertTrue(a.isFinishing());

        Application app = RuntimeEnvironment.getApplication();
        File game = new File(app.getExternalFilesDir(null), "game");
        assertEquals("data of worlds/fc3_main/fc3_main.dat",
                new String(Files.readAllBytes(new File(game, "worlds/fc3_main/fc3_main.dat").toPath())));
        assertEquals("AAAAAAAAAABBBBB", new String(Files.readAllBytes(new File(game, "sound.dat").toPath())));
        // A marker file beside the game folder is expected once the install is complete.
        assertTrue(new File(app.getExternalFilesDir(null), ".an1_data_complete").isFile());

        // The second start finds the data and goes on without the server.
        server.status = 500;
        // Comparing the request count before and after shows the second start made no request at
        // all, not merely one that failed with the 500.
        int before = server.requests.size();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("org.fc3.engine.LauncherActivity", startedLauncher(again).getComponent().getClassName());
        assertEquals(before, server.requests.size());
    }

    @Test public void aZipThatFailsToExtractIsDownloadedAgainOnRetry() throws Exception {
        File root = tmp.newFolder();
        server = new LoopbackServer(root);
        serveData(server, root);
        File zip = new File(root, "data.zip");
        byte[] good = Files.readAllBytes(zip.toPath());
        // The good bytes are kept so the same zip can be served again after the failure.
        byte[] bad = good.clone();
        bad[40] = (byte) 0xFF; // the first entry's deflate data: a block type that doesn't exist
        Files.write(zip.toPath(), bad);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        dialogTitled("Data Download Required").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A zip that fails to extract is expected to bring up the same retry dialog as a network
        // failure.
        AlertDialog retry = dialogTitled("Connection Error");
        // The good zip is back on the server before the retry, so the launcher only starts if the
        // retry downloads the zip again instead of reusing the broken copy.
        Files.write(zip.toPath(), good);
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("org.fc3.engine.LauncherActivity", startedLauncher(a).getComponent().getClassName());
    }

    @Test public void noAddressIsFatalAndServerErrorOffersRetry() throws Exception {
        // No an1.manifest.url is set here, because stop cleared any earlier one.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog fatal = dialogTitled("Error");
        assertEquals("Failed to initialize. Please reinstall the app.", shadowOf(fatal).getMessage().toString());

        server = new LoopbackServer(tmp.newFolder());
        server.status = 500;
        System.setProperty("an1.manifest.url", server.url("manifest.json"));
        Robolectric.buildActivity(MainActivity.class).setup();
        dialogTitled("Connection Error");
        // The request list shows that the manifest was fetched and answered with 500, not skipped.
        assertTrue(server.requests.contains("GET /manifest.json"));
    }
}
