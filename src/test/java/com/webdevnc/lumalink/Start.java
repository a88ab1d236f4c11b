package com.webdevnc.lumalink;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: MainActivity launched under Robolectric, its host, with the Flutter stand-in
 * playing the Dart side. Run by the README's start command, not by the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Channels: " + activity.messenger.channels());
        System.out.println("supportedProfiles: " + Phone.call(activity, MainActivity.USB_SENDER_CHANNEL,
                "supportedProfiles", Map.of("frontCamera", false)));
    }
}
