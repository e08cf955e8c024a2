/*
 * Starts the app under Robolectric and prints what a user would see: MainActivity open with both
 * plug-ins on its Flutter engine, MusicService's notification (channel, title, text, tap target),
 * then the app closed and the notification gone.
 * Run: mvn -q test -Dtest=AppExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.welrerio.ble24gremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.welrerio.ble24gremote.services.MusicService;
import com.welrerio.welrerio_audio_player.WelrerioAudioPlayerPlugin;
import com.welrerio.welrerio_microphone.WelrerioMicrophonePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import io.flutter.embedding.engine.plugins.PluginRegistry;

/**
 * Builds MainActivity with Robolectric's setup and then reads back what it asked Android to do
 * from the shadows. The start request it recorded is replayed into a built MusicService, so the
 * service's own create and start code runs, and the notifications posted through
 * NotificationManager are printed. Closing the activity must come before getNextStoppedService,
 * because only MainActivity.onDestroy issues the stop request.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // setup() drives the activity through create, start, resume and visible, so by the next
        // line onCreate has called startService and the engine has both plug-ins.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("open: " + activity.get().getClass().getSimpleName() + " (" + activity.get().getLifecycle().getCurrentState() + ")");
        // has() looks plug-ins up by class, so each printed value is true only if an instance of
        // that exact class was added to this engine.
        PluginRegistry plugins = activity.get().getFlutterEngine().getPlugins();
        System.out.println("plug-ins attached: WelrerioAudioPlayerPlugin " + plugins.has(WelrerioAudioPlayerPlugin.class)
                + ", WelrerioMicrophonePlugin " + plugins.has(WelrerioMicrophonePlugin.class));

        // Android starts the service that MainActivity asked for.
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("service started: " + started.getComponent().getShortClassName()
                + " with " + MusicService.INTENT_FLAG_KEY + "=" + started.getStringExtra(MusicService.INTENT_FLAG_KEY));
        // Robolectric records startService without running the service; building it with the
        // recorded intent and calling startCommand (flags 0, startId 1) hands MusicService the
        // same extra MainActivity put in.
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class, started).create().startCommand(0, 1);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification channel: " + notifications.getNotificationChannel(notification.getChannelId()).getName());
            System.out.println("notification title: " + notification.extras.getString(Notification.EXTRA_TITLE));
            System.out.println("notification text: " + notification.extras.getString(Notification.EXTRA_TEXT));
            // getSavedIntent recovers the Intent wrapped in the PendingIntent, so the printed name
            // is the component a tap would start.
            System.out.println("notification tap opens: "
                    + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getShortClassName());
            // An identity comparison: prints true only when the posted notification is the very
            // object passed to startForeground.
            System.out.println("foreground service's notification: "
                    + (shadowOf(service.get()).getLastForegroundNotification() == notification));
        }

        // destroy runs MainActivity.onDestroy, whose stopService is only recorded, which is why
        // getNextStoppedService can return it here.
        activity.pause().stop().destroy();
        Intent stopped = shadowOf(app).getNextStoppedService();
        System.out.println("app closed; service stopped: " + stopped.getComponent().getShortClassName());
        // The recorded stop does not tear down the service built above; destroy runs its onDestroy
        // explicitly before the final count.
        service.destroy();
        System.out.println("notifications shown: " + shadowOf(notifications).getAllNotifications().size());
    }
}
