/*
 * Shows the launcher menu as an HTML page from the app assets in a full-screen WebView, and
 * exposes a JavaScript bridge named FC3. Through the bridge the page reads and writes config text
 * files, lists and erases save slots, checks the installed game files, starts the game or the
 * controls screen, and drives update prompts. Slow bridge work runs on one background executor,
 * and results go back by evaluating page callbacks such as window.fc3State or window.fc3Files on
 * the UI thread. Update state is held in update and forceUpdateDialog. pushUpdate delivers it only
 * after onPageFinished sets pageReady, and a timer re-polls for updates between onResume and
 * onPause.
 */
package org.fc3.engine;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.lorvolin.farcry3.Entry;
import org.lorvolin.farcry3.UiEnglish;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Лаунчер: всё меню рисуется HTML-страницей в WebView, а страница общается
 * с приложением через мост FC3 (настройки, слоты, проверка файлов, запуск
 * игры, обновления).
 */
public class LauncherActivity extends Activity {
    /** Общий файл с настройками управления. */
    static final String PREFS = "fc3_controls";
    /**
     * Static and per process, so the native library behind slotList and eraseSlot is loaded only
     * once, however many launcher instances are created.
     */
    private static boolean slotLibraryLoaded;

    private WebView web;
    /**
     * Set only in onPageFinished and never cleared here. Until then pushUpdate returns early, so
     * an update found before the page loads is delivered by the pushUpdate call in onPageFinished.
     */
    private boolean pageReady;
    /**
     * The latest known update, where null means no update. checkUpdates compares it by version and
     * code to decide whether the page needs a new push.
     */
    private UpdateChecker.Info update;
    /** Диалог обновления нужно показать независимо от «одного раза на версию». */
    private boolean forceUpdateDialog;
    /** Ушли ли мы на паузу: так страница отличает «вернулись» от «не уходили». */
    private boolean wasPaused;
    /** Фоновые чтения для страницы уходят с UI-потока. */
    private final ExecutorService reads = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler used only to schedule the recheck runnable.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Runs the periodic update check. If it wakes while the interval since the last check has not
     * yet passed, it posts itself again for the remaining time instead of checking. Example: a
     * last check 20 minutes ago with a 30-minute interval gives a wait of about 10 minutes.
     */
    private final Runnable recheck = new Runnable() {
        @Override public void run() {
            // Проверка обновления раз в 30 минут.
            long wait = UpdateChecker.lastCheck(LauncherActivity.this)
                      + UpdateChecker.RECHECK_MS - System.currentTimeMillis();
            // The one-second margin lets a wake-up that comes slightly early count as due, rather
            // than posting a tiny extra delay.
            if (wait > 1000) { ui.postDelayed(this, wait); return; }
            checkUpdates();
            ui.postDelayed(this, UpdateChecker.RECHECK_MS);
        }
    };

    /**
     * Synchronized because bridge calls from the page thread and requestState on the reads
     * executor can both reach saves or deleteSave at the same time.
     */
    private static synchronized void loadSlotLibrary() {
        if (!slotLibraryLoaded) {
            System.loadLibrary("fc3engine");
            slotLibraryLoaded = true;
        }
    }

