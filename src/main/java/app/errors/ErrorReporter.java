package app.errors;

import android.util.Log;

public final class ErrorReporter {
    /** Logs an error that has no caller to go back to. */
    public static void report(String message, Throwable error) {
        Log.e("ErrorReporter", message, error);
    }
}
