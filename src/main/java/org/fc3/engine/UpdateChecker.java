/*
 * Looks for a newer app version by fetching a signed version file from a list of base addresses,
 * checking its ECDSA signature and turning the payload into an Info. The last accepted Info is
 * cached in a private preferences file, so cached() can answer without the network. checkAsync
 * runs fetch on a single background thread and posts the result to the main looper, while the
 * scheduled job calls fetch and notifyIfNew directly. The same preferences also hold the
 * remembered mirrors and the "notified" and "dialog_shown" tags, which limit the notification and
 * the dialog to once per version+build pair. Nothing is downloaded here: notification actions only
 * open the launcher or a download address in a viewer.
 */
package org.fc3.engine;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Проверяет новые версии по подписанному farcry3.json и сообщает о них
 * уведомлением. Сам лаунчер ничего не скачивает — только открывает адрес загрузки.
 */
final class UpdateChecker {
    /** Интервал повторной проверки — полчаса. */
    static final long RECHECK_MS = 30 * 60 * 1000L;
    /** Период фоновой проверки — шесть часов. */
    private static final long JOB_PERIOD_MS = 6 * 60 * 60 * 1000L;
    /**
     * fetch skips any base whose payload "game" field differs from this value.
     */
    static final String GAME = "farcry3";

    static final String SITE = "https://game-updates.example/";
    static final String URL_PAGE = "https://game-updates.example/skachat";

    /** Встроенные адреса, где лежит farcry3.json. */
    static final String[] MIRRORS = {
        SITE + "files/update/"
    };

    /**
     * Set to true on the launcher intent that a tap on the notification starts.
     */
    static final String EXTRA_SHOW = "show_update";

    private static final String TAG = "fc3-update";
    private static final String CHANNEL = "updates";
    /**
     * A single id is used by both notify and cancelNotification, so a new notice replaces the
     * previous one.
     */
    private static final int NOTIFICATION_ID = 3302;
    /**
     * schedule() searches the pending jobs for this id so that it does not schedule the job a
     * second time.
     */
    static final int JOB_ID = 3301;

    /** Запущен ли сейчас фоновый поток проверки. */
    private static boolean running = false;
    /**
     * Guards running. A second checkAsync call made while a check is in flight returns at once and
     * its callback is never invoked.
     */
    private static final Object lock = new Object();

    /** Публичный ключ для проверки подписи farcry3.json. */
    private static final String PUBLIC_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEGJdXGUYkoTVC4njELkjxvodewA1w1fcWXx4x972mb9PWtllqeCXhFKThlkQdIIc+ry1PlErxNHS+qUsxg+TBvA==";

    private UpdateChecker() {}

    /** Сведения о версии из farcry3.json. */
    static final class Info {
        String version = "";
        /**
         * A code of 0 means the payload had no build number, and isNewer then compares the version
         * strings instead.
         */
        long code = 0;
        long size = 0;
        String changelog = "";
        String page = "";
        final ArrayList<String> download = new ArrayList<>();

        /**
         * For an Info from fetch the list always ends with a page address, so it is never empty.
         * It falls back to URL_PAGE only for a cached Info whose stored list held no http entries.
         */
        String downloadUrl() {
            return download.isEmpty() ? URL_PAGE : download.get(0);
        }

        /**
         * If a put fails, the object is returned partly filled rather than throwing. The installed
         * fields are read from the package manager on every call.
         */
        JSONObject toJson(Context ctx) {
            JSONObject o = new JSONObject();
            try {
                o.put("version", version)
                    .put("code", code)
                    .put("size", size)
                    .put("changelog", changelog)
                    .put("url", downloadUrl())
                    .put("installed", installedName(ctx))
                    .put("installed_code", installedCode(ctx));
            } catch (Exception ignored) {}
            return o;
        }
    }

    /**
     * Адреса, где искать farcry3.json. Если есть файл update_bases, берутся только
     * адреса из него; иначе — встроенные адреса и запомненные зеркала.
     *
     * Зеркала запоминаются только из payload farcry3.json после проверки подписи.
     */
    static List<String> bases(Context ctx) {
        // Insertion order is kept and duplicates are dropped, so fetch tries the addresses in this
        // order and each one only once.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        // getExternalFilesDir returns null when shared storage is unavailable, and then the
        // override file is simply skipped.
        File f = ctx.getExternalFilesDir(null) == null
            ? null : new File(ctx.getExternalFilesDir(null), "update_bases");
        if (f != null && f.isFile()) {
            try {
                String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                for (String line : text.split("\n")) {
                    String s = line.trim();
                    if (s.startsWith("http")) {
                        out.add(s.endsWith("/") ? s : s + "/");
                    }
                }
            } catch (Exception ignored) {}
            // If the file exists but yields no usable line, or reading it fails, the built-in and
            // remembered addresses are used instead.
            if (!out.isEmpty()) {
                Log.i(TAG, "адреса из update_bases: " + out);
                return new ArrayList<>(out);
            }
        }
        Collections.addAll(out, MIRRORS);
        // Mirrors are stored newline-joined by fetch. They are added as stored, without the
        // trailing-slash normalization applied to the file above.
        String remembered = prefs(ctx).getString("mirrors", "");
        for (String line : remembered.split("\n")) {
            if (line.startsWith("http")) {
                out.add(line);
            }
        }
        return new ArrayList<>(out);
    }

