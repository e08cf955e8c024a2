/*
 * Bridges Android's MediaPlayer and Visualizer to Flutter. Calls from Dart arrive through the
 * LedWifiMusicApi methods, and position, state, lifecycle and audio-level events go back through
 * WifiFlutterMusicApi. One player is reused across tracks, and setDataSource must run before play,
 * pause, seekTo or getCurrentPosition, which dereference it directly. The register methods only
 * raise flags that decide which events later calls send. Position updates come from a
 * self-reposting Handler message, and the visualizer is rebuilt on each play and torn down on
 * pause, track change and release.
 */
package com.welrerio.welrerio_audio_player;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.gson.JsonObject;
import com.welrerio.welrerio_audio_player.plugin.Messages;
import com.welrerio.welrerio_audio_player.plugin.bean.Music;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.List;

public class WelrerioAudioPlayerPlugin implements FlutterPlugin, Messages.LedWifiMusicApi, ActivityAware, DefaultLifecycleObserver {
    private static final String TAG = "WelrerioAudioPlayerPlugin";
    private MediaPlayer mMediaPlayer;
    private Messages.WifiFlutterMusicApi mFlutterMusicApi;
    /**
     * The engine binding. Its application context serves both the content-URI opening and the
     * media query.
     */
    private FlutterPlugin.FlutterPluginBinding pluginBinding;

    private Messages.MediaDataSource mDataSource;
    private Visualizer mVisualizer;
    private Activity activity;
    /**
     * Copied from each data source and passed to the next visualizer built in play. It decides
     * whether FFT data is captured.
     */
    private boolean enableFft = false;

