/*
 * Runs a new streamer's start on the start thread and answers Flutter on the UI thread: the
 * negotiated profile on success, usb_stream_failed with the reason on any exception.
 */
package app.usb;

import com.webdevnc.lumalink.MainActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import v5.q_2;

public final class DispatchTask implements Runnable {
    public final UsbCameraStreamer streamer;
    public final MainActivity activity;
    public final q_2 result;
    public final int kind;

    public DispatchTask(UsbCameraStreamer streamer, MainActivity activity, q_2 result, int kind) {
        this.streamer = streamer;
        this.activity = activity;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            streamer.startStreaming();
            Map<String, Object> profile = new LinkedHashMap<>();
            profile.put("width", streamer.width);
            profile.put("height", streamer.height);
            profile.put("frameRate", streamer.frameRate);
            activity.runOnUiThread(() -> result.success(profile));
        } catch (Exception e) {
            streamer.close();
            activity.runOnUiThread(() -> {
                if (activity.usbStreamer == streamer) {
                    activity.usbStreamer = null;
                }
                result.error("usb_stream_failed", e.getMessage(), null);
            });
        }
    }
}
