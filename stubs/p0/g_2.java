/* Stand-in for the Flutter engine's incoming method call handler of one channel. */
package p0;

import app.usb.FlutterResultReply;
import m5.f_2;
import v5.o_2;
import v5.p_2;
import v5.r_2;

public final class g_2 {
    public final r_2 X;
    public final p_2 handler;

    public g_2(r_2 channel, p_2 handler) {
        this.X = channel;
        this.handler = handler;
    }

    /** Hands one call from Dart to the handler; the answer is encoded with the channel's codec. */
    public void onMessage(o_2 call, f_2 reply) {
        handler.onMethodCall(call, new FlutterResultReply(2, this, reply));
    }
}