    /**
     * The shown code only ever sets these flags to true, through the register methods, and nothing
     * clears them.
     */
    private boolean isRegisterPosition = false;
    private boolean isRegisterVisualizer = false;
    private boolean isRegisterStateChanged = false;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Message 4 drives the position loop. Each delivery sends the current position and
            // duration and reposts itself 500 ms later, giving two updates a second. The loop ends
            // when the player is null or when removeMessages(4) runs on pause, completion or
            // release.
            if (msg.what == 4 && mMediaPlayer != null) {
                mFlutterMusicApi.onMusicPositionUpdate(createPositionResponse(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration()), unused -> {
                });
                sendEmptyMessageDelayed(4, 500);
            }
        }
    };

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        Log.d("TAG", "audio player onAttachedToEngine");
        this.pluginBinding = binding;
        mFlutterMusicApi = new Messages.WifiFlutterMusicApi(binding.getBinaryMessenger());
        // Registers this object as the handler for calls from Dart. onDetachedFromEngine
        // unregisters it by passing null.
        Messages.LedWifiMusicApi.setup(binding.getBinaryMessenger(), this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        Messages.LedWifiMusicApi.setup(binding.getBinaryMessenger(), null);
        release();
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding activityPluginBinding) {
        activity = activityPluginBinding.getActivity();
        // onStart and onStop receive lifecycle events only when the host activity is a
        // LifecycleOwner.
        if (activity instanceof LifecycleOwner) {
            ((LifecycleOwner) activity).getLifecycle().addObserver(this);
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding activityPluginBinding) {
        onAttachedToActivity(activityPluginBinding);
    }

    @Override
    public void setDataSource(Messages.MediaDataSource dataSource, Messages.Result<Messages.SetDataResult> result) {
        enableFft = dataSource.getEnableFft();
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            // The completion listener is attached only when a player is created.
            // registerStateChangedListener must therefore come before the first setDataSource
            // after creation or release, or completion is never reported for that player.
            if (isRegisterStateChanged) {
                mMediaPlayer.setOnCompletionListener(mediaPlayer -> {
                    if (isRegisterPosition) {
                        mHandler.removeMessages(4);
                        // On completion the loop is stopped and a final position of 0 is pushed
                        // together with the full duration.
                        mFlutterMusicApi.onMusicPositionUpdate(createPositionResponse(0, mMediaPlayer.getDuration()), unused -> {
                        });
                    }
                    // mDataSource is the last source that prepared successfully, so the reported
                    // URL belongs to the track that finished.
                    sendStateChange(Messages.AudioState.complete, mDataSource.getUrl());
                });
            }
        } else {
            if (isRegisterVisualizer) {
                releaseVisualizer();
            }
            // reset returns the reused player to the idle state, which MediaPlayer requires before
            // setDataSource can be called again.
            mMediaPlayer.reset();
        }
        try {

            Uri uri = Uri.parse(dataSource.getUrl());
            String scheme = uri.getScheme();
            // Content URIs, such as those built by MusicDataManager, are opened as a read-only
            // file descriptor, closed again once MediaPlayer has taken it. Any other string goes to
            // MediaPlayer as a path or URL.
            if (scheme != null && scheme.equals("content")) {
                //使用ContentResolver 操作
                try (ParcelFileDescriptor fileDescriptor = pluginBinding.getApplicationContext().getContentResolver().openFileDescriptor(uri, "r")) {
                    mMediaPlayer.setDataSource(fileDescriptor.getFileDescriptor());
                }
            } else {
                mMediaPlayer.setDataSource(dataSource.getUrl());
            }

            // prepare blocks until the player is ready, and mDataSource is replaced only after it
            // succeeds. Any exception keeps the previously recorded source and is reported to Dart
            // as a false result, not thrown.
            mMediaPlayer.prepare();
            mDataSource = dataSource;
            result.success(createSetDataResult(true));
        } catch (Exception e) {
            e.printStackTrace();
            result.success(createSetDataResult(false));
        }
    }

    @Override
    public void pause() {
        // The visualizer is released and the pause state is sent even when the player was not
        // playing.
        if (isRegisterVisualizer) {
            releaseVisualizer();
        }
        sendStateChange(Messages.AudioState.pause, "");
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            if (isRegisterPosition) {
                mHandler.removeMessages(4);
            }
        }
    }

    @Override
    public void play() {
        sendStateChange(Messages.AudioState.play, "");
        // setVisualizer releases any existing instance first, so repeated play calls do not stack
        // visualizers on the same audio session.
        if (isRegisterVisualizer) {
            setVisualizer(mMediaPlayer.getAudioSessionId(), enableFft);
            mVisualizer.setEnabled(true);
        }
        if (!mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }
        if (isRegisterPosition) {
            // sendPositionImmediate restarts the loop, so calling play while already playing does
            // not start a second 500 ms chain.
            sendPositionImmediate();
        }
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        sendServiceChanged(Messages.LifeState.start);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        sendServiceChanged(Messages.LifeState.stop);
    }

    private void sendServiceChanged(Messages.LifeState state) {
        // Lifecycle changes are reported only while audio is playing.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            Messages.AudioAppLifeStateMessage res = new Messages.AudioAppLifeStateMessage();
            res.setLifeState(state);
            mFlutterMusicApi.onAppLifeChanged(res, unused -> {
            });
        }
    }

    private void sendStateChange(Messages.AudioState state, String url) {
        if (isRegisterStateChanged) {
            Messages.AudioPlayerStateMessage res = new Messages.AudioPlayerStateMessage();
            res.setAudioState(state);
            res.setUrl(url);
            mFlutterMusicApi.onPlayerStateChanged(res, unused -> {
            });
        }
    }

    private void setVisualizer(int audioSessionId, boolean enableFft) {
        releaseVisualizer();
        Log.i(TAG, "setVisualizer enableFft: " + enableFft);
        mVisualizer = new Visualizer(audioSessionId);
        // 捕获块大小设置为允许的最大值
        // Visualizer.getCaptureSizeRange()[0]:音频采样大小的最小范围
        //Visualizer.getCaptureSizeRange()[1]:音频采样大小的最大范围
        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        // 注册监听。第三个参数：是否采集声波数据，第四个参数：是否采集傅里叶变换数据
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            int lastValue = -1;

            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                // The level comes from the first two waveform samples only: their squares are
                // summed, masked to 8 bits and scaled to the range 0 to 100. Samples 3 and 4 give
                // 25, and 25/255 ≈ 0.098, which becomes 9.
                int v = (waveform[0] * waveform[0] + waveform[1] * waveform[1]) & 0xff;
                float limitV = v / 255.0f;
                int value = (int) (limitV * 100);
                // Values within 10 points of the last sent value are dropped. Because lastValue
                // starts at -1, the first capture is sent only when its value is 9 or more.
                if (Math.abs(value - lastValue) < 10) {
                    return;
                }
                lastValue = value;
                mFlutterMusicApi.onVisualizerChange(createVisualizerValue(value), unused -> {
                });
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                Messages.MusicFFTData fftData = new Messages.MusicFFTData();
                fftData.setFft(fft);
                mFlutterMusicApi.onVisualizerFftChange(fftData, unused -> {
                });
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, enableFft);
    }

    private short[] toShorts(byte[] src) {
        int count = src.length >> 1;
        short[] dest = new short[count];
        for (int i = 0; i < count; i++) {
            dest[i] = (short) ((src[i * 2] & 0xff) | (src[2 * i + 1] & 0xff) << 8);
        }
        return dest;
    }

    @Override
    public Messages.MusicPosition getCurrentPosition() {
        return createPositionResponse(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration());
    }

    @Override
    public void seekTo(Messages.MusicPosition position) {
        // The position is converted through its string form to an int millisecond offset. A value
        // outside the int range throws NumberFormatException.
        mMediaPlayer.seekTo(Integer.parseInt(position.getPosition().toString()));
        if (isRegisterPosition) {
            sendPositionImmediate();
        }
    }

    @Override
    public void registerPositionListener() {
        isRegisterPosition = true;
    }

    @Override
    public void registerVisualizerListener() {
        isRegisterVisualizer = true;
    }

    @Override
    public void registerStateChangedListener() {
        isRegisterStateChanged = true;
    }

    @Override
    public void getMusics(Messages.Result<Messages.PlatformMusicsResponse> result) {
        ArrayList<Music> musicData = MusicDataManager.getMusicData(pluginBinding.getApplicationContext());
        List<Object> list = new ArrayList<>();
        for (Music music : musicData) {
            // Tracks with zero duration are skipped. Each remaining track is sent as a JSON string
            // holding singer, url, name and duration; title, album and size are left out.
            if (music.getTime() == 0) {
                continue;
            }
            JsonObject musicDto = new JsonObject();
            musicDto.addProperty("singer", music.getSinger());
            musicDto.addProperty("url", music.getUrl());
            musicDto.addProperty("name", music.getName());
            musicDto.addProperty("duration", music.getTime());
            list.add(musicDto.toString());
        }
        Messages.PlatformMusicsResponse response = new Messages.PlatformMusicsResponse();
        response.setMusicsJson(list);
        result.success(response);
    }

    @Override
    public void release() {
        // Clearing all handler messages stops the position loop before the player is released and
        // set to null.
        mHandler.removeCallbacksAndMessages(null);
        releaseVisualizer();
        if (null != mMediaPlayer) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        sendStateChange(Messages.AudioState.release, "");
    }

    private static Messages.MusicPosition createPositionResponse(long position, long duration) {
        Messages.MusicPosition response = new Messages.MusicPosition();
        response.setPosition(position);
        response.setDuration(duration);
        return response;
    }

    /**
     * is success:prepare success return true
     *
     * @param isSuccess is success
     * @return {@link Messages.SetDataResult}
     */
    private static Messages.SetDataResult createSetDataResult(boolean isSuccess) {
        Messages.SetDataResult result = new Messages.SetDataResult();
        result.setIsSuccess(isSuccess);
        return result;
    }

    private static Messages.VisualizerValue createVisualizerValue(int value) {
        Messages.VisualizerValue visualizerValue = new Messages.VisualizerValue();
        visualizerValue.setValue((long) value);
        return visualizerValue;
    }

    private synchronized void releaseVisualizer() {
        if (mVisualizer != null) {
            // The listener is detached before release, so no capture callback reaches this plugin
            // afterwards. The method does nothing when no visualizer exists.
            mVisualizer.setDataCaptureListener(null, Visualizer.getMaxCaptureRate() / 2, false, false);
            mVisualizer.release();
            mVisualizer = null;
        }
    }

    @Override
    public void onDetachedFromActivity() {
        if (activity instanceof LifecycleOwner) {
            ((LifecycleOwner) activity).getLifecycle().removeObserver(this);
        }
    }

    /**
     * 立即发送进度事件
     */
    private void sendPositionImmediate() {
        // Removing any queued message 4 first keeps a single position loop. The new message sends
        // a position at once instead of up to 500 ms later.
        mHandler.removeMessages(4);
        mHandler.sendEmptyMessage(4);
    }
}
