package app.usb;

import app.errors.ErrorReporter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.webdevnc.lumalink.MainActivity;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import x3.gd;

/**
 * Holds every resource of one stream, and its public fields are shared with the worker, callback
 * and task objects created in startStreaming(). closed never goes back to false, so once an
 * instance is closed it cannot be torn down a second time.
 */
public final class UsbCameraStreamer implements AutoCloseable {
    public final Context context;
    public final int port;
    public final String token;
    public final int bitrate;
    /** Current request — starts as the user's choice, downgraded to the chosen
     *  profile after selectCamera() verifies capabilities and may adjust. */
    public int width;
    public int height;
    public int frameRate;
    public final boolean frontFacing;
    public final boolean audioEnabled;
    public final int profileId;
    /**
     * Clockwise degrees in 0..359, computed in selectCamera() and sent in the handshake. It is
     * volatile so a value written on the calling thread is visible to other threads.
     */
    public volatile int orientation = 0;
    /**
     * Set once by close(). It makes teardown run a single time and makes reportFailure() do
     * nothing afterwards.
     */
    public final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Set by the first reportFailure() that gets past the closed check, so only one failure is
     * ever reported.
     */
    public final AtomicBoolean failed = new AtomicBoolean(false);
    /**
     * reportFailure() reads this once into a local, so a concurrent change cannot make it null
     * between the check and the use.
     */
    public volatile CameraListenerAdapter listener;

    // Set by selectCamera() when no AE range reaches the target fps and the high-speed mode will be used.
    public volatile Range highSpeedFpsRange;
    // Chosen CONTROL_AE_TARGET_FPS_RANGE for the standard (non high-speed) path.
    public volatile Range cameraFpsRange;

    /**
     * Created in startStreaming() just before the camera opens. close() quits it with
     * quitSafely().
     */
    public HandlerThread cameraThread;
    public Handler cameraHandler;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    /**
     * Created, configured and started in startStreaming(). close() stops it before releasing it.
     */
    public MediaCodec videoEncoder;
    public AudioRecord audioRecord;
    public Socket socket;
    public DataOutputStream socketOutput;
    public Surface encoderInputSurface;
    /**
     * The surface the camera should draw into: encoderInputSurface for standard profiles, or the
     * GL bridge's inputSurface for high-speed ones. close() only clears this reference.
     */
    public Surface outputSurface;
    public GlFrameBridge glBridge;

    /**
     * Only stores settings; nothing is opened until startStreaming(). The application context is
     * kept, so the session holds no reference to an activity.
     */
    public UsbCameraStreamer(
            Context context,
            int port,
            String token,
            int bitrate,
            int width,
            int height,
            int frameRate,
            boolean frontFacing,
            int profileId,
            boolean audioEnabled) {
        this.context = context.getApplicationContext();
        this.port = port;
        this.token = token;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.frontFacing = frontFacing;
        this.profileId = profileId;
        this.audioEnabled = audioEnabled;
    }

    /**
     * Highest frame rate the sensor can deliver at the given size, according to
     * the StreamConfigurationMap minimum frame durations.
     *
     * Returns 0 when the map has no duration data. Callers must treat 0 as
     * "unknown" and not reject a profile on that alone.
     */
    public static int sensorMaxFrameRate(
            StreamConfigurationMap map, int width, int height) {
        if (map == null) {
            return 0;
        }
        Size size = new Size(width, height);
        long minFrameDurationNs = 0;
        try {
            // If the MediaCodec query returns zero or a negative value, the same size is queried
            // again for the SurfaceTexture output class.
            minFrameDurationNs = map.getOutputMinFrameDuration(MediaCodec.class, size);
            if (minFrameDurationNs <= 0) {
                minFrameDurationNs = map.getOutputMinFrameDuration(SurfaceTexture.class, size);
            }
        } catch (Exception ignored) {
            // Any exception, such as a size the map does not list, is treated as unknown (0) and
            // not as unsupported.
            return 0;
        }
        if (minFrameDurationNs <= 0) {
            return 0;
        }
        // The result is rounded down. 16,666,666 ns gives about 60.0000024, which returns 60, and
        // 33,333,333 ns returns 30. A duration that almost reaches a rate therefore stays below
        // it.
        return (int) Math.floor(1_000_000_000.0 / minFrameDurationNs);
    }

