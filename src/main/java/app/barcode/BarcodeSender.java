/*
 * Sends a decoded barcode to the handler's event sink as a single map event named "barcode",
 * carrying the data list and a nested image map of raw bytes with width and height.
 */
package app.barcode;

import common.Callback;
import common.KeyValue;
import java.util.ArrayList;
import util.Maps;

public final class BarcodeSender implements Callback {
    public final BarcodeHandler handler;

    public BarcodeSender(BarcodeHandler barcodeHandler) {
        this.handler = barcodeHandler;
    }

    public final void sendBarcode(ArrayList data, Object image, Integer width, Integer height) {
        // The cast throws unless image is a byte array.
        byte[] bytes = (byte[]) image;
        // Width and height are unboxed and then widened to Double, so a null size argument throws
        // before anything is sent.
        handler.eventSink.send(Maps.ofEntries(new KeyValue("name", "barcode"), new KeyValue("data", data), new KeyValue("image", Maps.ofEntries(new KeyValue("bytes", bytes), new KeyValue("width", Double.valueOf(width)), new KeyValue("height", Double.valueOf(height))))));
    }
}
