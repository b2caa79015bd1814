/*
 * Builds and runs the floating toolbar used while the touch-control layout is being edited. The
 * constructor lays out a horizontally scrolling row of chips, each of which forwards a tap to the
 * shared TouchControls controller, plus a hint line pinned to the bottom. The update() method
 * reads the controller's selection state back into the chips' text, enabled state and visibility,
 * and the hint wording. The dock's own position, whether dragged by touch or parked at the top or
 * bottom edge, is kept here and never passed to the controller.
 */
package org.fc3.engine;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The dock shown during touch-control layout editing: one tight row of small
 * labels and hairline separators on a dark soft-corner panel, plus a hint line
 * at the bottom. The dock can be dragged by its grip or parked at the bottom.
 *
 * <p>Owns everything of the dock — its views and the hint — and mutates
 * selection state only through explicit {@link TouchControls} commands.
 */
final class ControlsEditBar extends FrameLayout {

    // Edit-dock palette: one accent, dim ink.
    private static final int ACCENT = 0xFFF39A3C;
    private static final int TEXT = 0xFFECE7DA;
    private static final int DIM = 0xFFA9A391;
    private static final int PANEL = 0xF20E0E0C;
    private static final int INK = 0xFF15130B;

    private final TouchControls tc;
    private final LinearLayout panel;
    private HorizontalScrollView scroll;
    private final TextView hint;
    private final TextView size, opacity, label, copy, hide, wheel, undo;
    private TextView snapChip;
    private TextView place;
    private final View sizeMinus, sizePlus;

    /**
     * Top margin worked out once in the constructor and kept so that toggleBarPlace can restore it
     * when the dock returns to the top.
     */
    private int topMargin;
    private boolean bottomPlaced;
    /**
     * Offset between the finger's raw screen position and the dock's translation at touch-down, so
     * a drag moves the dock by the finger's travel instead of jumping it under the finger.
     */
    private float grabX, grabY;

    ControlsEditBar(Context ctx, TouchControls tc) {
        super(ctx);
        this.tc = tc;

        panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setPadding(dp(6), dp(5), dp(6), dp(5));
        GradientDrawable pbg = new GradientDrawable();
        pbg.setCornerRadius(dp(12));
        pbg.setColor(PANEL);
        pbg.setStroke(dp(1), 0x33ECE7DA);
        panel.setBackground(pbg);
        panel.setElevation(dp(8));
        // The bar is placeable: a grip drags the whole dock anywhere on screen.
        View.OnTouchListener dragBar = (v, ev) -> {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops the HorizontalScrollView ancestor from intercepting the gesture as a
                    // horizontal scroll, so the whole move reaches this listener.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    grabX = ev.getRawX() - scroll.getTranslationX();
                    grabY = ev.getRawY() - scroll.getTranslationY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    scroll.setTranslationX(ev.getRawX() - grabX);
                    scroll.setTranslationY(ev.getRawY() - grabY);
                    break;
            }
            // Consuming every event, ACTION_DOWN included, is what makes the later ACTION_MOVE
            // events arrive here.
            return true;
        };
        panel.setOnTouchListener(dragBar);
        TextView grip = chip("✥", false);
        grip.setTextSize(16);
        grip.setTextColor(DIM);
        grip.setOnTouchListener(dragBar);
        panel.addView(grip);
        TextView add = chip("＋ КНОПКИ", false);
        add.setTextColor(ACCENT);
        add.setOnClickListener(v -> tc.chooseButtons());
        panel.addView(add);
        panel.addView(divider());

        sizeMinus = square("−");
        // The shrink and grow factors are reciprocals, since 1.1 × (1 / 1.1) = 1, so one minus tap
        // followed by one plus tap passes inverse factors to the controller.
        sizeMinus.setOnClickListener(v -> tc.resizeSelected(1f / 1.1f));
        panel.addView(sizeMinus);
        size = new TextView(ctx);
        size.setTypeface(Typeface.MONOSPACE);
        size.setTextSize(13);
        size.setTextColor(ACCENT);
        size.setGravity(Gravity.CENTER);
        panel.addView(size, new LinearLayout.LayoutParams(dp(46), dp(36)));
        sizePlus = square("+");
        sizePlus.setOnClickListener(v -> tc.resizeSelected(1.1f));
        panel.addView(sizePlus);
        panel.addView(divider());