    /**
     * Returns the range that is exactly {@code [fps, fps]}. If none exists, the
     * range whose upper bound is exactly {@code fps} with the largest lower bound.
     * Failing that, the range with the largest lower bound among those whose
     * upper bound is at least {@code fps}.
     */
    public static Range findFpsRange(Range[] ranges, int fps) {
        // A null array means no AE ranges were listed. The method returns null, which callers
        // treat as having no AE range at this rate.
        if (ranges == null) {
            return null;
        }
        Range best = null;
        for (Range range : ranges) {
            // The casts unbox both bounds, so the comparison is by value and not by Integer
            // identity.
            if (((Integer) range.getLower()) == fps && ((Integer) range.getUpper()) == fps) {
                return range;
            }
            // A range whose upper bound equals fps beats any wider range. Among those, the largest
            // lower bound is kept, which is the narrowest range.
            if (((Integer) range.getUpper()) == fps) {
                if (best == null || ((Integer) range.getLower()) > ((Integer) best.getLower())) {
                    best = range;
                }
            }
        }
        if (best != null) {
            return best;
        }
        // This second pass runs only when no upper bound equals fps, and best is still null here.
        // For example, with [15,30] and [24,60] and fps 45, only [24,60] reaches 45 and is picked.
        for (Range range : ranges) {
            if (((Integer) range.getUpper()) >= fps) {
                if (best == null || ((Integer) range.getLower()) > ((Integer) best.getLower())) {
                    best = range;
                }
            }
        }
        // Returns null when every upper bound is below fps, for example when only [15,30] is
        // listed and fps is 60.
        return best;
    }

