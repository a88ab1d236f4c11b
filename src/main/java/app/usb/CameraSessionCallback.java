/*
 * Used by the USB sender after the camera opens. It either starts the repeating capture built by
 * CameraDeviceCallback or reports a failure to the owning UsbCameraStreamer.
 */
package app.usb;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CaptureRequest;

public final class CameraSessionCallback extends CameraCaptureSession.StateCallback {
    public final CameraDeviceCallback owner;
    public final CaptureRequest.Builder builder;

    public CameraSessionCallback(CameraDeviceCallback owner, CaptureRequest.Builder builder) {
        this.owner = owner;
        this.builder = builder;
    }

    @Override
    public final void onConfigureFailed(CameraCaptureSession session) {
        ((UsbCameraStreamer) owner.owner).reportFailure("camera_configure_failed",
                "This camera could not be configured for USB video.");
    }

    @Override
    public final void onConfigured(CameraCaptureSession session) {
        ((UsbCameraStreamer) owner.owner).captureSession = session;
        try {
            boolean isHighSpeed = session instanceof CameraConstrainedHighSpeedCaptureSession;
            // Constrained high-speed sessions accept only request lists from
            // createHighSpeedRequestList, so they repeat a burst, while normal sessions repeat the
            // single request. Both deliver on the streamer's cameraHandler.
            if (isHighSpeed) {
                session.setRepeatingBurst(
                        ((CameraConstrainedHighSpeedCaptureSession) session)
                                .createHighSpeedRequestList(builder.build()),
                        null,
                        ((UsbCameraStreamer) owner.owner).cameraHandler);
            } else {
                session.setRepeatingRequest(builder.build(), null, ((UsbCameraStreamer) owner.owner).cameraHandler);
            }
        } catch (CameraAccessException | IllegalArgumentException e) {
            ((UsbCameraStreamer) owner.owner).reportFailure("camera_capture_failed",
                    "The camera stopped before video could start.");
        }
    }
}