        opacity = chip("◐ 100%", false);
        opacity.setTypeface(Typeface.MONOSPACE);
        opacity.setOnClickListener(v -> tc.cycleSelectedOpacity());
        panel.addView(opacity);
        panel.addView(divider());

        label = chip("ПОДПИСЬ", false);
        label.setOnClickListener(v -> tc.toggleSelectedLabel());
        panel.addView(label);
        copy = chip("КОПИЯ", false);
        copy.setOnClickListener(v -> tc.copySelected());
        panel.addView(copy);
        hide = chip("СКРЫТЬ", false);
        hide.setOnClickListener(v -> tc.hideSelected());
        panel.addView(hide);
        wheel = chip("ЧТО ВНУТРИ", false);
        wheel.setOnClickListener(v -> tc.chooseSelectedContents());
        panel.addView(wheel);
        panel.addView(divider());
        snapChip = chip("ПРИЛИПАНИЕ", false);
        snapChip.setOnClickListener(v -> {
            // update() runs straight away so the snap chip's check mark and the hint's extra snap
            // clause show the new state.
            tc.toggleSnap();
            update();
        });
        panel.addView(snapChip);
        place = chip("ПАНЕЛЬ ▼", false);
        place.setOnClickListener(v -> toggleBarPlace());
        panel.addView(place);
        panel.addView(divider());

        undo = chip("↶", false);
        undo.setTextSize(17);
        undo.setOnClickListener(v -> tc.undoEdit());
        panel.addView(undo);
        TextView reset = chip("СБРОС", false);
        reset.setTextColor(DIM);
        reset.setOnClickListener(v -> tc.resetLayout());
        panel.addView(reset);
        // The settings chip is added only if the controller allows it when the dock is built, and
        // this is not checked again afterwards.
        if (tc.canOpenPanel()) {
            TextView settings = chip("НАСТРОЙКИ", false);
            settings.setOnClickListener(v -> tc.openPanel());
            panel.addView(settings);
        }
        TextView cancel = chip("ОТМЕНА", false);
        cancel.setTextColor(DIM);
        cancel.setOnClickListener(v -> tc.endEdit(false));
        panel.addView(cancel);
        TextView done = chip("ГОТОВО", true);
        done.setOnClickListener(v -> tc.endEdit(true));
        panel.addView(done);

        // One row that scrolls horizontally; the whole dock can be parked at the bottom.
        scroll = new HorizontalScrollView(ctx);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        scroll.setPadding(dp(10), dp(10), dp(10), dp(14));
        scroll.addView(panel);
        LayoutParams ps = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Puts the dock 17% of the display height below the top, for example 340 px on a screen
        // 2000 px tall.
        topMargin = Math.round(getResources().getDisplayMetrics().heightPixels * 0.17f);
        ps.topMargin = topMargin;
        addView(scroll, ps);

        hint = new TextView(ctx);
        hint.setTypeface(Typeface.MONOSPACE);
        hint.setTextSize(10.5f);
        hint.setLetterSpacing(0.08f);
        hint.setTextColor(0xFFC9C2AE);
        hint.setPadding(dp(14), dp(8), dp(14), dp(8));
        GradientDrawable hbg = new GradientDrawable();
        hbg.setCornerRadius(dp(8));
        hbg.setColor(0xD20E0E0C);
        hbg.setStroke(dp(1), 0x24ECE7DA);
        hint.setBackground(hbg);
        LayoutParams hp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        hp.bottomMargin = dp(10);
        addView(hint, hp);

