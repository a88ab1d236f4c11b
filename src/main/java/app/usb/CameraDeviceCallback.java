/*
 * Handles camera device callbacks in two modes. Kind 0 is built with a UsbCameraStreamer: it
 * stores the opened device, builds a recording request aimed at the output surface and opens a
 * normal or high-speed session whose CameraSessionCallback starts capture. Disconnects and errors
 * become reportFailure calls. Kind 1 is built without arguments and relays every callback to each
 * StateCallback in the list held in field a of the z6.d placed in owner.
 */
package app.usb;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;

import java.util.Collections;
import java.util.Objects;

// Kind 0 drives the USB sender's camera; kind 1 forwards every callback to a list of callbacks.
public final class CameraDeviceCallback extends CameraDevice.StateCallback {
    public final int kind;
    /**
     * Holds the streamer for kind 0 or a z6.d for kind 1. The kind 1 constructor leaves it unset,
     * so it must be assigned before the first callback, or reading its list throws a
     * NullPointerException.
     */
    public Object owner;

    public CameraDeviceCallback() {
        this.kind = 1;
    }

    public CameraDeviceCallback(UsbCameraStreamer usbCameraStreamer) {
        this.kind = 0;
        this.owner = usbCameraStreamer;
    }

    @Override
    public void onClosed(CameraDevice cameraDevice) {
        switch (this.kind) {
            case 1:
                Objects.requireNonNull(cameraDevice);
                for (CameraDevice.StateCallback stateCallback : ((z6.d) this.owner).a) {
                    stateCallback.onClosed(cameraDevice);
                }
                break;
            default:
                // Kind 0 takes no action when the device closes.
                super.onClosed(cameraDevice);
                break;
        }
    }

    @Override
    public final void onDisconnected(CameraDevice cameraDevice) {
        switch (this.kind) {
            case 0:
                ((UsbCameraStreamer)this.owner).reportFailure("camera_disconnected",
                        "Another app took over the camera.");
                break;
            default:
                Objects.requireNonNull(cameraDevice);
                for (CameraDevice.StateCallback stateCallback : ((z6.d) this.owner).a) {
                    stateCallback.onDisconnected(cameraDevice);
                }
                break;
        }
    }

    @Override
    public final void onError(CameraDevice cameraDevice, int error) {
        switch (this.kind) {
            // Each known error code has its own advice; any other code is named by its number.
            case 0:
                ((UsbCameraStreamer)this.owner).reportFailure("camera_error", (error == ERROR_CAMERA_IN_USE ? "Another app is using the camera. Close it and retry." : error == ERROR_MAX_CAMERAS_IN_USE ? "Too many cameras are open on this phone. Close another camera app and retry." : error == ERROR_CAMERA_DISABLED ? "The camera is disabled, usually by a device policy or while the phone is locked." : error == ERROR_CAMERA_DEVICE ? "The camera hardware reported a fault. Retry, or restart the phone if it repeats." : error == ERROR_CAMERA_SERVICE ? "Android's camera service crashed. Restart the phone and retry." : "The camera stopped with error " + error + "."));
                break;
            default:
                Objects.requireNonNull(cameraDevice);
                for (CameraDevice.StateCallback stateCallback : ((z6.d) this.owner).a) {
                    stateCallback.onError(cameraDevice, error);
                }
                break;
        }
    }

    @Override
    public final void onOpened(CameraDevice cameraDevice) {
        switch (this.kind) {
            case 0:
                ((UsbCameraStreamer)this.owner).cameraDevice = cameraDevice;
                try {
                    final CaptureRequest.Builder requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                    requestBuilder.addTarget(((UsbCameraStreamer)this.owner).outputSurface);
                    requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                    // A high-speed range takes precedence over cameraFpsRange; with neither, the
                    // template's own frame rate range is kept.
                    Range<Integer> fpsRange = ((UsbCameraStreamer)this.owner).highSpeedFpsRange;
                    if (fpsRange == null) fpsRange = ((UsbCameraStreamer)this.owner).cameraFpsRange;
                    if (fpsRange != null) {
                        requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
                    }
                    final CameraCaptureSession.StateCallback sessionCallback = new CameraSessionCallback(this, requestBuilder);
                    // A non-null highSpeedFpsRange also selects a constrained high-speed session,
                    // which makes CameraSessionCallback repeat a burst. Both session types output
                    // only to outputSurface.
                    if (((UsbCameraStreamer)this.owner).highSpeedFpsRange != null) {
                        cameraDevice.createConstrainedHighSpeedCaptureSession(
                                Collections.singletonList(((UsbCameraStreamer)this.owner).outputSurface),
                                sessionCallback,
                                ((UsbCameraStreamer)this.owner).cameraHandler);
                    } else {
                        cameraDevice.createCaptureSession(
                                Collections.singletonList(((UsbCameraStreamer)this.owner).outputSurface),
                                sessionCallback,
                                ((UsbCameraStreamer)this.owner).cameraHandler);
                    }
                } catch (CameraAccessException e) {
                    ((UsbCameraStreamer)this.owner).reportFailure("camera_request_failed",
                            "The camera could not start a capture session.");
                }
                break;
            default:
                Objects.requireNonNull(cameraDevice);
                // Callbacks are relayed in list order, on the thread that invoked this one.
                for (CameraDevice.StateCallback stateCallback : ((z6.d) this.owner).a) {
                    stateCallback.onOpened(cameraDevice);
                }
                break;
        }
    }
}
