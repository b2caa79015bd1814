package org.lorvolin.farcry3;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * English UI translation for the touch-overlay screens.
 *
 * {@link #tr} is identity for Russian and a dictionary lookup for English (assets/lorvolin/
 * en.json, a flat Russian→English map). The language is persisted in SharedPreferences
 * ("lorvolin_ui" / "lang"); without a stored choice English is used.
 */
public final class UiEnglish {
    private static volatile boolean loaded;
    private static volatile boolean english;
    private static volatile Map<String, String> words = Collections.emptyMap();

    private UiEnglish() {}

    /** Load the dictionary and resolve the effective language. Idempotent and thread-safe. */
    public static synchronized void init(Context context) {
        // loaded becomes true only after a full parse, so a failed load is retried on the next
        // init while words stays empty and tr returns its input.
        if (!loaded) {
            try (InputStream in = context.getAssets().open("lorvolin/en.json");
                 InputStreamReader reader = new InputStreamReader(in, "UTF-8")) {
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[4096];
                for (int n; (n = reader.read(buf)) != -1; ) sb.append(buf, 0, n);
                JSONObject json = new JSONObject(sb.toString());
                Map<String, String> map = new HashMap<>();
                Iterator<String> it = json.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    map.put(key, json.getString(key));
                }
                words = Collections.unmodifiableMap(map);
                loaded = true;
            } catch (Exception e) {
                Log.w("AV-FC3", "English dictionary unavailable", e);
            }
        }
        // The language is resolved on every init, even when the dictionary is already loaded.
        String stored = context.getSharedPreferences("lorvolin_ui", Context.MODE_PRIVATE)
                .getString("lang", "");
        if ("ru".equals(stored) || "en".equals(stored)) {
            english = "en".equals(stored);
        } else {
            // A missing or unrecognised stored value means English.
            english = true;
        }
    }

    /** Persist the language for this instance. */
    public static synchronized void setLanguage(Context context, String lang) {
        // Values other than "ru" or "en" are ignored and nothing is stored.
        if (!"ru".equals(lang) && !"en".equals(lang)) return;
        // Loads the dictionary first so switching to English has words to look up.
        init(context);
        context.getSharedPreferences("lorvolin_ui", Context.MODE_PRIVATE).edit()
                .putString("lang", lang).commit();
        english = "en".equals(lang);
    }

    /** Translate a Russian panel string; untranslated strings fall back to the Russian text. */
    public static String tr(String text) {
        // Null and Russian mode pass the text through unchanged.
        if (!english || text == null) return text;
        String hit = words.get(text);
        return hit != null ? hit : text;
    }
}
