/*
 * Copies everything written to System.out into a buffer and polls conditions against a deadline,
 * idling Robolectric's main looper between checks so that work posted to the main thread can run.
 * The buffer is never cleared, so printed(text) also finds text printed by earlier tests in the
 * same JVM.
 */
package support;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Keeps what is printed (the Unity and server stand-ins print what they receive) and waits for
 * background work while idling the main looper.
 */
public final class Await {
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static {
        // Runs once, when the class is first used; anything printed before that is not captured.
        final PrintStream original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                // Server handler threads print while tests read the buffer, hence the lock.
                synchronized (printed) {
                    printed.write(b);
                }
            }
        }, true));
    }

    private Await() {
    }

    public static String printed() {
        synchronized (printed) {
            return new String(printed.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static boolean printed(String text) {
        return until(() -> printed().contains(text), 5000);
    }

    public static boolean until(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only after the condition, so the condition is tested at
            // least once, even with millis 0.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