    /** Проверяет обновления в фоне и вызывает коллбэк на главном потоке. */
    static void checkAsync(Context ctx, Result result) {
        // The application context goes into the thread so the worker does not hold on to the
        // caller.
        Context app = ctx.getApplicationContext();
        synchronized (lock) {
            if (running) {
                return;
            }
            running = true;
        }
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            Info found = null;
            try {
                Info fresh = fetch(app);
                if (fresh != null) {
                    remember(app, fresh);
                }
                // A fresh Info replaces the cache even when it is not newer. If every base fails,
                // the cached Info is used instead, and cached() applies the isNewer filter to it
                // again.
                found = fresh != null ? (isNewer(app, fresh) ? fresh : null) : cached(app);
            } catch (Throwable t) {
                // сбой проверки не должен ронять лаунчер
                Log.w(TAG, "проверка обновлений", t);
            } finally {
                // The flag is reset in finally, so a thrown error cannot block every later check.
                synchronized (lock) {
                    running = false;
                }
            }
            Info out = found;
            // The callback always runs on the main thread and receives null when nothing newer was
            // found.
            main.post(() -> result.done(out));
        }, "fc3-update-check").start();
    }

    /**
     * Найти обновление: пробует адреса из bases() по очереди и возвращает
     * первый файл версии с верной подписью.
     */
    static Info fetch(Context ctx) {
        // The first base that yields a parsed, correctly signed payload for this game with a
        // non-empty version wins. Any exception for one base is logged and the next base is tried.
        for (String base : bases(ctx)) {
            try {
                JSONObject file = new JSONObject(get(base + "farcry3.json"));
                String payload = file.getString("payload");
                // The signature covers the UTF-8 bytes of the payload string exactly as received.
                // The payload is parsed as JSON only after it verifies.
                if (!verify(payload, file.getString("sig"))) {
                    Log.w(TAG, "файл версии с неверной подписью: " + base);
                    continue;
                }
                JSONObject p = new JSONObject(payload);
                if (!GAME.equals(p.optString("game"))) {
                    continue;
                }
                Info i = new Info();
                i.version = p.optString("version", "");
                i.code = p.optLong("version_code", 0);
                i.size = p.optLong("size", 0);
                i.changelog = p.optString("changelog", "");
                i.page = p.optString("page", "");
                // A payload without a version is rejected and the next base is tried.
                if (i.version.isEmpty()) {
                    continue;
                }
                JSONArray apk = p.optJSONArray("apk");
                for (int a = 0; apk != null && a < apk.length(); a++) {
                    if (apk.optString(a).startsWith("http")) {
                        i.download.add(apk.optString(a));
                    }
                }
                // адрес на сайте — всегда в хвосте и всегда как запасной
                i.download.add(i.page.startsWith("http") ? i.page : URL_PAGE);

                // Подписанный список зеркал заменяет запомненный.
                JSONArray mirrors = p.optJSONArray("mirrors");
                // An absent or empty array leaves the remembered mirrors untouched. A non-empty
                // array replaces them with its http entries, and these are used by bases() on
                // later runs unless update_bases is present.
                if (mirrors != null && mirrors.length() > 0) {
                    StringBuilder kept = new StringBuilder();
                    for (int i2 = 0; i2 < mirrors.length(); i2++) {
                        if (mirrors.optString(i2).startsWith("http")) {
                            kept.append(mirrors.optString(i2)).append('\n');
                        }
                    }
                    prefs(ctx).edit().putString("mirrors", kept.toString()).apply();
                }
                Log.i(TAG, "на сервере версия " + i.version + " (сборка " + i.code
                    + "), установлена " + installedName(ctx) + " (сборка " + installedCode(ctx)
                    + "), адрес " + base);
                return i;
            } catch (Exception e) {
                Log.w(TAG, "файл версии не получен: " + base + " — " + e);
            }
        }
        return null;
    }

    /**
     * Throws on any status other than 200. The body is read line by line with newline terminators,
     * and appending stops once 256000 characters are reached, so the last appended line can push
     * the total slightly past that.
     */
    private static String get(String address) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        try {
            c.setConnectTimeout(8_000);
            c.setReadTimeout(12_000);
            c.setUseCaches(false);
            c.setRequestProperty("Cache-Control", "no-cache");
            c.setRequestProperty("User-Agent", "FarCry3MobileLauncher (Android " + Build.VERSION.RELEASE + ")");
            if (c.getResponseCode() != 200) {
                throw new IOException("ответ " + c.getResponseCode());
            }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(
                new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                String s;
                while ((s = r.readLine()) != null && sb.length() < 256_000) {
                    sb.append(s).append('\n');
                }
            }
            return sb.toString();
        } finally {
            c.disconnect();
        }
    }

    /**
     * The key is decoded on every call. Any failure, such as bad Base64, an unsupported algorithm
     * or a malformed signature, returns false instead of throwing.
     */
    static boolean verify(String payload, String sigB64) {
        try {
            PublicKey k = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(k);
            s.update(payload.getBytes(StandardCharsets.UTF_8));
            return s.verify(Base64.decode(sigB64, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    /** Сравнивает версии по числовым частям: 2.1.1 < 2.1.2 < 2.10.0. */
    static int compare(String a, String b) {
        // Splits on runs of non-digits, and a missing part counts as 0. Example: "2.10" against
        // "2.9.5" gives [2,10] and [2,9,5], which differ at index 1 where 10 > 9, so the result is
        // 1. A leading non-digit, as in "v2", gives an empty first part that num treats as 0.
        String[] pa = a.trim().split("[^0-9]+");
        String[] pb = b.trim().split("[^0-9]+");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            long x = i < pa.length ? num(pa[i]) : 0;
            long y = i < pb.length ? num(pb[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static long num(String s) {
        try {
            // Empty parts and numbers too large for a long both count as 0.
            return s.isEmpty() ? 0 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static long installedCode(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // getLongVersionCode exists only from API 28. Older devices use the int versionCode,
            // and any failure gives 0.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    static String installedName(Context ctx) {
        try {
            // On failure the result is "0", which compare treats as the lowest version.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "0";
        }
    }

    static boolean isNewer(Context ctx, Info info) {
        if (info == null || info.version.isEmpty()) {
            return false;
        }
        // A positive build number takes priority over the version string. Example: code 120
        // against an installed 118 counts as newer whatever the version text says.
        return info.code > 0 ? info.code > installedCode(ctx) : compare(info.version, installedName(ctx)) > 0;
    }

    /** Настройки с кэшем последней проверки. */
    static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("fc3_update", Context.MODE_PRIVATE);
    }

    private static void remember(Context ctx, Info i) {
        // The download list is joined with newlines, and cached() splits it back. checked_at
        // records the time of the last accepted fetch.
        prefs(ctx).edit()
            .putString("version", i.version)
            .putLong("code", i.code)
            .putLong("size", i.size)
            .putString("changelog", i.changelog)
            .putString("page", i.page)
            .putString("download", String.join("\n", i.download))
            .putLong("checked_at", System.currentTimeMillis())
            .apply();
    }

    /** Последнее принятое обновление из кэша — без сети, в любое время. */
    static Info cached(Context ctx) {
        SharedPreferences p = prefs(ctx);
        Info i = new Info();
        i.version = p.getString("version", "");
        i.code = p.getLong("code", 0);
        i.size = p.getLong("size", 0);
        i.changelog = p.getString("changelog", "");
        i.page = p.getString("page", "");
        for (String addr : p.getString("download", "").split("\n")) {
            if (addr.startsWith("http")) {
                i.download.add(addr);
            }
        }
        // Returns null when nothing was cached (empty version) or when the installed app has
        // already reached the cached version.
        return isNewer(ctx, i) ? i : null;
    }

    static long lastCheck(Context ctx) {
        return prefs(ctx).getLong("checked_at", 0);
    }

    // ------------------------------------------------------------- уведомление

    /** Уведомляет о новой версии, но только один раз на пару версия+сборка. */
    static boolean notifyIfNew(Context ctx, Info info) {
        // Returns true when no further work is needed: the version is not newer, or it was already
        // announced. It returns false when the notice could not be shown yet, and in that case the
        // tag is not stored so a later run tries again.
        if (!isNewer(ctx, info)) {
            return true;
        }
        remember(ctx, info);
        SharedPreferences p = prefs(ctx);
        String tag = info.version + "+" + info.code;
        // The tag has the form version+build, for example "2.1.2+120". A new build of the same
        // version therefore notifies again.
        if (tag.equals(p.getString("notified", null))) {
            return true;
        }
        // Пока игра на переднем плане, уведомление не показываем.
        if (gameInForeground(ctx)) {
            return false;
        }
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return false;
        }
        // From API 33 posting needs a runtime permission. Bailing out here leaves the version
        // unmarked until notifications are allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !nm.areNotificationsEnabled()) {
            // Разрешения нет — версию не помечаем как показанную.
            return false;
        }
        // Creating a channel that already exists with this id does not duplicate it, so the call
        // can be repeated on every notification.
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Новые версии", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Сообщает, когда выходит новая версия Far Cry 3 Mobile");
        nm.createNotificationChannel(channel);

        // По тапу открывается лаунчер с показом обновления.
        PendingIntent open = PendingIntent.getActivity(ctx, 0,
            new Intent(ctx, LauncherActivity.class).putExtra(EXTRA_SHOW, true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Request codes 0 and 1 keep the two PendingIntents distinct, so FLAG_UPDATE_CURRENT does
        // not merge them.
        PendingIntent download = PendingIntent.getActivity(ctx, 1,
            new Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The expanded text is up to six non-empty changelog lines, and the collapsed text is the
        // first of them.
        String text = info.changelog.isEmpty()
            ? "Нажмите, чтобы посмотреть и скачать"
            : firstLines(info.changelog, 6);
        Notification.Builder b = new Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Вышла версия " + info.version + " Far Cry 3 Mobile")
            .setContentText(firstLines(text, 1))
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setContentIntent(open)
            .addAction(new Notification.Action.Builder(null, "Скачать", download).build())
            .setAutoCancel(true);
        try {
            nm.notify(NOTIFICATION_ID, b.build());
        } catch (SecurityException e) {
            return false; // уведомление запрещено — версию не помечаем
        }
        // Written only after notify succeeded, so any earlier return leaves the version eligible
        // for another attempt.
        p.edit().putString("notified", tag).apply();
        Log.i(TAG, "уведомление о версии " + tag);
        return true;
    }

    /** Первые n непустых строк текста. */
    static String firstLines(String text, int n) {
        // A null text gives an empty string.
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        int lines = 0;
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            // Only non-empty trimmed lines are counted, and the loop stops at the (n+1)th.
            // Example: n=1 with "a\n\nb" gives "a".
            if (lines++ >= n) {
                break;
            }
            if (out.length() > 0) {
                out.append('\n');
            }
            out.append(line);
        }
        return out.toString();
    }

    /** Работает ли процесс игры на переднем плане. */
    static boolean gameInForeground(Context ctx) {
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procs =
                am == null ? null : am.getRunningAppProcesses();
            if (procs == null) {
                return false;
            }
            String packageName = ctx.getPackageName();
            for (ActivityManager.RunningAppProcessInfo p : procs) {
                // Only the process named exactly like the package is matched. An importance at or
                // below IMPORTANCE_FOREGROUND counts as being on screen.
                if (packageName.equals(p.processName)
                    && p.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    /** Разрешает показать диалог об обновлении один раз на версию. */
    static boolean takeDialog(Context ctx, Info info) {
        SharedPreferences p = prefs(ctx);
        String tag = info.version + "+" + info.code;
        // The first call for a given version+build records the tag and returns true, and later
        // calls for the same pair return false.
        if (tag.equals(p.getString("dialog_shown", null))) {
            return false;
        }
        p.edit().putString("dialog_shown", tag).apply();
        return true;
    }

    // --------------------------------------------------------- фоновая проверка

    /** Ставит периодическую фоновую проверку, которой нужна сеть. */
    static void schedule(Context ctx) {
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) {
                return;
            }
            // An existing pending job is left as it is, so repeated calls do not restart its
            // period.
            for (JobInfo j : js.getAllPendingJobs()) {
                if (j.getId() == JOB_ID) {
                    return; // уже стоит
                }
            }
            JobInfo job = new JobInfo.Builder(JOB_ID,
                new ComponentName(ctx, UpdateJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(JOB_PERIOD_MS, JOB_PERIOD_MS / 6)
                .setPersisted(true)
                .build();
            int r = js.schedule(job);
            if (r != JobScheduler.RESULT_SUCCESS) {
                Log.w(TAG, "фоновая проверка не поставлена: " + r);
            }
        } catch (Exception e) {
            Log.w(TAG, "фоновая проверка не поставлена", e);
        }
    }

    /** Убирает уведомление об обновлении. */
    static void cancelNotification(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(NOTIFICATION_ID);
        }
    }

    interface Result {
        void done(Info info); // null — новее ничего нет
    }
}
