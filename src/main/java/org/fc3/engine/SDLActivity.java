package org.fc3.engine;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Receives native key and mouse callbacks and forwards them to {@link Fc3Input}.
 * The W/A/S/D keys are combined into a single digital movement state.
 */
final class SDLActivity {
    /**
     * Held state of the four movement keys; every change reports all four, so W plus D held gives
     * forward and right together.
     */
    private static boolean forward, back, lstrafe, rstrafe;

    private SDLActivity() {
    }

    private static void key(int keycode, boolean down) {
        switch (keycode) {
            case KeyEvent.KEYCODE_W:
                forward = down;
                Fc3Input.digital(forward, lstrafe, back, rstrafe);
                break;
            case KeyEvent.KEYCODE_S:
                back = down;
                Fc3Input.digital(forward, lstrafe, back, rstrafe);
                break;
            case KeyEvent.KEYCODE_A:
                lstrafe = down;
                Fc3Input.digital(forward, lstrafe, back, rstrafe);
                break;
            case KeyEvent.KEYCODE_D:
                rstrafe = down;
                Fc3Input.digital(forward, lstrafe, back, rstrafe);
                break;
            case KeyEvent.KEYCODE_SHIFT_LEFT: // walk
                Fc3Input.walk(down);
                break;
            // Any other key goes to Fc3Input unchanged.
            default:
                Fc3Input.key(keycode, down);
        }
    }

    static void onNativeKeyDown(int keycode) {
        key(keycode, true);
    }

    static void onNativeKeyUp(int keycode) {
        key(keycode, false);
    }

    static void onNativeMouse(int button, int action, float x, float y, boolean relative) {
        switch (action) {
            // Only a move uses x and y; every other action hands on the button mask after the
            // event, so a release clears its button and only a newly set button fires.
            case MotionEvent.ACTION_MOVE:
                Fc3Input.look(x, y);
                break;
            default:
                Fc3Input.mouse(button);
        }
    }
}
