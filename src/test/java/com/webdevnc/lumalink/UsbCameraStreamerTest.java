/*
 * Checks UsbCameraStreamer's static helpers and its camera choice against cameras and an encoder
 * set up through Phone. The helpers cover the AE frame-rate range chosen for a target, the frame
 * rate a sensor can reach, the supported-profile mask, and the output orientation. streamer varies
 * only size, frame rate and facing. selectCamera then fills in the chosen size, rate, ranges and
 * orientation, which the tests read back.
 */
package com.webdevnc.lumalink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.HighSpeedVideoConfiguration;
import android.util.Range;
import android.view.Surface;

import app.usb.UsbCameraStreamer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class UsbCameraStreamerTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private UsbCameraStreamer streamer(int width, int height, int frameRate, boolean front) {
        return new UsbCameraStreamer(app, 1, "t", 1, width, height, frameRate, front, 0, false);
    }

    @Test
    public void findFpsRangePrefersExactThenSameUpperThenNarrowestReaching() {
        Range[] ranges = {new Range<>(15, 30), new Range<>(24, 60), new Range<>(30, 60), new Range<>(7, 60)};
        // For 60 there is no 60-60 range, so among ranges that top out at 60 the narrowest, 30-60,
        // is expected over 24-60 and 7-60; an exact 60-60 wins when present.
        assertEquals(new Range<>(30, 60), UsbCameraStreamer.findFpsRange(ranges, 60));
        assertEquals(new Range<>(60, 60), UsbCameraStreamer.findFpsRange(
                new Range[] {new Range<>(30, 60), new Range<>(60, 60)}, 60));
        // No range tops out at 45, so the narrowest range that reaches 45 is expected: 30-60 spans
        // 30, against 36 for 24-60 and 53 for 7-60, and 15-30 does not reach 45.
        assertEquals(new Range<>(30, 60), UsbCameraStreamer.findFpsRange(ranges, 45));
        assertNull(UsbCameraStreamer.findFpsRange(new Range[] {new Range<>(15, 30)}, 60));
        assertNull(UsbCameraStreamer.findFpsRange(null, 30));
    }

    @Test
    public void sensorMaxFrameRateIsZeroWhenUnknown() {
        assertEquals(0, UsbCameraStreamer.sensorMaxFrameRate(null, 1280, 720));
        assertEquals(0, UsbCameraStreamer.sensorMaxFrameRate(Phone.map(0), 1280, 720));
        // 640x480 is not in the map, and map(0) has no durations, so both give 0.
        assertEquals(0, UsbCameraStreamer.sensorMaxFrameRate(Phone.map(16_666_666), 640, 480));
        assertEquals(60, UsbCameraStreamer.sensorMaxFrameRate(Phone.map(16_666_666), 1280, 720));
        // 1e9 / 16_666_666 is just over 60 and gives 60; 1e9 / 33_333_334 is just under 30 and
        // gives 29, so the rate is rounded down.
        assertEquals(29, UsbCameraStreamer.sensorMaxFrameRate(Phone.map(33_333_334), 1280, 720));
    }

    @Test
    public void profileMaskSetsABitForEachReachableProfile() {
        Phone.addAvcEncoder();
        Phone.addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90, Phone.map(0), new Range<>(30, 30), new Range<>(60, 60));
        // The back camera has fixed 30 and 60 fps ranges, and the front has only 30-60 and a
        // minimum duration of about 1/30 s; the masks expected are 15 and 5.
        Phone.addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, 270, Phone.map(33_333_333), new Range<>(30, 60));
        assertEquals(15, UsbCameraStreamer.getSupportedProfileMask(app, false));
        assertEquals(5, UsbCameraStreamer.getSupportedProfileMask(app, true));
    }

    @Test
    public void selectCameraTriesCandidatesInOrderAndPicksTheSmallestHighSpeedMultiple() throws Exception {
        Phone.addAvcEncoder();
        // Four high-speed modes at 1280x720: 60-240, 150-150, 240-240 and 120-120, while the
        // normal AE range only reaches 30.
        Phone.addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90, Phone.map(0,
                new HighSpeedVideoConfiguration(1280, 720, 60, 240, 4), new HighSpeedVideoConfiguration(1280, 720, 150, 150, 4),
                new HighSpeedVideoConfiguration(1280, 720, 240, 240, 8), new HighSpeedVideoConfiguration(1280, 720, 120, 120, 4)),
                new Range<>(15, 30));
        // 640x480 is not offered, so this request is expected to fall back to 1920x1080 at 30 with
        // the normal 15-30 range.
        UsbCameraStreamer fallback = streamer(640, 480, 60, false);
        assertEquals("0", fallback.selectCamera());
        assertEquals(1920 + "x" + 1080 + "@" + 30, fallback.width + "x" + fallback.height + "@" + fallback.frameRate);
        assertEquals(new Range<>(15, 30), fallback.cameraFpsRange);

        // 60 fps at 1280x720 needs a high-speed mode. 120-120 is expected: it is fixed and a
        // multiple of 60, and smaller than 240; 150 is not a multiple and 60-240 is not fixed. The
        // frame rate stays 60 and no normal range is set.
        UsbCameraStreamer highSpeed = streamer(1280, 720, 60, false);
        highSpeed.selectCamera();
        assertEquals(60, highSpeed.frameRate);
        assertNull(highSpeed.cameraFpsRange);
        assertEquals(new Range<>(120, 120), highSpeed.highSpeedFpsRange);
    }

    @Test
    public void orientationAddsDisplayRotationForFrontAndSubtractsItForBack() throws Exception {
        Phone.addAvcEncoder();
        Phone.addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90, Phone.map(0), new Range<>(30, 30));
        Phone.addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, 270, Phone.map(0), new Range<>(30, 30));
        UsbCameraStreamer back = streamer(1280, 720, 30, false);
        back.selectCamera();
        // Back sensor 90 with display rotation 0 gives 90; after rotation 270, 90 - 270 = -180,
        // which is expected as 180.
        assertEquals(90, back.orientation);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        back.selectCamera();
        assertEquals(180, back.orientation);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        UsbCameraStreamer front = streamer(1280, 720, 30, true);
        front.selectCamera();
        // Front sensor 270 plus display rotation 90 is 360, which wraps to 0.
        assertEquals(0, front.orientation);
    }
}
