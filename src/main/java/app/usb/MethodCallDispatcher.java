/*
 * Routes Flutter method calls by kind. Kind 0 serves the USB sender channel: it starts or stops a
 * UsbCameraStreamer held in activity.usbStreamer, reports the supported profile mask and marks
 * pairing ready. Any other kind answers only the pairing channel's "ready" call. Both paths raise
 * activity.pairingChannelReady before calling dispatchPendingPairing, and every reply goes through
 * result.
 */
package app.usb;

import android.content.Context;
import android.util.Log;

import com.webdevnc.lumalink.MainActivity;

import service.CameraServiceLauncher;

import v5.p_2;
import v5.q_2;

// Handles Flutter method calls for the USB sender (kind 0) and for the USB pairing channel (other kinds).
public final class MethodCallDispatcher implements p_2 {
    /**
     * Selects the channel served: 0 for sender calls, any other value for the pairing channel.
     */
    public final int kind;

    public final MainActivity activity;

    public MethodCallDispatcher(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(v5.o_2 call, q_2 result) {
        switch (this.kind) {
            case 0: {
                // The method name comes from the call's field a, and each case below answers
                // result exactly once.
                String method = call.a;
                switch (method) {
                    case "startSender":
                        Integer portArg = (Integer) call.a("port");
                        // An absent argument falls back to a default: port 27183, bitrate 8000000,
                        // 1920x1080 at 30 fps, back camera, "auto" orientation and audio on.
                        int port = portArg != null ? portArg.intValue() : 27183;
                        String token = (String) call.a("token");
                        Integer bitrateArg = (Integer) call.a("bitrate");
                        int bitrate = bitrateArg != null ? bitrateArg.intValue() : 8000000;
                        Integer widthArg = (Integer) call.a("width");
                        int width = widthArg != null ? widthArg.intValue() : 1920;
                        Integer heightArg = (Integer) call.a("height");
                        int height = heightArg != null ? heightArg.intValue() : 1080;
                        Integer frameRateArg = (Integer) call.a("frameRate");
                        int frameRate = frameRateArg != null ? frameRateArg.intValue() : 30;
                        
                        Boolean frontArg = (Boolean) call.a("frontCamera");
                        boolean frontCamera = frontArg != null ? frontArg.booleanValue() : false;
                        
                        String orientation = (String) call.a("orientation");
                        if (orientation == null) orientation = "auto";
                        
                        Boolean audioArg = (Boolean) call.a("audioEnabled");
                        boolean audioEnabled = audioArg != null ? audioArg.booleanValue() : true;

                        // A start goes ahead only with a non-null token that is not blank.
                        // Otherwise Flutter gets invalid_usb_stream, and nothing is closed or
                        // started.
                        if (token != null) {
                            if (!kotlin.text.StringsKt.isBlank(token)) {
                                // Any running streamer is closed before the camera service starts
                                // and the replacement is built, so the old one lets go of the
                                // camera first.
                                UsbCameraStreamer usbCameraStreamer = activity.usbStreamer;
                                if (usbCameraStreamer != null) {
                                    usbCameraStreamer.close();
                                }

                                Context applicationContext = activity.getApplicationContext();
                                CameraServiceLauncher.start(applicationContext, null);

                                // Orientation names map to codes: "portrait" 1, "reversePortrait"
                                // 2, "landscape" 3 and "reverseLandscape" 4. "auto" or any other
                                // string, including "Landscape" with a capital, gives 0.
                                final UsbCameraStreamer newStreamer = new UsbCameraStreamer(activity.getApplicationContext(), port, token, bitrate, width, height, frameRate, frontCamera, orientation.equals("portrait") ? 1 : orientation.equals("landscape") ? 3 : orientation.equals("reversePortrait") ? 2 : orientation.equals("reverseLandscape") ? 4 : 0, audioEnabled);

                                // selectCamera runs on this thread, so an unsupported profile is
                                // reported at once as unsupported_usb_profile, with the exception
                                // message as details. This happens before any thread starts; the
                                // field is cleared and the camera service stopped, as stopSender does.
                                try {
                                    newStreamer.selectCamera();
                                } catch (Exception e) {
                                    Log.e(activity.logTag, "USB camera profile unsupported", e);
                                    activity.usbStreamer = null;
                                    CameraServiceLauncher.stop(applicationContext);
                                    result.error("unsupported_usb_profile", "The requested camera profile is not supported by this device.", e.getMessage());
                                    return;
                                }

                                // The listener and the activity field are set before the start
                                // thread runs, so callbacks and a later stopSender can reach the
                                // new streamer.
                                newStreamer.listener = new CameraListenerAdapter(0, activity, newStreamer);
                                activity.usbStreamer = newStreamer;

                                // The rest of the start runs on a thread named LumaLink-USB-Start.
                                // The result is handed to DispatchTask kind 1 instead of being
                                // answered here.
                                new Thread(new DispatchTask(newStreamer, activity, result, 1), "LumaLink-USB-Start").start();
                            } else {
                                result.error("invalid_usb_stream", "USB token is required.", null);
                            }
                        } else {
                            result.error("invalid_usb_stream", "USB token is required.", null);
                        }
                        break;
                        
                    case "stopSender":
                        UsbCameraStreamer stopStreamer = activity.usbStreamer;
                        if (stopStreamer != null) {
                            stopStreamer.close();
                        }
                        // The field is cleared and the camera service stopped even when no
                        // streamer was running, and the call always succeeds with null.
                        activity.usbStreamer = null;
                        
                        CameraServiceLauncher.stop(activity.getApplicationContext());
                        result.success(null);
                        break;
                        
                    case "supportedProfiles":
                        Boolean frontBool = (Boolean) call.a("frontCamera");
                        boolean isFront = frontBool != null ? frontBool.booleanValue() : false;
                        // The mask is computed for the back lens unless frontCamera is true, and
                        // it is returned unchanged.
                        result.success(UsbCameraStreamer.getSupportedProfileMask(activity.getApplicationContext(), isFront));
                        break;
                        
                    case "usbPairingReady":
                        activity.pairingChannelReady = true;
                        activity.dispatchPendingPairing();
                        result.success(null);
                        break;
                        
                    default:
                        result.notImplemented();
                        break;
                }
                return;
            }
            default: {
                // Only "ready" is understood here. It logs before releasing the pending pairing,
                // and every other method is answered notImplemented.
                if (call.a.equals("ready")) {
                    activity.pairingChannelReady = true;
                    Log.i(activity.logTag, "Flutter USB pairing channel ready");
                    activity.dispatchPendingPairing();
                    result.success(null);
                } else {
                    result.notImplemented();
                }
                return;
            }
        }
    }
}
