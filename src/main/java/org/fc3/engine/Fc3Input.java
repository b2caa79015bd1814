/*
 * Turns Android key, mouse, stick and look input into calls to a native engine library. Continuous
 * inputs update static fields, and send then pushes the whole combined state through fc3State.
 * One-shot actions go straight to fc3Press, fc3Command or fc3Look. Every native call is skipped
 * unless live is true and ready has loaded the library, and native errors are swallowed, so input
 * arriving before the engine is up is dropped, not queued. All state is static and shared by every
 * caller.
 */
package org.fc3.engine;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Ввод в движок игры через JNI (библиотека fc3engine).
 */
final class Fc3Input {
    private Fc3Input() {}

    /**
     * These are bit positions, not masks: held stores each one as 1 << n, so C_FIRE is mask 2 and
     * C_DETONATE is mask 2048.
     */
    static final int C_FIRE = 1, C_AIM = 2, C_JUMP = 3, C_CROUCH = 4, C_RELOAD = 5,
        C_SWITCH = 6, C_GRENADE = 7, C_ACTION = 8, C_PAUSE = 9, C_CAMERA = 10,
        C_DETONATE = 11;

    /**
     * Gates every native call; while it is false, fields still change but nothing reaches the
     * engine.
     */
    static boolean live;

    /** Аналоговый стик: вектор длиной не больше 1. */
    static void analog(boolean on, float x, float y) {
        analog = on;
        float len = (float) Math.hypot(x, y);
        // Example: (3, 4) has length 5 and becomes (0.6, 0.8); shorter vectors pass unchanged.
        if (len > 1f) { x /= len; y /= len; } // длину больше 1 нормируем
        // Turning analog off zeroes the stick, so send falls back to dx and dy.
        ax = on ? x : 0f;
        ay = on ? y : 0f;
        send();
    }

    /** Команда в консоль ядра. */
    static void command(String s) {
        if (!live || !ready()) return;
        try { fc3Command(s); } catch (Throwable ignored) {}
    }

    /** Движение (WASD-тип). */
    static void digital(boolean fwd, boolean left, boolean back, boolean right) {
        // Opposite keys cancel: left and right held together give 0.
        dx = (right ? 1 : 0) - (left ? 1 : 0);
        dy = (fwd ? 1 : 0) - (back ? 1 : 0);
        send();
    }

    /**
     * Клавиша → команда ядра (на нажатие), бит состояния, педаль или присед.
     */
    static void key(int kc, boolean down) {
        switch (kc) {
            case KeyEvent.KEYCODE_CTRL_LEFT:  crouch = down; send(); return;
            // A release clears the pedal only if it still points this way, so releasing PAGE_UP
            // while PAGE_DOWN holds -1 keeps -1.
            case KeyEvent.KEYCODE_PAGE_UP:    pedal = down ? 1 : (pedal == 1 ? 0 : pedal); send(); return;
            case KeyEvent.KEYCODE_PAGE_DOWN:  pedal = down ? -1 : (pedal == -1 ? 0 : pedal); send(); return;
            // Console commands fire only on key down; releasing these keys does nothing.
            case KeyEvent.KEYCODE_1:          if (down) command("melee"); return;
            case KeyEvent.KEYCODE_L:          if (down) command("craft"); return;
            case KeyEvent.KEYCODE_6:          if (down) command("throwable"); return;
            case KeyEvent.KEYCODE_N:          if (down) command("heal"); return;
            case KeyEvent.KEYCODE_9:          if (down) command("rock"); return;
            case KeyEvent.KEYCODE_M:          if (down) command("map"); return;
            case KeyEvent.KEYCODE_2:          if (down) command("slot 1"); return;
            case KeyEvent.KEYCODE_P:          if (down) command("journal"); return;
            case KeyEvent.KEYCODE_3:          if (down) command("slot 0"); return;
            case KeyEvent.KEYCODE_I:          if (down) command("skills"); return;
            case KeyEvent.KEYCODE_F6:         if (down) command("qsave"); return;
        }
        int bit;
        switch (kc) {
            case KeyEvent.KEYCODE_F:        bit = C_ACTION; break;
            case KeyEvent.KEYCODE_SPACE:    bit = C_JUMP; break;
            case KeyEvent.KEYCODE_V:        bit = C_DETONATE; break;
            case KeyEvent.KEYCODE_ESCAPE:   bit = C_PAUSE; break;
            case KeyEvent.KEYCODE_5:        bit = C_CAMERA; break;
            case KeyEvent.KEYCODE_Y:        bit = C_SWITCH; break;
            case KeyEvent.KEYCODE_R:        bit = C_RELOAD; break;
            case KeyEvent.KEYCODE_4:        bit = C_GRENADE; break;
            // Keys in neither switch return without sending anything.
            default: return;
        }
        setHeld(bit, down);
        send();
    }

