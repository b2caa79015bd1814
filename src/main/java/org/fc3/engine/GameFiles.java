/*
 * Shared constants: a preference key, its default, and a flag.
 */
package org.fc3.engine;

final class GameFiles {
    static final String PREF_LOOK_SMOOTH = "look_smooth";
    static final int LOOK_SMOOTH_DEFAULT = 50;

    static boolean fotoChosen;
}
