/*
 * Stand-in for the Flutter embedding's activity: it owns the messenger, restores the framework's
 * restoration bytes and lets the app configure its channels. Flutter itself draws nothing here.
 */
package m5;

import android.app.Activity;
import android.os.Bundle;

public abstract class FlutterHostActivity extends Activity {
    static final String RESTORATION_KEY = "framework";
    public final DartMessenger messenger = new DartMessenger();
    public u5.r_2 restorationChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restorationChannel = new u5.r_2(messenger);
        byte[] bytes = savedInstanceState == null ? null : savedInstanceState.getByteArray(RESTORATION_KEY);
        if (bytes != null) {
            restorationChannel.push(bytes);
        }
        configureFlutterEngine(messenger);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (restorationChannel.b != null) {
            outState.putByteArray(RESTORATION_KEY, restorationChannel.b);
        }
    }

    protected abstract void configureFlutterEngine(DartMessenger messenger);
}
