/*
 * Keeps the app running in the foreground while sound plays in the background. It is a started
 * service, never a bound one. The first start that carries a flag extra posts an ongoing
 * notification and calls startForeground. That notification's tap action reopens MainActivity, and
 * onDestroy removes the notification again.
 */
package com.welrerio.ble24gremote.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.welrerio.ble24gremote.MainActivity;
import com.welrerio.ble24gremote.R;

public class MusicService extends Service{

    public static final String INTENT_START_FLUTTER_CONTROL = "INTENT_START_FLUTTER";
    public static final String INTENT_FLAG_KEY = "INTENT_FLAG_KEY";

    private static final String CHANNEL_ID = "com.welrerio.wifi.music.channel";

    private String intentFlag = null;

    /**
     * Binding is refused with an exception, so callers must use startService rather than
     * bindService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("un support bind");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Only the first start carrying INTENT_FLAG_KEY promotes the service, and later starts are
        // ignored once intentFlag is set. A start without the extra, or a sticky restart without an
        // intent, leaves intentFlag null, so a later start can still promote it.
        if (intentFlag == null && intent != null) {
            intentFlag = intent.getStringExtra(INTENT_FLAG_KEY);
            if (intentFlag != null) {
                startForegroundMusic();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void startForegroundMusic() {
        // From Android O a notification must name an existing channel, so the channel is looked up
        // and created once, with low importance; older versions ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            NotificationChannel channel = manager.getNotificationChannel(CHANNEL_ID);

            if (channel == null) {
                String name = getString(R.string.music_channel_name);
                channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
                manager.createNotificationChannel(channel);
            }
        }
        Intent notificationIntent = createIntent();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentText(getString(R.string.mic_service_content))
                .setContentTitle(getString(R.string.app_name) + getString(R.string.content_music_play_background))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.ic_launcher);
        if (notificationIntent != null) {
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, and
            // FLAG_IMMUTABLE is required for pending intents on recent Android versions.
            builder.setContentIntent(PendingIntent.getActivity(this,  0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();
        startForeground(123, notification);
    }

    private Intent createIntent() {
        if (intentFlag == null) {
            return null;
        }

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        //设置启动模式
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    public void onDestroy() {
        // Passing true removes the notification together with the foreground state.
        stopForeground(true);

        super.onDestroy();
    }
}
