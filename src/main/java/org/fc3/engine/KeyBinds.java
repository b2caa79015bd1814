package org.fc3.engine;

import android.os.SystemClock;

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
        ACTION.put(51, "forward");
        ACTION.put(47, "back");
        ACTION.put(29, "lstrafe");
        ACTION.put(32, "rstrafe");
        ACTION.put(62, "jump");
        ACTION.put(113, "crouch");
        ACTION.put(59, "accel");
        ACTION.put(52, "sprint_toggle");
        ACTION.put(45, "llookout");
        ACTION.put(33, "rlookout");
        ACTION.put(46, "wpn_reload");
        ACTION.put(34, "use");
        ACTION.put(53, "wpn_next");
        ACTION.put(50, "wpn_func");
        ACTION.put(7, "wpn_firemode_next");
        ACTION.put(35, "drop");
        ACTION.put(37, "inventory");
        ACTION.put(44, "active_jobs");
        ACTION.put(41, "map");
        ACTION.put(40, "torch");
        ACTION.put(42, "night_vision");
        ACTION.put(43, "show_detector");
        ACTION.put(8, "wpn_1");
        ACTION.put(9, "wpn_2");
        ACTION.put(10, "wpn_3");
        ACTION.put(11, "wpn_4");
        ACTION.put(12, "wpn_5");
        ACTION.put(13, "wpn_6");
        ACTION.put(136, "quick_save");
        ACTION.put(137, "quick_load");
        ACTION.put(61, "scores");
        // Touch shortcuts whose action may have no bind in the profile: they
        // fall back to a fixed keycode when nothing is bound.
        ACTION.put(KEY_BUY, "buy_menu");
        FALLBACK.put(KEY_BUY, 30);
        ACTION.put(KEY_VOTE, "vote_begin");
        FALLBACK.put(KEY_VOTE, 135);
        ACTION.put(KEY_VOTE_YES, "vote_yes");
        FALLBACK.put(KEY_VOTE_YES, 137);
        ACTION.put(KEY_VOTE_NO, "vote_no");
        FALLBACK.put(KEY_VOTE_NO, 138);
        ACTION.put(KEY_CHAT, "chat");
        FALLBACK.put(KEY_CHAT, 55);
        ACTION.put(KEY_CHAT_TEAM, "chat_team");
        FALLBACK.put(KEY_CHAT_TEAM, 56);
        ACTION.put(KEY_TEAM, "team_menu");
        FALLBACK.put(KEY_TEAM, 49);
        ACTION.put(KEY_RADIO, "speech_menu_0");
        FALLBACK.put(KEY_RADIO, 31);
        for (char c = 'A'; c <= 'Z'; c++) {
            // "kA" maps to 29 and "kC" to 29 + 2 = 31.
            NAMES.put("k" + c, 29 + (c - 'A'));
        }
        for (int d = 0; d <= 9; d++) {
            // "k0" maps to 7 and "k9" to 16; "kNUMPAD0" maps to 144 and "kNUMPAD9" to 153.
            NAMES.put("k" + d, 7 + d);
            NAMES.put("kNUMPAD" + d, 144 + d);
        }
        for (int f = 1; f <= 12; f++) {
            // "kF1" maps to 131 and "kF12" to 142.
            NAMES.put("kF" + f, 131 + f - 1);
        }
        NAMES.put("kSPACE", 62);
        NAMES.put("kRETURN", 66);
        NAMES.put("kTAB", 61);
        NAMES.put("kBACK", 67);
        NAMES.put("kLCONTROL", 113);
        NAMES.put("kRCONTROL", 114);
        NAMES.put("kLSHIFT", 59);
        NAMES.put("kRSHIFT", 60);
        NAMES.put("kLMENU", 57);
        NAMES.put("kRMENU", 58);
        NAMES.put("kCAPITAL", 115);
        NAMES.put("kMINUS", 69);
        NAMES.put("kEQUALS", 70);
        NAMES.put("kLBRACKET", 71);
        NAMES.put("kRBRACKET", 72);
        NAMES.put("kBACKSLASH", 73);
        NAMES.put("kSEMICOLON", 74);
        NAMES.put("kAPOSTROPHE", 75);
        NAMES.put("kGRAVE", 68);
        NAMES.put("kCOMMA", 55);
        NAMES.put("kPERIOD", 56);
        NAMES.put("kSLASH", 76);
        NAMES.put("kUP", 19);
        NAMES.put("kDOWN", 20);
        NAMES.put("kLEFT", 21);
        NAMES.put("kRIGHT", 22);
        NAMES.put("kINSERT", 124);
        NAMES.put("kDELETE", 112);
        NAMES.put("kHOME", 122);
        NAMES.put("kEND", 123);
        NAMES.put("kPGUP", 92);
        NAMES.put("kPGDN", 93);
        NAMES.put("kADD", 157);
        NAMES.put("kSUBTRACT", 156);
        NAMES.put("kMULTIPLY", 155);
        NAMES.put("kDIVIDE", 154);
        NAMES.put("kNUMPADENTER", 160);
        NAMES.put("kNUMPADPERIOD", 158);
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
