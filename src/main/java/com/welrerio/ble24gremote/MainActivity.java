/*
 * The app's one screen. Its Flutter engine hosts both plug-ins, and while it lives MusicService
 * keeps the app in the foreground with its notification.
 */
package com.welrerio.ble24gremote;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.welrerio.ble24gremote.services.MusicService;
import com.welrerio.welrerio_audio_player.WelrerioAudioPlayerPlugin;
import com.welrerio.welrerio_microphone.WelrerioMicrophonePlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Adds both plug-ins to the engine FlutterActivity configures, starts MusicService with the
 * Flutter-control flag when created and stops it when destroyed, so the service lives as long as
 * this activity.
 */
public class MainActivity extends FlutterActivity {

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().add(new WelrerioAudioPlayerPlugin());
        flutterEngine.getPlugins().add(new WelrerioMicrophonePlugin());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MusicService.class);
        intent.putExtra(MusicService.INTENT_FLAG_KEY, MusicService.INTENT_START_FLUTTER_CONTROL);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        // stopService matches the running service by component alone, so this intent needs none of
        // the extras used to start it.
        stopService(new Intent(this, MusicService.class));
        super.onDestroy();
    }
}
