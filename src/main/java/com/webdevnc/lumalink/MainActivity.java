/*
 * The app's one activity. Flutter draws its screens; this side registers the method channels of
 * the USB sender and of USB pairing, the barcode event channel, and the broadcast receivers that
 * let the desktop change orientation or quality, or stop the stream.
 */
package com.webdevnc.lumalink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import app.barcode.BarcodeHandler;
import app.barcode.BarcodeSender;
import app.usb.ControlIntentReceiver;
import app.usb.FlutterResultReply;
import app.usb.MethodCallDispatcher;
import app.usb.UsbCameraStreamer;
import app.usb.UsbSenderTask;

import m5.DartMessenger;
import m5.FlutterHostActivity;

import scanner.ScannerController;

import v5.EventChannel;
import v5.r_2;

/**
 * Holds the state that its channel handlers and helper tasks share: the current USB streamer, the
 * two method channels and the pairing flags. The pairing channel is created in
 * configureFlutterEngine, and the receivers are registered in onCreate and unregistered in
 * onDestroy. Each pairing string that arrives with the launch intent or a new intent is kept in
 * pendingPairing. It is sent to Dart as a pair call only while the pairing channel is marked ready
 * and no earlier pair call is in flight.
 */
public class MainActivity extends FlutterHostActivity {
    public static final String USB_SENDER_CHANNEL = "app/usb_sender";
    public static final String USB_PAIRING_CHANNEL = "app/usb_pairing";
    public static final String BARCODE_CHANNEL = "app/barcode_events";
    public static final String ACTION_ORIENTATION = "app.usb.action.ORIENTATION";
    public static final String ACTION_QUALITY = "app.usb.action.QUALITY";
    public static final String ACTION_STOP = "app.usb.action.STOP";
    /** The intent extra that carries a USB pairing string. */
    public static final String EXTRA_PAIRING = "usbPairing";

    public final String logTag = "MainActivity";
    /**
     * The live streamer, or null. UsbFailureTask clears it only when the failing session is still
     * this one, so a failure from an older streamer does not drop a newer one.
     */
    public UsbCameraStreamer usbStreamer;
    public r_2 usbChannel;
    public r_2 pairingChannel;
    /**
     * While this is false, dispatchPendingPairing sends nothing and any pairing waits in
     * pendingPairing.
     */
    public boolean pairingChannelReady;
    /**
     * Set just before a pair call is sent. While it is true, no further pair call is made.
     */
    public boolean pairingInFlight;
    /**
     * Only the latest pairing is kept, so a second intent that arrives before dispatch overwrites
     * the first.
     */
    public String pendingPairing;
    public BarcodeHandler barcodeHandler;
    public ScannerController scannerController;

    /**
     * Both control receivers share one class and differ only by the int they are built with, 0
     * here and 1 for quality.
     */
    private final BroadcastReceiver orientationReceiver = new ControlIntentReceiver(this, 0);
    private final BroadcastReceiver qualityReceiver = new ControlIntentReceiver(this, 1);
    /**
     * A stop broadcast is handed to the UI thread as a UsbSenderTask built with 0. The intent's
     * contents are ignored.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new UsbSenderTask(MainActivity.this, 0));
        }
    };

    @Override
    protected void configureFlutterEngine(DartMessenger messenger) {
        usbChannel = new r_2(messenger, USB_SENDER_CHANNEL);
        usbChannel.setMethodCallHandler(new MethodCallDispatcher(this, 0));
        pairingChannel = new r_2(messenger, USB_PAIRING_CHANNEL);
        pairingChannel.setMethodCallHandler(new MethodCallDispatcher(this, 1));
        barcodeHandler = new BarcodeHandler();
        new EventChannel(messenger, BARCODE_CHANNEL).setStreamHandler(barcodeHandler);
        scannerController = new ScannerController(barcodeHandler, new BarcodeSender(barcodeHandler));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are registered as exported, so broadcasts from outside the app can reach them.
        // They stay registered until onDestroy.
        registerReceiver(orientationReceiver, new IntentFilter(ACTION_ORIENTATION), RECEIVER_EXPORTED);
        registerReceiver(qualityReceiver, new IntentFilter(ACTION_QUALITY), RECEIVER_EXPORTED);
        registerReceiver(stopReceiver, new IntentFilter(ACTION_STOP), RECEIVER_EXPORTED);
        takePairing(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent instead of the launch
        // intent.
        setIntent(intent);
        takePairing(intent);
    }

    private void takePairing(Intent intent) {
        // A null intent, or one without the extra, leaves pendingPairing untouched.
        String pairing = intent == null ? null : intent.getStringExtra(EXTRA_PAIRING);
        if (pairing != null) {
            pendingPairing = pairing;
            dispatchPendingPairing();
        }
    }

    /** Sends the pending pairing to Dart once the pairing channel is ready and none is in flight. */
    public void dispatchPendingPairing() {
        String pairing = pendingPairing;
        // For example, if a pairing arrives while another is in flight, it is stored and this
        // returns without sending it.
        if (!pairingChannelReady || pairing == null || pairingInFlight) {
            return;
        }
        pairingInFlight = true;
        // The reply object is given the pairing string that this call carries.
        pairingChannel.a("pair", pairing, new FlutterResultReply(this, pairing));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(orientationReceiver);
        unregisterReceiver(qualityReceiver);
        unregisterReceiver(stopReceiver);
        // A stream still running when the activity is destroyed is closed here.
        if (usbStreamer != null) {
            usbStreamer.close();
            usbStreamer = null;
        }
        super.onDestroy();
    }
}
