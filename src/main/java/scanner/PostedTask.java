/*
 * Runs one scanner callback on the main thread. Kind 17 is built with the controller and the
 * ScanResult, kind 18 with the Exception and the controller.
 */
package scanner;

import model.ScanResult;

public final class PostedTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public PostedTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
            case 17:
                ((ScannerController) first).onResult((ScanResult) second);
                break;
            default:
                ((ScannerController) second).onError((Exception) first);
                break;
        }
    }
}
