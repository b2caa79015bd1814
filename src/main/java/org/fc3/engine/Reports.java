/*
 * Builds diagnostic reports as JSON objects, gzips them into a file queue under files/reports/out
 * and uploads that queue by HTTP POST. Reports come from the uncaught-exception handler, launcher
 * errors, session end or pause, the manual send button, and collect(), which turns system
 * process-exit records, engine crash files and orphaned session logs into reports. Each source
 * starts from the skeleton built by base() and adds a summary, a signature and a log tail; the
 * body then goes through fit() to shrink it and save() to write it, and flush() later claims each
 * queued file by renaming it. Session logs are written by a background logcat process that
 * startSessionLog() launches. A ".sent" marker file next to a log records that the log already
 * went out; collect(), orphans() and the session methods read or write it so a log is not reported
 * twice. Static fields hold the session log, its start time and the pause timestamps, and they are
 * shared between the caller's thread and the worker threads.
 */
package org.fc3.engine;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Отчёты об ошибках и сессиях: собираются в очередь files/reports/out
 * и отправляются на сервер отчётов.
 */
final class Reports {

    private static final String TAG = "fc3-reports";
    /**
     * Default upload address; post() uses it unless files/reports_url holds text that starts with
     * http.
     */
    static final String URL_REPORTS = "https://reports.example/api/reports";

    private static final int LOG_TAIL = 3_000_000;     // хвост журнала в отчёт
    private static final int MANUAL_TAIL = 4_000_000;  // для ручной отправки журнала
    /**
     * fit() compares the gzip-compressed size against this limit, not the length of the JSON text.
     */
    private static final int MAX_BODY = 1_700_000;     // предел gzip-тела отчёта
    private static final int KEEP_LOGS = 6;            // сколько журналов хранить на диске
    /**
     * save() deletes the oldest queued files by name before writing, so the queue holds at most
     * this many files after each save.
     */
    private static final int MAX_QUEUE = 24;           // лимит очереди в files/reports/out

    /**
     * Keys of the form kind|detail that launcherError() has already reported in this process; code
     * synchronizes on the set itself.
     */
    private static final Set<String> sentLauncherErrors = new HashSet<>();
    private static File sessionLog;     // ротируемый журнал текущей игры
    /**
     * Wall-clock milliseconds set by startSessionLog(); zero means no session was started, and
     * sessionEnded() then reports 0 seconds.
     */
    private static long sessionStart;
    private static volatile long lastSentAt;  // от чего считать паузу: с последней отправки
    /**
     * Set by sessionResumed(); the pause worker compares it with the moment its own pause began to
     * decide whether the .sent marker may still be written.
     */
    private static volatile long resumedAt;
    /** Минимальный промежуток между отчётами о свёрнутой игре. */
    private static final long PAUSE_REPORT_MS = 180_000;
    /**
     * A non-null value means the session logcat was already started, and startSessionLog() returns
     * early.
     */
    private static Process logcat;      // фоновый logcat журнала сессии
    private static Process launcherLogcat;
    /**
     * Cache for buildInfo(); it is filled on the first call even when build.txt is missing, and
     * then holds an empty object.
     */
    private static JSONObject build;

    private Reports() {}

