/*
 * Stand-in for a third-party library class that can't be had: Entry calls s.g(activity) once per
 * process on the launcher's first resume. This plain stand-in does nothing.
 */
package io.avm.r7;

import android.app.Activity;

public final class s {
    private s() {}

    public static void g(Activity activity) {}
}
