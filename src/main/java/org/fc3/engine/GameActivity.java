/*
 * Runs the game's native activity and also installs the game's data archives into app storage. An
 * install starts in pickGameFolder, goes through a system picker to onActivityResult, then, on a
 * worker thread, through scanFolder or scanArchive and chooseLanguages to copyFromFolder or
 * copyFromZip. Each archive is written to a .part file, checked and renamed by finalizeFile, and
 * recorded in install.manifest, so an interrupted copy resumes; finish writes install.ok last.
 * Progress and errors are published through the public static volatile install fields. The static
 * native* query methods build their answers from a key=value HUD snapshot, and overlayTouch feeds
 * touches into the window-manager overlay that holds the touch controls.
 */
package org.fc3.engine;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CombinedVibration;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.lorvolin.farcry3.UiEnglish;

public class GameActivity extends NativeActivity {

    private static final String TAG = "fc3";

    /** 安装必需的档案（相对 data_win32）。 */
    static final String[] REQUIRED = {
            "common.fat", "common.dat",
            "patch.fat", "patch.dat",
            "sound.fat", "sound.dat",
            "worlds/fc3_main/fc3_main.fat", "worlds/fc3_main/fc3_main.dat",
            "worlds/fc3_main/fc3_main_vistas.fat", "worlds/fc3_main/fc3_main_vistas.dat",
    };

    /** 语音语言；与 VOICE_TITLES、VOICE_LOCALES 按下标对应。 */
    static final String[] VOICES = {
            "english", "russian", "french", "german", "italian", "spanish", "japanese", "czech", "polish",
    };
    /**
     * Display names for the language dialog, in the same order as VOICES, so one index selects the
     * same language in all three arrays.
     */
    static final String[] VOICE_TITLES = {
            "Английский", "Русский", "Французский", "Немецкий", "Итальянский", "Испанский", "Японский",
            "Чешский", "Польский",
    };
    /**
     * Compared with Locale.getDefault().getLanguage() in chooseLanguages to preselect the phone's
     * language and to report when no speech exists for it.
     */
    static final String[] VOICE_LOCALES = {
            "en", "ru", "fr", "de", "it", "es", "ja", "cs", "pl",
    };

    /** 参考档案：{大小, CRC32}，用于日志比对。 */
    static final Map<String, long[]> REFERENCE = new HashMap<>();

    /** 64MB固定余量。 */
    private static final long MARGIN = 64L << 20;
    /**
     * Request codes for startActivityForResult; onActivityResult ignores any other code and uses
     * these two to choose between scanFolder and scanArchive.
     */
    private static final int PICK_FOLDER = 41, PICK_ARCHIVE = 42;

    /** onCreate() 中登记，销毁时置null。 */
    private static GameActivity current;

    /** 焦点变化后丢弃触摸，直到新的按下。 */
    private static volatile boolean touchGate;
    /** 此时刻之前 touchGate 不会被 ACTION_DOWN 解除。 */
    private static volatile long touchGateUntil;

    /** 安装状态：0 空闲，1 选择/扫描，2 安装中，3 完成，4 失败。 */
    public static volatile int installState;
    /** 0..1 进度。 */
    public static volatile float installProgress;
    /** 用户可见状态行（文件名/错误摘要）。 */
    public static volatile String installMessage;
    /** 次行（进度或失败说明）。 */
    public static volatile String installDetail;

    /** HUD 快照及其采样时刻。 */
    private static long hudAt;
    /**
     * Replaced as a whole by hud(String) under the class lock, never changed in place, so a reader
     * holding the lock sees one complete snapshot.
     */
    private static Map<String, String> hud;
    /**
     * Comma-separated item groups set by nativeSetItemLists; nativeItemCounts returns one summed
     * count per group, in this order.
     */
    private static String[] itemLists;

    /**
     * Null when the touch scheme is 0, before makeControls has run, or when adding the overlay
     * window failed, so every use checks it.
     */
    private TouchControls controls;
    /** 触控按钮所在的叠加层。 */
    private FrameLayout controlsRoot;
    /** 启动加载画面，hideStartupLoading() 移除。 */
    private FrameLayout startupLoading;
    /** 控制设置面板。 */
    private ControlsPanel ctrlPanel;
    /**
     * Name of the first packed-looking file findDataDir saw (archive, image or installer);
     * scanFolder turns it into a hint when no data directory is found.
     */
    private String foundPacked;
    /**
     * Timing base for progressText's remaining-time estimate; finish sets progressStart back to 0
     * so the next install measures its own rate.
     */
    private long progressStart = 0, progressBase = 0;

    static {
        // Reference size and CRC32 per archive path; finalizeFile only logs whether a copy
        // matches, and estimateBytes uses the sizes to predict space needed.
        ref("common.fat", 62012L, 540398246L);
        ref("common.dat", 241898794L, 1974506859L);
        ref("patch.fat", 8572L, 272746516L);
        ref("patch.dat", 202132751L, 3562605254L);
        ref("sound.fat", 8692L, 355932516L);
        ref("sound.dat", 429372130L, 2785802722L);
        ref("worlds/fc3_main/fc3_main.fat", 3633372L, 964296955L);
        ref("worlds/fc3_main/fc3_main.dat", 3496061837L, 3907374420L);
        ref("worlds/fc3_main/fc3_main_vistas.fat", 265252L, 3536180621L);
        ref("worlds/fc3_main/fc3_main_vistas.dat", 152925506L, 2709226652L);
        ref("worlds/fc3_main/fc3_main_english.fat", 215132L, 2050368949L);
        ref("worlds/fc3_main/fc3_main_english.dat", 212112231L, 2245714098L);
        ref("worlds/fc3_main/fc3_main_russian.fat", 215132L, 2647301530L);
        ref("worlds/fc3_main/fc3_main_russian.dat", 199682781L, 717502108L);
        ref("worlds/fc3_main/fc3_main_french.dat", 201251584L, 3557068831L);
        ref("worlds/fc3_main/fc3_main_german.dat", 211310459L, 2879899640L);
        ref("worlds/fc3_main/fc3_main_italian.dat", 212714542L, 3079925315L);
        ref("worlds/fc3_main/fc3_main_spanish.dat", 212551503L, 3851395233L);
        ref("worlds/fc3_main/fc3_main_japanese.dat", 200520115L, 3516649036L);
        ref("patch_german.fat", 312L, 3735383622L);
        ref("patch_german.dat", 321826L, 239717929L);
        // Static state starts idle and empty, so the install fields and HUD queries give defined
        // values before any install or snapshot.
        installState = 0;
        installProgress = 0f;
        installMessage = "";
        installDetail = "";
        hud = new HashMap<>();
        itemLists = new String[0];
    }

    /**
     * A later call for the same path replaces the earlier pair.
     */
    private static void ref(String rel, long size, long crc) {
        REFERENCE.put(rel, new long[]{size, crc});
    }

    /**
     * Returns to idle; when the activity was started with mode "install" it also goes back to the
     * launcher instead of staying on this screen.
     */
    private void cancelInstall() {
        installState = 0;
        if ("install".equals(getIntent().getStringExtra("mode"))) returnToLauncher();
    }

    /** 在父目录中按名称（忽略大小写）查找子项。 */
    private Node child(Uri tree, String parentId, String name) {
        // Uses the cached listing from children, so repeated lookups in one scan don't query the
        // provider again; the first case-insensitive match wins.
        for (Node n : children(tree, parentId)) if (name.equalsIgnoreCase(n.name)) return n;
        return null;
    }

    /** 目录列表缓存，每次扫描前清空。 */
    private final Map<String, List<Node>> childCache = new HashMap<>();

