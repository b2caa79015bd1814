/*
 * Stores aim-related control options in the shared "fc3_controls" preferences and builds a
 * scrollable dialog for editing them. The static readers return the stored ints and booleans,
 * falling back to defaults when a key is absent; sensitivity and strength are stored as whole
 * percents and divided by 100 on read. The dialog fills each widget from those same keys. A single
 * saveAll runnable then writes every key together when a checkbox or radio changes, when a slider
 * is released, or when the done button is pressed, and afterwards runs the optional refresh
 * callback.
 */
package org.fc3.engine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Settings sheet for gyro aim, look-by-swipe on the fire/aim buttons
 * and aim assist.
 *
 * <p>All state lives in SharedPreferences; the static accessors read the
 * current values.</p>
 */
final class AimSettings {

    /**
     * Text colour for checkboxes and radio buttons; ACCENT tints their check marks.
     */
    private static final int TEXT   = 0xFFE8E4D8;
    private static final int ACCENT = 0xFFE0B030;

    /* ───────── shared pref-slot readers ───────── */

    static SharedPreferences prefs(Context c) {
        // ControlsActivity opens the same file name, so values written here are the ones it reads;
        // MODE_MULTI_PROCESS asks Android to reload the file when it changes across processes.
        return c.getSharedPreferences("fc3_controls", Context.MODE_MULTI_PROCESS);
    }

    /**
     * Defaults apply until a key is first saved: gyro only while aiming, gyro off, no vertical
     * inversion, no assist, fire-button look on and aim-button look off.
     */
    static int      gyroMode(SharedPreferences p)      { return p.getInt("gyro_mode", GYRO_AIM); }
    static boolean  gyroOn(SharedPreferences p)         { return p.getBoolean("gyro_on", false); }
    static boolean  gyroInvertY(SharedPreferences p)    { return p.getBoolean("gyro_inv_y", false); }
    static boolean  assistOn(SharedPreferences p)       { return p.getBoolean("assist_on", false); }
    static boolean  fireLook(SharedPreferences p)       { return p.getBoolean("fire_look", true); }
    static boolean  aimLook(SharedPreferences p)        { return p.getBoolean("aim_look", false); }

    /** 0.10..3.00x gyro sensitivity */
    static float gyroSens(SharedPreferences p) {
        // Stored as a whole percent, so 150 reads back as 1.5; the dialog slider only writes
        // values from 10 to 300.
        return p.getInt("gyro_sens", 100) / 100f;
    }

    /** 0.10..1.00 assist strength */
    static float assistStrength(SharedPreferences p) {
        // Same percent scheme: the default 60 reads as 0.6, and the slider writes values from 10
        // to 100.
        return p.getInt("assist_str", 60) / 100f;
    }

    /** Gyro off. */
    static final int GYRO_OFF = 0;
    /** Gyro only rotates the camera while aiming. */
    static final int GYRO_AIM = 1;
    /** Gyro rotates the camera at all times. */
    static final int GYRO_ALWAYS = 2;

    /* ───────── dialog ───────── */

