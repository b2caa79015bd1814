/*
 * Talks to a shop HTTP API for one device and keeps a two-file order queue on disk. The
 * constructor derives the wallet and the request key from the Android ID and picks the API base.
 * Every request sends that key in a header and either returns parsed JSON or throws ApiError.
 * deliver appends an order line to the queue. This class only reads and trims the results file.
 * sync acknowledges those results, removes them from both files and rebuilds the queue from the
 * server's wallet listing. All queue file access runs under one static lock shared by every
 * instance.
 */
package org.fc3.engine;

import android.content.Context;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Клиент к серверу магазина: кошелёк (из SHA-256 от Android ID), ключ
 * операций, очередь заказов на диске и HTTP-запросы к API.
 */
final class FC3Shop {

    /**
     * Fallback base used when there is no valid override file; it ends in '/' so request can
     * append paths directly.
     */
    private static final String DEFAULT_BASE = "https://shop-server.example/api/shop/";

    /** Общий замок для файлов очереди. */
    private static final Object FILES = new Object();

    /** Кошелёк — первые 40 hex-символов sha256("fc3-shop:" + Android ID). */
    final String wallet;
    /** Ключ операций — sha256("fc3-shop-key:" + Android ID). */
    final String key;
    /** Адрес API (с завершающим '/'). Переопределяется файлом shop_api_base. */
    final String base;

    /** id заказа → название из очереди заказов. */
    private final Map<String, String> names = new HashMap<>();

    FC3Shop(Context ctx) {
        String aid = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // A missing or empty ID falls back to a fixed string, so every such device derives the
        // same wallet and the same key.
        if (aid == null || aid.isEmpty()) aid = "unknown-device";
        String digest = sha256("fc3-shop:" + aid);
        // SHA-256 gives 64 hex characters; the wallet keeps the first 40, and shortCode takes the
        // first 8 of those.
        wallet = digest.substring(0, 40);
        // Uses a different prefix over the same ID, so the wallet and the key are different
        // digests.
        key = sha256("fc3-shop-key:" + aid);

        String u = null;
        try {
            // Optional override read from internal app storage; a read error leaves u null, which
            // falls through to the default below.
            File f = new File(ctx.getFilesDir(), "shop_api_base");
            if (f.isFile())
                u = new String(
                        Files.readAllBytes(f.toPath()),
                        StandardCharsets.UTF_8).trim();
        } catch (IOException ignored) {}
        if (u == null || !u.matches("https?://[A-Za-z0-9.:\\-]+(/[A-Za-z0-9._/\\-]*)?/"))
            u = DEFAULT_BASE;
        base = u;

        // Both queue files sit in app-specific external storage, beside the .tmp siblings that
        // replace and rewrite create.
        File dir = ctx.getExternalFilesDir(null);
        orders = new File(dir, "shop_orders.txt");
        results = new File(dir, "shop_results.txt");
    }

    /** Короткий код кошелька (первые 8 символов). */
    String shortCode() { return wallet.substring(0, 8); }

    static String sha256(String s) {
        try {
            // Hex-encodes two lowercase digits per byte, so byte 0x0a becomes "0a" and the 32-byte
            // digest gives 64 characters.
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // SHA-256 and UTF-8 are required on every Java platform, so this only wraps a checked
            // exception to keep callers free of it.
            throw new IllegalStateException(e);
        }
    }

    // ── Очередь заказов на диске ─────────────────────────────────────────────
    //
    // orders.txt: «id<TAB>код<TAB>название».
    // results.txt: «id<TAB>ok|fail<TAB>причина».

    private final File orders;
    /**
     * Both paths are fixed in the constructor. Lines are split on '\n' and fields on tabs, which
     * is why clean strips those characters from every written field.
     */
    private final File results;

    /** Добавить заказ в очередь, если его там ещё нет и по нему нет итога. */
    void deliver(JSONObject job) throws IOException {
        if (job == null) return;
        synchronized (FILES) {
            String id = job.optString("id");
            // Skips a job with no id, one already queued, or one that already has an outcome, so
            // repeated deliveries of one job add at most one line. readResults also refreshes
            // names from the queue.
            if (id.isEmpty() || idsIn(orders).contains(id)
                    || readResults().containsKey(id))
                return;
            StringBuilder sb = new StringBuilder();
            // Cleaning keeps a tab or newline inside a name from shifting columns or splitting the
            // line.
            sb.append(clean(id)).append('\t').append(clean(job.optString("code")))
              .append('\t').append(clean(job.optString("name"))).append('\n');
            append(orders, sb.toString());
        }
    }

    /** Убирает из строки табы и переводы строк — они разделители в файлах. */
    private static String clean(String s) {
        return s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim();
    }

    private static void append(File f, String s) throws IOException {
        try (FileOutputStream os = new FileOutputStream(f, true)) {
            os.write(s.getBytes(StandardCharsets.UTF_8));
            // The fsync before close makes the appended line durable before deliver returns.
            os.getFD().sync();
        }
    }

