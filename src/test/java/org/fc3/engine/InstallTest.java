/*
 * Runs GameActivity's install mode end to end under Robolectric, with the Docs provider serving a
 * temporary folder as a document tree. copyOfGame lays out a game folder there, and install()
 * clicks through the source dialog, hands back the picked URI and answers the voice dialog if it
 * appears. It then waits until GameActivity.installState reaches 3 or more, and the tests read the
 * copied files under the app's external "game" folder. Docs.base and GameActivity's static install
 * fields carry over between calls, so provider() resets them before each test.
 */
package org.fc3.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    /**
     * Authority shared by setupContentProvider, tree() and document(). The URIs only resolve while
     * all three use it.
     */
    static final String AUTH = "org.fc3.test.documents";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Destination the install writes to. read() resolves its relative paths here.
     */
    private final File game = new File(app.getExternalFilesDir(null), "game");

    /** A document tree over a folder: document ids are paths below Docs.base. */
    public static class Docs extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself. It must be set before
         * setupContentProvider, and set again whenever the temporary root is recreated.
         */
        static File base;

        @Override public boolean onCreate() { return true; }

        /**
         * With a URI ending in "/children", returns one row per entry of the folder; otherwise
         * returns a single row for the document itself. Only the four columns handled below are
         * filled; any other requested column stays null.
         */
        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(cols);
            boolean children = uri.getPath().endsWith("/children");
            File f = new File(base, DocumentsContract.getDocumentId(uri));
            File[] list = children ? f.listFiles() : new File[]{f};
            for (File k : list) {
                Object[] row = new Object[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    switch (cols[i]) {
                        case DocumentsContract.Document.COLUMN_DOCUMENT_ID:
                            // Ids are made relative to base, so new File(base, id) maps them back.
                            // File.toURI gives existing directories a trailing "/", so directory
                            // ids end in "/".
                            row[i] = base.toURI().relativize(k.toURI()).getPath(); break;
                        case DocumentsContract.Document.COLUMN_DISPLAY_NAME: row[i] = k.getName(); break;
                        case DocumentsContract.Document.COLUMN_MIME_TYPE:
                            row[i] = k.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream";
                            break;
                        // File.length reports the byte count for files; the mime type above is
                        // what marks folders.
                        case DocumentsContract.Document.COLUMN_SIZE: row[i] = k.length(); break;
                    }
                }
                c.addRow(row);
            }
            return c;
        }

        /**
         * The requested mode is ignored; every document opens read-only.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                return ParcelFileDescriptor.open(new File(base, DocumentsContract.getDocumentId(uri)),
                        ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                // Wraps the checked exception, since openFile here declares none.
                throw new IllegalStateException(e);
            }
        }

        /**
         * The tree only needs reading, so these four return null or 0 and change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Runs before each test so the provider sees this test's temporary root.
     */
    @Before public void provider() throws Exception {
        Docs.base = tmp.getRoot();
        Robolectric.setupContentProvider(Docs.class, AUTH);
        // Without this reset, a 3 or 4 left by an earlier test would satisfy the waits in
        // install() at once.
        GameActivity.installState = 0;
    }

    /**
     * A 12-byte header: the four ASCII bytes of "2TAF" followed by two little-endian ints. The
     * install manifest later records this length as "common.fat\t12\t".
     */
    static byte[] fat() {
        return ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).put("2TAF".getBytes()).putInt(9).putInt(7).array();
    }

    /** A copy of the game: data_win32 with every required file and two voice languages. */
    private File copyOfGame(String skip, boolean badFat) throws Exception {
        // Creates the nested folders copy/<game folder>/data_win32 under the temporary root.
        File data = tmp.newFolder("copy", "Far Cry 3", "data_win32");
        // REQUIRED plus four voice files: the fat and dat pair for each of two languages.
        String[] files = new String[GameActivity.REQUIRED.length + 4];
        System.arraycopy(GameActivity.REQUIRED, 0, files, 0, GameActivity.REQUIRED.length);
        int n = GameActivity.REQUIRED.length;
        files[n] = GameActivity.voiceRel("english", "fat");
        files[n + 1] = GameActivity.voiceRel("english", "dat");
        files[n + 2] = GameActivity.voiceRel("russian", "fat");
        files[n + 3] = GameActivity.voiceRel("russian", "dat");
        for (String rel : files) {
            // Leaving one required file out lets a test provoke the missing-file error.
            if (rel.equals(skip)) continue;
            File f = new File(data, rel);
            f.getParentFile().mkdirs();
            // Fat files get a valid header; every other file gets "data " plus its own path, so a
            // test can tell which source a copied file came from.
            byte[] body = rel.endsWith(".fat") ? fat() : ("data " + rel).getBytes();
            // Eight bytes with no valid header, used to trigger the FAT check error.
            if (badFat && rel.equals("common.fat")) body = "XXXX0000".getBytes();
            Files.write(f.toPath(), body);
        }
        // Returns the "copy" folder, two levels above data_win32, so the install has to find
        // data_win32 below the picked folder.
        return data.getParentFile().getParentFile();
    }

    private void roomOnDisk() {
        // Registers 1 << 24 = 16,777,216 blocks as total, free and available for the external
        // files folder. Without this, the space check fails, as the error test shows.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1 << 24, 1 << 24, 1 << 24);
    }

    /**
     * Polls until the latest dialog is showing with a title that starts with the prefix, then
     * returns that dialog.
     */
    private static AlertDialog dialog(String titleStart) {
        Wait.until(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            return d != null && d.isShowing() && shadowOf(d).getTitle().toString().startsWith(titleStart);
        });
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** install mode: pick a folder (or a ZIP), answer the language dialog if it comes, wait for the end. */
    private GameActivity install(Uri picked, boolean zip) {
        // start() also idles 300 ms so the activity accepts input.
        GameActivity g = TouchPlayTest.start("install");
        g.pickGameFolder();
        // On the «Где ваша копия» dialog, the neutral button chooses a ZIP file and the positive
        // button chooses a folder.
        dialog("Где ваша копия").getButton(zip ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_POSITIVE)
                .performClick();
        // Runs the click handler so the picker intent is actually started before it is read.
        ShadowLooper.idleMainLooper();
        Intent request = shadowOf(g).getNextStartedActivityForResult().intent;
        assertEquals(zip ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        // Delivers the picked URI as the picker's result, which starts the install.
        shadowOf(g).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        // State 3 or more ends the wait: the tests treat 3 as success and 4 as error. A copy with
        // two voice languages stops first at the «Найдена речь» dialog.
        Wait.until(() -> GameActivity.installState >= 3 || isShowing("Найдена речь"));
        if (GameActivity.installState < 3) {
            // After the positive answer, the tests expect "english" in languages.txt.
            dialog("Найдена речь").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Wait.until(() -> GameActivity.installState >= 3);
        }
        return g;
    }

    private static boolean isShowing(String titleStart) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return d != null && d.isShowing() && shadowOf(d).getTitle().toString().startsWith(titleStart);
    }

    private static Uri tree(File dir) {
        // Builds a tree URI whose document id is the folder's path relative to Docs.base, the same
        // form query() returns.
        return DocumentsContract.buildTreeDocumentUri(AUTH, Docs.base.toURI().relativize(dir.toURI()).getPath());
    }

    private static Uri document(File f) {
        // A single-document URI, used for ZIP and other archive files picked with
        // ACTION_OPEN_DOCUMENT.
        return DocumentsContract.buildDocumentUri(AUTH, Docs.base.toURI().relativize(f.toURI()).getPath());
    }

    private String read(String rel) throws Exception {
        return new String(Files.readAllBytes(new File(game, rel).toPath()));
    }

    @Test public void installsFromAFolder() throws Exception {
        roomOnDisk();
        install(tree(copyOfGame(null, false)), false);
        assertEquals(GameActivity.installMessage, 3, GameActivity.installState);
        assertEquals("data common.dat", read("common.dat"));
        assertEquals("data " + GameActivity.voiceRel("english", "dat"), read(GameActivity.voiceRel("english", "dat")));
        assertEquals("english\n", read("languages.txt"));
        assertEquals("1\n", read("install.ok"));
        // Manifest lines are tab-separated and begin with the path and size; 12 is the length of
        // fat().
        assertTrue(read("install.manifest").contains("common.fat\t12\t"));
    }

    @Test public void installsFromAZip() throws Exception {
        roomOnDisk();
        File copy = copyOfGame(null, false);
        File zip = new File(tmp.getRoot(), "fc3.zip");
        // Entry names are relative to the "copy" folder, so each one still contains the game
        // folder and data_win32 above the data file.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File f : Files.walk(copy.toPath()).map(java.nio.file.Path::toFile).toArray(File[]::new)) {
                // Files.walk also yields directories; only regular files become entries.
                if (!f.isFile()) continue;
                z.putNextEntry(new ZipEntry(copy.toURI().relativize(f.toURI()).getPath()));
                z.write(Files.readAllBytes(f.toPath()));
            }
        }
        install(document(zip), true);
        assertEquals(GameActivity.installMessage, 3, GameActivity.installState);
        assertEquals("data worlds/fc3_main/fc3_main.dat", read("worlds/fc3_main/fc3_main.dat"));
        assertEquals("english\n", read("languages.txt"));
        assertEquals("1\n", read("install.ok"));
    }

    /**
     * Runs several failing installs in a row. Each install() call waits for state 3 or more again,
     * and 4 marks an error.
     */
    @Test public void errorsEndTheInstallWithTheirMessage() throws Exception {
        // An empty file with a .7z name, picked as an archive.
        File sevenZip = tmp.newFile("fc3.7z");
        install(document(sevenZip), true);
        assertEquals(4, GameActivity.installState);
        assertEquals("архив не поддерживается", GameActivity.installMessage);

        // A copy without patch.dat; the error message is the missing file's path.
        install(tree(copyOfGame("patch.dat", false)), false);
        assertEquals(4, GameActivity.installState);
        assertEquals("patch.dat", GameActivity.installMessage);

        // With no free space reported, the copy does not start.
        tmp.delete();
        // create() makes a new, empty root, so Docs.base has to follow it or the provider would
        // resolve ids against the deleted folder.
        tmp.create();
        Docs.base = tmp.getRoot();
        // This copy has the bad common.fat. The next install picks the same folder again, once
        // space is registered.
        install(tree(copyOfGame(null, true)), false);
        assertEquals("мало места", GameActivity.installMessage);

        roomOnDisk();
        // Picks the copy left by the previous step, with its bad header still in place.
        install(tree(new File(tmp.getRoot(), "copy")), false);
        assertEquals(4, GameActivity.installState);
        // installDetail names the file and the reason for rejecting it.
        assertTrue(GameActivity.installDetail, GameActivity.installDetail.contains("common.fat: не индекс архива FAT"));

        // A retry with a good file in place copies it again.
        Files.write(new File(tmp.getRoot(), "copy/Far Cry 3/data_win32/common.fat").toPath(), fat());
        // Reinstalls from the same folder after the header was fixed.
        install(tree(new File(tmp.getRoot(), "copy")), false);
        assertEquals(GameActivity.installMessage, 3, GameActivity.installState);
        // The destination now holds the new 12 bytes.
        assertArrayEquals(fat(), Files.readAllBytes(new File(game, "common.fat").toPath()));
    }
}
