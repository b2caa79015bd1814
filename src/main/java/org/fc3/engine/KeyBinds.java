package org.fc3.engine;

import android.os.SystemClock;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps the fixed keycodes sent by touch buttons to the keys the user bound for
 * the same actions in the profile file ({@code bind} / {@code bind_sec} lines).
 *
 * <p>{@link #down}/{@link #up} translate the default keycode to whatever key
 * the profile binds instead, per press/release pair, so a rebound button fires
 * the right keycode; a keycode without a known action passes through unchanged.
 * The profile file is re-read only when its modification time changes and at
 * most once every 1.5 seconds, so a press costs a map lookup.
 */
final class KeyBinds {
    // Keycodes sent by touch buttons for actions that have a fallback key.
    static final int KEY_BUY = 141;
    static final int KEY_VOTE = 145;
    static final int KEY_VOTE_YES = 146;
    static final int KEY_VOTE_NO = 147;
    static final int KEY_CHAT = 148;
    static final int KEY_CHAT_TEAM = 149;
    static final int KEY_TEAM = 150;
    static final int KEY_RADIO = 151;

    /** Touch keycode -> action name as written in the profile. */
    private static final Map<Integer, String> ACTION = new HashMap<>();
    /** Key names as written in the profile -> keycode. */
    private static final Map<String, Integer> NAMES = new HashMap<>();

    /**
     * Null until init; refresh() does nothing without a profile file.
     */
    private static File file;
    /**
     * stamp starts at -1 so the first check always reads the file; checked is the uptime in ms of
     * the last check.
     */
    private static long stamp = -1, checked;
    private static final Map<Integer, Integer> FALLBACK = new HashMap<>();
    /**
     * Replaced as a whole by refresh(), never edited in place, so a failed read leaves the last
     * good binds.
     */
    private static Map<String, Integer> bound = new HashMap<>();
    /** physical keycode -> emitted (possibly rebound) keycode, for key-up. */
    private static final Map<Integer, Integer> held = new HashMap<>();

    static {
        ACTION.put(KeyEvent.KEYCODE_W, "forward");
        ACTION.put(KeyEvent.KEYCODE_S, "back");
        ACTION.put(KeyEvent.KEYCODE_A, "lstrafe");
        ACTION.put(KeyEvent.KEYCODE_D, "rstrafe");
        ACTION.put(KeyEvent.KEYCODE_SPACE, "jump");
        ACTION.put(KeyEvent.KEYCODE_CTRL_LEFT, "crouch");
        ACTION.put(KeyEvent.KEYCODE_SHIFT_LEFT, "accel");
        ACTION.put(KeyEvent.KEYCODE_X, "sprint_toggle");
        ACTION.put(KeyEvent.KEYCODE_Q, "llookout");
        ACTION.put(KeyEvent.KEYCODE_E, "rlookout");
        ACTION.put(KeyEvent.KEYCODE_R, "wpn_reload");
        ACTION.put(KeyEvent.KEYCODE_F, "use");
        ACTION.put(KeyEvent.KEYCODE_Y, "wpn_next");
        ACTION.put(KeyEvent.KEYCODE_V, "wpn_func");
        ACTION.put(KeyEvent.KEYCODE_0, "wpn_firemode_next");
        ACTION.put(KeyEvent.KEYCODE_G, "drop");
        ACTION.put(KeyEvent.KEYCODE_I, "inventory");
        ACTION.put(KeyEvent.KEYCODE_P, "active_jobs");
        ACTION.put(KeyEvent.KEYCODE_M, "map");
        ACTION.put(KeyEvent.KEYCODE_L, "torch");
        ACTION.put(KeyEvent.KEYCODE_N, "night_vision");
        ACTION.put(KeyEvent.KEYCODE_O, "show_detector");
        ACTION.put(KeyEvent.KEYCODE_1, "wpn_1");
        ACTION.put(KeyEvent.KEYCODE_2, "wpn_2");
        ACTION.put(KeyEvent.KEYCODE_3, "wpn_3");
        ACTION.put(KeyEvent.KEYCODE_4, "wpn_4");
        ACTION.put(KeyEvent.KEYCODE_5, "wpn_5");
        ACTION.put(KeyEvent.KEYCODE_6, "wpn_6");
        ACTION.put(KeyEvent.KEYCODE_F6, "quick_save");
        ACTION.put(KeyEvent.KEYCODE_F7, "quick_load");
        ACTION.put(KeyEvent.KEYCODE_TAB, "scores");
        // Touch shortcuts whose action may have no bind in the profile: they
        // fall back to a fixed keycode when nothing is bound.
        ACTION.put(KEY_BUY, "buy_menu");
        FALLBACK.put(KEY_BUY, KeyEvent.KEYCODE_B);
        ACTION.put(KEY_VOTE, "vote_begin");
        FALLBACK.put(KEY_VOTE, KeyEvent.KEYCODE_F5);
        ACTION.put(KEY_VOTE_YES, "vote_yes");
        FALLBACK.put(KEY_VOTE_YES, KeyEvent.KEYCODE_F7);
        ACTION.put(KEY_VOTE_NO, "vote_no");
        FALLBACK.put(KEY_VOTE_NO, KeyEvent.KEYCODE_F8);
        ACTION.put(KEY_CHAT, "chat");
        FALLBACK.put(KEY_CHAT, KeyEvent.KEYCODE_COMMA);
        ACTION.put(KEY_CHAT_TEAM, "chat_team");
        FALLBACK.put(KEY_CHAT_TEAM, KeyEvent.KEYCODE_PERIOD);
        ACTION.put(KEY_TEAM, "team_menu");
        FALLBACK.put(KEY_TEAM, KeyEvent.KEYCODE_U);
        ACTION.put(KEY_RADIO, "speech_menu_0");
        FALLBACK.put(KEY_RADIO, KeyEvent.KEYCODE_C);
        for (char c = 'A'; c <= 'Z'; c++) {
            // "kA" maps to 29 and "kC" to 29 + 2 = 31.
            NAMES.put("k" + c, KeyEvent.KEYCODE_A + (c - 'A'));
        }
        for (int d = 0; d <= 9; d++) {
            // "k0" maps to 7 and "k9" to 16; "kNUMPAD0" maps to 144 and "kNUMPAD9" to 153.
            NAMES.put("k" + d, KeyEvent.KEYCODE_0 + d);
            NAMES.put("kNUMPAD" + d, KeyEvent.KEYCODE_NUMPAD_0 + d);
        }
        for (int f = 1; f <= 12; f++) {
            // "kF1" maps to 131 and "kF12" to 142.
            NAMES.put("kF" + f, KeyEvent.KEYCODE_F1 + f - 1);
        }
        NAMES.put("kSPACE", KeyEvent.KEYCODE_SPACE);
        NAMES.put("kRETURN", KeyEvent.KEYCODE_ENTER);
        NAMES.put("kTAB", KeyEvent.KEYCODE_TAB);
        NAMES.put("kBACK", KeyEvent.KEYCODE_DEL);
        NAMES.put("kLCONTROL", KeyEvent.KEYCODE_CTRL_LEFT);
        NAMES.put("kRCONTROL", KeyEvent.KEYCODE_CTRL_RIGHT);
        NAMES.put("kLSHIFT", KeyEvent.KEYCODE_SHIFT_LEFT);
        NAMES.put("kRSHIFT", KeyEvent.KEYCODE_SHIFT_RIGHT);
        NAMES.put("kLMENU", KeyEvent.KEYCODE_ALT_LEFT);
        NAMES.put("kRMENU", KeyEvent.KEYCODE_ALT_RIGHT);
        NAMES.put("kCAPITAL", KeyEvent.KEYCODE_CAPS_LOCK);
        NAMES.put("kMINUS", KeyEvent.KEYCODE_MINUS);
        NAMES.put("kEQUALS", KeyEvent.KEYCODE_EQUALS);
        NAMES.put("kLBRACKET", KeyEvent.KEYCODE_LEFT_BRACKET);
        NAMES.put("kRBRACKET", KeyEvent.KEYCODE_RIGHT_BRACKET);
        NAMES.put("kBACKSLASH", KeyEvent.KEYCODE_BACKSLASH);
        NAMES.put("kSEMICOLON", KeyEvent.KEYCODE_SEMICOLON);
        NAMES.put("kAPOSTROPHE", KeyEvent.KEYCODE_APOSTROPHE);
        NAMES.put("kGRAVE", KeyEvent.KEYCODE_GRAVE);
        NAMES.put("kCOMMA", KeyEvent.KEYCODE_COMMA);
        NAMES.put("kPERIOD", KeyEvent.KEYCODE_PERIOD);
        NAMES.put("kSLASH", KeyEvent.KEYCODE_SLASH);
        NAMES.put("kUP", KeyEvent.KEYCODE_DPAD_UP);
        NAMES.put("kDOWN", KeyEvent.KEYCODE_DPAD_DOWN);
        NAMES.put("kLEFT", KeyEvent.KEYCODE_DPAD_LEFT);
        NAMES.put("kRIGHT", KeyEvent.KEYCODE_DPAD_RIGHT);
        NAMES.put("kINSERT", KeyEvent.KEYCODE_INSERT);
        NAMES.put("kDELETE", KeyEvent.KEYCODE_FORWARD_DEL);
        NAMES.put("kHOME", KeyEvent.KEYCODE_MOVE_HOME);
        NAMES.put("kEND", KeyEvent.KEYCODE_MOVE_END);
        NAMES.put("kPGUP", KeyEvent.KEYCODE_PAGE_UP);
        NAMES.put("kPGDN", KeyEvent.KEYCODE_PAGE_DOWN);
        NAMES.put("kADD", KeyEvent.KEYCODE_NUMPAD_ADD);
        NAMES.put("kSUBTRACT", KeyEvent.KEYCODE_NUMPAD_SUBTRACT);
        NAMES.put("kMULTIPLY", KeyEvent.KEYCODE_NUMPAD_MULTIPLY);
        NAMES.put("kDIVIDE", KeyEvent.KEYCODE_NUMPAD_DIVIDE);
        NAMES.put("kNUMPADENTER", KeyEvent.KEYCODE_NUMPAD_ENTER);
        NAMES.put("kNUMPADPERIOD", KeyEvent.KEYCODE_NUMPAD_DOT);
    }

    /**
     * Resetting stamp and checked makes the next mapped press read the new profile.
     */
    static void init(File profile) {
        file = profile;
        stamp = -1;
        checked = 0;
    }

    /** Maps a pressed keycode through the user's binds and remembers the result for release. */
    static int down(int keycode) {
        int mapped = map(keycode);
        // Stores what was emitted so the release matches even if the profile changes while the
        // button is held; a repeated press overwrites the entry.
        held.put(keycode, mapped);
        return mapped;
    }

    /** Releases whichever keycode {@link #down} emitted for this button. */
    static int up(int keycode) {
        Integer down = held.remove(keycode);
        // A release with no recorded press is mapped with the current binds.
        return down != null ? down : map(keycode);
    }

    private static int map(int keycode) {
        String action = ACTION.get(keycode);
        if (action == null) {
            return keycode;
        }
        // Only keys with a known action touch the file; others return before this.
        refresh();
        Integer bound = KeyBinds.bound.get(action);
        // A profile bind wins, then the fixed fallback, else the keycode unchanged.
        return bound == null ? FALLBACK.getOrDefault(keycode, keycode) : bound;
    }

    private static void refresh() {
        if (file == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Throttle: at most one modification-time check per 1500 ms.
        if (now - checked < 1500) {
            return;
        }
        checked = now;
        long modified = file.lastModified();
        if (modified == stamp) {
            return;
        }
        // Stored before reading, so a read that fails is not retried until the file's modification
        // time changes again.
        stamp = modified;
        Map<String, Integer> fresh = new HashMap<>();
        Map<String, Integer> secondary = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // Expected form is "bind <action> <key>"; blank or shorter lines are skipped and
                // extra tokens are ignored.
                String[] part = line.trim().split("\\s+");
                if (part.length < 3) {
                    continue;
                }
                Map<String, Integer> to = "bind".equals(part[0]) ? fresh
                        : "bind_sec".equals(part[0]) ? secondary : null;
                if (to == null) {
                    continue;
                }
                // Unknown key names are dropped; a later line for the same action overwrites an
                // earlier one.
                Integer keycode = NAMES.get(part[2]);
                if (keycode != null) {
                    to.put(part[1], keycode);
                }
            }
        } catch (Exception e) {
            // On a read error the previous binds stay in use; nothing is merged.
            return;
        }
        // Secondary binds only fill actions that have no primary bind.
        for (Map.Entry<String, Integer> alt : secondary.entrySet()) {
            fresh.putIfAbsent(alt.getKey(), alt.getValue());
        }
        // Published only after the whole file parsed.
        bound = fresh;
    }
}