    /** Атомарно заменяет содержимое файла через временный файл. */
    private static void replace(File f, String s) throws IOException {
        // The full content is written and synced to a .tmp sibling first, so the atomic move swaps
        // in a complete file and readers see either the old content or the new one.
        File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
        try (FileOutputStream os = new FileOutputStream(tmp)) {
            os.write(s.getBytes(StandardCharsets.UTF_8));
            os.getFD().sync();
        }
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Удаляет из файла строки с перечисленными id. */
    private static void rewrite(File f, Set<String> drop) throws IOException {
        if (!f.isFile()) return;
        StringBuilder sb = new StringBuilder();
        for (String s : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\n")) {
            if (s.isEmpty()) continue;
            int tab = s.indexOf('\t');
            if (tab <= 0 || !drop.contains(s.substring(0, tab)))
                sb.append(s).append('\n');
        }
        File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
        Files.write(tmp.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /** id из файла очереди; попутно запоминает названия заказов. */
    private Set<String> idsIn(File f) throws IOException {
        Set<String> ids = new LinkedHashSet<>();
        if (!f.isFile()) return ids;
        for (String s : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\n")) {
            int tab = s.indexOf('\t');
            // Lines without an id before a tab are ignored.
            if (tab <= 0) continue;
            String id = s.substring(0, tab);
            ids.add(id);
            int tab2 = s.indexOf('\t', tab + 1);
            // The name is everything after the second tab, so 7<TAB>c<TAB>Big box maps 7 to "Big
            // box". A line with a single tab adds the id but no name. Entries in names are only
            // added or overwritten, never removed.
            if (tab2 > 0) names.put(id, s.substring(tab2 + 1).trim());
        }
        return ids;
    }

    /** id → {исход, причина} из results.txt. */
    private Map<String, String[]> readResults() throws IOException {
        // Called for its side effect: it refreshes names from the queue so nameOf can label failed
        // orders in sync.
        idsIn(orders);
        Map<String, String[]> map = new LinkedHashMap<>();
        if (!results.isFile()) return map;
        for (String s : new String(Files.readAllBytes(results.toPath()), StandardCharsets.UTF_8).split("\n")) {
            // The limit of 3 keeps tabs inside the reason. A line needs at least an id and an
            // outcome, and a later line for the same id overwrites an earlier one.
            String[] p = s.split("\t", 3);
            if (p.length >= 2 && !p[0].isEmpty())
                map.put(p[0], new String[]{p[1].trim(), p.length > 2 ? p[2].trim() : ""});
        }
        return map;
    }

    private String nameOf(long id) {
        String n = names.get(String.valueOf(id));
        // Falls back to a generated label when the id never appeared in the queue, e.g. 42 becomes
        // "заказ 42".
        return n == null ? "заказ " + id : n;
    }

    /** Строка очереди для заказа с сервера; false — пустой или повторный. */
    private static boolean line(StringBuilder sb, Set<String> seen, JSONObject o) {
        String id = o.optString("id");
        String code = o.optString("code");
        // seen.add returns false for a repeated id, so the first server entry for an id wins and
        // later duplicates are skipped. Entries missing an id or a code are dropped too.
        if (id.isEmpty() || code.isEmpty() || !seen.add(id)) return false;
        sb.append(clean(id)).append('\t').append(clean(code)).append('\t')
          .append(clean(o.optString("name"))).append('\n');
        return true;
    }

    /**
     * Подтверждает серверу итоги из results.txt, затем забирает кошелёк и
     * пересобирает очередь заказов из его списка.
     */
    JSONObject sync() throws IOException, JSONException {
        synchronized (FILES) {
            JSONObject out = new JSONObject();
            JSONArray failed = new JSONArray();
            int delivered = 0, refunded = 0;
            // Step one acknowledges recorded outcomes. Result ids that don't parse as long are
            // skipped below, so they are never sent and stay in the results file.
            Map<String, String[]> res = readResults();
            if (!res.isEmpty()) {
                JSONArray ok = new JSONArray();
                JSONArray fail = new JSONArray();
                for (Map.Entry<String, String[]> e : res.entrySet()) {
                    long id;
                    try {
                        id = Long.parseLong(e.getKey());
                    } catch (NumberFormatException ex) {
                        continue;
                    }
                    // Any outcome other than exactly "ok", including an empty one, is reported as
                    // a failure with its reason.
                    if ("ok".equals(e.getValue()[0])) ok.put(id);
                    else fail.put(obj("id", id, "why", e.getValue()[1]));
                }
                if (ok.length() > 0 || fail.length() > 0) {
                    // If ack throws, nothing below runs and both files stay unchanged, so the same
                    // outcomes are sent again on the next sync.
                    JSONObject ack = request("POST", "ack", obj("w", wallet, "ok", ok, "fail", fail));
                    delivered = ok.length();
                    // delivered counts the ids sent as ok; refunded is whatever count the server
                    // returns, or 0 if it is absent.
                    refunded = ack.optInt("refunded");
                    for (int i = 0; i < fail.length(); i++)
                        failed.put(nameOf(fail.getJSONObject(i).optLong("id")));
                    Set<String> done = new LinkedHashSet<>();
                    for (int i = 0; i < ok.length(); i++) done.add(String.valueOf(ok.getLong(i)));
                    for (int i = 0; i < fail.length(); i++)
                        done.add(String.valueOf(fail.getJSONObject(i).getLong("id")));
                    rewrite(orders, done);
                    rewrite(results, done);
                }
            }
            // Step two makes the server's wallet listing the new queue. Only entries accepted by
            // line are added to waiting.
            JSONObject w = request("GET", "wallet?w=" + wallet, null);
            StringBuilder sb = new StringBuilder();
            JSONArray waiting = new JSONArray();
            Set<String> seen = new LinkedHashSet<>();
            JSONArray list = w.optJSONArray("orders");
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject o = list.getJSONObject(i);
                    if (line(sb, seen, o)) waiting.put(o.optString("name"));
                }
            }
            // Локальные записи с нечисловым id сервер не знает — сохраняем их.
            if (orders.isFile()) {
                for (String s : new String(Files.readAllBytes(orders.toPath()), StandardCharsets.UTF_8).split("\n")) {
                    int tab = s.indexOf('\t');
                    // Local lines with numeric ids are dropped because the server listing above
                    // replaces them. Example: the server lists 12 and 14 and the local queue has
                    // 12, 15 and x1; the new queue is 12, 14, x1.
                    if (tab > 0 && !s.substring(0, tab).matches("\\d+"))
                        sb.append(s).append('\n');
                }
            }
            // Reached only after the wallet request succeeds, so a failed request leaves the old
            // queue intact.
            replace(orders, sb.toString());
            // The summary holds the server balance (0 if absent), the names still waiting, the
            // delivered and refunded counts, and the names of failed orders.
            out.put("balance", w.optInt("balance"));
            out.put("waiting", waiting);
            out.put("delivered", delivered);
            out.put("refunded", refunded);
            out.put("failed", failed);
            return out;
        }
    }

    // ── сеть ────────────────────────────────────────────────────────────────

    /** Ошибка HTTP с телом ответа. */
    static final class ApiError extends IOException {
        /**
         * Holds the HTTP status and the parsed error body; the body is an empty object when it was
         * missing or not JSON.
         */
        final int status;
        final JSONObject body;
        ApiError(int status, JSONObject body) {
            super("HTTP " + status + " " + body);
            this.status = status;
            this.body = body;
        }
    }

    private JSONObject request(String method, String path, JSONObject body)
            throws IOException {
        // base already ends in '/', so path is appended as is, including a query string such as
        // wallet?w=...
        HttpURLConnection c =
                (HttpURLConnection) new URL(base + path).openConnection();
        try {
            c.setRequestMethod(method);
            // Waits 8 s to connect and 20 s per read; a timeout surfaces as an IOException.
            c.setConnectTimeout(8_000);
            c.setReadTimeout(20_000);
            c.setUseCaches(false);
            c.setRequestProperty("X-FC3-Key", key);
            c.setRequestProperty("Accept", "application/json");
            // Only calls with a body enable output and declare JSON; GET calls pass null.
            if (body != null) {
                byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(out);
                }
            }
            int status = c.getResponseCode();
            // Status 400 and above reads the error stream, which can be null; a null stream is
            // treated as "{}".
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            String text = in == null ? "{}" : read(in);
            JSONObject json;
            try {
                json = new JSONObject(text);
            } catch (Exception e) {
                json = new JSONObject();
            }
            // Thrown after parsing so the caller still gets the server's error body.
            if (status >= 400) throw new ApiError(status, json);
            return json;
        } finally {
            // Runs on every path, including when ApiError is thrown.
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // try-with-resources closes the caller's stream even on the size error.
        try (in) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) {
                bo.write(b, 0, n);
                // Fails once more than 1 MiB (1 << 20 = 1,048,576 bytes) is buffered. The check
                // follows each chunk, so the buffer can pass the limit by up to one 8 KiB chunk
                // first.
                if (bo.size() > 1 << 20) throw new IOException("ответ слишком большой");
            }
            return bo.toString("UTF-8");
        }
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            // Takes alternating keys and values: keys must be Strings and the count must be even,
            // or the cast or the index throws.
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e); // сами пишем ключи — не случится
        }
        return o;
    }

    /**
     * Only this call omits the wallet; buy and topup send it as field w.
     */
    JSONObject prices() throws IOException { return request("GET", "prices", null); }

    JSONObject buy(String sku, int price) throws IOException {
        // Sends wallet, sku and price as w, s and p; a refusal from the server arrives as
        // ApiError.
        return request("POST", "buy", obj("w", wallet, "s", sku, "p", price));
    }

    JSONObject topup(int pack) throws IOException {
        return request("POST", "topup", obj("w", wallet, "pack", pack));
    }

}
