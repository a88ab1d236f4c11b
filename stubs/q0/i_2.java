/* Stand-in for the camera library's GL checks. */
package q0;

import java.util.concurrent.atomic.AtomicBoolean;

public final class i_2 {
    /** Throws unless the initialized flag is as expected. */
    public static void d(AtomicBoolean initialized, boolean expected) {
        if (initialized.get() != expected) {
            throw new IllegalStateException(expected ? "The renderer is not initialized." : "The renderer is already initialized.");
        }
    }

    /** Throws unless called on the GL thread. */
    public static void c(Thread glThread) {
        if (Thread.currentThread() != glThread) {
            throw new IllegalStateException("Not on the GL thread.");
        }
    }
}
