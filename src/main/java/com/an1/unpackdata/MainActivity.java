/*
 * Downloads and installs the game's data files on first run or after an app update, then starts
 * the game's launcher activity and closes itself. onCreate compares the stored version code and
 * resets the saved state on a change. proceed either launches at once or builds a progress screen
 * and starts preparation: it loads a native library, asks the native method for the manifest URL,
 * fetches and parses the JSON manifest, and asks the user to confirm. The download thread then
 * fetches each manifest entry with resume and retries, either extracting it as a zip or writing it
 * at an offset into a larger file, then writes a completion marker. SharedPreferences keys and the
 * marker file hold progress across restarts, so an interrupted run skips the entries it already
 * finished.
 */
package com.an1.unpackdata;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Everything runs in this one activity: worker threads do the network and file work, and each view
 * change is posted back with runOnUiThread.
 */
public class MainActivity extends Activity {

    private static final String PREFS_NAME = "installer_an1_prefs";
    /**
     * True only after every manifest entry has been processed and the split files check out. Reset
     * to false when the app version changes or the data files are found missing.
     */
    private static final String KEY_DOWNLOAD_DONE = "download_donev3";
    private static final String KEY_LAST_VERSION = "last_version_code";
    /**
     * Set when a version change is detected and cleared once the old data has been removed or
     * kept, so a restart during the update stays in update mode.
     */
    private static final String KEY_UPDATE_PENDING = "update_pending";
    /**
     * Records whether complete data existed before the version change. canSkipDownload reads it to
     * decide whether a non-mandatory update may keep that data.
     */
    private static final String KEY_HAS_OLD_DATA = "has_old_data";
    /**
     * Marker file kept next to the game folder. Its content is manifestSignature(), and
     * hasCompleteDataForManifest compares against it.
     */
    private static final String DATA_MARKER = ".an1_data_complete";
    /**
     * String set of manifest entry names already downloaded and applied, so a restarted download
     * skips them.
     */
    private static final String KEY_PROCESSED_FILES = "processed_files_set";

    /**
     * Started by explicit class name inside this app's own package once the data is ready.
     */
    private static final String GAME_ACTIVITY = "org.fc3.engine.LauncherActivity";
    // Folder under the app files dir that holds the game data.
    private static final String GAME_DIR_NAME = "game";

    // Files that must all be present for the game data to be "installed".
    private static final String[] GAME_CHECK_FILES = {
            "install.ok",
            "common.fat", "common.dat",
            "patch.fat", "patch.dat",
            "sound.fat", "sound.dat",
            "worlds/fc3_main/fc3_main.fat", "worlds/fc3_main/fc3_main.dat",
            "worlds/fc3_main/fc3_main_vistas.fat", "worlds/fc3_main/fc3_main_vistas.dat"
    };

    /**
     * One manifest entry. With splitFile null it is a zip to extract into the game folder;
     * otherwise its bytes belong at splitOffset inside splitFile.
     */
    private static class FileEntry {
        final String name, url;
        final long size;
        final String splitFile;   // null for a zip archive to extract
        /**
         * Byte position in splitFile where this piece's first byte is written.
         */
        final long splitOffset;
        /**
         * Final length of the whole split file. finishSplitFiles truncates to it or fails when the
         * file is shorter.
         */
        final long splitFileSize;
        final String sha256;      // null when no checksum provided

        FileEntry(String name, String url, long size, String splitFile,
                  long splitOffset, long splitFileSize, String sha256) {
            this.name = name;
            this.url = url;
            this.size = size;
            this.splitFile = splitFile;
            this.splitOffset = splitOffset;
            this.splitFileSize = splitFileSize;
            this.sha256 = sha256;
        }
    }

    /**
     * Per-file download timeouts; the manifest request uses the shorter MANIFEST_TIMEOUT_MS for
     * both connect and read.
     */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    private static final int MANIFEST_TIMEOUT_MS = 7_000;


    /**
     * Entries in manifest order, filled by downloadManifest and read by every later step. Null
     * until the manifest has loaded.
     */
    private List<FileEntry> manifestFiles;
    private String manifestUrl;

    private SharedPreferences prefs;
    /**
     * Guards proceed so the flow starts only once per activity instance.
     */
    private boolean proceeded = false;

    /**
     * globalTotal comes from the manifest's totalSize, not from summing entry sizes.
     * globalDownloaded is the summed declared size of processed entries, and the current file's
     * byte count is added to it for display.
     */
    private long globalTotal = 0;
    private long globalDownloaded = 0;
    private boolean isUpdateMode = false;
    /**
     * Stays true unless the manifest explicitly says "mandatory": false, so by default an update
     * always downloads again.
     */
    private boolean manifestMandatory = true;

    private LinearLayout contentLayout;
    private TextView titleText;
    private TextView statusText;
    private TextView percentText;
    private TextView detailText;
    /**
     * Child of the progress track whose width updateProgressUI sets to the percentage.
     */
    private View progressFill;

    // ── Design palette ────────────────────
    private static final int COLOR_BG_TOP         = 0xFF0D1710;
    private static final int COLOR_BG_BOTTOM      = 0xFF17261B;
    private static final int COLOR_ACCENT         = 0xFF68CB5B;
    private static final int COLOR_SUCCESS        = 0xFF68CB5B;
    private static final int COLOR_ERROR          = 0xFFEF4444;
    private static final int COLOR_TEXT_PRIMARY   = 0xFFEEEEEE;
    private static final int COLOR_TEXT_SECONDARY = 0xFFA6B5A7;
    private static final int COLOR_PROGRESS_BG    = 0xFF293B2B;

