/*
 * Test helpers for Robolectric: until keeps running the main looper in 5 ms steps while it polls a
 * condition, and fails after 20 seconds, while views gathers every view of a given class from a
 * view tree.
 */
package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the main looper until background work (tasks, servers) has delivered. */
public final class Wait {
    private Wait() {
    }

    public static void until(BooleanSupplier done) {
        // The deadline is 20 s of wall-clock time, so a condition that never holds makes the test
        // fail with AssertionError instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each round runs what is queued on the main looper, so results posted there by
            // background threads get delivered, and the sleep gives those threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle after the condition holds runs anything queued since the last round.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every view of the tree of the given class, depth first. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root is checked before its children, so a matching group comes ahead of its matching
        // descendants in the list.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(views(group.getChildAt(i), type));
            }
        }
        return found;
    }
}
