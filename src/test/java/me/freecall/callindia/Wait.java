/*
 * Polls a condition every 20 ms for up to 10 s and drains the main looper between polls, so
 * main-thread callbacks from background work can run.
 */
package me.freecall.callindia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Waits for background results (CallCore's thread, the server) while running the main looper. */
public final class Wait {
    private Wait() {
    }

    public static void until(String what, Callable<Boolean> condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        try {
            while (!condition.call()) {
                if (System.nanoTime() > end) {
                    fail("timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Only exceptions from the condition or the sleep land here; the AssertionError from
            // fail passes straight through.
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