    /**
     * Takes the app version code and returns the string used as the manifest URL. The Notnolib
     * library must be loaded before it is called.
     */
    private native String yrjrgpenkjzp(long versionCode);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate for the theme to apply to the window.
        setTheme(android.R.style.Theme_Material_NoActionBar_Fullscreen);
        super.onCreate(savedInstanceState);
        // Keeps the screen on so a long download is not cut short by the device sleeping.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Runs before any HTTPS request so the default socket factory is already replaced.
        enableTls12OnOldAndroid();

        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // On an app version change, reset the download state and mark an
        // update as pending. KEY_HAS_OLD_DATA records whether earlier data had
        // been downloaded, so a non-mandatory update may keep it.
        long currentVersion = getAppVersionCode();
        // -1 is the "never stored" default, used to tell a first launch apart from a version
        // change.
        long lastVersion = prefs.getLong(KEY_LAST_VERSION, -1L);

        if (lastVersion == -1L) {
            // First launch: remember the current version.
            prefs.edit().putLong(KEY_LAST_VERSION, currentVersion).commit();
        } else if (currentVersion != -1L && lastVersion != currentVersion) {
            // OR-ing in the old flag keeps "had data" true across two version changes with no
            // finished download between them.
            boolean hadData = prefs.getBoolean(KEY_DOWNLOAD_DONE, false)
                    || prefs.getBoolean(KEY_HAS_OLD_DATA, false);
            // commit rather than apply so the reset is on disk before proceed reads these keys.
            prefs.edit()
                    .putBoolean(KEY_DOWNLOAD_DONE, false)
                    .putLong(KEY_LAST_VERSION, currentVersion)
                    .remove(KEY_PROCESSED_FILES)
                    .putBoolean(KEY_UPDATE_PENDING, true)
                    .putBoolean(KEY_HAS_OLD_DATA, hadData)
                    .commit();
        }

