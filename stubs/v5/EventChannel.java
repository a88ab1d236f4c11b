/* Stand-in for the Flutter engine's event channel. */
package v5;

import m5.DartMessenger;

/**
 * Registers stream handlers by name; lacks Flutter's onCancel and endOfStream.
 */
public final class EventChannel {
    public interface EventSink {
        void success(Object event);

        void error(String code, String message, Object details);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);
    }

    private final DartMessenger messenger;
    private final String name;

    public EventChannel(DartMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }
}
