/*
 * Takes the frame analyser's results and errors on the main thread. A result goes to the callback,
 * an error goes to Flutter as an error event on the barcode event sink.
 */
package scanner;

import app.barcode.BarcodeHandler;
import app.barcode.MainThreadPoster;
import common.Callback;
import model.ScanResult;

public final class ScannerController {
    public final BarcodeHandler handler;
    public final Callback callback;
    /** Called by the analyser, on its own thread, with each ScanResult. */
    public final MainThreadPoster resultCallback = new MainThreadPoster(this, 0);
    /** Called by the analyser, on its own thread, with each Exception. */
    public final MainThreadPoster errorCallback = new MainThreadPoster(this, 1);

    public ScannerController(BarcodeHandler handler, Callback callback) {
        this.handler = handler;
        this.callback = callback;
    }

    public void onResult(ScanResult result) {
        callback.sendBarcode(result.data, result.image, result.width, result.height);
    }

    public void onError(Exception error) {
        handler.eventSink.error("barcode_error", error.getMessage(), null);
    }
}
