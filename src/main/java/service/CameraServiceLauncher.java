/*
 * The foreground service that keeps the camera and the microphone working while the app is in the
 * background, with its start and stop.
 */
package service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

/**
 * start puts the service in the foreground through startForegroundService, onStartCommand posts
 * the ongoing notification, and stop ends the service through stopService.
 */
public final class CameraServiceLauncher extends Service {
    static final String CHANNEL_ID = "usb_camera";
    static final String EXTRA_TEXT = "text";
    static final int NOTIFICATION_ID = 1;

    /** Starts the service; text is the notification's text, or null for the default one. */
    public static void start(Context context, String text) {
        Intent intent = new Intent(context, CameraServiceLauncher.class);
        // With no extra, onStartCommand falls back to its built-in notification text.
        if (text != null) {
            intent.putExtra(EXTRA_TEXT, text);
        }
        // A service started this way must call startForeground soon after, and onStartCommand does
        // so on every start.
        context.startForegroundService(intent);
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, CameraServiceLauncher.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel is created on each start before the notification is built, because
        // Notification.Builder needs an existing channel id on Android 8 and later.
        manager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "USB camera", NotificationManager.IMPORTANCE_LOW));
        // A null intent and a missing extra both lead to the default text.
        String text = intent == null ? null : intent.getStringExtra(EXTRA_TEXT);
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentTitle("Streaming the camera over USB")
                .setContentText(text != null ? text : "The camera and microphone stay on while streaming.")
                .setOngoing(true)
                .build();
        // The camera and microphone service types are combined with a bitwise OR, so both are
        // declared for the one notification.
        startForeground(NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        // If the process is killed, the system does not recreate the service until start is called
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Nothing binds to this service; callers only start and stop it.
        return null;
    }
}
