/*
 * Tells Flutter, on the UI thread, that a running stream failed: it forgets the streamer, stops the
 * camera service and invokes streamFailed with the component and the message.
 */
package app.usb;

import com.webdevnc.lumalink.MainActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import service.CameraServiceLauncher;

import v5.r_2;

public final class UsbFailureTask implements Runnable {
    public final MainActivity activity;
    public final UsbCameraStreamer session;
    public final String component;
    public final String message;
    public final int kind;

    public UsbFailureTask(MainActivity activity, UsbCameraStreamer session, String component, String message, int kind) {
        this.activity = activity;
        this.session = session;
        this.component = component;
        this.message = message;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (activity.usbStreamer == session) {
            activity.usbStreamer = null;
        }
        CameraServiceLauncher.stop(activity.getApplicationContext());
        r_2 channel = activity.usbChannel;
        if (channel != null) {
            Map<String, String> arguments = new LinkedHashMap<>();
            arguments.put("code", component);
            arguments.put("message", message);
            channel.a("streamFailed", arguments, null);
        }
    }
}
