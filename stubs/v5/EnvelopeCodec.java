/* Stand-in for the Flutter engine's method codec: plain envelope objects instead of bytes. */
package v5;

public final class EnvelopeCodec {
    /** A reply as the Dart side opens it. */
    public static final class Envelope {
        public final boolean success;
        public final Object result;
        public final String code;
        public final String message;
        public final Object details;

        Envelope(boolean success, Object result, String code, String message, Object details) {
            this.success = success;
            this.result = result;
            this.code = code;
            this.message = message;
            this.details = details;
        }

        @Override
        public String toString() {
            return success ? "success(" + result + ")" : "error(" + code + ", " + message + ", " + details + ")";
        }
    }

    /** Encodes a success envelope. */
    public Object b(Object result) {
        return new Envelope(true, result, null, null, null);
    }

    /** Encodes an error envelope. */
    public Object d(String code, String message, Object details) {
        return new Envelope(false, null, code, message, details);
    }
}
