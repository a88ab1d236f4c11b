/* Stand-in for the Flutter engine's restoration channel. */
package u5;

import app.usb.FlutterResultReply;
import m5.DartMessenger;

public final class r_2 {
    public static final String NAME = "flutter/restoration";
    /** The restoration bytes that Dart has accepted. */
    public byte[] b;
    public final v5.r_2 channel;

    public r_2(DartMessenger messenger) {
        this.channel = new v5.r_2(messenger, NAME);
    }

    /** Pushes restoration bytes to Dart; Dart's success stores them in b. */
    public void push(byte[] bytes) {
        channel.a("push", bytes, new FlutterResultReply(1, this, bytes));
    }
}