    /**
     * Shows the settings dialog.  The optional {@code tileRefresh} runnable
     * is called after every save.
     */
    static AlertDialog show(Context ctx, Runnable tileRefresh) {
        SharedPreferences p = prefs(ctx);

        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels for the side padding; the top gets half of that and the bottom
        // none.
        int pad = Math.round(16 * ctx.getResources().getDisplayMetrics().density);
        body.setPadding(pad, pad / 2, pad, 0);

        /* ── button look-toggles (camera vs attack/action) ── */
        CheckBox cbFireLook = check(ctx,
                "Кнопка «ОГОНЬ» поворачивает камеру, если вести по ней пальцем",
                fireLook(p));
        body.addView(cbFireLook);
        CheckBox cbAimLook = check(ctx,
                "Кнопка «ПРИЦЕЛ» поворачивает камеру, если вести по ней пальцем "
                + "(вместо выглядывания и приближения)", aimLook(p));
        body.addView(cbAimLook);

        /* ── gyro aim ── */
        CheckBox cbGyro = check(ctx,
                "Гироскоп: камера поворачивается вместе с телефоном", gyroOn(p));
        body.addView(cbGyro);

        // Only the aiming-only and always choices are offered, and on/off is kept in the separate
        // gyro_on flag, so the dialog never writes GYRO_OFF as a mode.
        RadioGroup pick = new RadioGroup(ctx);
        pick.setOrientation(RadioGroup.HORIZONTAL);
        // Radio ids are the mode values. The initial check and saveAll both treat GYRO_ALWAYS as
        // always.
        RadioButton rAim = radio(ctx, "только в прицеле", GYRO_AIM);
        RadioButton rAlways = radio(ctx, "всегда", GYRO_ALWAYS);
        pick.addView(rAim);
        pick.addView(rAlways);
        // Any mode other than GYRO_ALWAYS (GYRO_OFF included) selects aiming-only.
        pick.check(gyroMode(p) == GYRO_ALWAYS ? GYRO_ALWAYS : GYRO_AIM);
        body.addView(pick);

        TextView lbl1 = label(ctx, "");
        // Slider min 10 pairs with the +10 in saveAll: a stored 150 puts progress at 140, which
        // saves back as 150. The lambda only relabels while dragging; saving waits for the finger
        // to lift.
        SeekBar sGyro = slider(ctx, 10, 300, p.getInt("gyro_sens", 100),
                v -> lbl1.setText("Чувствительность гироскопа: " + v + "%"));
        // slider() sets progress before it attaches its listener, so the label callback does not
        // fire for the initial value and the text is filled here from the stored number.
        lbl1.setText("Чувствительность гироскопа: " + p.getInt("gyro_sens", 100) + "%");
        body.addView(lbl1);
        body.addView(sGyro);

        CheckBox cbGyroInv = check(ctx,
                "Инвертировать по вертикали", gyroInvertY(p));
        body.addView(cbGyroInv);

        /* ── aim assist ── */
        CheckBox cbAssist = check(ctx,
                "Помощь в наведении: прицел притормаживает на враге и помогает "
                + "вести его, при входе в прицел мягко доводится, пули чуть "
                + "доворачивают в тело — управление всегда у вас", assistOn(p));
        body.addView(cbAssist);

        TextView lbl2 = label(ctx, "");
        // Same offset pairing as the gyro slider: the default 60 becomes progress 50.
        SeekBar sAssist = slider(ctx, 10, 100, p.getInt("assist_str", 60),
                v -> lbl2.setText("Сила помощи: " + v + "%"));
        lbl2.setText("Сила помощи: " + p.getInt("assist_str", 60) + "%");
        body.addView(lbl2);
        body.addView(sAssist);

        TextView lbl3 = label(ctx,
                "В игре их можно быстро включать и выключать кнопками "
                + "«ГИРО» и «ПОМОЩЬ» (добавьте в раскладке, «Кнопки…»).");
        body.addView(lbl3);

        /* ── save-all (called on toggle / button action) ── */
        Runnable saveAll = () -> {
            // Every key is rewritten from the widgets on each call, so one changed control
            // re-saves all the others too; commit writes synchronously, before the refresh
            // callback runs.
            p.edit()
                .putBoolean("gyro_on", cbGyro.isChecked())
                .putInt("gyro_mode", pick.getCheckedRadioButtonId() == GYRO_ALWAYS ? GYRO_ALWAYS : GYRO_AIM)
                .putInt("gyro_sens", sGyro.getProgress() + 10)
                .putBoolean("gyro_inv_y", cbGyroInv.isChecked())
                .putBoolean("assist_on", cbAssist.isChecked())
                .putBoolean("fire_look", cbFireLook.isChecked())
                .putBoolean("aim_look", cbAimLook.isChecked())
                .putInt("assist_str", sAssist.getProgress() + 10)
                .commit();
            if (tileRefresh != null) tileRefresh.run();
        };
        // Listeners are attached after the initial values are set, so building
        // the dialog doesn't trigger a save.
        cbGyro.setOnCheckedChangeListener((b, on) -> saveAll.run());
        cbFireLook.setOnCheckedChangeListener((b, on) -> saveAll.run());
        cbAimLook.setOnCheckedChangeListener((b, on) -> saveAll.run());
        pick.setOnCheckedChangeListener((g, id) -> saveAll.run());
        cbGyroInv.setOnCheckedChangeListener((b, on) -> saveAll.run());
        cbAssist.setOnCheckedChangeListener((b, on) -> saveAll.run());
        // Progress changes are ignored here because the label lambda handles them; a save happens
        // once per drag, on release.
        SeekBar.OnSeekBarChangeListener onSeek = new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int pg, boolean u) {}
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) { saveAll.run(); }
        };
        // A SeekBar holds one change listener, and slider() already uses it for the label, so the
        // save listener is kept in the tag and called from that listener's onStopTrackingTouch.
        sGyro.setTag(onSeek);
        sAssist.setTag(onSeek);

        ScrollView scroll = new ScrollView(ctx);
        scroll.addView(body);
        // The done button saves once more, and the dialog then dismisses itself; returning the
        // dialog lets the caller dismiss it too.
        return new AlertDialog.Builder(ctx,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Гироскоп и помощь в наведении")
                .setView(scroll)
                .setPositiveButton("Готово", (d, w) -> saveAll.run())
                .show();
    }

    /* ───────── widget factories ───────── */

    private static CheckBox check(Context ctx, String text, boolean checked) {
        // The checked state is set here, before show() attaches listeners, so it triggers no save.
        CheckBox cb = new CheckBox(ctx);
        cb.setText(text);
        cb.setTextColor(TEXT);
        cb.setButtonTintList(ColorStateList.valueOf(ACCENT));
        cb.setChecked(checked);
        return cb;
    }

    private static RadioButton radio(Context ctx, String text, int id) {
        RadioButton b = new RadioButton(ctx);
        // The view id doubles as the gyro mode value, which is what getCheckedRadioButtonId
        // returns in saveAll.
        b.setId(id);
        b.setText(text);
        b.setTextColor(TEXT);
        b.setButtonTintList(ColorStateList.valueOf(ACCENT));
        return b;
    }

    private static TextView label(Context ctx, String text) {
        TextView l = new TextView(ctx);
        l.setText(text);
        // Muted label colour, with 8 dp top padding to separate the label from the control above.
        l.setTextColor(0xFF9A9684);
        l.setPadding(0, Math.round(8 * ctx.getResources().getDisplayMetrics().density), 0, 0);
        return l;
    }

    /**
     * Receives the slider's real value, which is progress plus min.
     */
    private interface IntCb { void on(int v); }

    /** Slider over min..max; a listener stored as the bar's tag gets onStopTrackingTouch. */
    private static SeekBar slider(Context ctx, int min, int max, int value, IntCb cb) {
        SeekBar s = new SeekBar(ctx);
        // SeekBar progress starts at 0, so the range is shifted: for 10..300 the bar runs from 0
        // to 290.
        s.setMax(max - min);
        // Out-of-range stored values are clamped, e.g. a stored 5 with min 10 gives progress 0,
        // and 400 with max 300 gives 290.
        s.setProgress(Math.max(0, Math.min(max - min, value - min)));
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Reports pg + min for drags and for any later setProgress call.
            public void onProgressChanged(SeekBar sb, int pg, boolean fromUser) { cb.on(pg + min); }
            public void onStartTrackingTouch(SeekBar sb) {}
            public void onStopTrackingTouch(SeekBar sb) {
                // Passes the release on to whatever listener the caller stored in the tag; with no
                // such tag, a release does nothing more.
                Object o = sb.getTag();
                if (o instanceof SeekBar.OnSeekBarChangeListener)
                    ((SeekBar.OnSeekBarChangeListener) o).onStopTrackingTouch(sb);
            }
        });
        return s;
    }
}