    @Override
    protected void onCreate(Bundle saved) {
        // Order matters here: the UI language is set before anything renders, and report handlers
        // are installed before the rest of the setup so later failures are captured. A launch
        // intent asking to show the update uses cached info, so the dialog can appear once the
        // page is ready, without waiting for a network check.
        super.onCreate(saved);
        // Язык интерфейса до первого кадра.
        UiEnglish.init(this);
        Reports.installJavaHandler(this);
        Reports.startLauncherLog(this);
        Reports.collectAndFlush(this);
        UpdateChecker.schedule(this);
        forceUpdateDialog =
            getIntent() != null && getIntent().getBooleanExtra(UpdateChecker.EXTRA_SHOW, false);
        if (forceUpdateDialog) update = UpdateChecker.cached(this);
        // Полный экран с заполнением выреза.
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN |
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // Remote inspection of the page is turned on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        web = new WebView(this);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setAllowFileAccessFromFileURLs(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        web.setBackgroundColor(0xFF050705);
        web.setWebViewClient(new WebViewClient() {
            // Marks the page ready and pushes whatever update state is known at that moment.
            @Override public void onPageFinished(WebView v, String url) {
                pageReady = true;
                pushUpdate();
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onConsoleMessage(ConsoleMessage msg) {
                String src = msg.sourceId();
                String where = src == null ? "" : src
                        .replace("file:///android_asset/", "") + ":" + msg.lineNumber();
                // Only page errors go to the report collector; other levels go to logcat alone.
                if (msg.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    Log.e("fc3-launcher", msg.message() + " @ " + where);
                    Reports.launcherError(LauncherActivity.this, msg.message(), where);
                } else {
                    Log.i("fc3-launcher", msg.message() + " @ " + where);
                }
                // Returning true marks the message as handled by this client.
                return true;
            }
        });
        // Methods marked @JavascriptInterface are called on a WebView background thread, not the
        // UI thread. For that reason the bridge posts UI and activity work through runOnUiThread.
        web.addJavascriptInterface(new Bridge(), "FC3");
        setContentView(web);
        hideBars();
        web.loadUrl("file:///android_asset/launcher/index.html");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lets onResume tell a return from the background apart from the first start.
        wasPaused = true;
        // Stops periodic update checks while the launcher is not in the foreground.
        ui.removeCallbacks(recheck);
        // pauseTimers pauses JavaScript timers for every WebView in the process, so it is paired
        // with resumeTimers in onResume.
        if (web != null) { web.onPause(); web.pauseTimers(); }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Entry.onResumed(this);
        if (web != null) {
            web.resumeTimers();
            web.onResume();
            // Страницу уведомляем только о возврате после паузы.
            if (wasPaused) {
                // The page is told about a resume, and pending reports are flushed, only after a
                // real pause.
                web.evaluateJavascript("window.fc3Resume && window.fc3Resume()", null);
                Reports.collectAndFlush(this);
            }
            wasPaused = false;
        }
        // Проверка обновления во время сессии — по расписанию.
        ui.removeCallbacks(recheck);
        // Waits at least five seconds, or the time left until the next due check. Example: a last
        // check made an hour ago with a 30-minute interval gives a negative remainder, so the
        // check runs after five seconds.
        long wait = Math.max(5000, UpdateChecker.lastCheck(this)
                + UpdateChecker.RECHECK_MS - System.currentTimeMillis());
        ui.postDelayed(recheck, wait);
    }

    @Override
    protected void onDestroy() {
        // Cancels the timer, interrupts background reads and drops the WebView. Results posted
        // later check web for null, so they are ignored after destroy.
        ui.removeCallbacks(recheck);
        reads.shutdownNow();
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }

    /** Проверяет обновление и, если что-то изменилось, передаёт его странице. */
    private void checkUpdates() {
        // Results that arrive after the activity starts finishing are dropped. same is true only
        // when both infos exist with equal version and code. A first-found update, a changed one,
        // or one that disappeared all get pushed.
        UpdateChecker.checkAsync(this, info -> {
            if (isFinishing() || isDestroyed()) return;
            boolean same = info != null && update != null
                    && info.version.equals(update.version) && info.code == update.code;
            update = info;
            // Clears a pending forced-dialog request when there is no update, so it does not carry
            // over to an update found later.
            if (update == null) forceUpdateDialog = false; // обновления больше нет
            if (!same || forceUpdateDialog) pushUpdate();
        });
    }

    /**
     * Передаёт состояние обновления на страницу. Показывать ли диалог, решается
     * здесь: либо принудительно, либо один раз на версию.
     */
    private void pushUpdate() {
        // show is decided here: a forced request wins, otherwise takeDialog decides. When the
        // dialog is shown, the system notification is cancelled. The page receives
        // fc3Update(infoJson or null, show).
        if (web == null || !pageReady) return;
        boolean show = false;
        if (update != null) {
            show = forceUpdateDialog || UpdateChecker.takeDialog(this, update);
            // The forced flag is used up by one push, so later periodic pushes fall back to the
            // once-per-version rule.
            forceUpdateDialog = false;
            if (show) UpdateChecker.cancelNotification(this);
        }
        String js = "window.fc3Update && window.fc3Update("
            + (update == null ? "null" : update.toJson(this)) + "," + show + ")";
        web.evaluateJavascript(js, null);
    }

    /** Повторное открытие лаунчера, например из уведомления об обновлении. */
    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Stores the new intent so later getIntent calls, such as the testbench extra read in
        // play, see it.
        setIntent(i);
        if (i != null && i.getBooleanExtra(UpdateChecker.EXTRA_SHOW, false)) {
            forceUpdateDialog = true;
            // Pushes cached info at once, then checks fresh. With a cached update, the first push
            // uses up the forced flag, and the check result is pushed only if it differs. With no
            // cached update, the flag survives and the check result is shown.
            if (update == null) update = UpdateChecker.cached(this);
            pushUpdate();
            checkUpdates();
        }
    }

