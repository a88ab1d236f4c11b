/* Stand-in for the Flutter engine's named method channel (the engine is not part of this app). */
package v5;

import m5.DartMessenger;

public final class r_2 {
    public final DartMessenger messenger;
    public final String name;
    public final EnvelopeCodec c = new EnvelopeCodec();

    public r_2(DartMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Invokes method on the Dart side; a null result ignores the answer. */
    public void a(String method, Object arguments, q_2 result) {
        messenger.invokeDart(name, new o_2(method, arguments), result);
    }

    /** Sets the handler of the calls that Dart makes on this channel. */
    public void setMethodCallHandler(p_2 handler) {
        messenger.setPlatformHandler(name, handler == null ? null : new p0.g_2(this, handler));
    }
}