        // Read back from prefs so an update interrupted by an earlier restart is still treated as
        // an update.
        isUpdateMode = prefs.getBoolean(KEY_UPDATE_PENDING, false);
        proceed();
    }

    // ── Flow ──────────────────────────────

    /** Runs once after onCreate. */
    private void proceed() {
        if (proceeded) return;
        proceeded = true;

        if (prefs.getBoolean(KEY_DOWNLOAD_DONE, false)) {
            // The prefs flag alone is not trusted; each required file must still exist with a
            // non-zero length.
            if (isGameDataPresent()) {
                launchGame();
                return;
            }
            // Marked done but files are missing — re-download.
            markerFile().delete();
            prefs.edit()
                    .putBoolean(KEY_DOWNLOAD_DONE, false)
                    .remove(KEY_PROCESSED_FILES)
                    .commit();
        }

        // The UI is built only once; Retry from a dialog reuses the existing views.
        if (contentLayout == null) {
            createUI(isUpdateMode);
        }

        startPreparation();
    }

    private void startPreparation() {
        // Library loading happens off the UI thread. Both the load failure and the native call
        // failure end in the fatal dialog.
        new Thread(() -> {
            updateStatus("Initializing\u2026");

            try {
                System.loadLibrary("Notnolib");
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
                showFatalErrorDialog("Failed to initialize. Please reinstall the app.");
                return;
            }

            // The native call is made on the UI thread; the network work that follows is moved to
            // another new thread.
            runOnUiThread(() -> {
                try {
                    manifestUrl = yrjrgpenkjzp(getAppVersionCode());
                } catch (Throwable t) {
                    t.printStackTrace();
                    showFatalErrorDialog("Failed to initialize. Please reinstall the app.");
                    return;
                }

                // An empty or null URL is treated as fatal rather than retried, because it cannot
                // change without reinstalling.
                if (manifestUrl == null || manifestUrl.isEmpty()) {
                    showFatalErrorDialog("Failed to initialize. Please reinstall the app.");
                    return;
                }

                // continuePreparation performs network I/O and must not run on the UI thread.
                new Thread(this::continuePreparation).start();
            });
        }).start();
    }

    private void continuePreparation() {
        updateStatus("Connecting\u2026");

        try {
            // On success this sets manifestFiles, globalTotal and manifestMandatory. On failure
            // Retry repeats the whole preparation, including the native call.
            downloadManifest();
        } catch (Exception e) {
            e.printStackTrace();
            showConnectionErrorDialog(true);
            return;
        }

        // Account for any already-downloaded files so sizes are current.
        recalcGlobalDownloaded();

        // Data on disk already matches this manifest: launch directly.
        if (!isUpdateMode && hasCompleteDataForManifest()) {
            prefs.edit().putBoolean(KEY_DOWNLOAD_DONE, true).commit();
            launchGame();
            return;
        }
        // Non-mandatory update with the old data still present: keep it.
        if (isUpdateMode && canSkipDownload()) {
            prefs.edit()
                    .putBoolean(KEY_DOWNLOAD_DONE, true)
                    .putBoolean(KEY_UPDATE_PENDING, false)
                    .putBoolean(KEY_HAS_OLD_DATA, false)
                    .commit();
            isUpdateMode = false;
            launchGame();
            return;
        }

        // Shown when neither shortcut applies; the download starts only from its positive button.
        showConfirmDialog();
    }

    // ── UI creation ──────────────────────

    private void createUI(boolean isUpdate) {
        // The screen is built entirely in code: a gradient root frame centring a vertical column
        // of icon, title, status, progress bar, percentage and byte counts.
        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.setBackground(new GradientBgDrawable(COLOR_BG_TOP, COLOR_BG_BOTTOM));

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        contentLayout.setPadding(dp(32), 0, dp(32), 0);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        contentLayout.setLayoutParams(lp);

        TextView iconText = new TextView(this);
        iconText.setText("\u2193");
        iconText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        iconText.setTextColor(COLOR_ACCENT);
        iconText.setGravity(Gravity.CENTER);
        // Alpha 26 of 255 draws a faint accent-coloured disc behind the arrow glyph.
        iconText.setBackground(createCircleDrawable(COLOR_ACCENT, 26));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(72), dp(72));
        iconParams.gravity = Gravity.CENTER;
        iconParams.bottomMargin = dp(24);
        iconText.setLayoutParams(iconParams);

        titleText = new TextView(this);
        // The title is fixed when the UI is built, so it keeps saying "Updating…" even after
        // isUpdateMode is later cleared.
        titleText.setText(isUpdate ? "Updating\u2026" : "Downloading\u2026");
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleText.setTextColor(COLOR_TEXT_PRIMARY);
        titleText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER;
        titleParams.bottomMargin = dp(8);
        titleText.setLayoutParams(titleParams);

        statusText = new TextView(this);
        statusText.setText("Preparing\u2026");
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        statusText.setTextColor(COLOR_TEXT_SECONDARY);
        statusText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.gravity = Gravity.CENTER;
        statusParams.bottomMargin = dp(28);
        statusText.setLayoutParams(statusParams);

        FrameLayout progressTrack = new FrameLayout(this);
        LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(6));
        trackParams.gravity = Gravity.CENTER;
        trackParams.bottomMargin = dp(12);
        progressTrack.setLayoutParams(trackParams);
        progressTrack.setBackground(createRoundRectDrawable(COLOR_PROGRESS_BG, dp(3)));

        progressFill = new View(this);
        // Starts with zero width; updateProgressUI widens it once progress arrives.
        progressFill.setLayoutParams(new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
        progressFill.setBackground(createRoundRectDrawable(COLOR_ACCENT, dp(3)));
        progressTrack.addView(progressFill);

        percentText = new TextView(this);
        percentText.setText("0%");
        percentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        percentText.setTextColor(COLOR_TEXT_SECONDARY);
        percentText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams percentParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        percentParams.gravity = Gravity.CENTER;
        percentParams.bottomMargin = dp(6);
        percentText.setLayoutParams(percentParams);

        detailText = new TextView(this);
        detailText.setText("");
        detailText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        detailText.setTextColor(COLOR_TEXT_SECONDARY);
        detailText.setGravity(Gravity.CENTER);

        contentLayout.addView(iconText);
        contentLayout.addView(titleText);
        contentLayout.addView(statusText);
        contentLayout.addView(progressTrack);
        contentLayout.addView(percentText);
        contentLayout.addView(detailText);

        root.addView(contentLayout);
        setContentView(root);

        // Simple entrance animation
        animateEntrance(contentLayout);
    }

    // ── Dialogs ──────────────────────────

    private void showConfirmDialog() {
        // With 2 GB total and 500 MB already processed, about 1.5 GB is shown. When nothing
        // remains, or more than the total is counted, the full total is shown instead.
        long remaining = globalTotal - globalDownloaded;
        String sizeText = formatSize(remaining > 0 ? remaining : globalTotal);

        String title = isUpdateMode ? "Update Required" : "Data Download Required";
        String message;
        if (isUpdateMode) {
            message = "A new version is available. Old data will be removed (your saves are kept) "
                    + "and " + sizeText + " re-downloaded. Continue?";
        } else {
            message = "To start the game, " + sizeText + " of data must be downloaded. Begin download?";
        }
        // Not cancelable, so the user must either start the download or exit.
        runOnUiThread(() -> showDialog(dialog()
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Start Download", (d, w) -> startDownloadProcess())
                .setNegativeButton("Exit", (d, w) -> finish())));
    }

    /**
     * fromPreparation chooses which stage Retry repeats: manifest loading or the file download
     * loop.
     */
    private void showConnectionErrorDialog(boolean fromPreparation) {
        runOnUiThread(() -> showDialog(dialog()
                .setTitle("Connection Error")
                .setMessage("Could not connect to the server. Please check your internet connection and try again.")
                .setCancelable(false)
                .setPositiveButton("Retry", (d, w) -> {
                    // Retrying preparation also reloads the library and asks the native method for
                    // the URL again.
                    if (fromPreparation) startPreparation();
                    else startDownloadProcess();
                })
                .setNegativeButton("Exit", (d, w) -> finish())));
    }

    /**
     * May be called from any thread. statusText and progressFill are null when the fatal error
     * comes before createUI, as on the direct-launch path in proceed.
     */
    private void showFatalErrorDialog(String message) {
        runOnUiThread(() -> {
            if (statusText != null) {
                statusText.setText("Error");
                statusText.setTextColor(COLOR_ERROR);
            }
            if (progressFill != null) {
                progressFill.setBackground(createRoundRectDrawable(COLOR_ERROR, dp(3)));
            }
            showDialog(dialog()
                    .setTitle("Error")
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("Exit", (d, w) -> finish()));
        });
    }

    /**
     * An update may keep the existing data when the manifest is not mandatory
     * and a previous download left complete game data on disk.
     */
    private boolean canSkipDownload() {
        // Checked in order: the manifest must allow skipping, old data must have been recorded,
        // and the check files must still be there.
        if (manifestMandatory) return false;
        if (!prefs.getBoolean(KEY_HAS_OLD_DATA, false)) return false;
        return isGameDataPresent();
    }

    /**
     * On Android older than 7.0 (API 24), install a socket factory that
     * enables TLS 1.2 for HttpsURLConnection.
     */
    private void enableTls12OnOldAndroid() {
        // API 24 and above need no change here, so the default factory is left alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return;
        try {
            // A failure here is only logged; connections then use the platform's default factory.
            SSLContext ctx = SSLContext.getInstance("TLSv1.2");
            ctx.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(new Tls12SocketFactory(ctx.getSocketFactory()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every dialog uses the Material alert theme to match the dark full-screen activity.
     */
    private AlertDialog.Builder dialog() {
        return new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
    }

    /** Shows the dialog unless the activity is finishing or destroyed. */
    private void showDialog(AlertDialog.Builder b) {
        runOnUiThread(() -> {
            // Builders are created on worker threads. Showing one after the activity has finished
            // would fail, so it is dropped instead.
            if (isFinishing() || isDestroyed()) return;
            b.show();
        });
    }

    // ── Download logic ───────────────────

    private void startDownloadProcess() {
        // The whole download runs on one worker thread. Any exception ends it with the connection
        // error dialog, whose Retry restarts this method.
        new Thread(() -> {
            try {
                // Removed first so an interrupted run can never be taken as complete by
                // hasCompleteDataForManifest.
                markerFile().delete();

                // Update cleanup deletes only recognised data files from the game folder, but
                // everything in the work folder. The pending flags are committed right away, so a
                // restart after cleanup continues as a normal download.
                if (isUpdateMode) {
                    updateStatus("Cleaning old data\u2026");
                    deleteGameData(getTargetDir());
                    deleteDirectoryContents(getWorkDir(), null);
                    prefs.edit()
                            .putBoolean(KEY_UPDATE_PENDING, false)
                            .putBoolean(KEY_HAS_OLD_DATA, false)
                            .commit();
                    isUpdateMode = false;
                }

                // hasEnoughSpace shows its own dialog, so the thread simply ends here without the
                // error dialog.
                if (!hasEnoughSpace()) return;

                processAllFiles();

                writeDataMarker();
                // apply writes asynchronously; the marker file was already written synchronously
                // just before.
                prefs.edit().putBoolean(KEY_DOWNLOAD_DONE, true).apply();

                runOnUiThread(() -> {
                    statusText.setText("Ready!");
                    statusText.setTextColor(COLOR_SUCCESS);
                    percentText.setTextColor(COLOR_SUCCESS);
                    progressFill.setBackground(createRoundRectDrawable(COLOR_SUCCESS, dp(3)));
                });

                // Gives the user a moment to see the "Ready!" state before the game activity
                // replaces this screen.
                Thread.sleep(800);
                launchGame();

            } catch (Exception e) {
                e.printStackTrace();
                showConnectionErrorDialog(false);
            }
        }).start();
    }

    /**
     * Needs the declared sizes of all unprocessed entries plus the largest of them once more as
     * headroom, because a downloaded file and its extracted or written copy exist at the same
     * time. Example: 300, 200 and 100 MB pending give 600 + 300 = 900 MB. Only the volume holding
     * the game folder is measured.
     */
    private boolean hasEnoughSpace() {
        long totalNeeded = 0;
        long largestFile = 0;
        for (FileEntry e : manifestFiles) {
            if (isFileProcessed(e.name)) continue;
            totalNeeded += e.size;
            if (e.size > largestFile) largestFile = e.size;
        }
        totalNeeded += largestFile;

        long available = getTargetDir().getUsableSpace();
        if (available >= totalNeeded) return true;

        // Copies into effectively final locals so the lambda can capture them.
        long needed = totalNeeded;
        long free = available;
        runOnUiThread(() -> showDialog(dialog()
                .setTitle("Not Enough Storage")
                .setMessage("The download needs about " + formatSize(needed)
                        + " of free space, but only " + formatSize(free)
                        + " is available. Free up some space and try again.")
                .setCancelable(false)
                .setPositiveButton("Retry", (d, w) -> startDownloadProcess())
                .setNegativeButton("Exit", (d, w) -> finish())));
        return false;
    }

    /**
     * Entries are handled strictly in manifest order. idx counts skipped entries too, so the
     * "(n/total)" text matches the manifest position.
     */
    private void processAllFiles() throws Exception {
        int total = manifestFiles.size();
        int idx = 0;

        for (FileEntry entry : manifestFiles) {
            idx++;
            if (isFileProcessed(entry.name)) {
                updateStatus("Skipping " + entry.name + " (" + idx + "/" + total + ")");
                continue;
            }
            updateStatus("Downloading " + entry.name + " (" + idx + "/" + total + ")");

            if (entry.splitFile != null) {
                processPart(entry);
            } else {
                processZip(entry);
            }

            // Recorded only after the entry fully succeeded. An entry that fails stays unprocessed
            // and is redone on retry, resuming from its .part file if one exists.
            markFileProcessed(entry.name);
            // Adds the manifest's declared size, not the bytes actually received, so the overall
            // progress follows the manifest figures.
            globalDownloaded += entry.size;
            long gd = globalDownloaded;
            runOnUiThread(() -> updateProgressUI(gd, globalTotal));
        }

        // Runs only after every entry has been handled, because a split file is complete only once
        // all of its pieces are written.
        finishSplitFiles();
    }

    /**
     * The archive is downloaded into the work folder, extracted into the game folder, and then
     * both temporary files are removed whether or not extraction worked.
     */
    private void processZip(FileEntry entry) throws Exception {
        File tempFile = workFile(entry.name);
        File partFile = workFile(entry.name + ".part");

        File parent = tempFile.getParentFile();
        // Entry names may contain subfolders, which must exist before the .part file is opened.
        if (parent != null && !parent.exists()) parent.mkdirs();

        // Returns at once if a finished copy is already in the work folder from an earlier run.
        downloadFileWithResume(entry, tempFile, partFile);

        updateStatus("Extracting " + entry.name + "\u2026");
        try {
            unzipFile(tempFile, getTargetDir());
        } finally {
            // A zip that fails to extract goes too, so the retry downloads it again.
            tempFile.delete();
            partFile.delete();
        }
    }

    /**
     * Downloads one piece, optionally checks its SHA-256, writes it at its offset into the target
     * file, then removes the temporary files.
     */
    private void processPart(FileEntry entry) throws Exception {
        File tempFile = workFile(entry.name);
        File partFile = workFile(entry.name + ".part");

        downloadFileWithResume(entry, tempFile, partFile);

        // The checksum is optional; pieces with no "sha256" in the manifest are written
        // unverified.
        if (entry.sha256 != null) {
            updateStatus("Verifying " + entry.name + "\u2026");
            String actual = sha256Hex(tempFile);
            if (!entry.sha256.equalsIgnoreCase(actual)) {
                // Both files are deleted so the retry downloads the piece from scratch instead of
                // resuming from bad bytes.
                tempFile.delete();
                partFile.delete();
                throw new Exception("Checksum mismatch: " + entry.name);
            }
        }

        updateStatus("Writing " + entry.splitFile + "\u2026");
        // Rejects manifest paths that would resolve outside the game folder.
        File target = safeTarget(entry.splitFile);
        File tParent = target.getParentFile();
        if (tParent != null && !tParent.exists()) tParent.mkdirs();

        // Mode "rw" creates the file if needed and does not truncate it, so pieces written in
        // separate runs and in any order build up in the same file.
        RandomAccessFile raf = new RandomAccessFile(target, "rw");
        FileInputStream fis = new FileInputStream(tempFile);
        try {
            // Seeking past the current end grows the file when the bytes are written. Any gap left
            // by missing pieces is caught later by finishSplitFiles.
            raf.seek(entry.splitOffset);
            byte[] buf = new byte[65_536];
            int n;
            while ((n = fis.read(buf)) != -1) {
                raf.write(buf, 0, n);
            }
        } finally {
            closeQuietly(fis);
            closeQuietly(raf);
        }

        // Reached only after the write succeeded. If writing throws, the downloaded piece stays in
        // the work folder and the retry rewrites it without downloading again.
        tempFile.delete();
        partFile.delete();
    }

    /**
     * Reject zip entries that would resolve outside the target directory
     * ("zip slip").
     */
    private void unzipFile(File zip, File destDir) throws Exception {
        byte[] buffer = new byte[8192];
        // The trailing separator stops a sibling such as "game2" from passing the prefix test for
        // "game".
        String destPath = destDir.getCanonicalPath() + File.separator;

        ZipInputStream zin = new ZipInputStream(new FileInputStream(zip));
        ZipEntry zipEntry;
        try {
            while ((zipEntry = zin.getNextEntry()) != null) {
                File newFile = new File(destDir, zipEntry.getName());
                String candidate = newFile.getCanonicalPath();

                // The second test accepts an entry that resolves to the target folder itself, such
                // as "./".
                if (!candidate.startsWith(destPath)
                        && !(candidate + File.separator).equals(destPath)) {
                    throw new SecurityException("Zip-slip found: " + zipEntry.getName());
                }

                if (zipEntry.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    // The parent is not null here, because the path check above placed the file
                    // inside destDir.
                    newFile.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(newFile);
                    try {
                        int len;
                        // On a ZipInputStream, read returns -1 at the end of the current entry,
                        // not at the end of the archive.
                        while ((len = zin.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                    } finally {
                        closeQuietly(fos);
                    }
                }
                zin.closeEntry();
            }
        } finally {
            closeQuietly(zin);
        }
    }

    // ── HTTP helpers ─────────────────────

    private void downloadManifest() throws Exception {
        // Fetches the manifest JSON with a GET and stores its fields. A non-2xx status, an I/O
        // error or a missing required key throws to the caller.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(manifestUrl).openConnection();
            conn.setConnectTimeout(MANIFEST_TIMEOUT_MS);
            conn.setReadTimeout(MANIFEST_TIMEOUT_MS);
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(true);

            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new Exception("HTTP " + code);
            }

            StringBuilder json = new StringBuilder();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = in.readLine()) != null) json.append(line);
            } finally {
                in.close();
            }

            JSONObject root = new JSONObject(json.toString());
            // Missing "mandatory" counts as true.
            manifestMandatory = root.optBoolean("mandatory", true);
            // "totalSize", "files" and each entry's name, url and size are required; getLong and
            // getString throw when one is missing.
            globalTotal = root.getLong("totalSize");
            JSONArray arr = root.getJSONArray("files");

            List<FileEntry> list = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject f = arr.getJSONObject(i);
                // The presence of a "split" object decides whether the entry is a piece or a zip
                // to extract.
                JSONObject split = f.optJSONObject("split");

                list.add(new FileEntry(
                        f.getString("name"),
                        f.getString("url"),
                        f.getLong("size"),
                        split != null ? split.getString("file") : null,
                        split != null ? split.getLong("offset") : 0,
                        split != null ? split.getLong("fileSize") : 0,
                        split != null ? split.optString("sha256", null) : null));
            }
            // Assigned only after the whole array parsed, so a parse error leaves the previous
            // list in place.
            manifestFiles = list;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Download a file with resume support.
     * Writes to a .part file and only renames on success.
     * Makes up to 5 attempts with a 1s pause between them.
     */
    private void downloadFileWithResume(FileEntry entry, File destFinal, File destPart)
            throws Exception {
        // An existing finished file is trusted without any length check.
        if (destFinal.exists()) return;

        // Resumes from whatever reached disk in an earlier run. For example, a 4 MB .part file
        // leads to a request starting at byte 4194304.
        long downloaded = destPart.exists() ? destPart.length() : 0;
        final long startOffset = downloaded;
        // Moves the bar forward right away by the bytes already on disk for this file.
        runOnUiThread(() -> updateProgressUI(globalDownloaded + startOffset, globalTotal));

        int maxRetries = 5;
        Exception lastError = null;

        for (int attempt = 0; attempt < maxRetries; attempt++) {
            HttpURLConnection conn = null;
            InputStream in = null;
            FileOutputStream out = null;
            try {
                conn = (HttpURLConnection) new URL(entry.url).openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setRequestMethod("GET");
                conn.setInstanceFollowRedirects(true);

                if (downloaded > 0) {
                    // Open-ended range: asks for everything from the current length onward.
                    conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
                }

                int code = conn.getResponseCode();
                if (code != 200 && code != 206) {
                    throw new Exception("HTTP " + code);
                }

                // A 200 reply to a range request means the server sent the whole file, so counting
                // restarts at 0 and the .part file is overwritten below.
                if (downloaded > 0 && code == 200) {
                    downloaded = 0;
                }

                // Expected final size, or -1 when the server reports no length.
                long contentLength = getContentLengthCompat(conn);
                // With 4 MB on disk and a 206 reply of 6 MB, the expected final size is 10 MB. An
                // unknown length gives -1, which turns off both size checks below.
                long total = (contentLength > 0) ? downloaded + contentLength : -1;

                in = conn.getInputStream();
                // Appends only when resuming; otherwise the .part file is truncated.
                out = new FileOutputStream(destPart, downloaded > 0);

                byte[] buffer = new byte[8192];
                int len;
                long lastUpdate = System.currentTimeMillis();

                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    downloaded += len;

                    long now = System.currentTimeMillis();
                    // Progress updates are limited to about one per 150 ms so the UI thread is not
                    // flooded with posts.
                    if (now - lastUpdate > 150) {
                        lastUpdate = now;
                        final long snapshot = downloaded;
                        runOnUiThread(() ->
                                updateProgressUI(globalDownloaded + snapshot, globalTotal));
                    }
                }
                out.flush();
                // Close before checking sizes and renaming.
                closeQuietly(out); out = null;
                closeQuietly(in);  in = null;
                conn.disconnect(); conn = null;

                // If the length was known, the transfer must have delivered all
                // of it — otherwise this is a truncated file, not a success.
                if (total > 0 && downloaded < total) {
                    throw new Exception("Incomplete download: got " + downloaded
                            + " of " + total + " bytes");
                }
                if (total > 0 && destPart.length() != total) {
                    throw new Exception("File size mismatch: expected " + total
                            + ", got " + destPart.length());
                }

                // renameTo can fail, for example across file systems; copying and then deleting
                // has the same result.
                if (!destPart.renameTo(destFinal)) {
                    copyFile(destPart, destFinal);
                    destPart.delete();
                }
                return; // success
            } catch (Exception e) {
                lastError = e;
                e.printStackTrace();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
                // The next attempt resumes from the bytes that actually reached disk and sends a
                // Range header for them.
                downloaded = destPart.exists() ? destPart.length() : 0;
            } finally {
                // Closes whatever an exception left open; closeQuietly ignores null and close
                // errors.
                closeQuietly(out);
                closeQuietly(in);
                if (conn != null) conn.disconnect();
            }
        }

        // All five attempts failed; the last cause is kept so the log shows why.
        if (lastError != null) {
            throw new Exception("Failed download: " + entry.url, lastError);
        }
        throw new Exception("Failed download: " + entry.url);
    }

    // ── File size helpers ────────────────

    @SuppressWarnings("deprecation")
    private long getContentLengthCompat(HttpURLConnection conn) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return conn.getContentLengthLong();
        }
        String contentLengthStr = conn.getHeaderField("Content-Length");
        if (contentLengthStr != null) {
            try {
                return Long.parseLong(contentLengthStr);
            } catch (NumberFormatException ignored) {
            }
        }
        return conn.getContentLength();
    }

    // ── Launch ───────────────────────────

    private void launchGame() {
        runOnUiThread(() -> {
            boolean started;
            try {
                // An explicit component inside this package; startActivity throws when that
                // activity is not declared, which leads to the fatal dialog.
                Intent launchIntent = new Intent().setClassName(getPackageName(), GAME_ACTIVITY);
                startActivity(launchIntent);
                started = true;
            } catch (Exception e) {
                started = false;
                e.printStackTrace();
            }

            if (!started) {
                showFatalErrorDialog("Could not start the game (" + GAME_ACTIVITY + ").");
                return;
            }
            // Finishing removes the installer from the back stack once the game has started.
            finish();
        });
    }

    // ── Cleanup helpers ──────────────────

    private void deleteGameData(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File f : children) {
            if (f.isDirectory()) {
                deleteGameData(f);
                f.delete();
            } else {
                String n = f.getName().toLowerCase(Locale.ROOT);
                if (n.endsWith(".fat") || n.endsWith(".dat") || n.endsWith(".part")
                        || n.equals("install.ok") || n.equals("install.manifest")
                        || n.equals("install.manifest.tmp") || n.equals("languages.txt")) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Empties a folder recursively, except top-level names in keepList. Null means keep nothing.
     */
    private void deleteDirectoryContents(File dir, String[] keepList) {
        if (!dir.exists() || !dir.isDirectory()) return;
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File f : children) {
            if (keepList != null && isKept(f.getName(), keepList)) continue;
            if (f.isDirectory()) {
                deleteDirectoryContents(f, null);
            }
            f.delete();
        }
    }

    /**
     * Compares names without regard to case.
     */
    private static boolean isKept(String name, String[] keepList) {
        for (String keep : keepList) {
            if (keep.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    // ── UI helpers ───────────────────────

    private void updateProgressUI(long current, long total) {
        if (total <= 0 || percentText == null) return;
        // Clamped so the bar and the text never pass 100%.
        if (current > total) current = total;

        // Example: 750 MB of 3000 MB gives 75000 / 3000 = 25%. Multiplying before dividing keeps
        // integer precision.
        int percent = (int) (current * 100 / total);
        percentText.setText(percent + "%");

        detailText.setText(formatSize(current) + " / " + formatSize(total));

        // Posted so the track width is read after layout; before the first layout the track
        // reports width 0.
        progressFill.post(() -> {
            View track = (View) progressFill.getParent();
            int trackWidth = track.getWidth();
            int fillWidth = (int) (trackWidth * (percent / 100f));
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) progressFill.getLayoutParams();
            // At least 4 dp, so a sliver of the bar shows even at 0%.
            lp.width = Math.max(fillWidth, dp(4));
            progressFill.setLayoutParams(lp);
        });
    }

    private void updateStatus(String text) {
        runOnUiThread(() -> {
            if (statusText != null) statusText.setText(text);
        });
    }

    /**
     * Fades the column in while it slides up into place over 600 ms, slowing toward the end.
     */
    private void animateEntrance(View view) {
        AnimationSet anim = new AnimationSet(true);
        anim.setInterpolator(new DecelerateInterpolator(1.5f));
        anim.setDuration(600);

        AlphaAnimation fade =
                new AlphaAnimation(0f, 1f);
        TranslateAnimation slide =
                new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0.15f,
                        Animation.RELATIVE_TO_SELF, 0f);

        anim.addAnimation(fade);
        anim.addAnimation(slide);
        view.startAnimation(anim);
    }

    // ── Shared utilities ─────────────────

    private boolean hasCompleteDataForManifest() {
        if (!isGameDataPresent()) return false;
        File m = markerFile();
        if (!m.isFile()) return false;
        try {
            return manifestSignature().equals(readText(m));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each listed file must be a regular file with a non-zero length; sizes and contents are not
     * checked further.
     */
    private boolean isGameDataPresent() {
        File dir = getTargetDir();
        for (String name : GAME_CHECK_FILES) {
            File f = new File(dir, name);
            if (!f.isFile() || f.length() == 0) return false;
        }
        return true;
    }

    /**
     * Prefers app-specific external storage and falls back to internal storage when that is
     * unavailable. Creates the folder as a side effect, so callers can rely on it existing.
     */
    private File getTargetDir() {
        File base = getExternalFilesDir(null);
        if (base == null) base = getFilesDir();
        File dir = new File(base, GAME_DIR_NAME);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** Resolve a manifest-supplied path under the target dir, rejecting ".." escapes. */
    private File safeTarget(String name) throws Exception {
        File dir = getTargetDir();
        File candidate = new File(dir, name);
        String dirPath = dir.getCanonicalPath() + File.separator;
        String candPath = candidate.getCanonicalPath();
        if (!candPath.startsWith(dirPath)) {
            throw new SecurityException("Path outside the game folder: " + name);
        }
        return candidate;
    }

    /**
     * Returns the digest as 64 lowercase hex characters. The caller compares it without regard to
     * case, so uppercase values in the manifest also match.
     */
    private static String sha256Hex(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[65_536];
            int n;
            while ((n = in.read(buf)) != -1) md.update(buf, 0, n);
        } finally { in.close(); }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }

    /**
     * Collects each split target once, in manifest order; when pieces disagree on splitFileSize
     * the last one wins. Longer files are truncated to that size, while shorter ones lose their
     * processed marks and make the run fail.
     */
    private void finishSplitFiles() throws Exception {
        Map<String, Long> finals = new LinkedHashMap<>();
        for (FileEntry e : manifestFiles) {
            if (e.splitFile != null) finals.put(e.splitFile, e.splitFileSize);
        }
        for (Map.Entry<String, Long> e : finals.entrySet()) {
            File f = safeTarget(e.getKey());
            long want = e.getValue();
            // A file longer than wanted, for example one left from earlier data, is cut back to
            // the exact size.
            if (f.length() > want) {
                RandomAccessFile raf = new RandomAccessFile(f, "rw");
                try { raf.setLength(want); } finally { closeQuietly(raf); }
            }
            // Shorter than wanted means some pieces never arrived. All pieces of this file are
            // forgotten, not just the missing ones.
            if (f.length() != want) {
                // Forget this file's parts so a retry downloads them again.
                Set<String> done = new HashSet<>(
                        prefs.getStringSet(KEY_PROCESSED_FILES, new HashSet<String>()));
                for (FileEntry part : manifestFiles) {
                    if (e.getKey().equals(part.splitFile)) done.remove(part.name);
                }
                prefs.edit().putStringSet(KEY_PROCESSED_FILES, done).commit();
                // Recomputed so the progress shown on retry drops back by the pieces that were
                // forgotten.
                recalcGlobalDownloaded();
                throw new Exception("Incomplete file " + e.getKey() + ": "
                        + f.length() + " of " + want + " bytes");
            }
        }
    }

    /**
     * Example: totalSize 3000 with entries a.zip of 100 and b.bin of 200 gives
     * "3000\na.zip:100\nb.bin:200\n". URLs, offsets and checksums are not part of it, so a change
     * in those alone still matches.
     */
    private String manifestSignature() {
        StringBuilder sb = new StringBuilder();
        sb.append(globalTotal).append('\n');
        for (FileEntry e : manifestFiles) sb.append(e.name).append(':').append(e.size).append('\n');
        return sb.toString();
    }

    /**
     * Errors are only logged. Without a marker, hasCompleteDataForManifest fails and the user is
     * asked to download again when the done flag is not set.
     */
    private void writeDataMarker() {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(markerFile());
            out.write(manifestSignature().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Used when renameTo fails. dst is created or overwritten, and both streams are closed even
     * after an error.
     */
    private void copyFile(File src, File dst) throws Exception {
        FileInputStream in = new FileInputStream(src);
        FileOutputStream out = new FileOutputStream(dst);
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        } finally {
            closeQuietly(out);
            closeQuietly(in);
        }
    }

    /**
     * Swallows close errors, so cleanup never hides the exception that got here.
     */
    private void closeQuietly(Closeable c) {
        if (c == null) return;
        try { c.close(); } catch (Exception ignored) { }
    }

    /**
     * Reads the whole file as UTF-8, matching how writeDataMarker encodes it.
     */
    private String readText(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            byte[] b = new byte[4_096];
            int read;
            while ((read = in.read(b)) != -1) r.write(b, 0, read);
            return r.toString("UTF-8");
        } finally { closeQuietly(in); }
    }

    /**
     * Lives in the parent of the game folder, so deleteGameData never removes it.
     */
    private File markerFile() {
        return new File(getTargetDir().getParentFile(), DATA_MARKER);
    }

    /**
     * Reads prefs on every call, so it sees marks added by markFileProcessed and removed by
     * finishSplitFiles.
     */
    private boolean isFileProcessed(String name) {
        return prefs.getStringSet(KEY_PROCESSED_FILES, new HashSet<String>()).contains(name);
    }

    private void markFileProcessed(String name) {
        // Copied before changing, because SharedPreferences requires the set it returns to be left
        // unmodified.
        Set<String> set = new HashSet<>(prefs.getStringSet(KEY_PROCESSED_FILES, new HashSet<String>()));
        set.add(name);
        // apply writes asynchronously; the in-memory value is updated at once for the next
        // isFileProcessed call.
        prefs.edit().putStringSet(KEY_PROCESSED_FILES, set).apply();
    }

    /**
     * Rebuilds the total from the processed set instead of adjusting the old value, so it stays
     * consistent after marks are removed.
     */
    private void recalcGlobalDownloaded() {
        globalDownloaded = 0;
        for (FileEntry e : manifestFiles) {
            if (isFileProcessed(e.name)) globalDownloaded += e.size;
        }
    }

    /** Resolve a manifest-supplied path under the work dir, rejecting ".." escapes. */
    private File workFile(String name) throws Exception {
        File dir = getWorkDir();
        File candidate = new File(dir, name);
        String dirPath = dir.getCanonicalPath() + File.separator;
        if (!candidate.getCanonicalPath().startsWith(dirPath)) {
            throw new SecurityException("Path outside the download folder: " + name);
        }
        return candidate;
    }

    /**
     * Uses the external cache, falling back to the internal cache. Both are cache folders, so the
     * system may clear leftover .part files, which only means downloading those again.
     */
    private File getWorkDir() {
        File base = getExternalCacheDir();
        if (base == null) base = getCacheDir();
        File dir = new File(base, "download");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Returns -1 if the lookup fails; onCreate skips its version-change reset for that value.
     * Below API 28 the int versionCode is widened to long.
     */
    private long getAppVersionCode() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return getPackageManager()
                        .getPackageInfo(getPackageName(), 0)
                        .getLongVersionCode();
            } else {
                @SuppressWarnings("deprecation")
                int versionCode = getPackageManager()
                        .getPackageInfo(getPackageName(), 0).versionCode;
                return versionCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1L;
        }
    }

    /**
     * Uses 1024-based units: 512 gives "512 B", 1536 gives "1.5 KB", 5242880 gives "5 MB", and
     * 3221225472 gives "3.00 GB". Locale.US keeps the decimal point a dot.
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format(Locale.US, "%.1f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024) return String.format(Locale.US, "%.0f MB", mb);
        double gb = mb / 1024.0;
        return String.format(Locale.US, "%.2f GB", gb);
    }

    /**
     * Converts dp to pixels for the current screen density, truncating toward zero.
     */
    private int dp(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    // ── Custom drawables ─────────────────

    /** Circle-shaped drawable for the icon background. */
    private Drawable createCircleDrawable(int color, int alpha) {
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void draw(Canvas canvas) {
                paint.setColor(color);
                paint.setAlpha(alpha);
                float cx = getBounds().centerX();
                float cy = getBounds().centerY();
                // With bounds starting at 0, centerX and centerY are half the width and height, so
                // the circle fits the smaller side.
                float r = Math.min(cx, cy);
                canvas.drawCircle(cx, cy, r, paint);
            }

            @Override public void setAlpha(int a) { }
            @Override public void setColorFilter(ColorFilter cf) { }
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    /** Rounded-rectangle drawable for progress bar segments. */
    private Drawable createRoundRectDrawable(int color, int cornerRadius) {
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void draw(Canvas canvas) {
                paint.setColor(color);
                RectF rect = new RectF(getBounds());
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
            }

            @Override public void setAlpha(int a) { }
            @Override public void setColorFilter(ColorFilter cf) { }
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    /** Two-color top-to-bottom LinearGradient drawable for the root background. */
    private static class GradientBgDrawable extends Drawable {
        private final int colorTop, colorBottom;
        private final Paint paint = new Paint();

        GradientBgDrawable(int colorTop, int colorBottom) {
            this.colorTop = colorTop;
            this.colorBottom = colorBottom;
        }

        @Override
        public void draw(Canvas canvas) {
            int h = getBounds().height();
            // The shader is rebuilt on each draw from the current height, so the gradient always
            // spans the view after a resize.
            Shader shader = new LinearGradient(
                    0, 0, 0, h, colorTop, colorBottom, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            canvas.drawRect(getBounds(), paint);
        }

        @Override public void setAlpha(int a) { }
        @Override public void setColorFilter(ColorFilter cf) { }
        /**
         * Both palette colours have full alpha, so the whole area is reported as opaque.
         */
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }
}
