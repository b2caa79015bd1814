/*
 * Drives GameActivity's touch overlay and the settings panel. Before each test, a HUD text file is
 * written and its path is put in the system property "fc3.hud.file"; "play=1" puts the game in
 * play. Touches go in through GameActivity.overlayTouch as fractions of the overlay size, and the
 * results are read back from Fc3Input.fc3Hud() as a key=value map. start, field, engine and find
 * are shared with the other tests in this package.
 */
package org.fc3.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lorvolin.farcry3.UiEnglish;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TouchPlayTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The HUD snapshot is cached by uptime, which starts again in every test. */
    static void freshHud() throws Exception {
        // -1,000,000 ms lies far behind any uptime, so the next read loads the file again.
        LauncherTest.setStatic(GameActivity.class, "hudAt", -1_000_000L);
    }

    @Before public void play() throws Exception {
        freshHud();
        File hud = tmp.newFile("hud.txt");
        Files.write(hud.toPath(), "play=1\n".getBytes());
        // Points the HUD reader at this test's file; clear() removes the property afterwards.
        System.setProperty("fc3.hud.file", hud.getPath());
    }

    @After public void clear() {
        System.clearProperty("fc3.hud.file");
    }

    static GameActivity start(String mode) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("mode", mode);
        // setup() runs create, start and resume.
        GameActivity g = Robolectric.buildActivity(GameActivity.class, i).setup().get();
        // Touches count only 250 ms after the focus change that setup makes.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        return g;
    }

    static Object field(Object o, String name) throws Exception {
        // Looks only at fields declared on the object's own class, not on its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The engine stand-in's report, as a map. */
    static Map<String, String> engine() {
        Map<String, String> m = new HashMap<>();
        for (String line : Fc3Input.fc3Hud().split("\n")) {
            int eq = line.indexOf('=');
            // eq > 0 skips lines without '=' or beginning with it; a later duplicate key replaces
            // the earlier one.
            if (eq > 0) m.put(line.substring(0, eq), line.substring(eq + 1));
        }
        return m;
    }

    static void touch(int action, int index, int[] ids, float[] xs, float[] ys) {
        // Idles the main looper so work posted by the touch is done before the assertions.
        GameActivity.overlayTouch(action, index, ids, xs, ys);
        ShadowLooper.idleMainLooper();
    }

    @Test public void touchesDriveTheEngineAndSettingsPauseTheGame() throws Exception {
        GameActivity g = start("continue");
        TouchControls tc = (TouchControls) field(g, "controls");
        assertNotNull(tc);
        float w = tc.getWidth(), h = tc.getHeight();
        assertTrue(w > 0 && h > 0);

        // Finger 0 on fire, finger 1 on the stick, dragged forward and right.
        touch(MotionEvent.ACTION_DOWN, 0, new int[]{0}, new float[]{0.88f * w}, new float[]{0.62f * h});
        assertEquals(String.valueOf(1 << Fc3Input.C_FIRE), engine().get("held"));
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, new int[]{0, 1}, new float[]{0.88f * w, 0.16f * w},
                new float[]{0.62f * h, 0.70f * h});
        // Finger 1 moves 20 px right and 20 px up. Both move values must turn positive, so up on
        // screen means forward.
        touch(MotionEvent.ACTION_MOVE, 0, new int[]{0, 1}, new float[]{0.88f * w, 0.16f * w + 20},
                new float[]{0.62f * h, 0.70f * h - 20});
        String[] move = engine().get("move").split(",");
        assertTrue(Float.parseFloat(move[0]) > 0 && Float.parseFloat(move[1]) > 0);
        touch(MotionEvent.ACTION_POINTER_UP, 1, new int[]{0, 1}, new float[]{0.88f * w, 0.16f * w + 20},
                new float[]{0.62f * h, 0.70f * h - 20});
        touch(MotionEvent.ACTION_UP, 0, new int[]{0}, new float[]{0.88f * w}, new float[]{0.62f * h});
        // Lifting both fingers clears the held buttons and the movement.
        assertEquals("0", engine().get("held"));
        assertEquals("0.000,0.000", engine().get("move"));

        // The settings button opens the panel and pauses; its play button resumes.
        touch(MotionEvent.ACTION_DOWN, 0, new int[]{0}, new float[]{0.96f * w}, new float[]{0.08f * h});
        touch(MotionEvent.ACTION_UP, 0, new int[]{0}, new float[]{0.96f * w}, new float[]{0.08f * h});
        ViewGroup panel = (ViewGroup) field(g, "ctrlPanel");
        assertNotNull(panel);
        assertEquals("1", engine().get("pause"));
        // The play button's label goes through the current UI language.
        find(panel, UiEnglish.tr("ИГРАТЬ")).performClick();
        assertNull(field(g, "ctrlPanel"));
        assertEquals("0", engine().get("pause"));
        // Closing the panel sends the "resume" command as well as clearing the pause flag.
        assertEquals("resume", engine().get("command"));
    }

    @Test public void aimTogglesEdgeSprintLocksAndMenuTakesTouches() throws Exception {
        GameActivity g = start("continue");
        TouchControls tc = (TouchControls) field(g, "controls");
        float w = tc.getWidth(), h = tc.getHeight();
        int aim = 1 << Fc3Input.C_AIM;
        // A tap on aim toggles it; a second tap clears it.
        touch(MotionEvent.ACTION_DOWN, 0, new int[]{0}, new float[]{0.75f * w}, new float[]{0.80f * h});
        touch(MotionEvent.ACTION_UP, 0, new int[]{0}, new float[]{0.75f * w}, new float[]{0.80f * h});
        assertEquals(String.valueOf(aim), engine().get("held"));
        touch(MotionEvent.ACTION_DOWN, 0, new int[]{0}, new float[]{0.75f * w}, new float[]{0.80f * h});
        touch(MotionEvent.ACTION_UP, 0, new int[]{0}, new float[]{0.75f * w}, new float[]{0.80f * h});
        assertEquals("0", engine().get("held"));

        // Pulled forward past the stick's edge: sprint, kept after lifting, cleared by the next touch.
        float x = 0.16f * w, y = 0.70f * h;
        touch(MotionEvent.ACTION_DOWN, 0, new int[]{0}, new float[]{x}, new float[]{y});
        // Moving up by 0.3h takes the finger past the stick's edge.
        touch(MotionEvent.ACTION_MOVE, 0, new int[]{0}, new float[]{x}, new float[]{y - 0.3f * h});
        assertEquals("1", engine().get("sprint"));
        touch(MotionEvent.ACTION_UP, 0, new int[]{0}, new float[]{x}, new float[]{y - 0.3f * h});
        assertEquals("1", engine().get("sprint"));
        touch(MotionEvent.ACTION_DOWN, 0, new int[]{0}, new float[]{x}, new float[]{y});
        assertEquals("0", engine().get("sprint"));
        touch(MotionEvent.ACTION_UP, 0, new int[]{0}, new float[]{x}, new float[]{y});

        // Out of play the engine's menu cursor owns the touches.
        Files.write(new File(System.getProperty("fc3.hud.file")).toPath(), "pause=1\n".getBytes());
        freshHud();
        touch(MotionEvent.ACTION_DOWN, 0, new int[]{0}, new float[]{0.88f * w}, new float[]{0.62f * h});
        // The fire button's spot no longer sets any bit.
        assertEquals("0", engine().get("held"));
    }

    @Test public void inGameEditorTakesTouchesAndReturnsToThePanel() throws Exception {
        GameActivity g = start("continue");
        TouchControls tc = (TouchControls) field(g, "controls");
        float w = tc.getWidth(), h = tc.getHeight();
        touch(MotionEvent.ACTION_DOWN, 0, new int[]{0}, new float[]{0.96f * w}, new float[]{0.08f * h});
        touch(MotionEvent.ACTION_UP, 0, new int[]{0}, new float[]{0.96f * w}, new float[]{0.08f * h});
        View panel = (View) field(g, "ctrlPanel");
        // From the panel, «СХЕМА» and then «НАСТРОИТЬ РАСКЛАДКУ» open the layout editor.
        find(panel, UiEnglish.tr("СХЕМА")).performClick();
        find(panel, UiEnglish.tr("НАСТРОИТЬ РАСКЛАДКУ")).performClick();
        assertTrue(tc.isEditing());
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) ((View) field(g, "controlsRoot")).getLayoutParams();
        // While the editor is open, the overlay window drops FLAG_NOT_TOUCHABLE so it receives
        // touches. After «ГОТОВО», the flag comes back along with the panel.
        assertEquals(0, lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        find(tc, "ГОТОВО").performClick();
        assertTrue(!tc.isEditing() && field(g, "ctrlPanel") != null);
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
    }

    @Test public void schemeTwosJumpLiesClearOfTheAmmoCard() throws Exception {
        // Saves scheme 2 before start so the overlay is built with it. The ammo and mag lines in
        // the HUD bring up the ammo card.
        TouchControls.setScheme(RuntimeEnvironment.getApplication(), 2);
        Files.write(new File(System.getProperty("fc3.hud.file")).toPath(), "play=1\nammo=30\nmag=90\n".getBytes());
        GameActivity g = start("continue");
        TouchControls tc = (TouchControls) field(g, "controls");
        float w = tc.getWidth(), h = tc.getHeight();
        float density = tc.getResources().getDisplayMetrics().density;
        // The jump button's lower half (its diameter is 56 dp).
        Object jump = ((List<?>) field(tc, "ctls")).get(3);
        // 14 dp below the centre lies inside the lower half of a 56 dp circle, whose radius is 28
        // dp.
        float x = (float) field(jump, "x") * w, y = (float) field(jump, "y") * h + 14 * density;
        touch(MotionEvent.ACTION_DOWN, 0, new int[]{0}, new float[]{x}, new float[]{y});
        assertEquals(String.valueOf(1 << Fc3Input.C_JUMP), engine().get("held"));
        touch(MotionEvent.ACTION_UP, 0, new int[]{0}, new float[]{x}, new float[]{y});
        // The card below it takes its own taps: reload.
        touch(MotionEvent.ACTION_DOWN, 0, new int[]{0}, new float[]{w - 70 * density}, new float[]{h - 28 * density});
        assertEquals("press " + Fc3Input.C_RELOAD, engine().get("command"));
    }

    @Test public void schemeZeroMakesNoOverlay() throws Exception {
        TouchControls.setScheme(RuntimeEnvironment.getApplication(), 0);
        GameActivity g = start("continue");
        assertNull(field(g, "controls"));
        // Without an overlay, the engine reports "overlay" as 0.
        assertEquals("0", engine().get("overlay"));
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string; null when
     * there is none.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
