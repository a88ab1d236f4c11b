/*
 * The handler of the barcode event channel. Its eventSink is never null: it delivers to Dart's
 * listener, and drops events while no one listens.
 */
package app.barcode;

import v5.EventChannel;

public final class BarcodeHandler implements EventChannel.StreamHandler {
    public final Sink eventSink = new Sink();
    private volatile EventChannel.EventSink listener;

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        listener = events;
    }

    public final class Sink {
        public void send(Object event) {
            EventChannel.EventSink current = listener;
            if (current != null) {
                current.success(event);
            }
        }

        public void error(String code, String message, Object details) {
            EventChannel.EventSink current = listener;
            if (current != null) {
                current.error(code, message, details);
            }
        }
    }
}
