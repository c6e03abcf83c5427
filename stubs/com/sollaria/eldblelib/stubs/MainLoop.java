/*
 * Stand-in for an app's running main thread. Under Robolectric the main looper runs only when
 * told to, so a run that waits for the ELD, the fleet server or a download lets it run here,
 * moving Android's clock on 100 ms each turn.
 */
package com.sollaria.eldblelib.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class MainLoop {
    private MainLoop() {
    }

    /**
     * Runs the main looper until done says so, or timeoutMs of real time have passed.
     * @return whether done said so
     */
    public static boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }
}
