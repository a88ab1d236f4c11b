/*
 * Test helpers that give Robolectric's phone cameras and an encoder, and play the Dart side of
 * channel calls. addCamera registers a camera with its facing, sensor orientation, stream map and
 * AE frame-rate ranges. It registers them with the shadow CameraManager. map builds the stream
 * map, and addAvcEncoder adds an AVC encoder to the shadow codec list. call sends a platform call
 * and spins the main looper through await until a reply arrives.
 */
package com.webdevnc.lumalink;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.HighSpeedVideoConfiguration;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Range;

import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodecList;

import v5.EnvelopeCodec.Envelope;

/** The phone that a test sets up for Robolectric, and the Dart side's calls. */
final class Phone {
    /**
     * A not-implemented reply arrives as null, so a separate object marks that no reply has come
     * yet.
     */
    static final Object NO_REPLY = new Object();
    /**
     * The format code given to every size and duration entry that map creates.
     */
    static final int PRIVATE = 0x22;

    /** Adds a camera with 1280x720 and 1920x1080 outputs and the given AE ranges. */
    static void addCamera(String id, int facing, int sensorOrientation, StreamConfigurationMap map, Range<?>... ranges) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
        // Unchecked cast of the varargs array; callers pass Range<Integer> values.
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, (Range<Integer>[]) ranges);
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera(id, characteristics);
    }

    /** A map of 1280x720 and 1920x1080 with a minimum frame duration (0: none) and high-speed modes. */
    static StreamConfigurationMap map(long minFrameDurationNs, HighSpeedVideoConfiguration... highSpeed) {
        // The false flag marks both sizes as outputs, so each camera offers 1280x720 and 1920x1080
        // to be opened at.
        StreamConfiguration[] sizes = {
                new StreamConfiguration(PRIVATE, 1280, 720, false), new StreamConfiguration(PRIVATE, 1920, 1080, false)};
        // Zero gives no duration entries at all; any other value, such as 16_666_666 ns, becomes
        // the minimum frame duration of both sizes.
        StreamConfigurationDuration[] durations = minFrameDurationNs == 0 ? new StreamConfigurationDuration[0]
                : new StreamConfigurationDuration[] {
                        new StreamConfigurationDuration(PRIVATE, 1280, 720, minFrameDurationNs),
                        new StreamConfigurationDuration(PRIVATE, 1920, 1080, minFrameDurationNs)};
        StreamConfiguration[] none = new StreamConfiguration[0];
        StreamConfigurationDuration[] noDurations = new StreamConfigurationDuration[0];
        // Every other list is empty, so the map offers only the two sizes above, their durations
        // and the given high-speed configurations.
        return new StreamConfigurationMap(sizes, durations, noDurations, none, noDurations, noDurations, none,
                noDurations, noDurations, none, noDurations, noDurations, none, noDurations, noDurations,
                highSpeed, null, false);
    }

    /** Adds an AVC encoder that takes up to 1920x1080 at up to 60 fps. */
    static void addAvcEncoder() {
        // The format starts at 1280x720 with its maximum raised to 1920x1080, so the encoder
        // accepts both sizes that map offers.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
        format.setInteger(MediaFormat.KEY_MAX_WIDTH, 1920);
        format.setInteger(MediaFormat.KEY_MAX_HEIGHT, 1080);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
        MediaCodecInfo.CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("avc.encoder").setIsEncoder(true).setCapabilities(capabilities).build());
    }

    /** Calls method on a channel from Dart and waits for the reply: an Envelope, or null when not implemented. */
    static Envelope call(MainActivity activity, String channel, String method, Object arguments) {
        // The reply may be set on whichever thread the callback runs on while await reads it,
        // hence an AtomicReference.
        AtomicReference<Object> reply = new AtomicReference<>(NO_REPLY);
        activity.messenger.callPlatform(channel, method, arguments, reply::set);
        await(() -> reply.get() != NO_REPLY);
        // A not-implemented reply is null and passes through the cast as null.
        return (Envelope) reply.get();
    }

    /** Runs the main looper until the condition holds. */
    static void await(java.util.function.BooleanSupplier condition) {
        // The deadline is 15 seconds of wall-clock time, after which the loop fails with an
        // AssertionError.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Each pass runs the due main-looper tasks, then yields so background threads can make
            // progress and post more.
            shadowOf(getMainLooper()).idle();
            Thread.yield();
        }
    }
}
