/*
 * Stand-in for the Flutter engine's binary messenger. It joins the platform side and the Dart
 * side in one process; the Dart side is played by whoever holds this object (the start, the tests).
 */
package m5;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import p0.g_2;
import v5.EventChannel;
import v5.o_2;
import v5.p_2;
import v5.q_2;

public final class DartMessenger {
    private static final q_2 IGNORED = new q_2() {
        @Override public void success(Object result) {}
        @Override public void error(String code, String message, Object details) {}
        @Override public void notImplemented() {}
    };
    private final Map<String, g_2> platformHandlers = new LinkedHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new LinkedHashMap<>();
    private final Map<String, p_2> dartHandlers = new LinkedHashMap<>();

    public void setPlatformHandler(String channel, g_2 handler) {
        platformHandlers.put(channel, handler);
    }

    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /** The channels that have a platform handler, method and event channels alike. */
    public List<String> channels() {
        List<String> names = new ArrayList<>(platformHandlers.keySet());
        names.addAll(streamHandlers.keySet());
        return names;
    }

    /** Platform side: a call to Dart; with no Dart handler it is not implemented. */
    public void invokeDart(String channel, o_2 call, q_2 result) {
        p_2 handler = dartHandlers.get(channel);
        if (result == null) {
            result = IGNORED;
        }
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    /** Dart side: answers the platform's calls on channel. */
    public void setDartHandler(String channel, p_2 handler) {
        dartHandlers.put(channel, handler);
    }

    /** Dart side: calls method on channel; reply gets the encoded answer, null when not implemented. */
    public void callPlatform(String channel, String method, Object arguments, f_2 reply) {
        g_2 handler = platformHandlers.get(channel);
        if (handler == null) {
            reply.a(null);
        } else {
            handler.onMessage(new o_2(method, arguments), reply);
        }
    }

    /** Dart side: listens on an event channel. */
    public void listen(String channel, EventChannel.EventSink listener) {
        streamHandlers.get(channel).onListen(null, listener);
    }
}
