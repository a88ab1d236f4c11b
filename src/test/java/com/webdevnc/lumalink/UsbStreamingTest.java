/*
 * Runs the USB sender end to end under Robolectric, with a Desktop thread on loopback playing the
 * computer. startSender on the sender channel connects to the Desktop, and the tests follow the
 * header, acknowledgement, video and audio packets, camera failures and shutdown through to it.
 * setUp registers the AVC encoder with a shadow codec that copies its input. It then grants camera
 * permission and creates the activity. It logs every Dart call on the sender channel into
 * streamFailures, and starts a Desktop that answers "LUOK". tearDown closes any streamer still
 * attached and then the server socket.
 */
package com.webdevnc.lumalink;

import static com.webdevnc.lumalink.MainActivity.USB_SENDER_CHANNEL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.HighSpeedVideoConfiguration;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.view.Surface;

import app.usb.CameraDeviceCallback;
import app.usb.CameraListenerAdapter;
import app.usb.CameraSessionCallback;
import app.usb.UsbCameraStreamer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaCodec;

import service.CameraServiceLauncher;
import v5.EnvelopeCodec.Envelope;

@RunWith(RobolectricTestRunner.class)
public class UsbStreamingTest {
    private static final int BACK = CameraCharacteristics.LENS_FACING_BACK;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Each call the activity makes to Dart on the sender channel, as text, such as streamFailed
     * with its code and message.
     */
    private final List<Object> streamFailures = new ArrayList<>();
    private MainActivity activity;
    private UsbCameraStreamer streamer;
    private Desktop desktop;

    /** The desktop receiver: reads the header, answers with ack, then collects packets until the socket closes. */
    static final class Desktop extends Thread {
        /**
         * Queued when the connection ends for any reason, so a reader can tell the end from a poll
         * timeout, which gives null.
         */
        static final Object CLOSED = "closed";
        final ServerSocket server;
        final String ack;
        final List<Object> header = new ArrayList<>();
        final BlockingQueue<Object> packets = new LinkedBlockingQueue<>();
        final AtomicInteger connections = new AtomicInteger();

        Desktop(String ack) throws Exception {
            // Port 0 picks a free port on loopback with a backlog of 1; the socket is bound before
            // the thread starts, so startSender can read the port at once.
            this.server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            this.ack = ack;
            start();
        }

        @Override
        public void run() {
            // Only one connection is accepted, so tests that start the sender again first replace
            // the Desktop.
            try (Socket socket = server.accept()) {
                connections.incrementAndGet();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // The header is an 8-byte magic, a short length and that many name bytes, then
                // seven ints; it is recorded as "magic name" followed by the ints.
                byte[] magic = new byte[8];
                in.readFully(magic);
                byte[] name = new byte[in.readShort()];
                in.readFully(name);
                header.add(new String(magic) + " " + new String(name));
                for (int i = 0; i < 7; i++) {
                    header.add(in.readInt());
                }
                // The ack is written only after the whole header is read, so the header is
                // complete by the time the sender can get the ack.
                socket.getOutputStream().write(ack.getBytes());
                while (true) {
                    // Each packet is a kind byte, a long, an int and a length-prefixed payload;
                    // the loop ends with an exception once the sender closes the socket.
                    Object[] packet = {in.readByte(), in.readLong(), in.readInt(), new byte[in.readInt()]};
                    in.readFully((byte[]) packet[3]);
                    packets.add(packet);
                }
            } catch (Exception e) {
                // Any failure, including the normal end of the stream or a closed server, queues
                // CLOSED once.
                packets.add(CLOSED);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        Phone.addAvcEncoder();
        // The shadow encoder copies each input buffer to its output, so bytes queued into it come
        // out unchanged as a video packet payload.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.messenger.setDartHandler(USB_SENDER_CHANNEL, (call, result) -> streamFailures.add(call.a + " " + call.b));
        desktop = new Desktop("LUOK");
    }

    @After
    public void tearDown() throws Exception {
        // A streamer left running by a test is closed here so that it does not carry into the next
        // one.
        if (activity.usbStreamer != null) {
            activity.usbStreamer.close();
        }
        // Closing the server also ends a Desktop still blocked in accept, which then queues
        // CLOSED.
        desktop.server.close();
    }

    private Envelope startSender(Object... extra) {
        // Defaults: token "desk", the Desktop's port, 1280x720 at 30 fps and audio off; extra name
        // and value pairs override them, as in startSender("frameRate", 60).
        Map<String, Object> arguments = new HashMap<>(Map.of("token", "desk", "port", desktop.server.getLocalPort(),
                "width", 1280, "height", 720, "frameRate", 30, "audioEnabled", false));
        for (int i = 0; i < extra.length; i += 2) {
            arguments.put((String) extra[i], extra[i + 1]);
        }
        AtomicReference<Object> reply = new AtomicReference<>();
        activity.messenger.callPlatform(USB_SENDER_CHANNEL, "startSender", arguments, reply::set);
        // Read before await runs the looper, so the test keeps the streamer even when a failed
        // start later clears usbStreamer.
        streamer = activity.usbStreamer;
        Phone.await(() -> reply.get() != null);
        return (Envelope) reply.get();
    }

    private Object[] nextPacket(int kind) throws InterruptedException {
        while (true) {
            Object packet = desktop.packets.poll(10, TimeUnit.SECONDS);
            assertTrue(packet instanceof Object[]);
            // Packets of other kinds are skipped, such as video while waiting for audio (kind 1);
            // a 10 s timeout gives null, and CLOSED is not an array, so both fail the check above.
            if ((byte) ((Object[]) packet)[0] == kind) {
                return (Object[]) packet;
            }
        }
    }

    private void assertDesktopClosed() throws InterruptedException {
        Object packet;
        // Drains packets until CLOSED, each poll allowed 10 seconds.
        do {
            packet = desktop.packets.poll(10, TimeUnit.SECONDS);
            assertNotNull(packet);
        } while (packet != Desktop.CLOSED);
    }

    @Test
    public void startSenderHandshakesAndStartsTheCamera() {
        Phone.addCamera("0", BACK, 90, Phone.map(0), new Range<>(30, 30));
        Envelope reply = startSender();
        assertTrue(reply.success);
        assertEquals(Map.of("width", 1280, "height", 720, "frameRate", 30), reply.result);
        // desktop.header is already complete here because the Desktop reads all of it before
        // writing the ack.
        assertEquals(List.of("LUMAUSB3 desk", 1748121140, 0, 1280, 720, 30, 90, 5), desktop.header);
        // The capture session appears after the reply, so the test waits for it before checking
        // the encoder.
        Phone.await(() -> streamer.captureSession != null);
        assertNotNull(streamer.videoEncoder);
        assertFalse(streamer.closed.get());
    }

    @Test
    public void aRejectedPairingFailsTheStart() throws Exception {
        // The first Desktop is closed and replaced by one answering "NOPE"; the start is expected
        // to fail with usb_stream_failed, close the streamer and clear usbStreamer.
        desktop.server.close();
        desktop = new Desktop("NOPE");
        Phone.addCamera("0", BACK, 90, Phone.map(0), new Range<>(30, 30));
        Envelope reply = startSender();
        assertEquals("usb_stream_failed", reply.code);
        assertEquals("The computer rejected this USB pairing code.", reply.message);
        assertTrue(streamer.closed.get());
        assertNull(activity.usbStreamer);
    }

    @Test
    public void startFailsWithoutCameraPermissionBeforeConnecting() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Phone.addCamera("0", BACK, 90, Phone.map(0), new Range<>(30, 30));
        Envelope reply = startSender();
        assertEquals("Camera permission is required for USB streaming.", reply.message);
        // With camera permission denied, the start is expected to fail before any socket
        // connection, so connections stays 0.
        assertEquals(0, desktop.connections.get());
    }