    private void openUrl(String url) {
        // NEW_TASK is added and any failure to start a viewer is only logged, so the bridge call
        // returns normally.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        catch (Exception e) { Log.w("fc3-update", "не открыть " + url, e); }
    }

    /**
     * Разрешение на показ уведомлений — на Android 13+, пока пользователь
     * ещё не отвечал на запрос.
     */
    private void askNotifications() {
        // Requests the notification permission only on API 33 and up, only while no answer has
        // been recorded, and only if it is not already granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        SharedPreferences p = UpdateChecker.prefs(this);
        if (p.getBoolean("notif_answered", false)) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 33);
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // An empty result array means the request was interrupted, so only a real answer is
        // recorded. The code must match the one used in askNotifications.
        if (code == 33 && res != null && res.length > 0)
            UpdateChecker.prefs(this).edit().putBoolean("notif_answered", true).apply();
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Bars can come back when focus is lost, so they are hidden again each time focus returns.
        if (focus) hideBars();
    }

    private void hideBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Lets the page draw behind the system bars and the cutout.
            getWindow().setDecorFitsSystemWindows(false); // лаунчер рисует сам
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                // Hidden bars come back only briefly when the user swipes from an edge.
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // Before API 30, the same immersive layout uses the legacy visibility flags.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /** Кнопка «назад» идёт в страницу: она знает, куда вернуться, или отвечает «выход». */
    @Override
    public void onBackPressed() {
        // evaluateJavascript returns the value JSON-encoded, so a string comes back quoted and is
        // matched with contains. With no fc3Back function the exit marker is the result and the
        // task closes. A page result of undefined arrives as "null" and keeps the launcher open.
        web.evaluateJavascript("window.fc3Back ? window.fc3Back() : 'выход'", r -> {
            if (r != null && r.contains("выход")) finishAndRemoveTask();
        });
    }

    // ── файлы ────────────────────────────────────────────────────────────────

    private File external(String rel) { return new File(getExternalFilesDir(null), rel); }

    /**
     * Returns an empty string both for a missing file and for a read error, so callers cannot tell
     * these apart from an empty file.
     */
    private String read(File f) {
        if (!f.isFile()) return "";
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e("FC3Launcher", "Не удалось прочитать " + f.getName(), e);
            return "";
        }
    }

    /**
     * Null text returns false without touching the file. The temp file sits in the same directory
     * as the target, which the atomic move requires. On failure the temp file is removed and the
     * old file is left as it was.
     */
    private boolean write(File f, String text) {
        if (text == null) return false;
        File tmp = new File(f.getParentFile(), f.getName() + ".launcher.tmp");
        try {
            Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
            // Запись через временный файл и атомарную замену: читатель не увидит
            // наполовину записанный файл.
            Files.move(tmp.toPath(), f.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            tmp.delete();
            Log.e("FC3Launcher", "Не удалось записать " + f.getName(), e);
            return false;
        }
    }

    private static native boolean eraseSlot(String root, String slot);

    /**
     * Returns the slot list as UTF-8 JSON bytes; saves treats null as an empty list.
     */
    private static native byte[] slotList(String root);

    // ── мост страницы ────────────────────────────────────────────────────────

    private final class Bridge {
        /**
         * The id of the latest file-check request. It is written on the bridge thread and read on
         * the executor and UI threads, so it is volatile.
         */
        private volatile int fileCheckRequest;

        /** Размер экрана в пикселях: «длинная сторона x короткая». */
        @JavascriptInterface public String screen() {
            // Uses real metrics, which include the system bar area, and orders sides independently
            // of rotation. Example: a 1080x2400 portrait reading gives "2400x1080".
            DisplayMetrics m = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(m);
            return Math.max(m.widthPixels, m.heightPixels)
                + "x" + Math.min(m.widthPixels, m.heightPixels);
        }

        // ── настройки ────────────────────────────────────────────────────────
        @JavascriptInterface public String graphics() { return read(external("graphics.cfg")); }
        @JavascriptInterface public boolean saveGraphics(String text) {
            return write(external("graphics.cfg"), text);
        }

        @JavascriptInterface public String options() { return read(external("settings.txt")); }
        @JavascriptInterface public boolean saveOptions(String text) {
            return write(external("settings.txt"), text);
        }

        @JavascriptInterface public String language() {
            // Unlike graphics and options, the language lives in internal app storage.
            return read(new File(getFilesDir(), "language.cfg"));
        }

        @JavascriptInterface public boolean saveLanguage(String lang) {
            return write(new File(getFilesDir(), "language.cfg"), lang);
        }

        /** Языки голоса, для которых оба пакета звука реально лежат на диске. */
        @JavascriptInterface public String voiceLanguages() {
            // File.length is 0 for a missing file, so one check per file rejects both missing and
            // empty packs.
            JSONArray list = new JSONArray();
            File game = external("game");
            for (String lang : GameActivity.VOICES) {
                File fat = new File(game, GameActivity.voiceRel(lang, "fat"));
                File dat = new File(game, GameActivity.voiceRel(lang, "dat"));
                if (fat.length() > 0 && dat.length() > 0) list.put(lang);
            }
            return list.toString();
        }

        /** Собирает всё состояние в фоне и отдаёт его странице через fc3State. */
        @JavascriptInterface public void requestState(final int request) {
            // Runs on the single reads thread and calls the other bridge getters directly.
            // LinkageError is caught because saves may fail to load the native library. On any
            // failure the page gets fc3State(request, null). The request id is echoed so the page
            // can match the reply.
            reads.execute(() -> {
                JSONObject state = new JSONObject();
                try {
                    state.put("graphics", graphics()).put("options", options())
                         .put("language", language());
                    state.put("voices", new JSONArray(voiceLanguages()));
                    state.put("slots", new JSONArray(saves()));
                } catch (Exception | LinkageError e) {
                    Log.e("FC3Launcher", UiEnglish.tr("Не удалось прочитать состояние"), e);
                    state = null;
                }
                String js = "window.fc3State && window.fc3State(" + request
                          + "," + state + ")";
                runOnUiThread(() -> {
                    if (web != null) web.evaluateJavascript(js, null);
                });
            });
        }

        // ── слоты сохранений ─────────────────────────────────────────────────

        @JavascriptInterface public String saves() {
            // Without external storage it returns "[]" before loading the native library.
            File ext = getExternalFilesDir(null);
            if (ext == null) return "[]";
            loadSlotLibrary();
            byte[] json = slotList(ext.getAbsolutePath());
            return json != null ? new String(json, StandardCharsets.UTF_8) : "[]";
        }

        /**
         * Returns false when external storage is unavailable; otherwise the native result.
         */
        @JavascriptInterface public boolean deleteSave(String slot) {
            File ext = getExternalFilesDir(null);
            loadSlotLibrary();
            return ext != null && eraseSlot(ext.getAbsolutePath(), slot);
        }

        // ── проверка установленной копии игры ────────────────────────────────

        /**
         * Проверка файлов в фоне. Результат отдаётся странице только для
         * последнего запроса: более ранние отбрасываются.
         */
        @JavascriptInterface public void requestFileCheck(final int request) {
            // The id is stored before queuing. Because the executor runs tasks one at a time in
            // order, an older task that starts after a newer request sees a different id and
            // quits. Example: requests 1 and 2 sent quickly; task 1 sees 2 and returns, and task 2
            // runs. The check on the UI thread also drops a result finished after a newer request.
            fileCheckRequest = request;
            reads.execute(() -> {
                if (fileCheckRequest != request) return;
                String rows;
                try {
                    rows = checkFiles();
                } catch (RuntimeException e) {
                    Log.e("FC3Launcher", UiEnglish.tr("Проверка копии"), e);
                    // A runtime failure still answers the page, with an empty object.
                    rows = "{}";
                }
                String js = "window.fc3Files && window.fc3Files(" + request + ","
                    + rows + ")";
                runOnUiThread(() -> {
                    if (web != null && fileCheckRequest == request)
                        web.evaluateJavascript(js, null);
                });
            });
        }

        /**
         * LinkedHashSet keeps the order of first insertion and drops duplicates, so a file that is
         * both required and in the manifest gets one row at its first position. Voice packs are
         * checked only for languages listed in languages.txt that are also in VOICES.
         */
        @JavascriptInterface public String checkFiles() {
            File game = external("game");
            Map<String, String[]> manifest = GameActivity.readManifest(game);
            // Кандидаты: маркер установки, обязательные файлы, пакеты голоса
            // выбранных языков и всё, что перечислено в манифесте.
            Set<String> candidates = new LinkedHashSet<>();
            candidates.add("install.ok");
            Collections.addAll(candidates, GameActivity.REQUIRED);
            for (String lang : GameActivity.readLines(new File(game, "languages.txt")))
                if (Arrays.asList(GameActivity.VOICES).contains(lang)) {
                    candidates.add(GameActivity.voiceRel(lang, "fat"));
                    candidates.add(GameActivity.voiceRel(lang, "dat"));
                }
            candidates.addAll(manifest.keySet());
            JSONArray rows = new JSONArray();
            try {
                for (String rel : candidates) {
                    File f = new File(game, rel);
                    // Пути, уходящие из каталога игры (например, через ../), пропускаем.
                    String real = f.getCanonicalPath();
                    // Adding the separator rejects a sibling directory whose name starts with the
                    // game directory's name, and it also skips the game directory itself.
                    if (!real.startsWith(game.getCanonicalPath() + File.separator)) continue;
                    long size = f.length();
                    long expect;
                    String note = "";
                    // The expected size comes from the manifest's first field, otherwise from
                    // REFERENCE, otherwise 0. A size of 0 means the size is not checked. An
                    // unreadable manifest size sets a note that a later problem on the same row
                    // replaces.
                    if (manifest.containsKey(rel)) {
                        try {
                            expect = Long.parseLong(manifest.get(rel)[0]);
                        } catch (NumberFormatException e) {
                            expect = 0;
                            note = UiEnglish.tr("размер в манифесте повреждён");
                        }
                    } else {
                        expect = GameActivity.REFERENCE.containsKey(rel)
                            ? GameActivity.REFERENCE.get(rel)[0] : 0;
                    }
                    // One problem per row, checked in priority order: missing or empty, wrong
                    // size, then an install marker whose trimmed text is not "1". Example: a
                    // manifest size of 1000 with a 900-byte file reports the expected size.
                    if (!f.isFile() || size == 0) {
                        note = UiEnglish.tr("файл отсутствует или пуст");
                    } else if (expect > 0 && size != expect) {
                        note = UiEnglish.tr("ожидалось ") + expect + UiEnglish.tr(" байт");
                    } else if (rel.equals("install.ok")
                            && !read(f).trim().equals("1")) {
                        note = UiEnglish.tr("установка не завершена");
                    }
                    // An empty problem string means the file passed.
                    rows.put(new JSONObject().put("path", rel).put("bytes", size).put("problem", note));
                }
                // The result has the form {path, rows}. Any exception, such as a failed canonical
                // path lookup, turns the whole result into "{}".
                return new JSONObject()
                    .put("path", game.getPath()).put("rows", rows)
                    .toString();
            } catch (Exception e) {
                Log.e("FC3Launcher", UiEnglish.tr("Проверка копии"), e);
                return "{}";
            }
        }

        /** Возвращает false, если режим запуска недопустим или графику не удалось записать. */
        @JavascriptInterface public boolean play(String graphics, String mode, String slot) {
            // Rejects modes that GameActivity.launchMode refuses. A null or empty graphics string
            // skips the save and keeps the file already on disk.
            if (!GameActivity.launchMode(mode)) return false;
            // Настройки графики должны лежать на диске до запуска игры.
            if (graphics != null && !graphics.isEmpty() && !saveGraphics(graphics)) return false;
            // The game starts on the UI thread with the mode, the slot and the testbench flag from
            // the launcher's current intent. The call returns true once the start is posted.
            runOnUiThread(() -> startActivity(new Intent(LauncherActivity.this, GameActivity.class)
                .putExtra("mode", mode)
                .putExtra("slot", slot)
                .putExtra("testbench", getIntent()
                    .getBooleanExtra("testbench", false))));
            return true;
        }

        /** Настройки управления — родной экран. */
        @JavascriptInterface public void controls() {
            runOnUiThread(() ->
                startActivity(new Intent(LauncherActivity.this, ControlsActivity.class)));
        }

        @JavascriptInterface public void quit() {
            // Closes the launcher and removes its task from recents.
            runOnUiThread(LauncherActivity.this::finishAndRemoveTask);
        }

        /**
         * Заявка в магазин: дописывает строку в shop_orders.txt, если магазин
         * включён в сборке.
         */
        @JavascriptInterface public boolean order(String game, String bundle, String wallet) {
            // Works only when the build info field "shop" equals "1" and both game and bundle are
            // non-empty. The wallet falls back to the bundle. Example: game "a", bundle "b",
            // wallet null gives the row "a<TAB>b<TAB>b".
            if (!"1".equals(Reports.buildInfo(LauncherActivity.this).optString("shop")))
                return false;
            if (game == null || bundle == null || game.isEmpty() || bundle.isEmpty())
                return false;
            String row = clean(game) + "\t" + clean(bundle) + "\t"
                       + clean(wallet != null ? wallet : bundle) + "\n";
            File log = new File(getExternalFilesDir(null), "shop_orders.txt");
            // Opened in append mode, so each order adds one line; any write error returns false.
            try (FileOutputStream out = new FileOutputStream(log, true)) {
                out.write(row.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        /** Табуляция и переводы строк внутри поля сломали бы формат строки заявки. */
        private String clean(String s) {
            // Replaces tabs and line breaks with spaces first, then trims the ends.
            return s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim();
        }

        /** Отправка логов; результат приходит странице колбэком fc3LogsSent. */
        @JavascriptInterface public void sendLogs(String description) {
            // The completion may arrive on any thread, so the page callback is posted to the UI
            // thread, and it is skipped once the WebView is gone.
            Reports.manual(LauncherActivity.this, description, sent ->
                runOnUiThread(() -> {
                    if (web != null)
                        web.evaluateJavascript("window.fc3LogsSent && window.fc3LogsSent("
                            + sent + ")", null);
                }));
        }

        // ── Обновление ───────────────────────────────────────────────────────

        /** Версия установленной сборки и дата сборки. */
        @JavascriptInterface public String version() {
            // A missing build date becomes an empty string; any failure gives "{}".
            JSONObject b = Reports.buildInfo(LauncherActivity.this);
            try {
                return new JSONObject()
                    .put("name", UpdateChecker.installedName(LauncherActivity.this))
                    .put("code", UpdateChecker.installedCode(LauncherActivity.this))
                    .put("built", b.optString("built", ""))
                    .toString();
            } catch (Exception e) {
                return "{}";
            }
        }

        /** Ручная проверка по команде страницы — диалог показывается в любом случае. */
        @JavascriptInterface public void checkUpdate() {
            // The flag is set on the UI thread in the same step as the check, so checkUpdates and
            // pushUpdate see it together.
            runOnUiThread(() -> { forceUpdateDialog = true; checkUpdates(); });
        }

        /** «СКАЧАТЬ» — открываем ссылку из проверки, из кэша или хотя бы сайт. */
        @JavascriptInterface public void downloadUpdate() {
            runOnUiThread(() -> {
                // Prefers the live check result, then the cached one, then a fixed download
                // address, and cancels the update notification either way.
                UpdateChecker.Info u = update != null ? update
                    : UpdateChecker.cached(LauncherActivity.this);
                UpdateChecker.cancelNotification(LauncherActivity.this);
                openUrl(u != null ? u.downloadUrl() : "https://launcher-site.example/download");
            });
        }

        /** «ПОЗЖЕ» — заодно спрашиваем разрешение на уведомления. */
        @JavascriptInterface public void updateLater() {
            runOnUiThread(LauncherActivity.this::askNotifications);
        }

        @JavascriptInterface public void setUiLanguage(String code) {
            // Called directly on the bridge thread, not posted to the UI thread.
            UiEnglish.setLanguage(LauncherActivity.this, code);
        }

    }
}