        // Must come last, because update() writes to every chip field and to hint.
        update();
    }

    /**
     * Primary chips get the accent fill with dark text and 14dp side padding, while the rest have
     * a transparent fill, light text and 8dp padding. All chips share a fixed 36dp height and 2dp
     * side margins, which keeps the row tight.
     */
    private TextView chip(String text, boolean primary) {
        TextView t = new TextView(getContext());
        t.setText(text);
        t.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        t.setTextSize(12);
        t.setLetterSpacing(0.06f);
        t.setTextColor(primary ? INK : TEXT);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        t.setPadding(dp(primary ? 14 : 8), 0, dp(primary ? 14 : 8), 0);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(6));
        bg.setColor(primary ? ACCENT : 0);
        t.setBackground(bg);
        t.setClickable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36));
        lp.setMargins(dp(2), 0, dp(2), 0);
        t.setLayoutParams(lp);
        return t;
    }

    private View divider() {
        View v = new View(getContext());
        v.setBackgroundColor(0x29ECE7DA);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(1), dp(24));
        lp.setMargins(dp(3), 0, dp(3), 0);
        v.setLayoutParams(lp);
        return v;
    }

    /**
     * Rounds the density-scaled value to whole pixels, so at density 2.75 a value of 6dp gives
     * 16.5, which rounds to 17 px.
     */
    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                v, getResources().getDisplayMetrics()));
    }

    /**
     * Disabled controls stay in the row and keep their space but are dimmed to 38% alpha, so the
     * layout does not shift as the selection changes.
     */
    private static void enable(View v, boolean on) {
        v.setEnabled(on);
        v.setAlpha(on ? 1f : 0.38f);
    }

    /**
     * Replaces the chip's fill with an outline only, and its wrap-content layout with a fixed 36dp
     * square. The small bottom padding lifts the glyph slightly off centre.
     */
    private TextView square(String text) {
        TextView t = chip(text, false);
        t.setTextSize(19);
        t.setPadding(0, 0, 0, dp(2));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(6));
        bg.setStroke(dp(1), 0x38ECE7DA);
        t.setBackground(bg);
        t.setLayoutParams(new LinearLayout.LayoutParams(dp(36), dp(36)));
        return t;
    }

    /**
     * Switches the scroll container between top and bottom gravity. At the bottom it sits 44dp
     * above the edge, clear of the hint with its own 10dp margin. At the top it goes back to the
     * stored topMargin.
     */
    private void toggleBarPlace() {
        bottomPlaced = !bottomPlaced;
        LayoutParams ps = (LayoutParams) scroll.getLayoutParams();
        ps.gravity = (bottomPlaced ? Gravity.BOTTOM : Gravity.TOP) | Gravity.CENTER_HORIZONTAL;
        ps.topMargin = bottomPlaced ? 0 : topMargin;
        ps.bottomMargin = bottomPlaced ? dp(44) : 0;
        // Parking resets any drag offset — the dock snaps to its chosen edge
        scroll.setTranslationX(0);
        scroll.setTranslationY(0);
        scroll.setLayoutParams(ps);
        place.setText(bottomPlaced ? "ПАНЕЛЬ ▲" : "ПАНЕЛЬ ▼");
    }

    /** Sync the dock to the controller's current selection. */
    void update() {
        // A non-null selectedInfo() is the only test for whether anything is selected, and it
        // governs the size readout, both size buttons and which hint text appears.
        boolean sel = tc.selectedInfo() != null;
        size.setText(sel ? tc.selectedSizePct() + "%" : "—");
        enable(sizeMinus, sel);
        enable(sizePlus, sel);
        // Opacity and label are disabled for selections that can't be tuned.
        boolean applies = tc.canTuneSelected();
        opacity.setText("◐ " + (applies ? tc.selectedOpacity() + "%" : "—"));
        enable(opacity, applies);
        label.setText(tc.selectedLabel() ? "ПОДПИСЬ ✓" : "ПОДПИСЬ");
        enable(label, applies);
        enable(copy, tc.canCopySelected());
        // A copy is deleted; anything else is only hidden.
        hide.setText(tc.selectedIsCopy() ? "УДАЛИТЬ" : "СКРЫТЬ");
        enable(hide, tc.canHideSelected());
        // The contents chip is removed from the layout with GONE instead of being dimmed, so the
        // row shrinks when the selection has no contents.
        wheel.setVisibility(tc.selectedHasContents() ? View.VISIBLE : View.GONE);
        enable(undo, tc.canUndo());
        snapChip.setText(tc.snapEnabled() ? "ПРИЛИПАНИЕ ✓" : "ПРИЛИПАНИЕ");
        // The hint has three forms: a prompt to select when nothing is selected, and otherwise the
        // drag and resize instructions, with an extra snapping clause only while snap is on.
        hint.setText(sel
                ? "ТАЩИТЕ · ДВА ПАЛЬЦА — РАЗМЕР" + (tc.snapEnabled() ? " · ПРИЛИПАЕТ К КРАЯМ И СОСЕДЯМ" : "")
                : "КОСНИТЕСЬ КНОПКИ ИЛИ ДЖОЙСТИКА, ЧТОБЫ ВЫБРАТЬ · СТРОКУ ДВИГАЙТЕ ЗА ✥ ИЛИ ПЕРЕНЕСИТЕ ВНИЗ");
    }
}
