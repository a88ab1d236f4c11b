/*
 * Exercises MainActivity's Dart channels under Robolectric. The tests cover pairing codes from
 * launch intents and their retries, control and stop broadcasts, supportedProfiles, stopSender,
 * startSender's argument checks, and bytes carried across recreation. start builds an activity and
 * records every call it makes to Dart on the sender and pairing channels. It keeps each result
 * object so a test can answer later with success, error or notImplemented. Phone.call plays Dart
 * calling into the activity and returns its reply.
 */
package com.webdevnc.lumalink;

import static android.os.Looper.getMainLooper;
import static com.webdevnc.lumalink.MainActivity.USB_PAIRING_CHANNEL;
import static com.webdevnc.lumalink.MainActivity.USB_SENDER_CHANNEL;
import static com.webdevnc.lumalink.Phone.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Bundle;
import android.util.Range;

import app.usb.UsbCameraStreamer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import service.CameraServiceLauncher;
import v5.EnvelopeCodec.Envelope;
import v5.q_2;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * dartCalls and dartResults grow together, so the result at an index answers the call at the
     * same index; both are shared by every activity in a test.
     */
    private final List<String> dartCalls = new ArrayList<>();
    private final List<q_2> dartResults = new ArrayList<>();

    /**
     * The handlers are set after setup, and the pairing test then expects nothing to reach Dart
     * until a ready call.
     */
    private MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        for (String channel : new String[] {USB_SENDER_CHANNEL, USB_PAIRING_CHANNEL}) {
            activity.messenger.setDartHandler(channel, (call, result) -> {
                dartCalls.add(call.a + " " + call.b);
                dartResults.add(result);
            });
        }
        return activity;
    }

    private static Intent pairing(String code) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.EXTRA_PAIRING, code);
    }

    @Test
    public void readyCallsReleasePendingPairingAndOtherMethodsAreNotImplemented() {
        MainActivity activity = start(pairing("code-1"));
        assertTrue(dartCalls.isEmpty());
        // The code from the launch intent is held until Dart reports it is ready; usbPairingReady
        // on the sender channel releases it here.
        assertTrue(call(activity, USB_SENDER_CHANNEL, "usbPairingReady", null).success);
        assertEquals(List.of("pair code-1"), dartCalls);

        // A second activity appends to the same lists, so its "pair code-2", released by ready on
        // the pairing channel, follows code-1.
        MainActivity other = start(pairing("code-2"));
        assertTrue(call(other, USB_PAIRING_CHANNEL, "ready", null).success);
        assertTrue(other.pairingChannelReady);
        assertEquals(List.of("pair code-1", "pair code-2"), dartCalls);
        // A null reply means not implemented: pair on the pairing channel and an unknown sender
        // method both get it.
        assertNull(call(other, USB_PAIRING_CHANNEL, "pair", null));
        assertNull(call(other, USB_SENDER_CHANNEL, "unknown", null));
    }

    @Test
    public void pairingRepliesClearOrRetryThePendingPairing() {
        // The controller is kept so newIntent can deliver a second code while the first pairing
        // still waits for Dart's reply.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, pairing("old")).setup();
        MainActivity activity = controller.get();
        activity.messenger.setDartHandler(USB_PAIRING_CHANNEL, (call, result) -> {
            dartCalls.add((String) call.b);
            dartResults.add(result);
        });
        call(activity, USB_PAIRING_CHANNEL, "ready", null);
        // "new" arrives while "old" is in flight, so it is not sent yet; once Dart answers success
        // for "old", "new" is expected as the pending pairing.
        controller.newIntent(pairing("new"));
        assertEquals(List.of("old"), dartCalls);
        dartResults.get(0).success(null);
        assertEquals("new", activity.pendingPairing);

        activity.dispatchPendingPairing();
        // An error reply is expected to resend after 250 ms: nothing is sent at 249 ms, and "new"
        // goes out again at 250 ms.
        dartResults.get(1).error("busy", "try later", null);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(249));
        assertEquals(List.of("old", "new"), dartCalls);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("old", "new", "new"), dartCalls);
        // notImplemented also resends after 250 ms, giving a fourth call; only the success that
        // follows clears pendingPairing and pairingInFlight.
        dartResults.get(2).notImplemented();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(4, dartCalls.size());
        dartResults.get(3).success(null);
        assertNull(activity.pendingPairing);
        assertFalse(activity.pairingInFlight);
    }

    @Test
    public void controlBroadcastsReachDart() {
        MainActivity activity = start(null);
        activity.sendBroadcast(new Intent(MainActivity.ACTION_ORIENTATION).putExtra("orientation", "landscape"));
        activity.sendBroadcast(new Intent(MainActivity.ACTION_QUALITY).putExtra("quality", "high"));
        // A quality of only spaces is expected to be dropped, so only the orientation and "high"
        // calls reach Dart.
        activity.sendBroadcast(new Intent(MainActivity.ACTION_QUALITY).putExtra("quality", "  "));
        // Broadcasts are delivered on the main looper, so it is drained before checking.
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("requestOrientation {orientation=landscape}", "requestQuality {quality=high}"), dartCalls);
    }

    @Test
    public void stopBroadcastClosesTheStreamer() {
        MainActivity activity = start(null);
        // The streamer is never started; it is attached only so the stop broadcast has one to
        // close, clear, and report as stopRequested with null arguments.
        UsbCameraStreamer streamer = new UsbCameraStreamer(activity, 1, "t", 1, 1280, 720, 30, false, 0, false);
        activity.usbStreamer = streamer;
        activity.sendBroadcast(new Intent(MainActivity.ACTION_STOP));
        shadowOf(getMainLooper()).idle();
        assertTrue(streamer.closed.get());
        assertNull(activity.usbStreamer);
        assertEquals(List.of("stopRequested null"), dartCalls);
    }

    @Test
    public void supportedProfilesAnswersTheMaskOfTheAskedCamera() {
        Phone.addAvcEncoder();
        Phone.addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90, Phone.map(0), new Range<>(30, 30));
        MainActivity activity = start(null);
        // With a single back camera fixed at 30 fps, empty arguments are expected to give mask 5,
        // and frontCamera true gives 0, as no front camera exists.
        assertEquals(5, call(activity, USB_SENDER_CHANNEL, "supportedProfiles", Collections.emptyMap()).result);
        assertEquals(0, call(activity, USB_SENDER_CHANNEL, "supportedProfiles", Map.of("frontCamera", true)).result);
    }

    @Test
    public void stopSenderStopsTheCameraServiceWithoutAStreamer() {
        MainActivity activity = start(null);
        // With no streamer, stopSender still succeeds with a null result and is expected to stop
        // the camera service.
        Envelope reply = call(activity, USB_SENDER_CHANNEL, "stopSender", null);
        assertTrue(reply.success);
        assertNull(reply.result);
        assertEquals(CameraServiceLauncher.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void startSenderRejectsMissingTokensAndMissingCameras() {
        MainActivity activity = start(null);
        // A missing token and a token of only spaces both give invalid_usb_stream; a valid token
        // that asks for an absent front camera gives unsupported_usb_profile and leaves
        // usbStreamer null.
        assertEquals("invalid_usb_stream", call(activity, USB_SENDER_CHANNEL, "startSender", Collections.emptyMap()).code);
        assertEquals("invalid_usb_stream", call(activity, USB_SENDER_CHANNEL, "startSender", Map.of("token", " ")).code);
        Envelope reply = call(activity, USB_SENDER_CHANNEL, "startSender", Map.of("token", "abc", "frontCamera", true));
        assertEquals("unsupported_usb_profile", reply.code);
        assertEquals("This phone has no front camera available for USB video.", reply.details);
        assertNull(activity.usbStreamer);
    }

    @Test
    public void restorationBytesArePushedToDartWhenRecreated() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        byte[] bytes = {1, 2, 3};
        // The bytes set on the first activity are saved into the Bundle and are expected back,
        // equal, on the activity created from it.
        first.get().restorationChannel.b = bytes;
        Bundle saved = new Bundle();
        first.saveInstanceState(saved);

        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class);
        // The handler is set before create, so whatever the activity sends on that channel during
        // create(saved) gets a success reply at once.
        second.get().messenger.setDartHandler(u5.r_2.NAME, (call, result) -> result.success(null));
        second.create(saved);
        assertArrayEquals(bytes, second.get().restorationChannel.b);
    }
}
