/*
 * Holds static overlay and talking state, and ptt ignores its arguments.
 */
package org.fc3.engine;

import android.content.Context;

final class VoiceChat {
    static Object overlay;
    static boolean pressed;
    static String talking;
    static long talkingAt;

    static void ptt(Context c, boolean down) {}
}
