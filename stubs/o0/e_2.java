/* Stand-in for the camera library's GL renderer. */
package o0;

import java.util.concurrent.atomic.AtomicBoolean;

public class e_2 {
    public AtomicBoolean a;
    public Thread c;
    public q0.f_2 l;
    public Object m;

    /** Reconfigures the renderer for the current input format. */
    public void l(Object config) {
    }
}
