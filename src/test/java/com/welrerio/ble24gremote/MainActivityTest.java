/*
 * Robolectric tests of the background music service. Building MainActivity must start MusicService
 * with the start flag, and the started service must post one foreground notification on the music
 * channel, with its title, text and tap target taken from the app's strings and MainActivity.
 * Closing the activity stops the service, and destroying the service removes the notification. A
 * start without the flag, or a restart with no intent, must post nothing.
 */
package com.welrerio.ble24gremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import com.welrerio.ble24gremote.services.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);

    @Test
    public void startShowsTheNotificationUntilTheAppCloses() {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MusicService.class.getName(), started.getComponent().getClassName());
        assertEquals(MusicService.INTENT_START_FLUTTER_CONTROL, started.getStringExtra(MusicService.INTENT_FLAG_KEY));

        // The service is built from the very intent the activity started and is given start id 1.
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class, started).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The channel must already exist in the manager under the notification's channel id.
        assertEquals(app.getString(R.string.music_channel_name),
                notificationManager.getNotificationChannel(notification.getChannelId()).getName());
        assertEquals(app.getString(R.string.app_name) + app.getString(R.string.content_music_play_background),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.mic_service_content), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, shadowOf(notificationManager).getAllNotifications().size());
        // Binding is not supported; onBind throws.
        assertThrows(UnsupportedOperationException.class, () -> service.get().onBind(started));

        // Taking the activity through pause, stop and destroy must be what asks for the service to
        // stop.
        activity.pause().stop().destroy();
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }

    @Test
    public void startWithoutTheFlagOrIntentPostsNothing() {
        // The intent names the service but carries no flag extra.
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class, new Intent(app, MusicService.class))
                .create().startCommand(0, 1);
        // A sticky service that the system restarts gets no intent.
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 2));
        // Neither start posts a foreground notification.
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }
}