    /** Мышь: ЛКМ — огонь, ПКМ — прицел. */
    static void mouse(int buttons) {
        // Both bits come from the current button mask, so a released button shows up as a cleared
        // bit.
        setHeld(C_FIRE, (buttons & MotionEvent.BUTTON_PRIMARY) != 0);
        setHeld(C_AIM, (buttons & MotionEvent.BUTTON_SECONDARY) != 0);
        send();
    }

    /**
     * Sends a single impulse without setting a bit in held.
     */
    static void qteTap() { press(C_ACTION); }

    /** Меняет бит состояния; на нажатие ещё и импульс fc3Press. */
    private static void setHeld(int bit, boolean on) {
        // Only a change counts: the press impulse fires once on the rising edge, and key repeat
        // while held sends nothing extra.
        if (on == ((held & (1 << bit)) != 0)) return;
        if (on) { held |= 1 << bit; press(bit); } else held &= ~(1 << bit);
    }

    /** Разовое нажатие в движок. */
    private static void press(int bit) {
        if (!live || !ready()) return;
        try { fc3Press(bit); } catch (Throwable ignored) {}
    }

    /** Камера: дельты поворота. */
    static void look(float dx, float dy) {
        if (!live || !ready()) return;
        // Look deltas bypass the combined state and go straight to the engine.
        try { fc3Look(dx, dy); } catch (Throwable ignored) {}
    }

    /** Отпустить всё. */
    static void releaseAll() {
        held = 0;
        pedal = 0;
        dx = dy = ax = ay = 0f;
        sprint = walk = crouch = analog = false;
        // Sends an all-zero state; clearing bits this way fires no press impulses.
        send();
    }

    static void sprint(boolean on) {
        sprint = on;
        send();
    }

    static void walk(boolean on) {
        walk = on;
        send();
    }

    private static void send() {
        if (!live || !ready()) return;
        float x = analog ? ax : dx;
        float y = analog ? ay : dy;
        // Педаль подменяет ось вперёд/назад.
        if (pedal != 0) y = pedal;
        // Спринт без аналога тянет вперёд.
        if (!analog && sprint && y <= 0f) y = 1f;
        try { fc3State(held, x, y, sprint, walk, crouch); } catch (Throwable ignored) {}
    }

    private static int held;
    private static boolean loaded;
    private static float dx, dy, ax, ay;
    private static boolean sprint, walk, crouch;
    private static boolean analog;
    private static int pedal; // -1/0/+1

    /** Загружает libfc3engine; false — библиотека недоступна. */
    static boolean ready() {
        synchronized (Fc3Input.class) {
            if (loaded) return true;
            // A failed load leaves loaded false, so the next call tries again.
            try { System.loadLibrary("fc3engine"); loaded = true; return true; }
            catch (Throwable t) { return false; }
        }
    }

    static native void fc3State(int held, float dx, float dy,
                                boolean sprint, boolean walk, boolean crouch);
    static native void fc3Press(int cmd);
    static native void fc3Look(float dx, float dy);
    static native void fc3Overlay(boolean menu);
    static native void fc3Command(String cmd);
    static native String fc3Hud();
}
