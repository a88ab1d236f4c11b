/*
 * Checks that scan results and errors raised on an analyser thread reach the Dart barcode event
 * sink only after the main looper runs, and in the expected shape. It also checks that a bad image
 * or size given to the sender throws before anything is sent. The listener records success events
 * as they are and errors as "code: message", so both kinds can be compared in one list.
 */
package com.webdevnc.lumalink;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.barcode.BarcodeSender;

import common.Done;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import model.ScanResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import v5.EventChannel;

@RunWith(RobolectricTestRunner.class)
public class BarcodeEventsTest {
    private final List<Object> events = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void listen() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.messenger.listen(MainActivity.BARCODE_CHANNEL, new EventChannel.EventSink() {
            @Override public void success(Object event) { events.add(event); }
            @Override public void error(String code, String message, Object details) { events.add(code + ": " + message); }
        });
    }

    /**
     * call runs on its own thread, which is joined before the check. events must still be empty
     * because delivery is posted to the main looper, and idle then runs it.
     */
    private void fromAnalyser(Runnable call) throws InterruptedException {
        Thread analyser = new Thread(call);
        analyser.start();
        analyser.join();
        assertTrue(events.isEmpty());
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void aScanResultReachesDartOnTheMainThread() throws Exception {
        byte[] image = {9, 8};
        ArrayList<Object> data = new ArrayList<>(List.of(Map.of("rawValue", "A"), Map.of("rawValue", "B")));
        fromAnalyser(() -> assertSame(Done.INSTANCE,
                activity.scannerController.resultCallback.call(new ScanResult(data, image, 640, 480))));
        // Width and height are expected as doubles (640 becomes 640.0), nested with the bytes
        // under "image", next to the unchanged data list.
        assertEquals(List.of(Map.of("name", "barcode", "data", data,
                "image", Map.of("bytes", image, "width", 640.0, "height", 480.0))), events);
    }

    @Test
    public void anAnalyserErrorReachesDartAsAnErrorEvent() throws Exception {
        fromAnalyser(() -> activity.scannerController.errorCallback.call(new IllegalStateException("no camera")));
        assertEquals(List.of("barcode_error: no camera"), events);
    }

    @Test
    public void aBadImageOrSizeThrowsBeforeSending() {
        BarcodeSender sender = (BarcodeSender) activity.scannerController.callback;
        // An image that is not a byte array gives ClassCastException, and a null width gives
        // NullPointerException; in both cases no event is sent.
        assertThrows(ClassCastException.class, () -> sender.sendBarcode(new ArrayList(), "not bytes", 1, 1));
        assertThrows(NullPointerException.class, () -> sender.sendBarcode(new ArrayList(), new byte[0], null, 1));
        assertTrue(events.isEmpty());
    }
}