    /**
     * Lowers the calling thread to background priority. Every worker thread in this class calls it
     * first, and failures are ignored because the report can still be built at normal priority.
     */
    private static void background() {
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        } catch (Throwable ignored) {
        }
    }

    /** Каркас отчёта: всё, что нужно фиксировать вместе с ошибкой. */
    static JSONObject base(Context ctx, String type) {
        // Each optional probe sits in its own try block, so one failing source does not lose the
        // rest. The outer catch returns whatever was filled so far, so callers get a non-null
        // object even when a later put fails.
        JSONObject r = new JSONObject();
        try {
            r.put("install_id", installId(ctx));
            // A fresh random id for every report, separate from install_id, which stays the same
            // across reports.
            r.put("report_id", UUID.randomUUID().toString());
            r.put("kind", type);
            r.put("created_at", System.currentTimeMillis());
            r.put("process", processName(ctx));
            try {
                PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                // getLongVersionCode exists only from API 28 (P); older releases fall back to the
                // int versionCode field.
                long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
                // Name and code joined with +; for example, name 1.2 with code 45 gives 1.2+45.
                r.put("version", pi.versionName + "+" + code);
                r.put("version_name", pi.versionName);
                r.put("version_code", code);
                r.put("apk_updated", pi.lastUpdateTime);
            } catch (Exception ignored) {
            }
            r.put("build", buildInfo(ctx));

            JSONObject d = new JSONObject();
            d.put("manufacturer", Build.MANUFACTURER);
            d.put("brand", Build.BRAND);
            d.put("model", Build.MODEL);
            d.put("device", Build.DEVICE);
            d.put("hardware", Build.HARDWARE);
            d.put("board", Build.BOARD);
            // The SoC manufacturer and model fields exist only from API 31 (S).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                d.put("soc", Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL);
            }
            d.put("abis", new JSONArray(Build.SUPPORTED_ABIS));
            d.put("rom", Build.DISPLAY);
            d.put("cpu_cores", Runtime.getRuntime().availableProcessors());
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                // A shift by 20 turns bytes into whole mebibytes; for example, 6 000 000 000 bytes
                // gives 5722.
                d.put("ram_mb", mi.totalMem >> 20);
                d.put("avail_mb", mi.availMem >> 20);
                d.put("low_memory", mi.lowMemory);
                d.put("low_ram_device", am.isLowRamDevice());
            }
            try {
                DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
                d.put("screen", dm.widthPixels + "x" + dm.heightPixels + " @" + dm.densityDpi + "dpi");
            } catch (Throwable ignored) {
            }
            try {
                JSONArray input = new JSONArray();
                for (int id : InputDevice.getDeviceIds()) {
                    InputDevice dev = InputDevice.getDevice(id);
                    // Virtual devices are skipped, so only physical controllers, keyboards and
                    // touch panels are listed.
                    if (dev == null || dev.isVirtual()) {
                        continue;
                    }
                    // Each entry is name|sources as hex|vendorId:productId.
                    input.put(dev.getName() + "|" + Integer.toHexString(dev.getSources())
                            + "|" + dev.getVendorId() + ":" + dev.getProductId());
                }
                d.put("input", input);
            } catch (Throwable ignored) {
            }
            // This can be null when external storage is unavailable; then storage sizes, the
            // external settings files, the game listing and the saves are all left out.
            File ext = ctx.getExternalFilesDir(null);
            if (ext != null) {
                d.put("storage_free_mb", ext.getUsableSpace() >> 20);
                d.put("storage_total_mb", ext.getTotalSpace() >> 20);
            }
            // Температура и батарея — чтобы видеть троттлинг.
            try {
                PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    d.put("power_save", pm.isPowerSaveMode());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        d.put("thermal_status", pm.getCurrentThermalStatus());
                    }
                }
                // A sticky broadcast registered with a null receiver returns the last battery
                // intent without keeping any receiver registered.
                Intent battery = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (battery != null) {
                    // The temperature extra is in tenths of a degree; for example, 315 becomes
                    // 31.5. A missing extra gives 0.0.
                    d.put("battery_temp_c", battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0);
                    d.put("battery_pct", battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
                    d.put("charging", battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
                }
            } catch (Throwable ignored) {
            }
            r.put("device", d);

            JSONObject a = new JSONObject();
            a.put("release", Build.VERSION.RELEASE);
            a.put("sdk", Build.VERSION.SDK_INT);
            a.put("fingerprint", Build.FINGERPRINT);
            a.put("security_patch", Build.VERSION.SECURITY_PATCH);
            a.put("locale", Locale.getDefault().toString());
            r.put("android", a);

            // The GPU string comes from a cache file, so the EGL probe runs at most until it has
            // once succeeded.
            r.put("gpu", gpu(ctx));

            JSONObject st = new JSONObject();
            if (ext != null) {
                // Each file is capped at 16 000 characters; nz() turns a missing file into an
                // empty string, so the key is still present.
                st.put("graphics.cfg", nz(readAll(new File(ext, "graphics.cfg"), 16_000)));
                st.put("settings.txt", nz(readAll(new File(ext, "settings.txt"), 16_000)));
            }
            st.put("language.cfg", nz(readAll(new File(ctx.getFilesDir(), "language.cfg"), 4_000)));
            r.put("settings", st);

            if (ext != null) {
                File gameDir = new File(ext, "game");
                JSONObject g = new JSONObject();
                g.put("install_ok", new File(gameDir, "install.ok").isFile());
                g.put("languages", nz(readAll(new File(gameDir, "languages.txt"), 2_000)));
                JSONArray files = new JSONArray();
                // The recursive listing shares a budget of 120 entries across all subfolders.
                listFiles(gameDir, "", files, 120);
                g.put("files", files);
                r.put("game", g);

                // Сохранения: список и сами файлы, если они меньше 400 КБ.
                JSONArray saves = new JSONArray();
                // Save slots are files directly in the external folder whose names start with save
                // and end with .json.
                File[] slots = ext.listFiles((dir, name) -> name.startsWith("save") && name.endsWith(".json"));
                if (slots != null) {
                    for (File s : slots) {
                        saves.put(s.getName() + " " + s.length() + " " + s.lastModified());
                    }
                }
                r.put("saves", saves);
                JSONObject saveFiles = new JSONObject();
                if (slots != null) {
                    for (File s : slots) {
                        // The size is checked before reading, so only files under 400 000 bytes
                        // are embedded; larger ones appear only in the saves list.
                        if (s.length() < 400_000) {
                            saveFiles.put(s.getName(), nz(readAll(s, 400_000)));
                        }
                    }
                }
                // The key is omitted when no save was small enough, so fit() finds nothing to drop
                // at that stage.
                if (saveFiles.length() > 0) {
                    r.put("save_files", saveFiles);
                }
            }
        } catch (Exception e) {
            // возвращается то, что успели собрать
        }
        return r;
    }

    /**
     * Время старта игры — из имени журнала (game-yyyyMMdd-HHmmss-pid.txt),
     * иначе время изменения файла.
     */
    private static long bestStart(File f) {
        try {
            // The pattern is parsed in the default time zone, the same one startSessionLog() uses
            // to format the name.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT);
            // substring(5, 20) skips the five-character prefix game- and takes the 15 characters
            // yyyyMMdd-HHmmss. Shorter or unparsable names throw and fall back to the modification
            // time.
            return df.parse(f.getName().substring(5, 20)).getTime();
        } catch (Exception e) {
            return f.lastModified();
        }
    }

    /**
     * Synchronized, so concurrent first calls parse the asset only once and all callers share one
     * cached object.
     */
    static synchronized JSONObject buildInfo(Context ctx) {
        if (build != null) {
            return build;
        }
        JSONObject b = new JSONObject();
        try (InputStream in = ctx.getAssets().open("build.txt")) {
            // Lines are key=value. The check eq > 0 skips lines with no = and lines that start
            // with =, and a repeated key keeps its last value.
            for (String line : readStream(in, 8000).split("\n")) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    b.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (Exception ignored) {
        }
        // The result is cached even after a failure, so a missing asset is not opened again in
        // this process.
        build = b;
        return b;
    }

    /** Строка о сборке для журналов. */
    static String buildLine(Context ctx) {
        // Missing keys show as ?, so an empty build.txt gives ? in all three places.
        JSONObject b = buildInfo(ctx);
        return b.optString("version_name", "?") + ", сборка " + b.optString("version_code", "?")
                + " (" + b.optString("built", "?") + ")";
    }

    /**
     * Собирает накопившиеся отчёты: падения движка, системные выходы процессов
     * и журналы сессий-сирот.
     */
    private static synchronized void collect(Context ctx) throws Exception {
        // Works in three passes in this order: system exit records, then orphaned session logs,
        // then leftover engine crash files. Engine files matched to an exit record in the first
        // pass are removed from pending, so the last pass does not report them again. The method
        // is synchronized, so collectAndFlush() and manual() running together cannot both report
        // the same exit records.
        File ext = ctx.getExternalFilesDir(null);
        List<File> pending = new ArrayList<>();
        if (ext != null) {
            File[] list = new File(ext, "crash").listFiles((dir, n) -> n.startsWith("report_") && n.endsWith(".txt"));
            if (list != null) {
                // Sorting by name gives a stable processing order for the final pass.
                Arrays.sort(list);
                pending.addAll(Arrays.asList(list));
            }
        }

        // системные выходы с последней проверки; без метки — за последние сутки
        File marker = new File(dir(ctx, "reports"), "last_exit");
        // The marker holds the timestamp of the newest exit record already handled. A missing,
        // empty or unparsable marker gives 0, which becomes now minus 86 400 000 ms, or one day.
        long lastExit;
        try {
            lastExit = Long.parseLong(nz(readAll(marker, 40)).trim());
        } catch (Exception e) {
            lastExit = 0;
        }
        if (lastExit == 0) {
            lastExit = System.currentTimeMillis() - 86_400_000L;
        }

        // Starting from lastExit means the marker can only move forward, even when no newer record
        // exists.
        long newest = lastExit;
        // Historical exit reasons exist only from API 30 (R); on older releases only orphans and
        // engine crash files are handled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            List<ApplicationExitInfo> list = am == null ? null
                    : am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 32);
            if (list != null) {
                for (int i = list.size() - 1; i >= 0; i--) {
                    ApplicationExitInfo e = list.get(i);
                    // Records at or before the marker were handled in an earlier run.
                    if (e.getTimestamp() <= lastExit) {
                        continue;
                    }
                    newest = Math.max(newest, e.getTimestamp());
                    String proc = String.valueOf(e.getProcessName());
                    // A process name ending in :launcher marks the launcher process; its crashes
                    // get their own type and its low-memory kills are ignored.
                    boolean launcher = proc.endsWith(":launcher");
                    String type;
                    switch (e.getReason()) {
                        case ApplicationExitInfo.REASON_CRASH_NATIVE:
                            type = launcher ? "launcher" : "native";
                            break;
                        case ApplicationExitInfo.REASON_CRASH:
                            type = launcher ? "launcher" : "crash";
                            break;
                        case ApplicationExitInfo.REASON_ANR:
                            type = "hang";
                            break;
                        case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                            type = "crash";
                            break;
                        case ApplicationExitInfo.REASON_LOW_MEMORY:
                            type = launcher ? null : "killed";
                            break;
                        default:
                            type = null;
                    }
                    // Lower importance values are more important, so this matches a process killed
                    // by a signal while it was in the foreground or above.
                    if (type == null && !launcher
                            && e.getReason() == ApplicationExitInfo.REASON_SIGNALED
                            && e.getImportance() <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        // убита сигналом на переднем плане
                        type = "killed";
                    }
                    // Any other reason still yields a report when an unsent session log exists for
                    // that pid, so the log of that run is not lost.
                    if (type == null && !launcher) {
                        // остался неотправленный журнал сессии этого процесса
                        File log = logForPid(ctx, e.getPid());
                        if (log != null && !new File(log.getPath() + ".sent").exists()) {
                            type = "session";
                        }
                    }
                    if (type == null) {
                        continue;
                    }
                    JSONObject report = base(ctx, type);
                    // String.valueOf turns a null description into the text null, so the summary
                    // and signature never throw here.
                    String desc = String.valueOf(e.getDescription());
                    String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                            .format(new Date(e.getTimestamp()));
                    report.put("summary", reasonName(e.getReason()) + " · " + proc
                            + " · " + desc + " · " + when);
                    // сигнатура без адресов и длинных чисел — повторы одного падения схлопываются
                    report.put("signature", type + ":" + e.getReason() + ":"
                            + desc.replaceAll("0x[0-9a-f]+", "ADDR").replaceAll("\\d{3,}", "N"));
                    JSONObject ei = new JSONObject();
                    ei.put("reason", e.getReason());
                    ei.put("status", e.getStatus());
                    ei.put("importance", e.getImportance());
                    ei.put("pss_kb", e.getPss());
                    ei.put("rss_kb", e.getRss());
                    ei.put("pid", e.getPid());
                    ei.put("time", e.getTimestamp());
                    report.put("exit", ei);
                    // у ANR трейс текстовый; у остальных — двоичный, до 200 КБ:
                    // в отчёт идут его печатные строки и сам он в base64
                    try (InputStream in = e.getTraceInputStream()) {
                        // The trace stream can be null when the system kept no trace for this
                        // exit.
                        if (in != null) {
                            if (e.getReason() == ApplicationExitInfo.REASON_ANR) {
                                report.put("trace", readStream(in, 400_000));
                            } else {
                                ByteArrayOutputStream full = new ByteArrayOutputStream();
                                byte[] buf = new byte[16384];
                                // The write takes min(rd, room left), so the trace never exceeds
                                // 200 000 bytes. With full 16 384-byte reads, 12 reads reach 196
                                // 608 bytes and the 13th writes only 3 392.
                                while (full.size() < 200_000) {
                                    int rd = in.read(buf);
                                    if (rd <= 0) break;
                                    full.write(buf, 0, Math.min(rd, 200_000 - full.size()));
                                }
                                byte[] tr = full.toByteArray();
                                // The readable strings are capped at 120 000 characters. The full
                                // raw bytes go out as base64, and fit() drops that field first
                                // when the body is too large.
                                report.put("trace", printable(
                                        new ByteArrayInputStream(tr), 120_000));
                                report.put("trace_b64", Base64.encodeToString(tr, Base64.NO_WRAP));
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    StringBuilder matched = new StringBuilder();
                    for (Iterator<File> it = pending.iterator(); it.hasNext(); ) {
                        File rep = it.next();
                        // отчёт движка, записанный в пределах двух минут от выхода, — та же смерть
                        if (Math.abs(rep.lastModified() - e.getTimestamp()) < 120_000) {
                            matched.append(rep.getName()).append('\n')
                                    .append(nz(readAll(rep, 64_000))).append('\n');
                            markSent(rep);
                            it.remove();
                        }
                    }
                    if (matched.length() > 0) {
                        report.put("engine_report", matched.toString());
                    }

                    File log;
                    if (launcher) {
                        log = launcherLogForPid(ctx, e.getPid());
                    } else {
                        log = logForPid(ctx, e.getPid());
                    }
                    // The launcher looks up its own log by pid, and the game uses logForPid(). A
                    // launcher without a log gets a logcat dump taken now, not one written by the
                    // dead process. After the log tail is added, the .sent marker keeps orphans()
                    // from sending the same log again.
                    report.put("log_name", log == null ? "" : log.getName());
                    if (log != null) {
                        report.put("log_tail", sessionTail(log, LOG_TAIL));
                        // метка .sent — чтобы журнал не ушёл ещё раз сиротой
                        writeText(new File(log.getPath() + ".sent"), String.valueOf(System.currentTimeMillis()));
                    } else if (launcher) {
                        // журнала лаунчера нет — берём текущий logcat
                        report.put("log_tail", logcatDump(600_000));
                    }
                    // Each exit record becomes its own queued report; enqueue() logs its own
                    // failures, so one bad report does not stop the loop.
                    enqueue(ctx, report);
                }
            }
        }
        // Written only after the loop finishes. An exception thrown earlier leaves the old marker
        // in place, and the same records are processed again on the next run.
        writeText(marker, String.valueOf(newest));
        // Orphans run after the exit pass, so logs already marked .sent above are skipped.
        orphans(ctx);

        // What remains are engine crash files that matched no exit record, for example on releases
        // before API 30 where the exit pass is skipped.
        for (File f : pending) {
            JSONObject report = base(ctx, "native");
            String text = nz(readAll(f, 64_000));
            // сигнатура — по строке «signal:» отчёта движка
            String sig = "";
            // The first line starting with signal: supplies the signature. With no such line the
            // signature is just native:, so all of those crashes share one signature.
            for (String ln : text.split("\n")) {
                if (ln.startsWith("signal:")) {
                    sig = ln.substring(7).trim();
                    break;
                }
            }
            report.put("summary", "падение движка: " + sig + " · " + f.getName());
            report.put("signature", "native:" + sig);
            report.put("engine_report", text);
            // журнал сессии, начатой до падения
            File log = newestLogBefore(ctx, f.lastModified());
            // Picks the session that started no later than the crash file's modification time,
            // plus one second of slack.
            report.put("log_name", log == null ? "" : log.getName());
            if (log != null) {
                report.put("log_tail", sessionTail(log, LOG_TAIL));
            }
            enqueue(ctx, report);
            // Marked only after queuing, so a failure in base() or readAll() leaves the file to be
            // tried again later.
            markSent(f);
        }
    }

    /** Сбор и отправка отчётов — в фоновом потоке. */
    static void collectAndFlush(Context ctx) {
        // The application context is captured, so the worker thread holds no reference to an
        // activity.
        Context a = ctx.getApplicationContext();
        new Thread(() -> {
            background();
            try {
                // Collection errors are only logged; flush() still runs so reports already in the
                // queue go out.
                collect(a);
            } catch (Throwable t) {
                Log.e(TAG, "сбор отчётов", t);
            }
            flush(a);
        }, "fc3-report-collect").start();
    }

    /**
     * Хвост журнала текущего процесса: logcat, а если он почти пуст — журнал движка.
     */
    private static String currentTail(Context ctx, int max) {
        // A dump with 200 or fewer characters after trimming counts as empty. Then the engine log
        // for this pid is used with a header line, and if that is empty too, the short dump is
        // returned as it is.
        String t = logcatDump(max);
        if (t.trim().length() > 200) {
            return t;
        }
        String our = logcatTail(engineLog(dir(ctx, "logs"), android.os.Process.myPid()), max);
        return our.isEmpty() ? t
                : "[журнал движка: logcat недоступен]\n" + our;
    }

    /**
     * mkdirs runs on every call and its result is ignored; nested names such as reports/out create
     * their parents too.
     */
    private static File dir(Context ctx, String name) {
        File d = new File(ctx.getApplicationContext().getFilesDir(), name);
        d.mkdirs();
        return d;
    }

    /** Журнал движка процесса pid. */
    private static File engineLog(File logs, int pid) {
        return new File(logs, "engine-" + pid + ".txt");
    }

    /** Сжимает отчёт и кладёт его в очередь. */
    static void enqueue(Context ctx, JSONObject report) {
        // Failures are logged and not rethrown, so callers go on, and the report is simply not
        // queued.
        try {
            byte[] body = fit(report);
            save(ctx, body);
        } catch (Exception e) {
            Log.e(TAG, "очередь", e);
        }
    }

    /**
     * Укладывает отчёт в gzip под лимит: сначала убираются trace_b64 и save_files,
     * затем самое длинное текстовое поле режется пополам.
     */
    static byte[] fit(JSONObject report) throws Exception {
        // Shrinks in a fixed order: base64 trace, then embedded saves, then up to 8 rounds that
        // halve the longest text field. Each halving keeps the second half, so the latest lines
        // survive. For example, a log_tail of 3 000 000 characters keeps its last 1 500 000 behind
        // a header. The result can still exceed MAX_BODY after 8 rounds or once every field is
        // under 2000 characters, and it is returned anyway.
        byte[] body = gzip(report.toString());
        if (body.length > MAX_BODY && report.has("trace_b64")) {
            report.remove("trace_b64");
            report.put("trimmed", true);
            body = gzip(report.toString());
        }
        if (body.length > MAX_BODY && report.has("save_files")) {
            report.remove("save_files");
            report.put("trimmed", true);
            body = gzip(report.toString());
        }
        String[] fields = {"log_tail", "launcher_log", "launcher_log_file",
            "trace", "bench_report", "engine_report"};
        // Each round gzips the whole report again, so up to 10 compressions can happen for one
        // report.
        for (int i = 0; body.length > MAX_BODY && i < 8; i++) {
            String field = null;
            int size = 0;
            for (String f : fields) {
                int len = report.optString(f, "").length();
                if (len > size) {
                    size = len;
                    field = f;
                }
            }
            // A field under 2000 characters is not worth cutting; stopping here also ends the loop
            // when none of the listed fields exist.
            if (field == null || size < 2000) {
                break;
            }
            String text = report.getString(field);
            // Integer division keeps the longer half for odd lengths; for example, 5001 characters
            // keep the last 2501.
            report.put(field, "[начало урезано для отправки]\n" + text.substring(text.length() / 2));
            report.put("trimmed", true);
            body = gzip(report.toString());
        }
        return body;
    }

    /** Отправляет очередь; при сбое файл возвращается в очередь и отправка прекращается. */
    static void flush(Context ctx) {
        // .sending-файлы старше 10 минут возвращаются в очередь
        File[] zombies = dir(ctx, "reports/out").listFiles(
                (d, n) -> n.contains(".json.gz.sending-"));
        // A .sending-pid file older than 10 minutes is treated as abandoned by an upload that
        // never finished, and it goes back to the queue by cutting its name at .sending-.
        if (zombies != null) {
            for (File z : zombies) {
                if (System.currentTimeMillis() - z.lastModified() > 10 * 60_000L) {
                    z.renameTo(new File(z.getParentFile(),
                            z.getName().substring(0, z.getName().indexOf(".sending-"))));
                }
            }
        }
        File[] list = dir(ctx, "reports/out").listFiles((d, n) -> n.endsWith(".json.gz"));
        if (list == null || list.length == 0) {
            return;
        }
        // Names start with the save time in milliseconds, so sorting by name sends the oldest
        // reports first.
        Arrays.sort(list, (a, b) -> a.getName().compareTo(b.getName()));
        for (File f : list) {
            // The rename is the claim: if another thread or process already renamed the file,
            // renameTo fails and the file is skipped.
            File s = new File(f.getPath() + ".sending-" + android.os.Process.myPid());
            if (!f.renameTo(s)) {
                continue;
            }
            byte[] body = readBytes(s);
            // An unreadable file would fail every time, so it is deleted instead of being retried.
            if (body == null) {
                s.delete();
                continue;
            }
            int id = post(ctx, body);
            // A positive id means the server accepted the report, and -400 means it refused it for
            // good. Both delete the file. Any other result moves it back and stops, so the
            // remaining files wait for the next flush.
            if (id > 0 || id == -400) {
                // -400 — сервер отверг отчёт, повтор не поможет
                s.delete();
                Log.i(TAG, "отчёт отправлен: " + id);
            } else {
                s.renameTo(f);
                return;
            }
        }
    }

    /** Строка GPU, закэшированная в files/reports/gpu. */
    static String gpu(Context ctx) {
        // The probe creates an EGL context, so its result is cached on disk. A failed probe is not
        // cached and runs again on the next call.
        File cache = new File(dir(ctx, "reports"), "gpu");
        String cached = readAll(cache, 400);
        if (cached != null && !cached.isEmpty()) {
            return cached;
        }
        String probed = probeGpu();
        if (probed != null) {
            writeText(cache, probed);
        }
        return probed == null ? "" : probed;
    }

    /**
     * Returns at most the last 10 000 000 characters of the decompressed text.
     */
    static String gunzip(byte[] body) throws Exception {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            return readStream(in, 10_000_000);
        }
    }

    static byte[] gzip(String text) throws Exception {
        // The starting capacity guesses one sixth of the text length, with at least 1024 bytes.
        // Closing the GZIP stream in the try block writes the trailer before toByteArray() runs.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(1024, text.length() / 6));
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    /**
     * Synchronized, so two threads starting together cannot create and store two different ids.
     * Content that is not 8 to 64 hex digits or dashes is replaced by a new random UUID.
     */
    static synchronized String installId(Context ctx) {
        File f = new File(dir(ctx, "reports"), "install_id");
        String id = readAll(f, 100);
        if (id == null || !id.trim().matches("[0-9a-f-]{8,64}")) {
            id = UUID.randomUUID().toString();
            writeText(f, id);
        }
        return id.trim();
    }

    /** Ставит обработчик Java-исключений, сохраняя предыдущий. */
    static void installJavaHandler(Context ctx) {
        // If the current default handler is already a Handler, the call returns, so repeated calls
        // do not chain handlers on top of each other.
        Context a = ctx.getApplicationContext();
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        if (prev instanceof Handler) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new Handler(a, prev));
    }

    /**
     * Builds a java report on the crashing thread itself and only queues it, with no upload here.
     * It then hands the exception to the previous handler, so the usual termination still happens.
     */
    private static final class Handler implements Thread.UncaughtExceptionHandler {
        final Context app;
        final Thread.UncaughtExceptionHandler prev;

        Handler(Context app, Thread.UncaughtExceptionHandler prev) {
            this.app = app;
            this.prev = prev;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                JSONObject report = base(app, "java");
                report.put("summary", e.getClass().getName() + ": " + e.getMessage() + " (поток " + t.getName() + ")");
                // сигнатура — по классу исключения и верхнему кадру
                StackTraceElement[] trace = e.getStackTrace();
                report.put("signature", "java:" + e.getClass().getName()
                        + (trace.length > 0 ? "@" + trace[0] : ""));
                report.put("trace", sw.toString());
                // The session log is preferred when a game session is running; otherwise the tail
                // comes from the current logcat or the engine log.
                report.put("log_tail", sessionLog != null ? sessionTail(sessionLog, LOG_TAIL)
                        : currentTail(app, LOG_TAIL));
                enqueue(app, report);
            } catch (Throwable ignored) {
            }
            // This runs even when building the report failed, because the catch above swallows
            // every Throwable.
            if (prev != null) {
                prev.uncaughtException(t, e);
            }
        }
    }

    /** Ошибка лаунчера: каждая отправляется один раз за процесс, число ограничено. */
    static void launcherError(Context ctx, String kind, String detail) {
        // A null detail gives the key kind|null, and the summary below treats null and an empty
        // detail alike.
        Context a = ctx.getApplicationContext();
        String key = kind + "|" + detail;
        synchronized (sentLauncherErrors) {
            // Adding is refused once the set holds more than 50 keys, so at most 51 distinct
            // errors are reported per process; add() returning false filters duplicates.
            if (sentLauncherErrors.size() > 50 || !sentLauncherErrors.add(key)) {
                return;
            }
        }
        new Thread(() -> {
            background();
            try {
                JSONObject report = base(a, "launcher");
                report.put("summary", kind + ((detail == null || detail.isEmpty()) ? "" : " · " + detail));
                report.put("signature", "launcher:" + kind);
                // The dump is taken when the error is reported, so it shows the lines leading up
                // to the error.
                report.put("log_tail", logcatDump(400_000));
                enqueue(a, report);
                flush(a);
            } catch (Exception ignored) {
            }
        }, "fc3-report-launcher").start();
    }

    /** Журнал лаунчера процесса pid. */
    private static File launcherLogForPid(Context ctx, int pid) {
        // Only this pid's launcher log matches the name suffix; if several match, the first one
        // listFiles returns is used.
        File[] all = dir(ctx, "logs").listFiles(
                (d, n) -> n.startsWith("launcher-") && n.endsWith("-" + pid + ".txt"));
        return (all == null || all.length == 0) ? null : all[0];
    }

    /** Дерево файлов с размерами, не больше limit записей. */
    private static void listFiles(File dir, String prefix, JSONArray out, int limit) {
        // The limit check comes before each child, so the shared array never grows past limit.
        // Folders add no entries of their own, only their files, as path size, for example
        // textures/a.pak 1234.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (out.length() >= limit) {
                return;
            }
            String name = prefix.isEmpty() ? f.getName() : prefix + "/" + f.getName();
            if (f.isDirectory()) {
                listFiles(f, name, out, limit);
            } else {
                out.put(name + " " + f.length());
            }
        }
    }

    private static JSONArray logFiles(Context ctx) {
        JSONArray names = new JSONArray();
        File[] all = dir(ctx, "logs").listFiles();
        if (all != null) {
            Arrays.sort(all, (a, b) -> a.getName().compareTo(b.getName()));
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
            for (File f : all) {
                // Each entry is name, size in bytes and modification time as yyyy-MM-dd HH:mm:ss.
                names.put(f.getName() + " " + f.length() + " " + df.format(new Date(f.lastModified())));
            }
        }
        return names;
    }

    /** Журнал сессии процесса pid, а если его нет — журнал движка. */
    private static File logForPid(Context ctx, int pid) {
        // Pids can repeat across runs, so the newest matching game log by modification time is
        // used. The engine log of that pid is the fallback, and null is returned when neither
        // exists.
        File[] all = dir(ctx, "logs").listFiles(
                (d, n) -> n.startsWith("game-") && n.endsWith("-" + pid + ".txt"));
        if (all != null && all.length != 0) {
            Arrays.sort(all, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            return all[0];
        }
        File engine = engineLog(dir(ctx, "logs"), pid);
        return engine.isFile() ? engine : null;
    }

    /** Снимок logcat буферов main, system и crash. */
    static String logcatDump(int max) {
        // -d dumps the buffers and exits; readStream keeps only the last max characters, and any
        // failure gives an empty string.
        try {
            Process p = Runtime.getRuntime().exec(new String[]{
                "logcat", "-d", "-v", "threadtime", "-b", "main,system,crash"});
            String text = readStream(p.getInputStream(), max);
            p.destroy();
            return text;
        } catch (Exception e) {
            return "";
        }
    }

    /** Хвост журнала с ротацией: старый файл .1 тоже — одна история в двух секциях. */
    private static String logcatTail(File log, int max) {
        // Reads the rotated .1 copy first and the current file second, each up to max, then keeps
        // the last max characters. For example, with max 100, an old part of 80 and a current part
        // of 60 make 140, so the last 40 of old plus all 60 of current remain.
        String old = readTail(new File(log.getPath() + ".1"), max);
        String cur = readTail(log, max);
        String out = (old == null ? "" : old) + (cur == null ? "" : cur);
        return out.length() > max ? out.substring(out.length() - max) : out;
    }

    /** Отчёт по кнопке: журналы, отчёты движка и списки файлов. */
    static void manual(Context ctx, String text, Result result) {
        Context a = ctx.getApplicationContext();
        new Thread(() -> {
            background();
            // Stays 0 when anything below throws, so the callback reports the send as failed.
            int code = 0;
            try {
                // Collecting first queues any pending crash reports before the manual one is
                // built.
                collect(a);
                JSONObject report = base(a, "manual");
                report.put("summary", "журнал отправлен из лаунчера");
                // каждый ручной отчёт уникален
                report.put("signature", "manual:" + System.currentTimeMillis());
                // Nothing is stored for a null or empty user text, so the field is absent then.
                if (text != null && !text.isEmpty()) {
                    report.put("user_text", text);
                }
                File log = newestLog(a);
                report.put("log_name", log == null ? "" : log.getName());
                report.put("log_tail", log != null ? sessionTail(log, MANUAL_TAIL) : "");
                report.put("launcher_log", logcatDump(800_000));
                File lf = launcherLogForPid(a, android.os.Process.myPid());
                if (lf != null) {
                    report.put("launcher_log_file", nz(logcatTail(lf, 600_000)));
                }
                report.put("log_files", logFiles(a));
                File ext = a.getExternalFilesDir(null);
                if (ext != null) {
                    JSONArray crashes = new JSONArray();
                    // This listing includes sent_ copies kept by markSent(), so already reported
                    // engine crashes appear here too.
                    File[] reps = new File(ext, "crash").listFiles((d, n) -> n.endsWith(".txt"));
                    if (reps != null) {
                        for (File f : reps) {
                            crashes.put(f.getName() + "\n" + nz(readAll(f, 64_000)));
                        }
                    }
                    report.put("crash_files", crashes);
                    String bench = readTail(new File(ext, "bench/report.txt"), 200_000);
                    if (bench != null && !bench.isEmpty()) {
                        report.put("bench_report", bench);
                    }
                }
                // The report is posted right away instead of being queued first. Any non-positive
                // code, including -400, saves the body to the queue, and flush() then sends it
                // together with any older reports.
                byte[] body = fit(report);
                // не отправилось сразу — ляжет в очередь
                code = post(a, body);
                if (code <= 0) {
                    save(a, body);
                }
                flush(a);
            } catch (Exception e) {
                Log.e(TAG, "ручной отчёт", e);
            }
            if (result != null) {
                // The callback runs on this worker thread, not the caller's thread, and it also
                // runs after an exception.
                result.done(code);
            }
        }, "fc3-report-manual").start();
    }

    /**
     * Callback for manual(), called once per manual send.
     */
    interface Result {
        void done(int code);   // id отчёта на сервере; <= 0 — не отправлен
    }

    /** Помечает отчёт движка отправленным (префикс sent_) и хранит последние 10 таких. */
    private static void markSent(File f) {
        // Renaming to sent_ takes the file out of the report_ filter used by collect(). If the
        // rename fails, the file is deleted so it cannot be reported again.
        if (!f.renameTo(new File(f.getParentFile(), "sent_" + f.getName()))) {
            f.delete();
        }
        // Keeps the 10 newest sent_ files by modification time; for example, 13 files mean the 3
        // oldest are deleted.
        File[] all = f.getParentFile().listFiles((d, n) -> n.startsWith("sent_"));
        if (all != null && all.length > 10) {
            Arrays.sort(all, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (int i = 0;
                    i < all.length - 10; i++) {
                all[i].delete();
            }
        }
    }

    /** Самый свежий журнал лаунчера. */
    private static File newestLauncherLog(Context ctx) {
        File[] all = dir(ctx, "logs").listFiles(
                (d, n) -> n.startsWith("launcher-") && n.endsWith(".txt"));
        if (all == null || all.length == 0) {
            return null;
        }
        Arrays.sort(all, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return all[0];
    }

    /** Самый свежий журнал сессии. */
    private static File newestLog(Context ctx) {
        // Newest by modification time, which is the log still being written during a live session.
        File[] all = dir(ctx, "logs").listFiles((d, n) -> n.startsWith("game-") && n.endsWith(".txt"));
        if (all == null || all.length == 0) {
            return null;
        }
        Arrays.sort(all, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return all[0];
    }

    /** Журнал последней сессии, начатой не позже момента moment (с запасом в секунду). */
    private static File newestLogBefore(Context ctx, long moment) {
        File[] all = dir(ctx, "logs").listFiles((d, n) -> n.startsWith("game-") && n.endsWith(".txt"));
        if (all == null) {
            return null;
        }
        File best = null;
        for (File f : all) {
            long begun = f.lastModified();
            try {
                // The start time from the name is preferred over the modification time, because a
                // log keeps changing until its session ends.
                begun = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
                        .parse(f.getName().substring(5, 20)).getTime();
            } catch (Exception ignored) {
            }
            // Picks the latest start that is no later than moment plus 1000 ms. For example, with
            // starts at moment minus 3 600 000, moment minus 600 000 and moment plus 5000, the
            // second one is chosen.
            if (begun <=
                    moment + 1000 && (best == null || begun > bestStart(best))) {
                best = f;
            }
        }
        return best;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /**
     * Сироты: неотправленные журналы сессий завершившихся процессов
     * возрастом от 2 минут до 3 дней.
     */
    private static void orphans(Context ctx) throws Exception {
        // Only game session logs are checked here; launcher and engine logs never become orphans.
        File[] logs = dir(ctx, "logs").listFiles((d, n) -> n.startsWith("game-") && n.endsWith(".txt"));
        if (logs == null || logs.length == 0) {
            return;
        }
        // Pids of running processes of this app; a log whose pid is still among them belongs to a
        // live session.
        Set<Integer> alive = new HashSet<>();
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs = am == null ? null : am.getRunningAppProcesses();
        if (procs != null) {
            for (ActivityManager.RunningAppProcessInfo p : procs) {
                alive.add(p.pid);
            }
        }
        long now = System.currentTimeMillis();
        for (File f : logs) {
            if (new File(f.getPath() + ".sent").exists()) {
                continue;
            }
            int pid = pidOf(f);
            long age = now - f.lastModified();
            long periodMs = 3 * 24 * 60 * 60_000L; // 3 дня
            // A log from this process or from any running one is skipped, because its session is
            // still going.
            if (pid == android.os.Process.myPid() || alive.contains(pid)) {
                continue;   // сеанс цел
            }
            // A log changed less than 2 minutes ago may still be in use, and one older than 3 days
            // is ignored. For example, a log changed 10 minutes ago, with a dead pid and no
            // marker, is reported.
            if (age < 2 * 60_000L || age > periodMs) {
                continue;
            }   // ещё пишется / очень старый
            JSONObject report = base(ctx, "session");
            report.put("summary", "журнал сессии без отчёта о выходе (процесс оборвался без записи системы) · " + f.getName());
            report.put("signature", "session");
            report.put("orphan", true);
            report.put("log_name", f.getName());
            report.put("log_tail", sessionTail(f, LOG_TAIL));
            // The marker is written after queuing, with the same now used for the age check.
            enqueue(ctx, report);
            // метка .sent — чтобы не отправить снова
            writeText(new File(f.getPath() + ".sent"), String.valueOf(now));
        }
    }

    /** pid процесса — из имени файла (…-pid.txt). */
    private static int pidOf(File f) {
        // Takes the text between the last dash and the four-character .txt ending; for example,
        // game-yyyyMMdd-HHmmss-4321.txt gives 4321. Anything that is not a number gives -1.
        try {
            String n = f.getName();
            return Integer.parseInt(n.substring(n.lastIndexOf('-') + 1, n.length() - 4));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * POST отчёта: id с сервера; 0 — повторить позже; -400 — сервер отверг отчёт. Адрес можно
     * заменить файлом files/reports_url.
     */
    private static int post(Context ctx, byte[] gz) {
        HttpURLConnection http = null;
        try {
            // The override file is used only when its trimmed content starts with http.
            String url = readAll(new File(ctx.getFilesDir(), "reports_url"), 2000);
            http = (HttpURLConnection) new URL(url != null && url.trim().startsWith("http") ? url.trim() : URL_REPORTS)
                    .openConnection();
            http.setConnectTimeout(15_000);
            http.setReadTimeout(30_000);
            http.setDoOutput(true);
            http.setRequestMethod("POST");
            http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            http.setRequestProperty("Content-Encoding", "gzip");
            http.setRequestProperty("User-Agent", "FarCry3MobileLauncher (Android " + Build.VERSION.RELEASE + ")");
            // Fixed-length streaming sends a Content-Length header and avoids buffering the body a
            // second time.
            http.setFixedLengthStreamingMode(gz.length);
            try (OutputStream out = http.getOutputStream()) {
                out.write(gz);
            }
            int code = http.getResponseCode();
            // 400, 413 and 415 mean the server will not accept this body, so retrying is
            // pointless. Any other status except 200 means try again later.
            if (code == 400 || code == 413 || code == 415) {
                return -400;   // повтор не поможет
            }
            if (code != 200) {
                return 0;
            }
            // A 200 reply without a numeric id gives 0, so the report stays in the queue and is
            // sent again.
            return new JSONObject(readStream(http.getInputStream(), 10_000)).optInt("id", 0);
        } catch (Exception e) {
            Log.w(TAG, "отправка не удалась: " + e);
            return 0;
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
    }

    /**
     * Application.getProcessName exists only from API 28 (P); earlier releases report the package
     * name.
     */
    private static String processName(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        return ctx.getPackageName();
    }

    /**
     * max counts bytes, not characters. A cut inside a multibyte UTF-8 sequence turns into a
     * replacement character, and a missing or unreadable file gives null.
     */
    private static String readAll(File f, int max) {
        if (f == null || !f.isFile()) {
            return null;
        }
        byte[] b = readBytes(f);
        if (b == null) {
            return null;
        }
        return new String(b, 0, Math.min(b.length, max), StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(File f) {
        try (InputStream in = new FileInputStream(f)) {
            // The buffer is sized from the file length, with at least 16 bytes for empty files.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(16, f.length()));
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) {
                out.write(b, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keeps only the last max characters. The builder is trimmed back to max whenever it passes
     * twice that size, so memory stays near 2 * max plus one 16 384-character buffer however long
     * the stream is.
     */
    private static String readStream(InputStream in, int max) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            char[] b = new char[16384];
            int n;
            while ((n = r.read(b)) > 0) {
                sb.append(b, 0, n);
                if (sb.length() > max * 2) {
                    sb.delete(0, sb.length() - max);
                }
            }
        }
        return sb.length() > max ? sb.substring(sb.length() - max) : sb.toString();
    }

    /** Хвост файла, а не целый файл — журнал сеанса может разрастаться. */
    static String readTail(File f, int max) {
        // Returns null for a missing file, so callers can tell it apart from an empty one.
        if (f == null || !f.isFile()) {
            return null;
        }
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            long len = raf.length();
            // For example, a 10 000-byte file with max 4000 is read from offset 6000; the int cast
            // holds because at most max bytes are read.
            long from = Math.max(0, len - max);
            raf.seek(from);
            byte[] b = new byte[(int) (len - from)];
            raf.readFully(b);
            String s = new String(b, StandardCharsets.UTF_8);
            if (from > 0) {
                // Dropping everything up to the first newline also drops a UTF-8 character that
                // the cut split, so the result can be shorter than max.
                int nl = s.indexOf('\n');   // не режем строку на полпути
                if (nl >= 0) {
                    s = s.substring(nl + 1);
                }
            }
            return s;
        } catch (Exception e) {
            return null;
        }
    }

    /** Печатные ASCII-строки длиной от 4 символов из двоичных данных. */
    private static String printable(InputStream is, int limit) throws Exception {
        // The loop checks the cap before each read, so it can read up to one 65 536-byte buffer
        // past 8 MiB.
        int cap = 8 * 1024 * 1024;  // потолок чтения
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] b = new byte[65536];
        int n;
        while (raw.size() < cap && (n = is.read(b)) > 0) {
            raw.write(b, 0, n);
        }
        byte[] all = raw.toByteArray();
        StringBuilder out = new StringBuilder();
        StringBuilder cur = new StringBuilder();
        for (byte v : all) {
            int c = v & 0xff;
            // Only bytes 0x20 to 0x7e count. Runs shorter than 4 are dropped, so bytes main\0ab\0
            // give just main.
            if (c >= 0x20 && c < 0x7f) {
                cur.append((char) c);
            } else {
                if (cur.length() >= 4) out.append(cur).append('\n');
                cur.setLength(0);
                // The limit is checked only at run ends, so the text can overrun it and is cut to
                // limit on return.
                if (out.length() > limit) break;
            }
        }
        if (cur.length() >= 4) {
            out.append(cur);
        }
        return out.length() > limit ? out.substring(0, limit) : out.toString();
    }

    /**
     * Makes a 1x1 pbuffer with an OpenGL ES 2 context only so that glGetString can be called, then
     * unbinds and destroys both. The result reads renderer | vendor | version. Any failure gives
     * null, and gpu() then does not cache it.
     */
    private static String probeGpu() {
        try {
            EGLDisplay dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] ver = new int[2];
            // eglInitialize writes the major version into ver[0] and the minor into ver[1].
            if (dpy == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(dpy, ver, 0, ver, 1)) {
                return null;
            }
            int[] attrs = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
            EGLConfig[] cfg = new EGLConfig[1];
            int[] num = new int[1];
            if (!EGL14.eglChooseConfig(dpy, attrs, 0, cfg, 0, 1, num, 0) || num[0] == 0) {
                return null;
            }
            EGLContext ctx = EGL14.eglCreateContext(dpy, cfg[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            EGLSurface surf = EGL14.eglCreatePbufferSurface(dpy, cfg[0],
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            String g = null;
            if (EGL14.eglMakeCurrent(dpy, surf, surf, ctx)) {
                g = GLES20.glGetString(GLES20.GL_RENDERER) + " | "
                        + GLES20.glGetString(GLES20.GL_VENDOR) + " | "
                        + GLES20.glGetString(GLES20.GL_VERSION);
            }
            EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(dpy, surf);
            EGL14.eglDestroyContext(dpy, ctx);
            return g;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Readable label for the summary; a reason not listed here shows as its bare number.
     */
    private static String reasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR:
                return "зависание (ANR)";
            case ApplicationExitInfo.REASON_CRASH:
                return "вылет Явы";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return "падение движка";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                return "закрыта: упал зависимый процесс";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "убита системой: слишком много ресурсов";
            case ApplicationExitInfo.REASON_EXIT_SELF:
                return "закрылась сама";
            case ApplicationExitInfo.REASON_FREEZER:
                return "заморожена системой";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return "не запустилась";
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return "убита системой: нехватка памяти";
            case ApplicationExitInfo.REASON_OTHER:
                return "закрыта системой";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:
                return "закрыта: изменилось состояние пакета";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED:
                return "закрыта: обновление приложения";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                return "закрыта: изменились разрешения";
            case ApplicationExitInfo.REASON_SIGNALED:
                return "убита сигналом";
            case ApplicationExitInfo.REASON_USER_REQUESTED:
                return "закрыта игроком (остановить / смахнуть)";
            case ApplicationExitInfo.REASON_USER_STOPPED:
                return "остановлена игроком";
            default:
                return "причина " + reason;
        }
    }

    /**
     * Synchronized with the other static synchronized methods, so two threads cannot prune the
     * queue at the same time.
     */
    private static synchronized void save(Context ctx, byte[] body) throws Exception {
        File out = dir(ctx, "reports/out");
        File[] old = out.listFiles((d, n) -> n.endsWith(".json.gz"));
        // With 30 queued files, the loop deletes the 7 oldest by name; the queue then holds 23
        // plus the new file, which is 24.
        if (old != null && old.length >= MAX_QUEUE) {
            Arrays.sort(old, (a, b) -> a.getName().compareTo(b.getName()));
            for (int i = 0; i <= old.length - MAX_QUEUE; i++) {
                old[i].delete();
            }
        }
        // Time, pid and a random number up to 999 999 keep two reports saved in the same
        // millisecond from sharing a name. The .tmp name keeps flush() from picking up a file
        // still being written, and the rename publishes it as .json.gz.
        File f = new File(out, System.currentTimeMillis() + "-" + android.os.Process.myPid() + "-"
                + (int) (Math.random() * 1_000_000) + ".tmp");
        try (OutputStream os = new FileOutputStream(f)) {
            os.write(body);
        }
        // запись через .tmp, чтобы flush не взял недописанный файл
        f.renameTo(new File(out, f.getName().replace(".tmp", ".json.gz")));
    }

    /** Отчёт об окончании сессии. */
    static void sessionEnded(Context ctx, String how) {
        // The report is built and queued on the caller's thread; only the upload moves to a
        // background thread.
        Context a = ctx.getApplicationContext();
        File log = sessionLog;
        try {
            JSONObject r = base(a, "session");
            // The summary uses whole minutes from 60 seconds up; for example, 125 seconds gives 2
            // min and 45 seconds gives 45 s.
            long sec = sessionStart > 0 ? (System.currentTimeMillis() - sessionStart) / 1000 : 0;
            r.put("session_sec", sec);
            r.put("summary", how + ", " + (sec >= 60
                    ? (sec / 60) + " мин" : sec + " с"));
            r.put("signature", "session");
            r.put("log_name", log == null ? "" : log.getName());
            r.put("log_tail", log != null ? sessionTail(log, LOG_TAIL)
                    : currentTail(a, LOG_TAIL));
            enqueue(a, r);
            // метка .sent — журнал не уйдёт ещё раз сиротой
            if (log != null) {
                writeText(new File(log.getPath() + ".sent"), String.valueOf(System.currentTimeMillis()));
            }
            // Updating this spaces the next pause report PAUSE_REPORT_MS from this one.
            lastSentAt = System.currentTimeMillis();
        } catch (Exception e) {
            Log.e(TAG, "отчёт о сессии", e);
        }
        new Thread(() -> {
            background();
            flush(a);
        }, "fc3-report-session").start();
    }

    /** Игра свёрнута: отчёт о сессии, не чаще раза в PAUSE_REPORT_MS. */
    static void sessionPaused(Context ctx) {
        // The check uses the later of the session start and the last report. For example, with a
        // session started at 0, a pause at 100 000 is skipped; a pause at 200 000 is reported, and
        // the next one is allowed from 380 000.
        Context a = ctx.getApplicationContext();
        File log = sessionLog;
        long now = System.currentTimeMillis();
        if (log == null || now - Math.max(sessionStart, lastSentAt) < PAUSE_REPORT_MS) {
            return;
        }
        // This is set before the thread starts, so another pause within the interval returns
        // early.
        lastSentAt = now;
        new Thread(() -> {
            background();
            try {
                JSONObject r = base(a, "session");
                long sec = (System.currentTimeMillis() - sessionStart) / 1000;
                r.put("session_sec", sec);
                r.put("summary", "игра свёрнута, " + (sec >= 60
                        ? (sec / 60) + " мин" : sec + " с") + " с начала сессии");
                r.put("signature", "session");
                r.put("paused", true);
                r.put("log_name", log.getName());
                r.put("log_tail", sessionTail(log, LOG_TAIL));
                // After queuing, the .sent marker is written only when resumedAt is still earlier
                // than this pause's now. If the game came back in the meantime, sessionResumed()
                // has removed the marker and the log must stay eligible as an orphan.
                enqueue(a, r);
                // как и в sessionEnded: журнал не уйдёт ещё раз сиротой, если игра не вернулась раньше
                if (resumedAt < now) writeText(new File(log.getPath() + ".sent"), String.valueOf(System.currentTimeMillis()));
            } catch (Exception e) {
                Log.e(TAG, "отчёт о свёрнутой игре", e);
            }
            flush(a);
        }, "fc3-report-pause").start();
    }

    /** Игра вернулась из фона: журнал сессии снова может уйти сиротой. */
    static void sessionResumed() {
        // Deleting the marker lets orphans() or the exit pass of collect() send the log again if
        // the process later dies without sessionEnded().
        resumedAt = System.currentTimeMillis();
        File log = sessionLog;
        if (log != null) {
            new File(log.getPath() + ".sent").delete();
        }
    }

    /** Хвост журнала сессии; если он почти пуст — журнал движка того же pid. */
    static String sessionTail(File game, int max) {
        // Unlike currentTail(), the engine log fallback uses the pid from the log's own name and
        // its own folder, so it also works for logs of dead processes.
        if (game == null) return "";
        String mainTail = logcatTail(game, max);
        if (mainTail.trim().length() > 200) return mainTail;
        int pid = pidOf(game);
        String engine = pid > 0 ? logcatTail(engineLog(game.getParentFile(), pid), max) : "";
        return engine.trim().isEmpty()
                ? mainTail
                : "[журнал движка: logcat недоступен]\n" + engine;
    }

    /**
     * Runs once per process. With 4 or more old launcher logs, the oldest are deleted together
     * with their .1 copies until 3 remain; for example, 5 old logs lose 2.
     */
    static synchronized void startLauncherLog(Context ctx) {
        if (launcherLogcat != null) {
            return;
        }
        try {
            File dir = dir(ctx, "logs");
            File[] old = dir.listFiles((d, n) -> n.startsWith("launcher-") && n.endsWith(".txt"));
            if (old != null && old.length >= 4) {
                Arrays.sort(old, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
                for (int i = 0; i <= old.length - 4; i++) {
                    old[i].delete();
                    new File(old[i].getPath() + ".1").delete();
                }
            }
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
            File out = new File(dir, "launcher-" + stamp + "-" + android.os.Process.myPid() + ".txt");
            // --pid limits output to this process; -f writes to the file; -r 1024 rotates at 1024
            // KiB; and -n 1 keeps one rotated .1 copy, which logcatTail() reads first.
            launcherLogcat = Runtime.getRuntime().exec(new String[]{
                "logcat", "-v", "threadtime", "-b", "main,system,crash",
                "--pid=" + android.os.Process.myPid(),
                "-f", out.getPath(), "-r", "1024", "-n", "1"});
            Log.i(TAG, "журнал лаунчера: " + out.getName() + ", сборка " + buildLine(ctx));
        } catch (Exception e) {
            Log.e(TAG, "журнал лаунчера не запущен", e);
        }
    }

    /** Фоновый logcat в журнал сессии: файл до 4 МБ и одна ротированная копия. */
    static synchronized void startSessionLog(Context ctx) {
        if (logcat != null) {
            return;
        }
        // This is set before the try block, so a session whose logcat failed still has a start
        // time. A later call retries the start, because logcat stays null, and resets this time.
        sessionStart = System.currentTimeMillis();
        try {
            File dir = dir(ctx, "logs");
            File[] old = dir.listFiles((d, n) -> n.startsWith("game-") && n.endsWith(".txt"));
            // KEEP_LOGS of 6 means the oldest are deleted until 5 remain, so there are 6 with the
            // new one. Their .1 copies and .sent markers go too, so no marker is left for
            // orphans() to misread.
            if (old != null && old.length >= KEEP_LOGS) {
                Arrays.sort(old, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
                for (int i = 0; i <= old.length - KEEP_LOGS; i++) {
                    old[i].delete();
                    new File(old[i].getPath() + ".1").delete();
                    new File(old[i].getPath() + ".sent").delete();
                }
            }
            // Engine logs are pruned to the same count by modification time, with their rotated
            // copies.
            File[] pen = dir.listFiles((d, n) -> n.startsWith("engine-") && n.endsWith(".txt"));
            if (pen != null && pen.length >= KEEP_LOGS) {
                Arrays.sort(pen, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
                for (int i = 0; i <= pen.length - KEEP_LOGS; i++) {
                    pen[i].delete();
                    new File(pen[i].getPath() + ".1").delete();
                }
            }
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
            sessionLog = new File(dir, "game-" + stamp + "-" + android.os.Process.myPid() + ".txt");
            // No --pid filter here, so the file gets every line this process can read from the
            // three buffers. -r 4096 rotates at 4096 KiB.
            logcat = Runtime.getRuntime().exec(new String[]{
                "logcat", "-v", "threadtime", "-b", "main,system,crash",
                "-f", sessionLog.getPath(), "-r", "4096", "-n", "1"});
            Log.i(TAG, "журнал сессии: " + sessionLog.getName() + ", " + buildLine(ctx));
        } catch (Exception e) {
            Log.e(TAG, "журнал сессии не запущен", e);
        }
    }

    /**
     * Overwrites the whole file and ignores failures, so a marker that fails to write never stops
     * a report.
     */
    private static void writeText(File f, String text) {
        try (OutputStream os = new FileOutputStream(f)) {
            os.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
        }
    }
}
