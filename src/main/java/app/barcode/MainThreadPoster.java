/*
 * Moves scanner callbacks onto the Android main thread: each call posts a PostedTask to a new
 * main-looper Handler and returns Done.INSTANCE at once, so the controller's work runs later
 * rather than inside call.
 */
package app.barcode;

import android.os.Handler;
import android.os.Looper;
import common.Done;
import functions.ResultCallback;
import model.ScanResult;
import scanner.PostedTask;
import scanner.ScannerController;

public final class MainThreadPoster implements ResultCallback {
    // 0 posts a scan result, any other value posts an error
    public final int kind;
    public final ScannerController target;

    public MainThreadPoster(ScannerController controller, int kind) {
        this.kind = kind;
        this.target = controller;
    }

    @Override
    public final Object call(Object obj) {
        // kind decides both the cast on obj and the task code: 17 with the ScanResult or 18 with
        // the Exception, each in its own argument order.
        switch (this.kind) {
            case 0:
                ScanResult result = (ScanResult) obj;
                new Handler(Looper.getMainLooper()).post(new PostedTask(17, target, result));
                return Done.INSTANCE;
            default:
                Exception exc = (Exception) obj;
                new Handler(Looper.getMainLooper()).post(new PostedTask(18, exc, target));
                return Done.INSTANCE;
        }
    }
}
