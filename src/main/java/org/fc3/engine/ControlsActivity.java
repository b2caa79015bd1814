/*
 * Shows the control settings full screen, switching one root frame between a settings panel and an
 * on-screen button layout editor. Intent extras decide how it starts: EXTRA_SHEET or EXTRA_EDIT
 * opens the editor directly, and the activity then finishes when editing ends; otherwise the panel
 * opens on the tab given by EXTRA_TAB. The panel and the editor replace each other by removing one
 * view before adding the other. Both read the shared "fc3_controls" preferences.
 */
package org.fc3.engine;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;

public class ControlsActivity extends Activity {
    /**
     * Intent extra keys: a tab index for the panel, plus two booleans that open the editor, of
     * which the sheet one also opens its sheet.
     */
    static final String EXTRA_TAB = "tab", EXTRA_SHEET = "sheet", EXTRA_EDIT = "edit";
    /** Title handed to the controls panel. */
    private static final String GAME_TITLE = "FAR CRY 3";
    private FrameLayout root;
    private ControlsPanel panel;
    private TouchControls controls;
    private boolean directEdit;    // started straight in the editor → finish on exit, no panel

    private void hideBars() {
        // Below Android R nothing happens here; the FULLSCREEN flag set in onCreate hides the
        // status bar on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            final WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                // A swipe shows the bars only briefly, and onWindowFocusChanged hides them again
                // when focus returns.
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    private void showPanel(final int tab) {
        if (controls != null) { root.removeView(controls); controls = null; }
        // A tab of -1 leaves the stored tab unchanged, which is how the editor returns to the
        // panel on its last tab.
        if (tab >= 0) getSharedPreferences("fc3_controls", MODE_MULTI_PROCESS)
                .edit().putInt("ctrl_panel_tab", tab).apply();
        panel = new ControlsPanel(this, new ControlsPanel.Host() {
            // Finishes whether or not play was requested; the gamepad, settings and scheme
            // callbacks do nothing in this activity.
            public void close(boolean play) { finish(); }
            public void gamepad() {}
            public void settingsChanged() {}
            public void schemeChanged() {}
            public void editLayout(final boolean openSheet) { startEditor(openSheet); }
        }, null, GAME_TITLE, false);
        root.addView(panel, new ViewGroup.LayoutParams(-1, -1));
    }

    private void startEditor(final boolean openSheet) {
        if (panel != null) { root.removeView(panel); panel = null; }
        if (controls != null) root.removeView(controls);
        final SharedPreferences sp = getSharedPreferences("fc3_controls", MODE_MULTI_PROCESS);
        // Sensitivity, scale and alpha are stored as percents, so the defaults 100, 100 and 55
        // become 1.0, 1.0 and 0.55.
        controls = new TouchControls(this,
                sp.getInt("look_sens", 100) / 100f,
                sp.getInt("btn_scale", 100) / 100f,
                sp.getInt("btn_alpha", 55) / 100f,
                false);
        controls.setOnEditEnd(new Runnable() { public void run() {
            // When editing ends, a direct start leaves the activity; otherwise the panel comes
            // back on its stored tab.
            if (directEdit) finish(); else showPanel(-1);
        }});
        // Opening the panel from the editor shows this activity's panel
        controls.setOnOpenPanel(new Runnable() { public void run() { showPanel(-1); }});
        // A scheme change rebuilds the editor for the newly active scheme
        controls.setOnSchemeChange(new Runnable() { public void run() { startEditor(false); }});
        // The game image behind the editor
        controls.setEditBackdrop(ControlsPanel.gameFrame(this));
        root.addView(controls, new ViewGroup.LayoutParams(-1, -1));
        // Editing starts on a later message-loop pass, after the view has been added to the root.
        controls.post(new Runnable() { public void run() {
            controls.startEdit();
            if (openSheet) controls.openSheet(true);
        }});
    }

    @Override
    public void onBackPressed() {
        // While the editor is editing, back ends the edit instead of closing the activity.
        if (controls != null && controls.isEditing()) {
            controls.endEdit(true);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode =
                    android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0B0B0A);
        setContentView(root);
        hideBars();
        // EXTRA_SHEET also counts as a direct edit, so either flag skips the panel; only
        // EXTRA_SHEET opens the sheet.
        directEdit = getIntent().getBooleanExtra(EXTRA_SHEET, false)
                || getIntent().getBooleanExtra(EXTRA_EDIT, false);
        if (directEdit) {
            startEditor(getIntent().getBooleanExtra(EXTRA_SHEET, false));
        } else {
            showPanel(getIntent().getIntExtra(EXTRA_TAB, -1));
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the bars again once the window regains focus, for example after a dialog closes or
        // a swipe showed them.
        if (hasFocus) hideBars();
    }
}
