/*
 * Polls a condition every 20 ms for up to 20 s, idling the main looper before each check so
 * callbacks posted from background threads run; a timeout fails the test.
 */
package org.fc3.engine;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for work on background threads, running the main looper meanwhile. */
public final class Wait {
    private Wait() {}

    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
