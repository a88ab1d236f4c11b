/*
 * Relays control requests from broadcasts to Flutter over activity.usbChannel. Kind 0 reads the
 * orientation extra and invokes requestOrientation; other kinds read quality and invoke
 * requestQuality. Each call carries a one-entry map and expects no reply. For example, an
 * orientation extra of landscape becomes {orientation: landscape}.
 */
package app.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.webdevnc.lumalink.MainActivity;

import java.util.Collections;

import v5.r_2;

// Forwards orientation (kind 0) or quality requests from broadcasts to Flutter.
public final class ControlIntentReceiver extends BroadcastReceiver {
    public final int kind;

    public final MainActivity activity;

    public ControlIntentReceiver(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String stringExtra;
        switch (this.kind) {
            case 0: {
                // A null intent is treated like a missing extra and ignored.
                if (intent != null) {
                    stringExtra = intent.getStringExtra("orientation");
                } else {
                    stringExtra = null;
                }
                if (stringExtra != null) {
                    // The value is forwarded only when it is non-null and not blank.
                    // Otherwise, or while usbChannel is still null, the broadcast is dropped
                    // without a retry.
                    if (!kotlin.text.StringsKt.isBlank(stringExtra)) {
                        r_2 channel = activity.usbChannel;
                        if (channel != null) {
                            channel.a("requestOrientation", Collections.singletonMap("orientation", stringExtra), null);
                        }
                    }
                }
                break;
            }
            default: {
                if (intent != null) {
                    stringExtra = intent.getStringExtra("quality");
                } else {
                    stringExtra = null;
                }
                if (stringExtra != null) {
                    // The same rules apply as in the orientation case; only the extra name and the
                    // method differ.
                    if (!kotlin.text.StringsKt.isBlank(stringExtra)) {
                        r_2 channel = activity.usbChannel;
                        if (channel != null) {
                            channel.a("requestQuality", Collections.singletonMap("quality", stringExtra), null);
                        }
                    }
                }
                break;
            }
        }
    }
}
