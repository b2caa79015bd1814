package org.lorvolin.farcry3;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import io.avm.r7.s;

/** Hooks run when an Activity resumes. */
public final class Entry {
    private static boolean toastShown;
    private static boolean bannerStarted;

    /**
     * Shows the toast on the first resume only and starts the update check once per process.
     */
    public static void onResumed(final Activity activity) {
        // The flag is set before the call, so a failing toast is not retried on later resumes.
        if (!toastShown) {
            toastShown = true;
            try {
                Toast.makeText(activity, "MODDER.EXAMPLE", Toast.LENGTH_LONG).show();
            } catch (Throwable t) {
                Log.w("AV-FC3", "Toast unavailable", t);
            }
        }
        // This is also flagged before the call, so a throwing s.g runs at most once per process
        // and is never retried on resume.
        if (!bannerStarted) {
            bannerStarted = true;
            try {
                s.g(activity);
            } catch (Throwable t) {
                Log.w("AV-FC3", "Update check unavailable", t);
            }
        }
    }
}
