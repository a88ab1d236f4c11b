/*
 * Implements the method channel result for three uses, keyed by type. Type 0 is the reply to a USB
 * pairing sent to Flutter: payload holds the pairing string and owner holds the activity. Type 1
 * stores restoration bytes. Any other type encodes the outcome with the codec of the channel in
 * payload and hands it to the m5.f_2 reply in owner.
 */
package app.usb;

import android.util.Log;

import com.webdevnc.lumalink.MainActivity;

import java.util.Objects;

import v5.q_2;

// Method channel result: USB pairing replies (type 0), restoration pushes (type 1) or encoded replies.
public final class FlutterResultReply implements q_2 {
    /**
     * Only the activity constructor fixes this at 0; the second constructor accepts any value.
     */
    public final int type;

    public final Object payload;
    public final Object owner;

    public FlutterResultReply(MainActivity mainActivity, String pairing) {
        this.type = 0;
        this.owner = mainActivity;
        this.payload = pairing;
    }

    @Override
    public final void error(String code, String message, Object details) {
        switch (this.type) {
            case 0:
                Objects.requireNonNull(code);
                MainActivity mainActivity = (MainActivity) this.owner;
                // Any reply ends the in-flight pairing. A failure while a pairing is still pending
                // retries it 250 ms later through UsbSenderTask kind 1, posted on the window's
                // decor view.
                mainActivity.pairingInFlight = false;
                Log.w(mainActivity.logTag, "Flutter rejected USB pairing: " + code + " " + message);
                if (mainActivity.pendingPairing != null) {
                    mainActivity.getWindow().getDecorView().postDelayed(new UsbSenderTask(mainActivity, 1), 250L);
                }
                break;
            case 1:
                Log.e("RestorationChannel", "Error " + code + " while sending restoration data to framework: " + message);
                break;
            default:
                ((m5.f_2) this.owner).a(((p0.g_2) this.payload).X.c.d(code, message, details));
                break;
        }
    }

    @Override
    public final void notImplemented() {
        switch (this.type) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.owner;
                mainActivity.pairingInFlight = false;
                Log.w(mainActivity.logTag, "Flutter USB pairing handler is not implemented");
                if (mainActivity.pendingPairing != null) {
                    mainActivity.getWindow().getDecorView().postDelayed(new UsbSenderTask(mainActivity, 1), 250L);
                }
                break;
            case 1:
                break;
            default:
                ((m5.f_2) this.owner).a(null);
                break;
        }
    }

    @Override
    public final void success(Object result) {
        switch (this.type) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.owner;
                mainActivity.pairingInFlight = false;
                // The pending pairing is cleared only when it equals this reply's pairing string, so
                // a newer pairing queued meanwhile stays pending.
                if (Objects.equals(mainActivity.pendingPairing, this.payload)) {
                    mainActivity.pendingPairing = null;
                }
                break;
            case 1:
                ((u5.r_2) this.payload).b = (byte[]) this.owner;
                break;
            default:
                ((m5.f_2) this.owner).a(((p0.g_2) this.payload).X.c.b(result));
                break;
        }
    }

    public FlutterResultReply(int type, Object payload, Object owner) {
        this.type = type;
        this.payload = payload;
        this.owner = owner;
    }
}
