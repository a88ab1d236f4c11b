/*
 * Runs one of two jobs chosen by kind. Kind 0 closes and forgets the activity's USB streamer, then
 * invokes stopRequested on usbChannel. Any other kind calls dispatchPendingPairing again, and
 * FlutterResultReply schedules this 250 ms after a failed pairing reply.
 */
package app.usb;

import com.webdevnc.lumalink.MainActivity;

import v5.r_2;

// Kind 0 stops the USB sender and tells Flutter; other kinds retry the pending pairing.
public final class UsbSenderTask implements Runnable {
    public final int kind;

    public final MainActivity activity;

    public UsbSenderTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                UsbCameraStreamer usbCameraStreamer = activity.usbStreamer;
                if (usbCameraStreamer != null) {
                    usbCameraStreamer.close();
                }
                activity.usbStreamer = null;
                r_2 channel = activity.usbChannel;
                if (channel != null) {
                    // The notification is skipped when usbChannel is null, and it carries no
                    // arguments and no result callback.
                    channel.a("stopRequested", null, null);
                }
                break;
            }
            default: {
                activity.dispatchPendingPairing();
                break;
            }
        }
    }
}
