/*
 * Drives ControlsActivity in its three modes: a panel of scheme cards, a sheet of dialogs opened
 * with EXTRA_SHEET, and an on-screen editor opened with EXTRA_EDIT. The tests check what each mode
 * stores: the chosen scheme through TouchControls.scheme, each scheme's layout file, and keys in
 * the fc3_controls preferences. Private state such as the panel, the card list and the control
 * list is read by field name through TouchPlayTest.field, and views are found by their text
 * through TouchPlayTest.find. Layout lines are compared as text, with positions and size printed
 * to four decimals.
 */
package org.fc3.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvolin.farcry3.UiEnglish;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ControlsScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Opened by name so the test can read the keys the panel writes and see them removed by the
     * settings reset.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("fc3_controls", Context.MODE_MULTI_PROCESS);

    private static View find(View root, String text) {
        return TouchPlayTest.find(root, text);
    }

    private static void click(View root, String text) {
        find(root, text).performClick();
        // Idling the main looper for 50 ms after each click lets work posted by the click run
        // before the next step.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    @Test public void schemeCardsTuneTabAndResets() throws Exception {
        ControlsActivity a = Robolectric.buildActivity(ControlsActivity.class).setup().get();
        ControlsPanel panel = (ControlsPanel) TouchPlayTest.field(a, "panel");
        @SuppressWarnings("unchecked")
        List<LinearLayout> cards = (List<LinearLayout>) TouchPlayTest.field(panel, "cards");
        int shown = 0;
        for (LinearLayout c : cards) if (c.getVisibility() == View.VISIBLE) shown++;
        // Four scheme cards are expected to be visible; cards in the list that are not visible are
        // not counted.
        assertEquals(4, shown);

        // The card at index 3 is expected to select scheme 3.
        cards.get(3).performClick();
        assertEquals(3, TouchControls.scheme(app));
        // The scheme's own layout file goes with «СБРОСИТЬ» (two taps: the second confirms).
        File layout = TouchControls.layoutFile(app, 3, false).getBaseFile();
        // A one-control file with the v1 header gives the scheme a saved layout for the reset to
        // delete.
        Files.write(layout.toPath(), "v1\nfire 0.5 0.5 1 100 1 0 0 -\n".getBytes());
        click(panel, UiEnglish.tr("СБРОСИТЬ"));
        click(panel, UiEnglish.tr("ТОЧНО? ЕЩЁ РАЗ"));
        assertFalse(layout.exists());

        click(panel, UiEnglish.tr("ТОНКАЯ НАСТРОЙКА"));
        // The group title is built the way the panel is expected to show it: the translated
        // prefix, the scheme name upper-cased in the Russian locale, then the closing quote mark.
        String group = UiEnglish.tr("ФИШКИ «") + UiEnglish.tr("Призрак").toUpperCase(new Locale("ru")) + "»";
        assertTrue(find(panel, group) != null && find(panel, UiEnglish.tr("Тает в покое")) != null);

        // A slider stores its key when the finger is lifted; a switch row toggles its key.
        View size = (View) find(panel, UiEnglish.tr("Размер")).getParent().getParent();
        View slider = ((LinearLayout) size).getChildAt(1);
        long now = SystemClock.uptimeMillis();
        // Lifting the finger at x 10000, far past the slider's right end, is expected to store
        // 160.
        slider.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10_000, 5, 0));
        assertEquals(160, prefs.getInt("btn_scale", 0));
        ((View) find(panel, UiEnglish.tr("Джойстик на месте")).getParent()).performClick();
        assertTrue(prefs.getBoolean("joy_static", false));

        click(panel, UiEnglish.tr("СБРОСИТЬ НАСТРОЙКИ"));
        click(panel, UiEnglish.tr("ТОЧНО? ЕЩЁ РАЗ"));
        assertFalse(prefs.contains("btn_scale") || prefs.contains("joy_static"));
        // Resetting the settings removes the tuning keys but leaves the chosen scheme as it was.
        assertEquals(3, TouchControls.scheme(app));
    }

    private static void tap(TouchControls tc, float fx, float fy) {
        long now = SystemClock.uptimeMillis();
        // Positions are given as fractions of the view size, so taps hit the same points the
        // layout lines store, such as 0.88 0.62 for fire.
        float x = fx * tc.getWidth(), y = fy * tc.getHeight();
        tc.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        tc.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private TouchControls editor() throws Exception {
        ControlsActivity a = Robolectric.buildActivity(ControlsActivity.class,
                new Intent(app, ControlsActivity.class).putExtra(ControlsActivity.EXTRA_EDIT, true)).setup().get();
        // Idling once lets the activity enter edit mode before the assertion.
        ShadowLooper.idleMainLooper();
        TouchControls tc = (TouchControls) TouchPlayTest.field(a, "controls");
        assertTrue(tc.isEditing());
        return tc;
    }

    @Test public void sheetHidesButtonsAndSwitchesTheScheme() throws Exception {
        ControlsActivity a = Robolectric.buildActivity(ControlsActivity.class,
                new Intent(app, ControlsActivity.class).putExtra(ControlsActivity.EXTRA_SHEET, true)).setup().get();
        ShadowLooper.idleMainLooper();
        TouchControls tc = (TouchControls) TouchPlayTest.field(a, "controls");
        AlertDialog sheet = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Кнопки на экране", shadowOf(sheet).getTitle().toString());
        shadowOf(sheet).clickOnItem(0);        // «ОГОНЬ» off
        // Hiding a button counts as an undoable edit.
        assertTrue(tc.canUndo());
        // The neutral button opens a second list, whose item 2 switches to scheme 3.
        sheet.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals(3, TouchControls.scheme(app));
        // Scheme 1's file is read after the switch. Its fire line has 1 in the seventh field where
        // the default line has 0, so the item-0 change was saved before the scheme changed.
        assertTrue(layout().contains("fire 0.8800 0.6200 1.0000 100 1 1 0 -"));
        TouchControls rebuilt = (TouchControls) TouchPlayTest.field(a, "controls");
        // Switching the scheme replaces the TouchControls view; the old one leaves edit mode, and
        // the new one enters it only after the next looper idle.
        assertTrue(rebuilt != tc && !tc.isEditing());
        ShadowLooper.idleMainLooper();
        assertTrue(rebuilt.isEditing());
    }

    private String layout() throws Exception {
        return new String(TouchControls.layoutFile(app, 1, false).readFully());
    }

    @Test public void aSlowDragWithSnapMovesByTheFingersTravel() throws Exception {
        TouchControls tc = editor();
        float x = 0.92f * tc.getWidth(), y = 0.86f * tc.getHeight();   // jump
        long now = SystemClock.uptimeMillis();
        tc.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 30; i++)
            tc.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y - 3 * i, 0));
        tc.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y - 90, 0));
        Object jump = ((List<?>) TouchPlayTest.field(tc, "ctls")).get(3);
        // A tolerance of 8 dp; at density 1 this allows 8 px either side of y minus 90.
        float snap = 8 * tc.getResources().getDisplayMetrics().density;
        // The stored y is a fraction of the view height, so it is scaled back to pixels for the
        // comparison.
        assertEquals(y - 90, (float) TouchPlayTest.field(jump, "y") * tc.getHeight(), snap);
    }

    @Test public void editorSavesCancelsAndResets() throws Exception {
        TouchControls tc = editor();
        tap(tc, 0.88f, 0.62f);                 // fire
        assertEquals(UiEnglish.tr("ОГОНЬ"), UiEnglish.tr(tc.selectedInfo()));
        // "+" grows the selected control by 0.1, from 1.0 to 1.1, as the saved fire line shows.
        click(tc, "+");
        tap(tc, 0.92f, 0.86f);                 // jump
        click(tc, "СКРЫТЬ");
        // Undo takes back the hide, so the saved jump line keeps 0 in its seventh field.
        click(tc, "↶");
        click(tc, "ГОТОВО");
        assertFalse(tc.isEditing());
        String saved = layout();
        assertTrue(saved, saved.contains("fire 0.8800 0.6200 1.1000 100 1 0 0 -"));
        assertTrue(saved, saved.contains("jump 0.9200 0.8600 1.0000 100 1 0 0 -"));
        // A new preview of the scheme draws the saved size.
        TouchControls preview = new TouchControls(app, 1, 1, 1, false, 1, true);
        List<?> ctls = (List<?>) TouchPlayTest.field(preview, "ctls");
        assertEquals(1.1f, (float) TouchPlayTest.field(ctls.get(1), "size"), 0.001f);

        tc = editor();
        tap(tc, 0.88f, 0.62f);
        click(tc, "+");
        // Cancelling drops the unsaved "+" and leaves the file exactly as it was saved.
        click(tc, "ОТМЕНА");
        assertEquals(saved, layout());

        tc = editor();
        // Reset followed by done writes fire back at size 1.0.
        click(tc, "СБРОС");
        click(tc, "ГОТОВО");
        assertTrue(layout().contains("fire 0.8800 0.6200 1.0000 100 1 0 0 -"));
    }
}
