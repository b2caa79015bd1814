/*
 * Drives LauncherActivity through the JavaScript bridge it registers under the name "FC3". call()
 * finds a bridge method by reflection, and script() waits for the next JavaScript the activity
 * evaluates. The single test writes settings, save and game files under the app's external files
 * folder and checks how the bridge reads and changes them. The test then covers starting a game,
 * the UI language, shop orders, the first-resume toast and the back key. Static state in Entry and
 * Reports outlives a test in the same run, so firstResume() resets it.
 */
package org.fc3.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvolin.farcry3.Entry;
import org.lorvolin.farcry3.UiEnglish;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The launcher reads graphics.cfg, settings.txt, the save files and the game folder from here.
     */
    private final File ext = app.getExternalFilesDir(null);

    /**
     * Writes a private static field by reflection; TouchPlayTest uses it as well.
     */
    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Before public void firstResume() throws Exception {
        // Puts back the first-resume state so the toast is shown again in this test.
        setStatic(Entry.class, "toastShown", false);
        setStatic(Reports.class, "build", null);
    }

    static WebView web(LauncherActivity a) throws Exception {
        return (WebView) TouchPlayTest.field(a, "web");
    }

    /**
     * Calls the first declared bridge method with a matching name and parameter count. If two
     * methods share both, whichever getDeclaredMethods lists first is the one called.
     */
    static Object call(WebView web, String name, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("FC3");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits for the next script the activity evaluates that starts with the given prefix. */
    static String script(WebView web, String prefix) {
        // Each poll sees only the most recent script, so the prefix should match what the activity
        // evaluates last.
        ShadowWebView s = shadowOf(web);
        AtomicReference<String> js = new AtomicReference<>();
        Wait.until(() -> {
            String last = s.getLastEvaluatedJavascript();
            if (last != null && last.startsWith(prefix)) js.set(last);
            return js.get() != null;
        });
        return js.get();
    }

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    @Test public void bridgeServesTheMenu() throws Exception {
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity a = c.get();
        WebView web = web(a);
        // The launcher UI is the bundled HTML page loaded into the WebView.
        assertEquals("file:///android_asset/launcher/index.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("MODDER.EXAMPLE", ShadowToast.getTextOfLatestToast());

        write(new File(ext, "graphics.cfg"), "res=1280x720");
        write(new File(ext, "settings.txt"), "subtitles=1");
        assertTrue((Boolean) call(web, "saveLanguage", "russian"));
        File game = new File(ext, "game");
        write(new File(game, GameActivity.voiceRel("english", "fat")), "f");
        write(new File(game, GameActivity.voiceRel("english", "dat")), "d");
        // German has only its fat file while English has both, and "voices" lists only English. A
        // language counts only when both of its files are present.
        write(new File(game, GameActivity.voiceRel("german", "fat")), "f");
        write(new File(ext, "save1.json"), "{}");
        write(new File(ext, "save2.json"), "{}");
        // 7 is a request id; the activity echoes it back as the first argument of window.fc3State.
        call(web, "requestState", 7);
        String js = script(web, "window.fc3State && window.fc3State(7,");
        // Takes the JSON between the first comma and the closing parenthesis. For "window.fc3State
        // && window.fc3State(7,{...})", that is "{...}".
        JSONObject state = new JSONObject(js.substring(js.indexOf(",") + 1, js.length() - 1));
        assertEquals("res=1280x720", state.getString("graphics"));
        assertEquals("subtitles=1", state.getString("options"));
        assertEquals("russian", state.getString("language"));
        assertEquals("[\"english\"]", state.getJSONArray("voices").toString());
        assertEquals(2, state.getJSONArray("slots").length());

        // Deleting by id "save1" removes save1.json, leaving only save2 in the list.
        assertTrue((Boolean) call(web, "deleteSave", "save1"));
        JSONArray slots = new JSONArray((String) call(web, "saves"));
        assertEquals("save2", slots.getJSONObject(0).getString("id"));
        assertEquals(1, slots.length());

        // File check: common.dat is missing, common.fat has a wrong size.
        write(new File(game, "install.ok"), "1\n");
        // The manifest claims 10 bytes while the file holds 5. With install.ok present, checkFiles
        // compares the two.
        write(new File(game, "install.manifest"), "common.fat\t10\t00000000\n");
        write(new File(game, "common.fat"), "12345");
        JSONArray rows = new JSONObject((String) call(web, "checkFiles")).getJSONArray("rows");
        String fat = "", dat = "";
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            if (r.getString("path").equals("common.fat")) fat = r.getString("problem");
            if (r.getString("path").equals("common.dat")) dat = r.getString("problem");
        }
        // The expected texts pass through UiEnglish.tr so they match whichever UI language is
        // active.
        assertEquals(UiEnglish.tr("ожидалось ") + 10 + UiEnglish.tr(" байт"), fat);
        assertEquals(UiEnglish.tr("файл отсутствует или пуст"), dat);

        // An unknown mode is refused with false.
        assertFalse((Boolean) call(web, "play", "", "sideways", null));
        // On success, play writes its first argument to graphics.cfg and starts GameActivity with
        // the mode as an extra. The start may come later, hence the wait below.
        assertTrue((Boolean) call(web, "play", "res=800x600", "new", null));
        Wait.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("new", started.getStringExtra("mode"));
        assertEquals("res=800x600", new String(Files.readAllBytes(new File(ext, "graphics.cfg").toPath())));

        // Switches UiEnglish.tr between English output and the Russian text as given.
        call(web, "setUiLanguage", "en");
        assertEquals("PLAY", UiEnglish.tr("ИГРАТЬ"));
        call(web, "setUiLanguage", "ru");
        assertEquals("ИГРАТЬ", UiEnglish.tr("ИГРАТЬ"));

        // The shipped build.txt has shop=1; no wallet writes the bundle in its place.
        assertTrue((Boolean) call(web, "order", "fc3", "pack1", null));
        // Orders are appended as tab-separated rows. With no third argument, the pack name fills
        // the last column.
        assertTrue((Boolean) call(web, "order", "fc3", "pack2", "w1"));
        assertEquals("fc3\tpack1\tpack1\nfc3\tpack2\tw1\n",
                new String(Files.readAllBytes(new File(ext, "shop_orders.txt").toPath())));

        // The toast shows on the first resume only.
        c.pause().resume();
        // Still one toast after a second resume.
        assertEquals(1, ShadowToast.shownToastCount());

        // Back asks the page; «выход» ends the activity.
        a.onBackPressed();
        // Back asks the page through evaluateJavascript; the callback receives the JSON-quoted
        // answer, and "ok" keeps the activity open.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"ok\"");
        assertFalse(a.isFinishing());
        a.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"выход\"");
        assertTrue(a.isFinishing());
    }
}