    @Test
    public void microphonePcmReachesTheDesktopOnlyWithPermission() throws Exception {
        Phone.addCamera("0", BACK, 90, Phone.map(0), new Range<>(30, 30));
        assertEquals("Microphone permission is required for USB audio streaming.",
                startSender("audioEnabled", true).message);

        // The Desktop accepts one connection, so it is replaced before the second start.
        desktop.server.close();
        desktop = new Desktop("LUOK");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Each read fills 4 bytes with 7 and reports 4, so the first audio packet is expected to
        // carry {7, 7, 7, 7} with 0 in its int field.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                java.util.Arrays.fill(buffer, offset, offset + 4, (byte) 7);
                return 4;
            }
        });
        assertTrue(startSender("audioEnabled", true).success);
        Object[] audio = nextPacket(1);
        assertEquals(0, audio[2]);
        assertArrayEquals(new byte[] {7, 7, 7, 7}, (byte[]) audio[3]);
    }

    @Test
    public void encoderOutputReachesTheDesktopAsVideoPackets() throws Exception {
        Phone.addCamera("0", BACK, 90, Phone.map(0), new Range<>(30, 30));
        assertTrue(startSender().success);
        MediaCodec encoder = streamer.videoEncoder;
        // Input is queued straight into the encoder; with the copying codec, time 1234 and the
        // key-frame flag are expected as the video packet's long and int.
        int index = encoder.dequeueInputBuffer(1_000_000);
        encoder.getInputBuffer(index).put(new byte[] {1, 2, 3});
        encoder.queueInputBuffer(index, 0, 3, 1234, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        Object[] video = nextPacket(0);
        assertEquals(1234L, video[1]);
        assertEquals(MediaCodec.BUFFER_FLAG_KEY_FRAME, video[2]);
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) video[3]);
    }

    @Test
    public void highSpeedProfilesGoThroughTheGlBridge() {
        // Only the 120-120 high-speed mode offers 60 fps at 1280x720. The GL bridge is expected
        // between camera and encoder, with frameInterval 2, which is 120 / 60. Its input surface
        // is expected to be the streamer's output surface.
        Phone.addCamera("0", BACK, 90, Phone.map(0, new HighSpeedVideoConfiguration(1280, 720, 120, 120, 4)),
                new Range<>(15, 30));
        Envelope reply = startSender("frameRate", 60);
        assertEquals(Map.of("width", 1280, "height", 720, "frameRate", 60), reply.result);
        assertEquals(new Range<>(120, 120), streamer.highSpeedFpsRange);
        assertEquals(2, streamer.glBridge.frameInterval);
        assertSame(streamer.glBridge.inputSurface, streamer.outputSurface);
        streamer.close();
        // After close the test waits until no thread named for the GL bridge is left, so that
        // thread must end on close.
        Phone.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("LumaLink-USB-GL")));
    }

    @Test
    public void cameraFailuresReachDartOnce() throws Exception {
        Phone.addCamera("0", BACK, 90, Phone.map(0), new Range<>(30, 30));
        assertTrue(startSender().success);
        Phone.await(() -> streamer.cameraDevice != null);
        // Disconnecting the open camera is expected to send one camera_disconnected failure to
        // Dart. It should also close the streamer, clear usbStreamer and close the desktop socket.
        shadowOf(app.getSystemService(CameraManager.class)).triggerDisconnect();
        Phone.await(() -> !streamFailures.isEmpty());
        assertEquals(List.of("streamFailed {code=camera_disconnected, message=Another app took over the camera.}"), streamFailures);
        assertTrue(streamer.closed.get());
        assertNull(activity.usbStreamer);
        assertDesktopClosed();

        String[] messages = {"Another app is using the camera. Close it and retry.",
                "Too many cameras are open on this phone. Close another camera app and retry.",
                "The camera is disabled, usually by a device policy or while the phone is locked.",
                "The camera hardware reported a fault. Retry, or restart the phone if it repeats.",
                "Android's camera service crashed. Restart the phone and retry.",
                "The camera stopped with error 9."};
        int[] codes = {1, 2, 3, 4, 5, 9};
        // i runs one past the last code; that final pass fails session configuration instead of
        // reporting a device error.
        for (int i = 0; i <= codes.length; i++) {
            streamFailures.clear();
            UsbCameraStreamer failing = new UsbCameraStreamer(app, 1, "t", 1, 1280, 720, 30, false, 0, false);
            // Each pass wires a fresh, unstarted streamer to the activity, so the failure takes
            // the same path to Dart without opening a camera.
            failing.listener = new CameraListenerAdapter(0, activity, failing);
            activity.usbStreamer = failing;
            CameraDeviceCallback callback = new CameraDeviceCallback(failing);
            if (i < codes.length) {
                // Codes 1 to 5 have their own messages; code 9 gets the generic message that
                // quotes the number.
                callback.onError(null, codes[i]);
            } else {
                new CameraSessionCallback(callback, null).onConfigureFailed(null);
            }
            // A second error after the first is expected to be ignored, so streamFailures must
            // still hold exactly one call.
            callback.onError(null, 1);
            Phone.await(() -> activity.usbStreamer == null);
            String expected = i < codes.length ? "camera_error, message=" + messages[i]
                    : "camera_configure_failed, message=This camera could not be configured for USB video.";
            assertEquals(List.of("streamFailed {code=" + expected + "}"), streamFailures);
            assertTrue(failing.closed.get());
        }
    }

    @Test
    public void stopSenderWhileStreamingClosesEverything() throws Exception {
        Phone.addCamera("0", BACK, 90, Phone.map(0), new Range<>(30, 30));
        assertTrue(startSender().success);
        Phone.await(() -> streamer.captureSession != null);
        // After stopSender the desktop socket closes, the streamer is closed and cleared, and the
        // camera device rejects createCaptureRequest with IllegalStateException. The camera
        // service is also expected to be stopped.
        assertTrue(Phone.call(activity, USB_SENDER_CHANNEL, "stopSender", null).success);
        assertDesktopClosed();
        assertTrue(streamer.closed.get());
        assertNull(activity.usbStreamer);
        assertThrows(IllegalStateException.class, () -> streamer.cameraDevice.createCaptureRequest(3));
        assertEquals(CameraServiceLauncher.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void relayCallbackForwardsToEachListedCallbackInOrder() {
        Phone.addCamera("0", BACK, 90, Phone.map(0), new Range<>(30, 30));
        List<String> calls = new ArrayList<>();
        z6.d holder = new z6.d();
        for (String name : new String[] {"first", "second"}) {
            holder.a.add(new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice camera) { calls.add(name + " opened"); }
                @Override public void onDisconnected(CameraDevice camera) { calls.add(name + " disconnected"); }
                @Override public void onError(CameraDevice camera, int error) { calls.add(name + " error " + error); }
            });
        }
        // A relay built without a streamer; with owner set, both callbacks are expected to receive
        // opened and disconnected in the order they were added.
        CameraDeviceCallback relay = new CameraDeviceCallback();
        relay.owner = holder;
        AtomicReference<CameraDevice> device = new AtomicReference<>();
        try {
            app.getSystemService(CameraManager.class).openCamera("0", relay, new Handler(Looper.getMainLooper()));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The open completes on the main looper, so it is drained before the disconnect and again
        // to deliver it.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app.getSystemService(CameraManager.class)).triggerDisconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("first opened", "second opened", "first disconnected", "second disconnected"), calls);
    }
}