    /**
     * A provider failure is logged and cached as an empty list, so the same folder is not retried
     * until scanFolder clears childCache for the next scan.
     */
    private List<Node> children(Uri tree, String parentId) {
        List<Node> cached = childCache.get(parentId);
        if (cached != null) return cached;
        List<Node> out = new ArrayList<>();
        Uri u = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId);
        String[] cols = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE};
        // The resolver may return a null cursor, which the loop condition treats like an empty
        // folder; a null size column becomes -1 so copyFromFolder knows to ask querySize.
        try (Cursor c = getContentResolver().query(u, cols, null, null, null)) {
            while (c != null && c.moveToNext()) {
                out.add(new Node(c.getString(0), c.getString(1), c.getString(2),
                        c.isNull(3) ? -1L : c.getLong(3)));
            }
        } catch (Exception e) { Log.w(TAG, "не читается папка: " + e); }
        childCache.put(parentId, out);
        return out;
    }

    /** @param voices 可安装的语言索引 @param voiceSizes 对应 .dat 的大小（-1 未知） */
    private void chooseLanguages(List<Integer> voices, List<Long> voiceSizes, LangCallback cb) {
        // With no speech archive there is nothing to choose: the callback runs at once on the
        // calling thread with every language off, and no dialog is shown.
        if (voices.isEmpty()) {
            Log.w(TAG, "нет ни одного архива речи — персонажи будут молчать");
            installState = 2;
            cb.run(new boolean[VOICES.length]);
            return;
        }
        String sysLang = Locale.getDefault().getLanguage();
        // Languages written by finish on an earlier install, so a repeat install keeps the same
        // choice ticked.
        List<String> saved = readLines(new File(gameDir(), "languages.txt"));
        String[] labels = new String[voices.size()];
        final boolean[] sel = new boolean[voices.size()];
        for (int i = 0; i < voices.size(); i++) {
            int vc = voices.get(i);
            long sz = voiceSizes.get(i);
            // Size is shown in whole MiB; for example a .dat of 212112231 bytes becomes " — 202
            // МБ", and an unknown size (-1) adds nothing.
            labels[i] = VOICE_TITLES[vc] + (sz > 0 ? String.format(Locale.ROOT, " — %d МБ", sz >> 20) : "");
            // A language starts ticked if it is English, matches the system language, or was
            // chosen last time.
            sel[i] = VOICES[vc].equals("english")
                    || VOICE_LOCALES[vc].equals(sysLang)
                    || saved.contains(VOICES[vc]);
        }
        boolean anySel = false;
        for (boolean b : sel) anySel |= b;
        // Guarantees at least the first listed language is ticked when none of the rules matched.
        if (!anySel) sel[0] = true;
        long free = freeBytes();
        StringBuilder found = new StringBuilder();
        boolean hasSysLang = false;
        for (int vc : voices) {
            if (found.length() > 0) found.append(", ");
            found.append(VOICE_TITLES[vc].toLowerCase(Locale.ROOT));
            hasSysLang |= VOICE_LOCALES[vc].equals(sysLang);
        }
        Log.i(TAG, "найдены языки речи: " + found + "; язык системы " + sysLang + (hasSysLang ? "" : " — речи нет"));
        final String title = String.format(Locale.ROOT,
                "Найдена речь: %s. Свободно %.1f ГБ.%s", found, free / (double) (1 << 30),
                hasSysLang ? "" : " Речи на языке телефона нет — будет английская с субтитрами.");
        // The caller is a scan thread, so the dialog is built on the UI thread; the listener
        // writes into sel, which the positive button then reads.
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle(title)
                .setMultiChoiceItems(labels, sel, (d, i, c) -> sel[i] = c)
                .setPositiveButton("Установить", (d, w) -> {
                    // Maps dialog positions back to VOICES indexes; for example if voices is [0,
                    // 1] and only position 1 is ticked, result[1] becomes true.
                    final boolean[] result = new boolean[VOICES.length];
                    boolean any = false;
                    for (int i = 0; i < voices.size(); i++)
                        if (sel[i]) { result[voices.get(i)] = true; any = true; }
                    // If the user unticked everything, the first listed language is installed
                    // anyway so the game has at least one speech archive.
                    if (!any) result[voices.get(0)] = true;
                    installState = 2;
                    installProgress = 0;
                    // Copying is long-running, so it leaves the UI thread for its own thread.
                    new Thread(() -> cb.run(result), "fc3-install").start();
                })
                .setNegativeButton("Отмена", (d, w) -> cancelInstall())
                .setOnCancelListener(d -> cancelInstall())
                .show());
    }

    /**
     * Receives one flag per VOICES index, true for each language to install.
     */
    interface LangCallback { void run(boolean[] result); }

    /**
     * 从所选文件夹复制。大小与 manifest 一致的档案直接跳过；经 .part 过渡，成功后改名；每写完一个档案就写 manifest，中断后可续传。
     */
    private void copyFromFolder(Uri tree, Map<String, Node> found, boolean[] voices) {
        try {
            File out = gameDir();
            List<String> want = wanted(found, voices);
            Map<String, String[]> manifest = readManifest();
            // 先算总大小与剩余量，用于进度与空间检查。
            Map<String, Long> sizes = new HashMap<>();
            long total = 0, remain = 0;
            for (String rel : want) {
                Node nd = found.get(rel);
                // Uses the listing's size when known, else queries the document itself; the sizes
                // map keeps this value so the copy loop uses the same number.
                long size = nd.size >= 0 ? nd.size
                        : querySize(DocumentsContract.buildDocumentUriUsingTree(tree, nd.id));
                sizes.put(rel, size);
                total += size;
                File f = new File(out, rel);
                File p = new File(out, rel + ".part");
                // A file already at full size adds nothing to the remaining bytes.
                if (f.length() == size) continue;
                // A partial .part counts as already copied; for example size 200 MB with a 50 MB
                // .part adds 150 MB, while a .part longer than size is ignored and the full size
                // counts.
                remain += size - (p.exists() && p.length() <= size ? p.length() : 0);
            }
            long free = freeBytes();
            // The 64 MiB margin is added to the need; when freeBytes cannot read the volume it
            // reports Long.MAX_VALUE, so this check passes.
            if (remain + MARGIN > free) {
                fail("мало места", String.format(Locale.ROOT,
                        "Нужно ещё %.1f ГБ, свободно %.1f ГБ. Освободите место или выберите меньше языков (каждый язык озвучки — около 200 МБ).",
                        (remain + MARGIN) / (double) (1 << 30), free / (double) (1 << 30)));
                return;
            }
            new File(out, "install.ok").delete(); // 安装期间标记为未完成
            // Files of languages not chosen now are deleted before copying begins.
            removeUnselectedVoices(out, voices);
            // One 1 MiB buffer is reused for every file, including re-reading a .part for its CRC.
            byte[] buf = new byte[1 << 20];
            long done = 0;
            for (String rel : want) {
                Node nd = found.get(rel);
                Uri src = DocumentsContract.buildDocumentUriUsingTree(tree, nd.id);
                long size = sizes.get(rel);
                File dst = new File(out, rel);
                String[] prev = manifest.get(rel);
                // A file is skipped only when both its length and its manifest size match; a
                // full-size file without a manifest entry is copied again.
                if (dst.length() == size && prev != null && Long.parseLong(prev[0]) == size) {
                    done += size; // 已安装，跳过
                    continue;
                }
                installMessage = rel;
                // done is passed as the base, so progress covers the whole set rather than
                // restarting at 0 for each file.
                long crc = copyResumable(src, dst, size, buf, done, total);
                done += size;
                // The manifest stores the size and the CRC as eight lowercase hex digits, and is
                // saved after every file so a later run skips it.
                manifest.put(rel, new String[]{Long.toString(size), String.format(Locale.ROOT, "%08x", crc)});
                writeManifest(manifest); // 逐档保存，便于续传
            }
            // Runs only after every wanted file was copied, so install.ok marks a full set.
            finish(voices, manifest);
        } catch (Exception e) {
            // The .part files and the manifest saved so far stay on disk, which is what lets the
            // retry resume.
            fail("ошибка копирования", e.getMessage() + ". Запустите установку снова — скопированное сохранится, копирование продолжится с места остановки.");
        }
    }

    /** 从 ZIP 流式解压所需档案；manifest 中已有且大小一致的档案跳过。 */
    private void copyFromZip(Uri uri, boolean[] voices) {
        // Archive size drives progress; when the provider gives -1, progress and the detail line
        // are not updated during extraction.
        long archiveSize = querySize(uri);
        // The archive's contents are unknown before reading, so every file for the chosen
        // languages is listed and missing optional ones are simply never matched.
        List<String> want = wanted(null, voices);
        Map<String, String[]> manifest = readManifest();
        File out = gameDir();
        // ZIP entries have no sizes yet, so the need is estimated from reference sizes and fixed
        // guesses.
        long need = estimateBytes(want, manifest, out);
        long free = freeBytes();
        if (need + MARGIN > free) {
            fail("мало места", String.format(Locale.ROOT,
                    "Нужно около %.1f ГБ, свободно %.1f ГБ. Освободите место или выберите меньше языков (каждый язык озвучки — около 200 МБ).",
                    (need + MARGIN) / (double) (1 << 30), free / (double) (1 << 30)));
            return;
        }
        new File(out, "install.ok").delete();
        removeUnselectedVoices(out, voices);
        List<String> got = new ArrayList<>();
        byte[] buf = new byte[1 << 20];
        // CountingStream sits beneath ZipInputStream, so its count is the number of archive bytes
        // consumed, which makes progress a position in the whole file.
        try (InputStream raw = getContentResolver().openInputStream(uri);
             CountingStream counting = new CountingStream(raw);
             ZipInputStream zip = new ZipInputStream(counting)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                // Entries that are not wanted return null and are skipped without extracting.
                String rel = matchEntry(entry.getName(), want);
                if (rel == null) continue;
                File dst = new File(out, rel);
                String[] prev = manifest.get(rel);
                // Already-extracted files are skipped but still recorded in got, so the
                // required-file check and the installed language list still see them.
                if (prev != null && dst.exists() && dst.length() == Long.parseLong(prev[0])) {
                    got.add(rel);
                    continue;
                }
                // getSize is -1 for entries without a stored size, in which case this per-entry
                // space check is skipped.
                long size = entry.getSize();
                if (size > 0 && size + MARGIN > freeBytes()) {
                    fail("мало места", String.format(Locale.ROOT,
                            "Для %s нужно %.1f ГБ, свободно %.1f ГБ.",
                            rel, (size + MARGIN) / (double) (1 << 30), freeBytes() / (double) (1 << 30)));
                    return;
                }
                installMessage = rel;
                dst.getParentFile().mkdirs();
                File part = new File(dst.getPath() + ".part");
                CRC32 crc = new CRC32();
                long written = 0;
                try (FileOutputStream fo = new FileOutputStream(part)) {
                    int n;
                    // ZipInputStream.read returns -1 at the end of the current entry, so this loop
                    // copies exactly one entry.
                    while ((n = zip.read(buf)) > 0) {
                        fo.write(buf, 0, n);
                        crc.update(buf, 0, n);
                        written += n;
                        if (archiveSize > 0) {
                            // Capped at 0.99 so that a value of 1 is reached only in finish.
                            installProgress = Math.min(0.99f, (float) counting.count / archiveSize);
                            progressText(counting.count, archiveSize);
                        }
                    }
                    // The data is synced to disk before the rename in finalizeFile, so a completed
                    // name never points at unflushed data.
                    fo.getFD().sync();
                }
                // When the entry declared no size, the bytes written become the expected size, so
                // the length check in finalizeFile cannot fail on that count.
                long crcValue = finalizeFile(part, dst, size >= 0 ? size : written, crc.getValue());
                manifest.put(rel, new String[]{Long.toString(dst.length()),
                        String.format(Locale.ROOT, "%08x", crcValue)});
                writeManifest(manifest);
                got.add(rel);
            }
        } catch (Exception e) {
            fail("ошибка чтения архива", e.getMessage()
                    + ". Если в архиве файлы больше 4 ГБ, он должен быть в формате ZIP64; при повторе готовые файлы не распаковываются заново.");
            return;
        }
        // Checked only after the whole archive was read, because entries can appear in any order;
        // extracted files and their manifest entries stay for the next attempt.
        for (String rel : REQUIRED) {
            if (!got.contains(rel)) {
                fail(rel, "В архиве нет data_win32/" + rel + ". " + whereToGet(rel));
                return;
            }
        }
        // A language counts as installed only if it was chosen and its .dat was actually found in
        // the archive.
        boolean[] installed = new boolean[VOICES.length];
        for (int i = 0; i < VOICES.length; i++) {
            installed[i] = voices[i] && got.contains(voiceRel(VOICES[i], "dat"));
        }
        try {
            finish(installed, manifest);
        } catch (IOException e) {
            fail("ошибка записи", String.valueOf(e.getMessage()));
        }
    }

    /** 可续传复制，返回 CRC32。 */
    private long copyResumable(Uri src, File dst, long size, byte[] buf, long doneBase, long total)
            throws IOException {
        dst.getParentFile().mkdirs();
        File part = new File(dst.getPath() + ".part");
        if (dst.exists() && dst.length() != size) dst.delete(); // 大小不符的旧文件删除
        // An existing .part is taken as the copied prefix and the copy continues after it.
        long done = part.exists() ? part.length() : 0;
        // A .part longer than the source cannot be a prefix of it, so it is discarded and the copy
        // starts from zero.
        if (size >= 0 && done > size) {
            part.delete();
            done = 0;
        }
        CRC32 crc = new CRC32();
        if (done > 0) { // 已有部分先计入 CRC
            try (InputStream in = new FileInputStream(part)) {
                long left = done;
                while (left > 0) {
                    // Reads are capped at the bytes left, so the CRC covers exactly the prefix
                    // being kept.
                    int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n <= 0) break;
                    crc.update(buf, 0, n);
                    left -= n;
                }
            }
            Log.i(TAG, "продолжение " + dst.getName() + " с " + (done >> 20) + " МБ");
        }
        // A file descriptor is opened, rather than a plain stream, so the channel can be
        // positioned directly when resuming.
        try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(src, "r");
             FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
             FileOutputStream out = new FileOutputStream(part, done > 0)) {
            if (done > 0) { // 优先直接定位，不支持时逐段跳过
                try {
                    in.getChannel().position(done);
                } catch (Exception seekless) {
                    long left = done;
                    while (left > 0) {
                        long n = in.skip(left);
                        if (n <= 0) throw new IOException("не удаётся продолжить " + dst.getName());
                        left -= n;
                    }
                }
            }
            long written = done;
            // With an unknown size (-1) the copy runs until the source reports end of file.
            long goal = size >= 0 ? size : Long.MAX_VALUE;
            int n;
            // Each read is limited to goal - written, so no more than size bytes are ever written
            // even if the source is longer.
            while (written < goal && (n = in.read(buf, 0, (int) Math.min(buf.length, goal - written))) > 0) {
                out.write(buf, 0, n);
                crc.update(buf, 0, n);
                written += n;
                // Progress is measured over all files of the install: bytes of earlier files plus
                // this file's bytes, divided by the total.
                installProgress = total > 0 ? (float) (doneBase + written) / total : 0;
                progressText(doneBase + written, total);
            }
            out.getFD().sync(); // 落盘后再改名
        }
        // For an unknown size the .part's own length is used, so the size check passes and only
        // the header checks and rename remain.
        return finalizeFile(part, dst, size >= 0 ? size : part.length(), crc.getValue());
    }

    /**
     * Removes both overlay windows; current is cleared only if it still points at this instance,
     * so a newer activity's registration is kept.
     */
    private void destroyPanels() {
        if (controls != null) { controls.releaseAll(); removePanel(controlsRoot); controls = null; controlsRoot = null; }
        if (ctrlPanel != null) { removePanel(ctrlPanel); ctrlPanel = null; }
        if (current == this) current = null;
    }

    /** 估算还需写入的字节数；未知的语音 .dat 按 210MB、其他 .dat 按 1MB 计。 */
    static long estimateBytes(List<String> want, Map<String, String[]> manifest, File dir) {
        // For example a chosen language .dat with no reference entry adds 210 MiB, a
        // patch_<lang>.dat adds 1 MiB, and a .fat without a reference adds nothing.
        long total = 0;
        for (String rel : want) {
            String[] prev = manifest.get(rel);
            File f = new File(dir, rel);
            // Files already recorded in the manifest with a matching length need no space.
            if (prev != null && f.exists() && f.length() == Long.parseLong(prev[0])) continue;
            long[] ref = REFERENCE.get(rel);
            if (ref != null) {
                total += ref[0];
                continue;
            }
            if (rel.endsWith(".dat") && rel.contains("fc3_main_")) {
                total += 210L << 20;
                continue;
            }
            if (rel.endsWith(".dat")) total += 1L << 20;
        }
        return total;
    }

    /**
     * Sets the failed state; each caller returns right after, so no later step runs on a failed
     * install.
     */
    private void fail(String label, String detail) {
        installMessage = label;
        installDetail = detail;
        installState = 4;
        Log.e(TAG, "установка: " + label + " — " + detail);
    }

    /**
     * 校验大小与 FAT 头（魔数 "2TAF"、版本 9），改名为最终文件，并与参考值比对记录日志。
     */
    private long finalizeFile(File part, File dst, long size, long crc) throws IOException {
        // Path relative to the game folder, e.g. ".../game/worlds/fc3_main/fc3_main.fat" becomes
        // "worlds/fc3_main/fc3_main.fat", which is the key used in REFERENCE and in messages.
        String rel = gameDir().toURI().relativize(dst.toURI()).getPath();
        // A short .part is left in place on purpose, so the next run resumes it instead of
        // starting over.
        if (part.length() != size)
            throw new IOException(rel + ": скопировано " + part.length() + " байт из " + size);
        // Only index files get the header check; .dat files are checked by size alone.
        if (dst.getName().endsWith(".fat")) {
            try (RandomAccessFile in = new RandomAccessFile(part, "r")) {
                byte[] h = new byte[8];
                in.readFully(h);
                boolean magic = h[0] == '2' && h[1] == 'T' && h[2] == 'A' && h[3] == 'F';
                // Bytes 4 to 7 are read as a little-endian int, so bytes 09 00 00 00 give version
                // 9.
                int version = (h[4] & 0xff) | (h[5] & 0xff) << 8
                        | (h[6] & 0xff) << 16 | (h[7] & 0xff) << 24;
                // A bad header drops the .part, so that a retry copies the file again.
                if (!magic) {
                    part.delete();
                    throw new IOException(rel + ": не индекс архива FAT (повреждён или не от Far Cry 3)");
                }
                if (version != 9) {
                    part.delete();
                    throw new IOException(rel + ": версия индекса " + version
                            + ", у Far Cry 3 для ПК — 9 (другая игра или консольная версия)");
                }
            }
        }
        // The old file is removed first because File.renameTo does not reliably replace an
        // existing target on every platform.
        if (dst.exists()) dst.delete();
        if (!part.renameTo(dst))
            throw new IOException("не удаётся переименовать " + part.getName());
        // The reference comparison only writes a log line; a mismatch does not fail the install.
        long[] ref = REFERENCE.get(rel);
        if (ref != null) {
            boolean ok = ref[0] == dst.length() && ref[1] == crc;
            Log.i(TAG, rel + (ok
                    ? ": совпадает с эталоном Стим 1.05"
                    : String.format(Locale.ROOT, ": CRC32 %08x, у эталона %08x (другая версия копии или повреждение)", crc, ref[1])));
        }
        return crc;
    }

    /**
     * Returns the document id of the data folder, or null; foundPacked is reset here so a hint
     * from an earlier scan is not reused.
     */
    private String findDataDir(Uri tree, String root) {
        // 广度优先查找同时含 common.fat 与 worlds 的目录，最多 8 层；顺带记下未解压的压缩包/镜像/安装程序。
        List<String> frontier = new ArrayList<>();
        frontier.add(root);
        foundPacked = null;
        // Depths 0 to 7, so eight levels of folders are searched at most.
        for (int depth = 0; depth <= 7 && !frontier.isEmpty(); depth++) {
            List<String> next = new ArrayList<>();
            for (String id : frontier) {
                List<Node> kids = children(tree, id);
                boolean hasCommonFat = false, hasWorlds = false;
                for (Node k : kids) {
                    if (!k.dir() && "common.fat".equalsIgnoreCase(k.name)) hasCommonFat = true;
                    if (k.dir() && "worlds".equalsIgnoreCase(k.name)) hasWorlds = true;
                    // Only the first packed-looking file is remembered, and only files, not
                    // folders, are checked.
                    if (!k.dir() && foundPacked == null) {
                        String n = k.name.toLowerCase(Locale.ROOT);
                        // Besides plain extensions, names like "game.part1.rar" and split volumes
                        // like "game.r01" or "game.z01" count as packed.
                        if (n.endsWith(".rar") || n.endsWith(".7z") || n.endsWith(".iso")
                                || n.endsWith(".mdf") || n.endsWith(".exe") || n.endsWith(".bin")
                                || n.matches(".*\\.part\\d+.*") || n.matches(".*\\.(r|z)\\d\\d"))
                            foundPacked = k.name;
                    }
                }
                // The first folder that has both a common.fat file and a worlds folder is taken as
                // the data folder.
                if (hasCommonFat && hasWorlds) return id;
                // data_win32 folders are inserted at the front of the next level so they are
                // searched before their siblings.
                for (Node k : kids) if (k.dir() && "data_win32".equalsIgnoreCase(k.name)) next.add(0, k.id);
                for (Node k : kids) if (k.dir()) {
                    String name = k.name.toLowerCase(Locale.ROOT);
                    // 跳过已优先的 data_win32，以及 bin、support、worlds、隐藏目录与 android。
                    if (!name.equals("data_win32") && !name.equals("bin") && !name.equals("support") &&
                        !name.equals("worlds") && !name.startsWith(".") && !name.equals("android"))
                        next.add(k.id);
                }
            }
            frontier = next;
        }
        return null;
    }

    /** 写 languages.txt，清除未选语言的 manifest 条目，最后写 install.ok。 */
    private void finish(boolean[] voices, Map<String, String[]> manifest) throws IOException {
        // languages.txt gets one voice name per line; chooseLanguages reads it back to preselect
        // the same set next time.
        StringBuilder picked = new StringBuilder();
        for (int i = 0; i < VOICES.length; i++) {
            if (voices[i]) picked.append(VOICES[i]).append('\n');
        }
        try (FileWriter w = new FileWriter(new File(gameDir(), "languages.txt"))) {
            w.write(picked.toString());
        }
        // Manifest entries of unselected languages are dropped, matching the files removed by
        // removeUnselectedVoices.
        for (int i = 0; i < VOICES.length; i++) {
            if (voices[i]) continue;
            for (String rel : new String[]{voiceRel(VOICES[i], "fat"),
                    voiceRel(VOICES[i], "dat"),
                    "patch_" + VOICES[i] + ".fat",
                    "patch_" + VOICES[i] + ".dat"}) {
                manifest.remove(rel);
            }
        }
        writeManifest(manifest);
        // install.ok is written last, after the manifest, so its presence means every step before
        // it succeeded.
        try (FileWriter w = new FileWriter(new File(gameDir(), "install.ok"))) {
            w.write("1\n");
        }
        installProgress = 1;
        installMessage = "";
        installDetail = "";
        // Resets the ETA timing so the next install's first progressText call starts a new
        // measurement.
        progressStart = 0;
        installState = 3;
        Log.i(TAG, "установка завершена: " + picked.toString().trim().replace('\n', ','));
    }
    /** 外部存储可用字节数。 */
    private long freeBytes() {
        // A null external-files dir makes getAbsolutePath throw, which the catch turns into
        // Long.MAX_VALUE like any other failure.
        File anchor = getExternalFilesDir(null);
        try {
            return new StatFs(anchor.getAbsolutePath()).getAvailableBytes();
        } catch (Exception e) {
            return Long.MAX_VALUE; // 取不到时不拦截
        }
    }

    /**
     * Every install file, the manifest, languages.txt and install.ok live under this folder.
     */
    private File gameDir() {
        return new File(getExternalFilesDir(null), "game");
    }

    @SuppressWarnings("deprecation")
    private void hideSystemBars() {
        Window window = getWindow();
        // On Android P and later the window may draw into the cutout on short edges; panelParams
        // copies this mode to the overlays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // From Android R the insets controller hides the bars and shows them only briefly on a
        // swipe; older versions use the deprecated flags below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController ic = window.getInsetsController();
            if (ic != null) {
                ic.hide(WindowInsets.Type.systemBars());
                ic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /** HUD 快照（"键=值" 行），最多每 50ms 刷新一次；缺省返回空串。 */
    private static synchronized String hud(String key) {
        // At most one refresh per 50 ms: after a refresh at t=1000, a call at 1030 reuses the
        // snapshot and a call at 1051 refreshes it.
        long now = SystemClock.uptimeMillis();
        if (now - hudAt > 50) {
            hudAt = now;
            Map<String, String> fresh = new HashMap<>();
            try {
                // Before Fc3Input reports ready the snapshot stays empty, so every key reads as
                // "".
                String raw = Fc3Input.ready() ? Fc3Input.fc3Hud() : null;
                if (raw != null) {
                    for (String line : raw.split("\n")) {
                        int eq = line.indexOf('=');
                        // Splits on the first '=', so a value may itself contain '='; lines
                        // without '=' or starting with it are dropped.
                        if (eq > 0) fresh.put(line.substring(0, eq), line.substring(eq + 1));
                    }
                }
            } catch (Throwable ignored) {
            }
            // If reading throws, whatever was parsed before the failure becomes the snapshot.
            hud = fresh;
        }
        String v = hud.get(key);
        return v == null ? "" : v;
    }

    /**
     * A missing key yields "" and any value that is not a plain integer yields 0.
     */
    private static int hudInt(String key) {
        try {
            return Integer.parseInt(hud(key));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Modes that make onCreate write a launch.json request and show the loading screen.
     */
    static boolean launchMode(String mode) {
        return "continue".equals(mode) || "new".equals(mode) || "load".equals(mode) || "credits".equals(mode)
                || "handbook".equals(mode) || "videos".equals(mode) || "manual".equals(mode)
                || "install".equals(mode);
    }

    /** 按当前方案重建触控层；窗口尚无 token 时延后。 */
    @SuppressWarnings("deprecation")
    private void makeControls() {
        // Overlay windows need the decor view's token, which exists only once the window is
        // attached, so the call is retried from the view's queue.
        if (getWindow().getDecorView().getWindowToken() == null) {
            getWindow().getDecorView().post(this::makeControls);
            return;
        }
        // Any existing overlay is released and removed first, so a rebuild never leaves two
        // layers.
        if (controls != null) {
            controls.releaseAll();
            removePanel(controlsRoot);
            controls = null;
            controlsRoot = null;
        }
        // Scheme 0 means no on-screen controls: the overlay is switched off in Fc3Input and
        // nothing is added.
        boolean touch = TouchControls.scheme(this) != 0;
        Fc3Input.live = touch;
        Fc3Input.releaseAll();
        try {
            if (Fc3Input.ready()) Fc3Input.fc3Overlay(touch);
        } catch (Throwable ignored) {
        }
        if (!touch) return;
        // Stored percentages become factors; defaults give sensitivity 1.0, scale 1.0 and alpha
        // 0.55.
        SharedPreferences prefs = getSharedPreferences("fc3_controls", MODE_MULTI_PROCESS);
        controls = new TouchControls(this, prefs.getInt("look_sens", 100) / 100f,
                prefs.getInt("btn_scale", 100) / 100f, prefs.getInt("btn_alpha", 55) / 100f, true);
        // A scheme change from the controls rebuilds this whole layer.
        controls.setOnSchemeChange(this::makeControls);
        controls.setOnOpenPanel(this::openControlsPanel);
        controls.setEditBackdrop(ControlsPanel.gameFrame(this));
        controlsRoot = new FrameLayout(this);
        controlsRoot.addView(controls, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        try {
            // Added with FLAG_NOT_TOUCHABLE, so the system does not deliver touches to it;
            // overlayTouch injects them and overlayTouchable can change the flag.
            getWindowManager().addView(controlsRoot, panelParams(false));
        } catch (Throwable t) {
            Log.e(TAG, "слой кнопок", t);
            controls = null;
            controlsRoot = null;
        }
    }

    /** ZIP 条目名（去掉 data_win32/ 之前的部分）与所需列表比对。 */
    static String matchEntry(String entryName, List<String> want) {
        // For example "Game\\DATA_WIN32\\Worlds\\fc3_main\\fc3_main.fat" becomes
        // "worlds/fc3_main/fc3_main.fat"; lastIndexOf keeps only the part after the deepest
        // data_win32/.
        String name = entryName.replace('\\', '/').toLowerCase(Locale.ROOT);
        int at = name.lastIndexOf("data_win32/");
        if (at >= 0) name = name.substring(at + "data_win32/".length());
        // Names are lowercased before comparing, so the wanted paths must be lowercase, as
        // REQUIRED and voiceRel produce.
        for (String rel : want) {
            if (name.equals(rel)) return rel;
        }
        return null;
    }

    /**
     * Sends the number as a "car" command string to Fc3Input.
     */
    static void nativeCarCommand(int cmd) {
        Fc3Input.command("car " + cmd);
    }

    static boolean nativeCursorVisible() {
        // The cursor is shown whenever the HUD does not report play, including when no snapshot
        // exists.
        return hudInt("play") == 0;
    }

    static String nativeHudState() {
        // drive sets bits 0 and 1, boat bit 2, and mv fills the bits from 4 up; for example
        // drive=1 and mv=2 give 3 | 32 = 35.
        int flags = (hudInt("drive") != 0 ? 3 : 0) | (hudInt("boat") != 0 ? 4 : 0) | hudInt("mv") << 4;
        // The reply is positional, one value per line, so adding or removing a line shifts every
        // field after it; the middle lines are fixed constants.
        return hud("action") + "\n" + hud("ammo") + "\n" + hud("mag") + "\n" + hud("slot")
                + "\n1000\n0\n0\n-1\n-1\n0\n-1\n-1\n0\n-1\n1000\n\n" + flags;
    }

    /**
     * Returns null outside play; otherwise each group's item counts are summed, e.g. groups "a,b"
     * and "c" with n_a=2, n_b=1, n_c=0 give [3, 0].
     */
    static int[] nativeItemCounts() {
        if (hudInt("play") == 0) return null;
        int count = itemLists.length;
        int[] out = new int[count];
        for (int i = 0; i < count; i++) {
            int sum = 0;
            for (String item : itemLists[i].split(",")) sum += hudInt("n_" + item.trim());
            out[i] = sum;
        }
        return out;
    }

    /**
     * play takes priority: 2 in play, 1 when paused, 0 otherwise.
     */
    static int nativeMenuState() {
        return hudInt("play") != 0 ? 2 : hudInt("pause") != 0 ? 1 : 0;
    }

    /**
     * Forwards the strength as text in an "assist" command.
     */
    static void nativeSetAimAssist(float strength) {
        Fc3Input.command("assist " + strength);
    }

    static void nativeSetItemLists(String lists) {
        // The -1 limit keeps trailing empty groups, so "a||" gives three groups; an empty group
        // counts the key "n_", which reads as 0.
        itemLists = lists == null ? new String[0] : lists.split("\\|", -1);
    }

    /**
     * Passes the sprint flag straight to Fc3Input.
     */
    static void nativeSetSprint(boolean on) {
        Fc3Input.sprint(on);
    }

    static void nativeSetView(int view) {}

    /**
     * Returns null outside play, else six lines for slots 1 to 6, each empty when the key is
     * missing.
     */
    static String nativeSlotInfo() {
        if (hudInt("play") == 0) return null;
        return hud("slot1") + "\n" + hud("slot2") + "\n" + hud("slot3") + "\n" + hud("slot4") + "\n" + hud("slot5")
                + "\n" + hud("slot6");
    }

    static int nativeSprintState() {
        // Bit 2 is always set; bit 0 follows the HUD's sprint value.
        return (hudInt("sprint") != 0 ? 1 : 0) | 4;
    }

    static void nativeTouchCursor(float x, float y) {}

    static void nativeTouchMods(int mods) {}

    static void nativeUseItem(String items) {
        if (items == null) return;
        // Only the first listed item is used: "a,b" sends "a", and ",b" or an empty string sends
        // "heal".
        String first = items.split(",")[0].trim();
        Fc3Input.command(first.isEmpty() ? "heal" : first);
    }

    static int nativeWeaponGL() {
        return 0;
    }

    static int nativeWeaponZoom() {
        // 1 while aiming, 3 while busy, 2 otherwise; aiming wins when both are set.
        return hudInt("aim") != 0 ? 1 : hudInt("busy") != 0 ? 3 : 2;
    }

    private void openArchivePicker() {
        // The picker also offers 7z, which scanArchive then rejects by name with an explanation.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "application/zip", "application/x-zip-compressed",
                "application/x-7z-compressed", "application/octet-stream"});
        try {
            startActivityForResult(intent, PICK_ARCHIVE);
        } catch (ActivityNotFoundException e) {
            // Without an OPEN_DOCUMENT handler the chooser for GET_CONTENT is tried, and only if
            // that also fails is the help dialog shown.
            Intent alt = new Intent(Intent.ACTION_GET_CONTENT);
            alt.addCategory(Intent.CATEGORY_OPENABLE);
            alt.setType("*/*");
            try {
                startActivityForResult(Intent.createChooser(alt, "ZIP-архив с игрой"), PICK_ARCHIVE);
            } catch (ActivityNotFoundException e2) {
                noPickerDialog();
            }
        }
    }

    private void openFolderPicker() {
        // Read permission is requested as persistable so onActivityResult can keep it; if no tree
        // picker exists the archive picker is offered instead.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(intent, PICK_FOLDER);
        } catch (ActivityNotFoundException e) {
            openArchivePicker();
        }
    }

    /** 系统文件选择器不可用时的提示。 */
    private void noPickerDialog() {
        // Both closing the dialog and cancelling it end the install through cancelInstall.
        new AlertDialog.Builder(this)
                .setTitle("Нет окна выбора файлов")
                .setMessage("На этом телефоне выключено системное приложение «Файлы» (или «Документы»), "
                        + "поэтому выбрать папку игры нельзя. Включите его: «Настройки» → «Приложения» → "
                        + "показать системные → «Файлы» → «Включить», затем снова нажмите «Указать папку».")
                .setPositiveButton("Понятно", (d, w) -> cancelInstall())
                .setOnCancelListener(d -> cancelInstall())
                .show();
    }

    /** 暂停游戏并打开控制设置面板。 */
    private void openControlsPanel() {
        // Only one panel at a time; a second request while it is open does nothing.
        if (ctrlPanel != null) return;
        if (controls != null) {
            controls.releaseAll();
            // Clears edit callbacks left from layout editing, so closing the panel later does not
            // reopen it through setOnEditEnd.
            controls.setOnEditEnd(null);
            controls.setEditBackdrop(null);
        }
        // The game is paused while the panel is open; Host.close resumes it only when asked.
        Fc3Input.command("pause");
        ctrlPanel = new ControlsPanel(this, panelHost, null, "FAR CRY 3", true);
        WindowManager.LayoutParams lp = panelParams(true);
        lp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE; // 面板需要焦点
        try {
            getWindowManager().addView(ctrlPanel, lp);
        } catch (Throwable t) {
            Log.e(TAG, "окно управления", t);
            ctrlPanel = null;
            return;
        }
        // Starts fully transparent and fades in over 180 ms.
        ctrlPanel.setAlpha(0f);
        ctrlPanel.animate().alpha(1f).setDuration(180).start();
    }

    /**
     * Callbacks from ControlsPanel; each setting or scheme change rebuilds the touch layer with
     * the new values.
     */
    private final ControlsPanel.Host panelHost = new ControlsPanel.Host() {
        @Override
        public void close(boolean resume) {
            closeControlsPanel();
            if (resume) {
                // Only a close that asks to resume sends "resume", so the game stays paused
                // otherwise.
                Fc3Input.command("resume");
            }
        }

        @Override
        public void settingsChanged() {
            makeControls();
        }

        @Override
        public void gamepad() {
        }

        @Override
        public void schemeChanged() {
            makeControls();
        }

        @Override
        public void editLayout(boolean openSheet) {
            // The panel closes for layout editing, and setOnEditEnd reopens it when editing ends.
            closeControlsPanel();
            if (controls == null) return;
            controls.setOnEditEnd(GameActivity.this::openControlsPanel);
            controls.startEdit();
            if (openSheet) controls.openSheet(true);
        }
    };

    /**
     * The field is cleared before the fade-out, so a new panel can be opened while the old one is
     * still fading; removal waits for the animation's end.
     */
    private void closeControlsPanel() {
        if (ctrlPanel == null) return;
        View v = ctrlPanel;
        ctrlPanel = null;
        v.animate().alpha(0f).setDuration(140L).withEndAction(() -> removePanel(v)).start();
    }

    /** 原生层转来的触摸，在 UI 线程合成 MotionEvent 交给触控层。 */
    static void overlayTouch(int action, int index, int[] ids, float[] xs, float[] ys) {
        // Runs on the calling thread and hops to the UI thread only for events that pass the gate.
        GameActivity act = current;
        if (act == null) return;
        // After a focus change every event is dropped until an ACTION_DOWN at or after
        // touchGateUntil; e.g. focus at 1000 ms drops a DOWN at 1100 and accepts one at 1300.
        if (touchGate) {
            if (action != MotionEvent.ACTION_DOWN || SystemClock.uptimeMillis() < touchGateUntil) return;
            touchGate = false;
        }
        act.runOnUiThread(() -> {
            // Touches are ignored while the controls panel is open or when there is no touch
            // layer.
            if (act.controls == null || act.ctrlPanel != null) return;
            int count = ids.length;
            MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
            for (int i = 0; i < count; i++) {
                props[i] = new MotionEvent.PointerProperties();
                props[i].id = ids[i];
                props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
                coords[i] = new MotionEvent.PointerCoords();
                coords[i].x = xs[i];
                coords[i].y = ys[i];
                coords[i].pressure = 1f;
                coords[i].size = 1f;
            }
            long now = SystemClock.uptimeMillis();
            // For multi-pointer POINTER_DOWN/UP the pointer index goes into the action's high
            // bits, e.g. index 1 with ACTION_POINTER_DOWN (5) gives (1 << 8) | 5 = 261.
            int ev = count > 1 && (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)
                    ? index << MotionEvent.ACTION_POINTER_INDEX_SHIFT | action : action;
            MotionEvent e = MotionEvent.obtain(now, now, ev, count, props, coords, 0, 0, 1f, 1f, 0, 0,
                    InputDevice.SOURCE_TOUCHSCREEN, 0);
            act.controls.onTouchEvent(e);
            // onTouchEvent handles the event synchronously, so it can be recycled right after.
            e.recycle();
        });
    }

    @SuppressWarnings("deprecation")
    private WindowManager.LayoutParams panelParams(boolean interactive) {
        // A panel window on the activity's token that never takes focus, so the game keeps key
        // input; non-interactive overlays also let touches through.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | (interactive ? 0 : WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE),
                android.graphics.PixelFormat.TRANSLUCENT);
        lp.token = getWindow().getDecorView().getWindowToken();
        lp.gravity = Gravity.START | Gravity.TOP;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Copies the activity's cutout mode so the overlay covers the same area as the game
            // surface.
            lp.layoutInDisplayCutoutMode = getWindow().getAttributes().layoutInDisplayCutoutMode;
        }
        return lp;
    }

    /** 进度行："x из y ГБ"，运行 3 秒以上附带剩余时间估计。 */
    private void progressText(long done, long total) {
        // Timing restarts on the first call and whenever done drops below the base, so the rate is
        // measured from that point on.
        long now = System.currentTimeMillis();
        if (progressStart == 0 || done < progressBase) {
            progressStart = now;
            progressBase = done;
        }
        double elapsed = (now - progressStart) / 1000.0;
        String eta;
        if (elapsed > 3 && done > progressBase && total > done) {
            // Rate is bytes since the base over elapsed seconds; e.g. 0.5 GiB done in 10 s with 2
            // GiB left gives 2 / 0.05 = 40 s.
            double left = (total - done) / ((done - progressBase) / elapsed);
            // Under 90 s the estimate is shown in seconds, otherwise in minutes rounded up, so 150
            // s shows as 3 minutes.
            eta = left < 90
                    ? String.format(Locale.ROOT, " · осталось ~%d с", (int) left)
                    : String.format(Locale.ROOT, " · осталось ~%d мин", (int) Math.ceil(left / 60.0));
        } else {
            eta = "";
        }
        // Both amounts are shown in GiB with one decimal, followed by the estimate or nothing for
        // the first 3 seconds.
        installDetail = String.format(Locale.ROOT, "%.1f из %.1f ГБ%s",
                done / (double) (1 << 30), total / (double) (1 << 30), eta);
    }

    static boolean qteActive() {
        return hudInt("qte") != 0;
    }

    /**
     * Returns "" when the provider has no name, so callers' extension checks simply don't match.
     */
    private String queryName(Uri uri) {
        try (Cursor c = getContentResolver().query(uri,
                new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Returns -1 on any failure; callers treat a non-positive size as unknown for progress.
     */
    private long querySize(Uri uri) {
        try (Cursor c = getContentResolver().query(uri,
                new String[]{DocumentsContract.Document.COLUMN_SIZE}, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getLong(0);
        } catch (Exception ignored) {
        }
        return -1L;
    }

    private void removePanel(View v) {
        // Detaching a view that isn't attached would throw, so only attached views are removed,
        // and other errors are swallowed.
        try { if (v != null && v.isAttachedToWindow()) getWindowManager().removeViewImmediate(v); }
        catch (Throwable ignored) {}
    }

    /** 读取非空行（已去首尾空白）；文件不存在或出错时返回已读部分。 */
    static List<String> readLines(File file) {
        List<String> out = new ArrayList<>();
        if (!file.exists()) return out;
        try (BufferedReader r = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty()) out.add(line);
            }
        } catch (IOException ignored) {
        }
        return out;
    }

    private Map<String, String[]> readManifest() { return readManifest(gameDir()); }

    /** install.manifest 每行 "路径\t大小\tcrc"。 */
    static Map<String, String[]> readManifest(File dir) {
        // LinkedHashMap keeps the file's order, so rewriting the manifest keeps entries in the
        // order they were installed.
        Map<String, String[]> out = new LinkedHashMap<>();
        for (String line : readLines(new File(dir, "install.manifest"))) {
            String[] parts = line.split("\t");
            // Lines without exactly three tab-separated fields are dropped, which also drops any
            // line whose path contains a tab.
            if (parts.length == 3) out.put(parts[0], new String[]{parts[1], parts[2]});
        }
        return out;
    }

    private void writeManifest(Map<String, String[]> manifest) throws IOException {
        File dir = gameDir();
        dir.mkdirs();
        // Written to a temporary file and renamed, so an interrupted write leaves the previous
        // manifest in place.
        File tmp = new File(dir, "install.manifest.tmp");
        try (FileWriter w = new FileWriter(tmp)) {
            for (Map.Entry<String, String[]> e : manifest.entrySet()) {
                w.write(e.getKey() + "\t" + e.getValue()[0] + "\t" + e.getValue()[1] + "\n");
            }
        }
        if (!tmp.renameTo(new File(dir, "install.manifest")))
            throw new IOException("не записан манифест установки");
    }

    private void removeUnselectedVoices(File dir, boolean[] voices) {
        for (int i = 0; i < VOICES.length; i++) {
            if (voices[i]) continue;
            // Also deletes a half-copied voice .dat.part, so an unselected language leaves no
            // partial file behind.
            for (String rel : new String[]{voiceRel(VOICES[i], "fat"), voiceRel(VOICES[i], "dat"),
                    voiceRel(VOICES[i], "dat.part"), "patch_" + VOICES[i] + ".fat", "patch_" + VOICES[i] + ".dat"}) {
                File f = new File(dir, rel);
                if (f.exists() && f.delete()) Log.i(TAG, "удалён невыбранный язык: " + rel);
            }
        }
    }

    /** 按 "a/b/c" 路径逐级查找。 */
    private Node resolve(Uri tree, String parentId, String path) {
        // Walks one segment per lookup, e.g. "worlds/fc3_main/fc3_main.fat" takes three child
        // lookups; any missing segment gives null.
        Node node = null;
        for (String part : path.split("/")) {
            node = child(tree, parentId, part);
            if (node == null) return null;
            parentId = node.id;
        }
        return node;
    }

    static boolean rockWanted() {
        // True whenever the HUD reports a nonzero "rock" value.
        return hudInt("rock") != 0;
    }

    private void scanArchive(Uri uri) {
        String name = queryName(uri).toLowerCase(Locale.ROOT);
        // 7z and RAR are rejected by file name only, since ZipInputStream can read ZIP alone; a
        // misnamed file still reaches the ZIP reader.
        if (name.endsWith(".7z") || name.endsWith(".rar")) {
            fail("архив не поддерживается",
                    "Архивы 7z и RAR не поддерживаются. Распакуйте архив (на компьютере или в приложении-архиваторе) "
                            + "и выберите папку, либо упакуйте папку игры в ZIP.");
            return;
        }
        // 压缩包内容事先不可见：列出除捷克语外的全部语言，大小未知。
        List<Integer> voices = new ArrayList<>();
        List<Long> sizes = new ArrayList<>();
        for (int i = 0; i < VOICES.length; i++) {
            if (!VOICES[i].equals("czech")) {
                voices.add(i);
                sizes.add(-1L);
            }
        }
        // The size list is all -1, so the dialog shows no sizes for archive installs.
        chooseLanguages(voices, sizes, v -> copyFromZip(uri, v));
    }

    private void scanFolder(Uri tree) {
        try {
            // The cache is cleared so a new scan sees the folder's current contents.
            childCache.clear();
            String dataId = findDataDir(tree, DocumentsContract.getTreeDocumentId(tree));
            // The packed-file hint is used only when no data folder was found; installer, disk
            // image and archive names each get their own advice.
            if (dataId == null && foundPacked != null) {
                String n = foundPacked.toLowerCase(Locale.ROOT);
                String hint = n.endsWith(".exe") || n.endsWith(".bin")
                        ? "Это установщик: установите игру на компьютере и скопируйте на телефон папку игры "
                                + "(с data_win32) или запакуйте её в ZIP."
                        : n.endsWith(".iso") || n.endsWith(".mdf")
                        ? "Это образ диска: откройте его на компьютере, установите игру и скопируйте папку игры "
                                + "(с data_win32)."
                        : "Это архив RAR/7z: распакуйте его (например, ZArchiver) и выберите получившуюся папку, "
                                + "либо перепакуйте в ZIP.";
                fail("data_win32 не найдена",
                        "В папке нет распакованной игры, а лежит «" + foundPacked + "». " + hint);
                return;
            }
            if (dataId == null) {
                fail("data_win32 не найдена",
                        "В выбранной папке нет файлов Far Cry 3 (common.fat и папки worlds). Выберите папку игры: "
                                + "Стим — steamapps/common/Far Cry 3, Ubisoft Connect — Ubisoft Game Launcher/games/Far Cry 3. "
                                + "Скопируйте её на телефон целиком или хотя бы папку data_win32.");
                return;
            }
            Map<String, Node> found = new LinkedHashMap<>();
            // Every required archive must be present, or the scan stops with a message naming the
            // first missing file.
            for (String rel : REQUIRED) {
                Node nd = resolve(tree, dataId, rel);
                if (nd == null) {
                    fail(rel, "Нет файла data_win32/" + rel + ". " + whereToGet(rel));
                    return;
                }
                found.put(rel, nd);
            }
            List<Integer> voices = new ArrayList<>();
            List<Long> sizes = new ArrayList<>();
            for (int i = 0; i < VOICES.length; i++) {
                Node fat = resolve(tree, dataId, voiceRel(VOICES[i], "fat"));
                Node dat = resolve(tree, dataId, voiceRel(VOICES[i], "dat"));
                // A language counts only when both its index and a non-empty .dat exist.
                if (fat == null || dat == null || dat.size <= 0) continue;
                // 同样大小的 .dat 视为同一语言的副本
                boolean duplicate = false;
                for (int j = 0; j < voices.size(); j++) {
                    // For example if the russian .dat has exactly the same size as an already
                    // accepted english one, russian is skipped.
                    if (sizes.get(j) == dat.size) duplicate = true;
                }
                if (duplicate) {
                    Log.i(TAG, "язык " + VOICES[i] + " совпадает с уже найденным — пропущен");
                    continue;
                }
                voices.add(i);
                sizes.add(dat.size);
                found.put(voiceRel(VOICES[i], "fat"), fat);
                found.put(voiceRel(VOICES[i], "dat"), dat);
                // Patch files are optional per language and are added only when present.
                for (String ext : new String[]{"fat", "dat"}) {
                    Node patch = resolve(tree, dataId, "patch_" + VOICES[i] + "." + ext);
                    if (patch != null) found.put("patch_" + VOICES[i] + "." + ext, patch);
                }
            }
            // found holds Node entries for every file to copy, so copyFromFolder needs no second
            // folder walk.
            chooseLanguages(voices, sizes, v -> copyFromFolder(tree, found, v));
        } catch (Exception e) {
            fail("ошибка чтения папки", String.valueOf(e.getMessage()));
        }
    }

    private void showStartupLoading() {
        // A full-screen layer over the native content; if an image asset can't be read, its view
        // just stays empty.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0C100D);
        ImageView bg = new ImageView(this);
        try (InputStream in = getAssets().open("launcher/img/bg_main.webp")) {
            bg.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException ignored) {
        }
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(bg, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageView logo = new ImageView(this);
        try (InputStream in = getAssets().open("launcher/img/logo.webp")) {
            logo.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException ignored) {
        }
        // Sizes follow screen width; for 2400 px the logo is 800 x 266, the spinner 100 px and its
        // bottom margin 75 px.
        int width = getResources().getDisplayMetrics().widthPixels;
        root.addView(logo, new FrameLayout.LayoutParams(width / 3, width / 9, Gravity.CENTER));
        ProgressBar spinner = new ProgressBar(this);
        spinner.setContentDescription("Загрузка острова");
        int side = width / 24;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(side, side,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = width / 32;
        root.addView(spinner, lp);
        // Kept so hideStartupLoading can remove exactly this view.
        startupLoading = root;
        addContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** 发送 crash/report_*.txt（最多保留 10 份），仅在 crash/config.txt 中 enabled=1 且配置了 url 时。 */
    private void uploadCrashReports() {
        try {
            File dir = new File(getExternalFilesDir(null), "crash");
            File[] reports = dir.listFiles((d, name) -> name.startsWith("report_") && name.endsWith(".txt"));
            if (reports == null || reports.length == 0) return;
            // Sorted by name, so the reports deleted next are those with the lowest names; e.g. 13
            // reports lose the first 3.
            Arrays.sort(reports);
            for (int i = 0; i < reports.length - 10; i++) reports[i].delete();
            Map<String, String> config = new HashMap<>();
            for (String line : readLines(new File(dir, "config.txt"))) {
                int eq = line.indexOf('=');
                // Keys and values are trimmed, and lines without '=' are ignored.
                if (eq > 0) config.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
            String url = config.get("url");
            // Sending needs enabled=1 and an http or https url; otherwise reports stay on disk and
            // only a count is logged.
            if (!"1".equals(config.get("enabled")) || url == null
                    || !url.startsWith("https://") && !url.startsWith("http://")) {
                Log.i(TAG, "есть отчёты о падениях (" + reports.length + "), отправка выключена");
                return;
            }
            String version = "";
            try {
                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception ignored) {
            }
            for (File report : reports) {
                // The array still lists reports deleted by the trim above, so those are skipped
                // here.
                if (!report.exists()) continue;
                // At most 64 KiB of each report is sent; the fixed-length mode must match this
                // byte count.
                int len = (int) Math.min(report.length(), 65536L);
                byte[] body = new byte[len];
                try (FileInputStream in = new FileInputStream(report)) {
                    int off = 0, n;
                    while (off < len && (n = in.read(body, off, len - off)) > 0) off += n;
                }
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                try {
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(15000);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                    conn.setRequestProperty("X-FC3-Report", report.getName());
                    conn.setRequestProperty("X-FC3-Version", version == null ? "" : version);
                    conn.setFixedLengthStreamingMode(len);
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body);
                    }
                    int code = conn.getResponseCode();
                    // 成功或不可重试的客户端错误：删除；其余留待下次启动
                    if (code >= 200 && code < 300 || code >= 400 && code < 500 && code != 408 && code != 429) {
                        report.delete();
                        Log.i(TAG, "отчёт " + report.getName() + ": ответ " + code);
                    } else {
                        Log.w(TAG, "отчёт " + report.getName() + ": ответ " + code
                                + ", повтор при следующем запуске");
                        return;
                    }
                } finally {
                    conn.disconnect();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "отправка отчётов: " + e);
        }
    }

    /**
     * For example ("english", "dat") gives "worlds/fc3_main/fc3_main_english.dat".
     */
    static String voiceRel(String voice, String ext) {
        return "worlds/fc3_main/fc3_main_" + voice + "." + ext;
    }

    /** 所需档案：必需档案 + 所选语言的语音与补丁（found 非 null 时只取其中存在的）。 */
    private static List<String> wanted(Map<String, Node> found, boolean[] voices) {
        // In folder mode only files that were found are listed; in ZIP mode (found null) all four
        // files of each chosen language are listed.
        List<String> out = new ArrayList<>(Arrays.asList(REQUIRED));
        for (int i = 0; i < VOICES.length; i++) {
            if (!voices[i]) continue;
            for (String rel : new String[]{voiceRel(VOICES[i], "fat"), voiceRel(VOICES[i], "dat"),
                    "patch_" + VOICES[i] + ".fat", "patch_" + VOICES[i] + ".dat"}) {
                if (found == null || found.containsKey(rel)) out.add(rel);
            }
        }
        return out;
    }

    /**
     * Picks advice by path: patch files first, then language archives, then a general integrity
     * hint.
     */
    static String whereToGet(String rel) {
        if (rel.startsWith("patch")) {
            return "Файл обновляется патчами: запустите игру один раз в Стим/Ubisoft Connect (последний патч 1.05) и скопируйте папку заново.";
        }
        if (rel.contains("fc3_main_")) {
            return "Это языковой архив: включите нужный язык в свойствах игры в Стим/Ubisoft Connect.";
        }
        return "Проверьте целостность файлов игры в Стим/Ubisoft Connect и скопируйте папку data_win32 заново.";
    }

    public void hideStartupLoading() {
        // Runs on the UI thread; a second call finds the field null and does nothing.
        runOnUiThread(() -> {
            if (startupLoading == null) return;
            ((ViewGroup) startupLoading.getParent()).removeView(startupLoading);
            startupLoading = null;
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_FOLDER && requestCode != PICK_ARCHIVE) return;
        // A cancelled picker or empty result ends the install through cancelInstall.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            try {
                // Some providers cannot grant persistable permission; the failure is ignored and
                // the temporary grant is used for this scan.
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {
            }
            installState = 1;
            installMessage = "Поиск файлов игры…";
            installDetail = "";
            if (requestCode == PICK_FOLDER) {
                // Scanning reads the provider and may show a dialog later, so it runs on its own
                // thread.
                new Thread(() -> scanFolder(uri), "fc3-scan").start();
            } else {
                new Thread(() -> scanArchive(uri), "fc3-scan").start();
            }
            return;
        }
        cancelInstall();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The game runs in its own process, so the panel's language is loaded here too.
        UiEnglish.init(this);
        Reports.installJavaHandler(this);
        Reports.startSessionLog(this);
        String mode = getIntent().getStringExtra("mode");
        // Only a fresh start launches a mode; a recreated activity with saved state does not write
        // a new request.
        boolean launching = launchMode(mode) && savedInstanceState == null;
        File ext = getExternalFilesDir(null);
        if (ext != null && savedInstanceState == null) {
            // 启动模式经 launch.json 交给引擎；非启动时移除旧请求。
            File launch = new File(ext, "launch.json");
            try {
                if (launching) {
                    JSONObject req = new JSONObject();
                    req.put("mode", mode);
                    if (getIntent().getBooleanExtra("testbench", false)) req.put("testbench", true);
                    req.put("slot", getIntent().getStringExtra("slot"));
                    // Written to a temporary file and renamed, so the file is never seen
                    // half-written; this happens before super.onCreate starts the native code.
                    File tmp = new File(ext, "launch.json.tmp");
                    try (FileWriter w = new FileWriter(tmp)) {
                        w.write(req.toString());
                    }
                    if (!tmp.renameTo(launch)) throw new IOException("Не удалось передать режим игры");
                } else if (launch.exists() && !launch.delete()) {
                    throw new IOException("Не удалось снять прежний запрос запуска");
                }
            } catch (Exception e) {
                Log.e(TAG, "Режим запуска", e);
            }
        }
        super.onCreate(savedInstanceState);
        // Registered after super.onCreate; overlayTouch reads this field and drops touches while
        // it is null.
        current = this;
        makeControls();
        if (launching) showStartupLoading();
        hideSystemBars();
        // Crash upload and report flushing run on their own threads so they don't delay startup.
        new Thread(this::uploadCrashReports, "fc3-crash-upload").start();
        new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            Reports.flush(this);
        }, "fc3-report-flush").start();
    }

    @Override
    protected void onDestroy() {
        // The session is marked ended only when the activity is really finishing, not on a
        // configuration change.
        if (isFinishing()) Reports.sessionEnded(this, "выход из окна игры");
        destroyPanels();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Held buttons are released when leaving the foreground, so no input stays pressed in the
        // game.
        if (controls != null) controls.releaseAll();
        Fc3Input.releaseAll();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Reports.sessionResumed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!isFinishing()) Reports.sessionPaused(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemBars();
        // Opens the 250 ms touch gate and releases all inputs, so a touch that began before the
        // focus change cannot act.
        touchGateUntil = SystemClock.uptimeMillis() + 250L;
        touchGate = true;
        if (controls != null) controls.releaseAll();
        Fc3Input.releaseAll();
    }

    void overlayTouchable(boolean touchable) {
        // Does nothing when the overlay was never added or is already removed.
        if (controlsRoot == null || !controlsRoot.isAttachedToWindow()) return;
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) controlsRoot.getLayoutParams();
        if (touchable) {
            lp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        } else {
            lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        try {
            getWindowManager().updateViewLayout(controlsRoot, lp);
        } catch (Throwable ignored) {
        }
    }

    public void pickGameFolder() {
        runOnUiThread(() -> {
            // Marks the install as selecting before the dialog shows, so the install state changes
            // right away.
            installState = 1;
            new AlertDialog.Builder(this)
                    .setTitle("Где ваша копия Far Cry 3?")
                    .setMessage("Папка игры из Стим, Ubisoft Connect или с диска (нужна папка, внутри которой есть data_win32), "
                            + "или ZIP-архив с такой папкой. Понадобится около 5 ГБ свободного места "
                            + String.format(Locale.ROOT, "(сейчас свободно %.1f ГБ).", freeBytes() / (double) (1 << 30))
                            + " Ваши файлы не изменяются — игра делает свою копию.")
                    .setPositiveButton("Папка", (d, w) -> openFolderPicker())
                    .setNeutralButton("ZIP-архив", (d, w) -> openArchivePicker())
                    .setNegativeButton("Отмена", (d, w) -> cancelInstall())
                    .setOnCancelListener(d -> cancelInstall())
                    .show();
        });
    }

    public void restartForLoad() {
        runOnUiThread(() -> {
            // Starts a fresh task, then exits the process so the next activity starts in a new
            // process.
            Intent intent = new Intent(this, GameActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finishAffinity();
            Runtime.getRuntime().exit(0);
        });
    }

    public void returnToLauncher() {
        runOnUiThread(() -> {
            Intent intent = new Intent(this, LauncherActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings back an existing launcher instead of stacking a new
            // one, then this activity finishes.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        });
    }

    /** 优先震动已连接手柄（API 31+），否则用设备震动器。 */
    public void vibrate(int durationMs, int amplitude) {
        try {
            // Amplitude is clamped to 1..255, so 0 becomes 1 and 300 becomes 255.
            int amp = Math.max(1, Math.min(255, amplitude));
            boolean onPad = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Every connected gamepad that has vibrators gets the effect; the phone vibrates
                // only if none did.
                for (int id : InputDevice.getDeviceIds()) {
                    InputDevice dev = InputDevice.getDevice(id);
                    if (dev != null && (dev.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
                        VibratorManager vm = dev.getVibratorManager();
                        if (vm.getVibratorIds().length != 0) {
                            vm.vibrate(CombinedVibration.createParallel(VibrationEffect.createOneShot(durationMs, amp)));
                            onPad = true;
                        }
                    }
                }
            }
            if (!onPad) {
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (v != null && v.hasVibrator()) {
                    // Devices without amplitude control use the default strength instead of amp.
                    v.vibrate(VibrationEffect.createOneShot(durationMs,
                            v.hasAmplitudeControl() ? amp : VibrationEffect.DEFAULT_AMPLITUDE));
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * One row of a provider folder listing; size is -1 when the provider reported none.
     */
    private static final class Node {
        final String id, name, mime;
        final long size;
        Node(String id, String name, String mime, long size) {
            this.id = id; this.name = name; this.mime = mime; this.size = size;
        }
        /**
         * Folders are recognised by the provider's directory MIME type, not by name.
         */
        boolean dir() { return DocumentsContract.Document.MIME_TYPE_DIR.equals(mime); }
    }

    /** 统计已读字节，用于按压缩包位置计算进度。 */
    private static final class CountingStream extends FilterInputStream {
        /**
         * Updated on the thread reading the archive; the reading loop uses it for progress.
         */
        volatile long count;

        CountingStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) count += 1;
            return b;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            int n = super.read(buf, off, len);
            if (n > 0) count += n;
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            long skipped = super.skip(n);
            // Skipped bytes also count, since they too were consumed from the archive.
            count += skipped;
            return skipped;
        }
    }
}