    /**
     * Profiles may be partially available depending on the phone's camera capabilities.
     * We return an integer bitmask reflecting the availablility of the supported profiles for the phones camera, up to 1080p60 FPS.
     * Bit i is set when profiles[i] is usable.
     */
    public static int getSupportedProfileMask(Context context, boolean frontFacing) {
        // The row order fixes the bit positions sent in the handshake, so reordering the rows
        // changes the meaning of the mask.
        int[][] profiles = {
            {1280, 720, 30}, // Bit 0
            {1280, 720, 60}, // Bit 1
            {1920, 1080, 30},// Bit 2
            {1920, 1080, 60} // Bit 3
        };

        int mask = 0;
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String targetCameraId = null;
            // Takes the first camera with the requested facing, the same rule selectCamera() uses,
            // so the mask describes the camera that will stream.
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null) {
                    if (frontFacing && lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                        targetCameraId = cameraId;
                        break;
                    }
                    if (!frontFacing && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                        targetCameraId = cameraId;
                        break;
                    }
                }
            }
            // With no camera of that facing, no profile is usable.
            if (targetCameraId == null) return 0;

            CameraCharacteristics characteristics = manager.getCameraCharacteristics(targetCameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Sizes for the encoder class come first. SurfaceTexture sizes are used when that list
            // is null or empty, the same way selectCamera() does it.
            Size[] sizes = map == null ? null : map.getOutputSizes(MediaCodec.class);
            if (sizes == null || sizes.length == 0) {
                sizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
            }
            Range[] fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

            // A profile sets its bit only if its exact size is listed, the sensor duration allows
            // the rate, an AE range reaches it and an AVC encoder accepts it. If only 720p30 and
            // 1080p30 pass, the mask is 5 and is logged as "101". Unlike selectCamera(), no
            // high-speed mode is considered, so a profile reachable only that way leaves its bit
            // clear.
            for (int i = 0; i < 4; i++) {
                int width = profiles[i][0];
                int height = profiles[i][1];
                int targetFps = profiles[i][2];

                boolean sizeSupported = false;
                if (sizes != null) {
                    for (Size size : sizes) {
                        if (size.getWidth() == width && size.getHeight() == height) {
                            sizeSupported = true;
                            break;
                        }
                    }
                }
                if (!sizeSupported) continue;

                // A profile the sensor can't reach must not be offered, even if
                // AE metering advertises a high-enough upper bound.
                int sensorMax = sensorMaxFrameRate(map, width, height);
                if (sensorMax > 0 && sensorMax < targetFps) {
                    continue;
                }

                if (findFpsRange(fpsRanges, targetFps) != null
                        && isAvcEncoderSupported(width, height, targetFps)) {
                    mask |= (1 << i);
                }
            }
        } catch (Exception e) {
            Log.w("LumaLinkUSB", "Could not read camera capabilities", e);
            // Any failure while reading characteristics or codecs yields 0, so no profile is
            // offered and the caller gets no exception.
            return 0;
        }
        Log.i("LumaLinkUSB", "Supported profile mask for " + (frontFacing ? "front" : "back") + " camera: " + Integer.toBinaryString(mask));
        return mask;
    }

    /** True when some AVC encoder accepts this size at this frame rate. */
    public static boolean isAvcEncoderSupported(int width, int height, int frameRate) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if ("video/avc".equalsIgnoreCase(type)) {
                    if (info.getCapabilitiesForType("video/avc").getVideoCapabilities()
                            .areSizeAndRateSupported(width, height, frameRate)) {
                        return true;
                    }
                    // After an encoder's AVC entry fails, this stops scanning its other types, and
                    // the outer loop moves on to the next encoder.
                    break;
                }
            }
        }
        return false;
    }

    /**
     * May be called from any thread when a component breaks. A closed session ignores it, and only
     * the caller that flips failed goes further.
     */
    public final void reportFailure(String component, String message) {
        if (closed.get() || !failed.compareAndSet(false, true)) {
            return;
        }
        CameraListenerAdapter current = listener;
        Log.e("LumaLinkUSB", "Direct USB stream failed: " + component + " " + message);
        if (current != null) {
            // source is always a MainActivity
            MainActivity activity = (MainActivity) current.source;
            UsbCameraStreamer session = (UsbCameraStreamer) current.listener;
            // The listener's activity and session go to a UsbFailureTask on the UI thread. close()
            // below runs at once on the calling thread, so teardown does not wait for the UI.
            activity.runOnUiThread(new UsbFailureTask(activity, session, component, message, 1));
        }
        // Runs even when there is no listener, so a failure always frees the session's resources.
        close();
    }

    @Override
    public final void close() {
        // compareAndSet lets only the first caller tear down; concurrent or later calls return at
        // once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Each release step has its own try, so one failing step cannot skip the rest. The camera
        // is closed first so it stops sending frames into the surfaces released below.
        try {
            if (captureSession != null) {
                captureSession.close();
            }
        } catch (Exception ignored) {
        }
        try {
            if (cameraDevice != null) {
                cameraDevice.close();
            }
        } catch (Exception ignored) {
        }
        try {
            if (glBridge != null) {
                glBridge.release();
            }
        } catch (Exception ignored) {
        }
        glBridge = null;
        outputSurface = null;
        try {
            // stop() and release() are in separate tries, so the encoder is still released when
            // stop() throws.
            if (videoEncoder != null) {
                videoEncoder.stop();
            }
        } catch (Exception ignored) {
        }
        try {
            if (videoEncoder != null) {
                videoEncoder.release();
            }
        } catch (Exception ignored) {
        }
        try {
            // The surface from createInputSurface() belongs to the caller, so it is released
            // separately from the codec.
            if (encoderInputSurface != null) {
                encoderInputSurface.release();
            }
        } catch (Exception ignored) {
        }
        try {
            // As with the encoder, release() still runs when stop() throws.
            if (audioRecord != null) {
                audioRecord.stop();
            }
        } catch (Exception ignored) {
        }
        try {
            if (audioRecord != null) {
                audioRecord.release();
            }
        } catch (Exception ignored) {
        }
        audioRecord = null;
        try {
            if (socketOutput != null) {
                // Closing the output stream flushes it and closes the socket too. The separate
                // socket close covers a stream that failed to close or was never created.
                socketOutput.close();
            }
        } catch (Exception ignored) {
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception ignored) {
        }
        if (cameraThread != null) {
            // quitSafely() lets messages that are already due run before the looper stops, so a
            // queued camera callback may still run after close(). The thread is null if streaming
            // never got this far.
            cameraThread.quitSafely();
        }
    }

    /**
     * Picks the camera, computes orientation and negotiates the profile, writing width, height,
     * frameRate, cameraFpsRange and highSpeedFpsRange. startStreaming() depends on these being set
     * before the handshake and the encoder setup.
     */
    public final String selectCamera() throws IOException, CameraAccessException {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        String selectedId = null;
        for (String cameraId : manager.getCameraIdList()) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if ((frontFacing && facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT)
                    || (!frontFacing && facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)) {
                selectedId = cameraId;
                break;
            }
        }
        if (selectedId == null) {
            throw new IOException(frontFacing
                    ? "This phone has no front camera available for USB video."
                    : "This phone has no back camera available for USB video.");
        }

        CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(selectedId);
        // 90 is used when the characteristic is missing.
        int sensorOrientation = 90;
        Integer so = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        if (so != null) sensorOrientation = so;
        // Display rotation stays 0 if the window service is absent or the query throws.
        int displayRotation = 0;
        try {
            android.view.WindowManager wm = (android.view.WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                int rotation = wm.getDefaultDisplay().getRotation();
                if (rotation == android.view.Surface.ROTATION_90) displayRotation = 90;
                else if (rotation == android.view.Surface.ROTATION_180) displayRotation = 180;
                else if (rotation == android.view.Surface.ROTATION_270) displayRotation = 270;
            }
        } catch (Exception e) {
            // keep 0
        }
        // Front cameras add the display rotation and back cameras subtract it. A back sensor at 90
        // with display 270 gives (90 - 270 + 360) % 360 = 180. A front sensor at 270 with display
        // 90 gives 360 % 360 = 0.
        int orientationDegrees = frontFacing 
            ? (sensorOrientation + displayRotation) % 360 
            : (sensorOrientation - displayRotation + 360) % 360;
        orientation = (orientationDegrees % 360 + 360) % 360;
        StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] requestedSizes = map == null ? null : map.getOutputSizes(MediaCodec.class);
        if (requestedSizes == null || requestedSizes.length == 0) {
            requestedSizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
        }
        // Ranges the AE controller can honor.
        Range[] supportedFpsRanges =
                cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        // Built only for the log line. The raw ranges go to findFpsRange() below.
        String rangeList;
        if (supportedFpsRanges == null) {
            rangeList = "<none>";
        } else {
            StringBuilder builder = new StringBuilder();
            for (Range range : supportedFpsRanges) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(range.toString());
            }
            rangeList = builder.toString();
        }
        Log.i("LumaLinkUSB", "Camera " + selectedId + " AE target FPS ranges: " + rangeList);
        // Candidates are tried in order: the request, the requested size at 30, then the fixed
        // profiles from largest to smallest. The first one that passes every check wins. For a
        // 1920x1080@60 request the sensor can't reach, 1920x1080@30 is tried next. Duplicates of
        // the request just repeat the same checks.
        int[][] candidates = {
                {width, height, frameRate},
                {width, height, 30},
                {1920, 1080, 60},
                {1920, 1080, 30},
                {1280, 720, 60},
                {1280, 720, 30},
        };
        for (int[] candidate : candidates) {
            int candidateWidth = candidate[0];
            int candidateHeight = candidate[1];
            // The size must be listed exactly; there is no nearest-size fallback.
            boolean sizeSupported =
                    requestedSizes != null
                            && Arrays.stream(requestedSizes)
                            .anyMatch(
                                    size ->
                                            size.getWidth() == candidateWidth
                                                    && size.getHeight() == candidateHeight);
            if (!sizeSupported) {
                continue;
            }
            // The sensor caps its own delivery rate; a profile above it could
            // never arrive no matter what we request.
            int sensorMax = sensorMaxFrameRate(map, candidate[0], candidate[1]);
            if (sensorMax > 0 && sensorMax < candidate[2]) {
                Log.i("LumaLinkUSB", "Skipping " + candidate[0] + "x" + candidate[1] + "@"
                        + candidate[2] + ": sensor tops out at " + sensorMax + " FPS");
                continue;
            }
            if (!isAvcEncoderSupported(candidate[0], candidate[1], candidate[2])) {
                Log.i("LumaLinkUSB", "Skipping " + candidate[0] + "x" + candidate[1] + "@"
                        + candidate[2] + ": no AVC encoder supports it");
                continue;
            }

            // Normal AE range when the framework advertises one at this rate.
            Range aeRange = findFpsRange(supportedFpsRanges, candidate[2]);
            // Otherwise a high-speed (constrained) session can deliver it: it
            // runs at a higher fixed rate and the GL bridge keeps 1 of every N
            // frames.
            Range highSpeedRange = null;
            // High-speed ranges are looked up only when no AE range reaches the rate and a map
            // exists.
            if (aeRange == null && map != null) {
                Range[] highSpeedRanges = null;
                try {
                    // getHighSpeedVideoFpsRangesFor throws IllegalArgumentException for a size
                    // with no high-speed support. That is caught and treated as no ranges.
                    highSpeedRanges = map.getHighSpeedVideoFpsRangesFor(new Size(candidate[0], candidate[1]));
                } catch (IllegalArgumentException noHighSpeedSupport) {
                    // no high-speed mode at this size
                }
                if (highSpeedRanges != null) {
                    for (Range range : highSpeedRanges) {
                        if (!((Integer) range.getLower()).equals(range.getUpper())) {
                            continue; // only fixed-rate ranges
                        }
                        int rate = (Integer) range.getUpper();
                        // The capture rate must be a whole multiple of the target, so keeping
                        // every Nth frame gives exactly the target. For target 60, [120,120] and
                        // [240,240] qualify and 120 is kept, so N = 2. [30,120] is skipped as not
                        // fixed, and [90,90] because 90 % 60 = 30.
                        if (rate < candidate[2] || rate % candidate[2] != 0) {
                            continue;
                        }
                        // Smallest qualifying capture rate.
                        if (highSpeedRange == null || rate < (int) highSpeedRange.getUpper()) {
                            highSpeedRange = range;
                        }
                    }
                }
            }

            if (aeRange == null && highSpeedRange == null) {
                Log.i("LumaLinkUSB", "Skipping " + candidate[0] + "x" + candidate[1] + "@"
                        + candidate[2] + ": no AE range and no high-speed mode reach "
                        + candidate[2] + " FPS");
                continue;
            }
            // The negotiated profile may be a downgrade from what was requested.
            width = candidate[0];
            height = candidate[1];
            frameRate = candidate[2];
            // After a successful pick exactly one of these two is non-null, since high-speed
            // ranges are looked up only when aeRange is null.
            cameraFpsRange = aeRange;
            highSpeedFpsRange = highSpeedRange;
            String rateDescription = highSpeedRange == null
                    ? " FPS, AE range " + cameraFpsRange
                    : " FPS via high-speed " + highSpeedRange + " (keeping 1 of "
                    + (int) highSpeedRange.getUpper() / candidate[2] + " frames)";
            Log.i("LumaLinkUSB", "Selected " + width + "x" + height + "@" + frameRate
                    + rateDescription);
            return selectedId;
        }
        // Thrown before startStreaming() opens any socket, so nothing needs closing.
        throw new IOException("This camera does not support any LumaLink USB video profile.");
    }

    /**
     * Blocks the calling thread. It connects, waits up to 8 s for the acknowledgement and waits
     * for GL bridge setup.
     */
    public final void startStreaming() throws IOException, CameraAccessException {
        // Any result other than PERMISSION_GRANTED aborts before any camera or socket work.
        if (gd.a(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Camera permission is required for USB streaming.");
        }
        // Runs first so the handshake carries the negotiated profile and not the requested one.
        String cameraId = selectCamera();
        socket = new Socket();
        // No-delay sends small writes at once. The requested send buffer is 2 * 1024 * 1024 =
        // 2,097,152 bytes.
        socket.setTcpNoDelay(true);
        socket.setSendBufferSize(2 * 1024 * 1024);
        // The connect waits at most 5000 ms.
        socket.connect(new InetSocketAddress("127.0.0.1", port), 5000);
        // The 262,144-byte buffer holds the whole header, so nothing is sent before flush().
        socketOutput = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 262144));
        // The header is big-endian: 8 ASCII bytes, a 2-byte token length and the UTF-8 token, then
        // seven 4-byte ints (codec tag, profileId, width, height, frameRate, orientation, profile
        // mask). A 5-byte token gives 8 + 2 + 5 + 28 = 43 bytes.
        socketOutput.write("LUMAUSB3".getBytes(StandardCharsets.US_ASCII));
        byte[] tokenBytes = token.getBytes(StandardCharsets.UTF_8);
        socketOutput.writeShort(tokenBytes.length);
        socketOutput.write(tokenBytes);
        // "h264" as a big-endian int
        socketOutput.writeInt(1748121140);
        socketOutput.writeInt(profileId);
        socketOutput.writeInt(width);
        socketOutput.writeInt(height);
        socketOutput.writeInt(frameRate);
        socketOutput.writeInt(orientation);
        // The mask is recomputed here and ignores high-speed modes, so it can lack the bit for a
        // profile that selectCamera() reached through high-speed.
        socketOutput.writeInt(getSupportedProfileMask(context, frontFacing));
        socketOutput.flush();
        // The 8000 ms timeout applies only to the acknowledgement. readFully throws
        // SocketTimeoutException if 4 bytes don't arrive in time, and EOFException if the peer
        // closes first.
        socket.setSoTimeout(8000);
        byte[] ackBytes = new byte[4];
        new DataInputStream(socket.getInputStream()).readFully(ackBytes);
        String ack = new String(ackBytes, StandardCharsets.US_ASCII);
        if (!"LUOK".equals(ack)) {
            throw new IOException("The computer rejected this USB pairing code.");
        }
        // A timeout of 0 means later reads on this socket block with no limit.
        socket.setSoTimeout(0);

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // The encoder takes its input from a Surface, so frames never pass through app buffers.
        // The settings ask for constant bitrate and a key frame every second.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        format.setInteger(
                MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        
        videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires createInputSurface() after configure() and before start().
        encoderInputSurface = videoEncoder.createInputSurface();
        // High-speed profiles stream through a GL bridge that keeps
        // 1 of every frameInterval frames before they reach the encoder surface.
        // Standard profiles stream straight from the camera, untouched.
        if (highSpeedFpsRange != null) {
            // Integer division. selectCamera() only picks high-speed rates that divide evenly, for
            // example 120 / 60 = 2.
            int frameInterval = (int) highSpeedFpsRange.getUpper() / frameRate;
            GlFrameBridge bridge =
                    new GlFrameBridge(encoderInputSurface, width, height, frameInterval);
            bridge.glThread = new HandlerThread("LumaLink-USB-GL");
            bridge.glThread.start();
            bridge.glHandler = new Handler(bridge.glThread.getLooper());
            // Set up the bridge on its GL thread and wait; a setup failure comes back in setupError.
            CountDownLatch ready = new CountDownLatch(1);
            RuntimeException[] setupError = new RuntimeException[1];
            bridge.glHandler.post(new GlBridgeTask(bridge, setupError, ready, 0));
            try {
                // Waits with no timeout for the latch, so the setup task must count it down on
                // both success and failure.
                ready.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag, releases the bridge and returns without starting
                // the encoder, the workers or the camera.
                Thread.currentThread().interrupt();
                bridge.release();
                ErrorReporter.report("Interrupted while starting the GL bridge.", e);
                return;
            }
            // A setup error releases the bridge and then rethrows the same exception.
            if (setupError[0] != null) {
                bridge.release();
                throw setupError[0];
            }
            Log.i("LumaLinkUSB",
                    "GL bridge ready, keeping 1 of every " + bridge.frameInterval + " frames");
            outputSurface = bridge.inputSurface;
            glBridge = bridge;
        } else {
            outputSurface = encoderInputSurface;
        }
        // The encoder starts only after its input is wired, and before the encoder worker thread
        // is created.
        videoEncoder.start();
        new Thread(new StreamWorker(this, 0), "LumaLink-USB-Encoder").start();

        if (audioEnabled) {
            if (gd.a(context, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Microphone permission is required for USB audio streaming.");
            }
            int sampleRate = 48_000;
            int channel = AudioFormat.CHANNEL_IN_MONO;
            int encoding = AudioFormat.ENCODING_PCM_16BIT;
            int minimum = AudioRecord.getMinBufferSize(sampleRate, channel, encoding);
            if (minimum <= 0) {
                throw new IOException("This device does not support 48 kHz microphone capture.");
            }
            // The buffer is twice the platform minimum, but never less than 9600 bytes. That is
            // 100 ms of 48 kHz mono 16-bit audio, since 48,000 samples × 2 bytes = 96,000 bytes
            // per second. A minimum of 3840 gives max(7680, 9600) = 9600.
            int bufferSize = Math.max(minimum * 2, 9600);
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, channel, encoding, bufferSize);
            // A failed construction can leave the recorder uninitialized without throwing, so the
            // state is checked here, and the recorder is released and cleared before the error.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                audioRecord = null;
                throw new IOException("The microphone could not be initialized for USB audio.");
            }
            audioRecord.startRecording();
            new Thread(new StreamWorker(this, 1), "LumaLink-USB-Audio").start();
        }

        // The camera opens last, after the encoder and any audio are running. Its callbacks run on
        // this thread's handler, and CameraDeviceCallback receives the session to go on from there.
        cameraThread = new HandlerThread("LumaLink-USB-Camera");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        manager.openCamera(cameraId, new CameraDeviceCallback(this), cameraHandler);
    }

}
