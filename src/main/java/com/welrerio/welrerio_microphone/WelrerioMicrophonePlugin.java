/*
 * Bridges the device microphone to Dart through the generated Messages API. Dart calls start,
 * startForOriginFft, setFtt, setSensitivityRate and stop, and these drive a MicrophoneInput.
 * MicrophoneInput calls back processAudioFrame for each frame, which turns the PCM bytes into a
 * 0–100 loudness value and sends it to Dart with either the raw samples as bytes or the supplied
 * FFT list. The Dart-bound messages are posted to the main looper. When the plugin is attached to
 * a LifecycleOwner activity, foreground and background changes are forwarded to Dart only while
 * recording.
 */
package com.welrerio.welrerio_microphone;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.welrerio.welrerio_microphone.plugin.Messages;
import com.welrerio.welrerio_microphone.plugin.MicrophoneInput;
import com.welrerio.welrerio_microphone.plugin.utils.NetUtils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.List;

public class WelrerioMicrophonePlugin implements FlutterPlugin, Messages.LedWifiMicApi, MicrophoneInput.MicrophoneInputListener, ActivityAware, DefaultLifecycleObserver {
    /**
     * These two limits clamp every per-frame level. They also seed the running min/max trackers in
     * swapped order.
     */
    static final float Default_MaxLevel = 1.2f;
    static final float Default_MinLevel = -0.3f;
    private static final String TAG = "FlutterMicPlugin";
    Handler handler = new Handler(Looper.getMainLooper());
    int sensitivityRate;
    /**
     * The minimum starts at the top limit and the maximum at the bottom one, so the first frame
     * pulls both onto its own level. The observed range then widens frame by frame until
     * setSensitivityRate resets it.
     */
    float _minLevel = Default_MaxLevel;
    float _maxLevel = Default_MinLevel;
    MicrophoneInput microphoneInput;
    private Activity activity;
    private FlutterPluginBinding mBinding;
    private Messages.WifiFlutterMicApi flutterMicApi;
    /**
     * This flag is read when the posted message runs, not when it is queued, so changing it takes
     * effect even for frames already waiting on the handler.
     */
    private boolean needOriginFft = false;

    public WelrerioMicrophonePlugin() {
        // The plugin registers itself as the listener, so MicrophoneInput's frame callbacks arrive
        // in processAudioFrame.
        microphoneInput = new MicrophoneInput(this);
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        mBinding = binding;
        flutterMicApi = new Messages.WifiFlutterMicApi(binding.getBinaryMessenger());
        Messages.LedWifiMicApi.setup(binding.getBinaryMessenger(), this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Queued frame messages are dropped before the input is released, so nothing is sent to
        // Dart after detaching.
        handler.removeCallbacksAndMessages(null);
        microphoneInput.release();
    }

    @Override
    public void start() {
        needOriginFft = false;
        startRecord();
    }

    @Override
    public void startForOriginFft() {
        needOriginFft = true;
        startRecord();
    }


    @Override
    public void setFtt(Messages.MicFFT arg) {
        needOriginFft = arg.getEnableFft();
        microphoneInput.setFFTCount(arg.getFftCount().intValue());
    }


    private void startRecord() {
        // A running input is stopped first, so calling start twice restarts capture instead of
        // stacking a second session.
        if (microphoneInput.isRunning()) {
            microphoneInput.stop();
        }
        sendStateChange(Messages.PlayerState.start);
        microphoneInput.start();
    }

    @Override
    public void stop() {
        // Callbacks still queued are removed after stopping. The empty frame with light 0 is then
        // the last data Dart receives.
        sendStateChange(Messages.PlayerState.stop);
        microphoneInput.stop();
        handler.removeCallbacksAndMessages(null);
        Messages.MicData microphoneData = new Messages.MicData();
        microphoneData.setFft(new byte[0]);
        microphoneData.setLight(0L);
        flutterMicApi.onMicDataUpdate(microphoneData, res -> {
        });
    }

    private void sendServiceChanged(Messages.LifeState lifeState) {
        Messages.AppLifeStateMessage appServiceState = new Messages.AppLifeStateMessage();
        appServiceState.setLifeState(lifeState);
        flutterMicApi.onAppLifeChanged(appServiceState, res -> {
        });
    }

    private void sendStateChange(Messages.PlayerState playerState) {
        Messages.PlayerStateMessage playerStateMessage = new Messages.PlayerStateMessage();
        playerStateMessage.setMicState(playerState);
        flutterMicApi.onMicStateChanged(playerStateMessage, res -> {
        });
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        // Lifecycle changes are reported only while capture is running; when idle, Dart hears
        // nothing.
        if (microphoneInput.isRunning())
            sendServiceChanged(Messages.LifeState.start);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        if (microphoneInput.isRunning())
            sendServiceChanged(Messages.LifeState.stop);
    }

    @Override
    public void setSensitivityRate(Messages.SensitivityRate arg) {
        // A new sensitivity also resets the tracked range, so the normalisation relearns from the
        // next frame.
        _minLevel = Default_MaxLevel;
        _maxLevel = Default_MinLevel;
        // The value's string form must parse as an int, otherwise Integer.parseInt throws
        // NumberFormatException.
        sensitivityRate = Integer.parseInt(arg.getValue().toString());
    }

    private short[] toShorts(byte[] bytes) {
        short[] out = new short[bytes.length / 2]; // will drop last byte if odd number
        for (int i = 0; i < out.length; i++) {
            // Little-endian 16-bit PCM: the low byte is masked to unsigned and the high byte keeps
            // its sign. For example 0x34,0x12 gives 4660 and 0xFF,0xFF gives -1.
            out[i] = (short) ((bytes[i * 2] & 0xFF) | (bytes[2 * i + 1] << 8));
        }
        return out;
    }


    /**
     * 处理一帧的音频数据
     *
     * @param data The audio data
     */
    @Override
    public void processAudioFrame(byte[] data, List originFft) {
        short[] audioData = toShorts(data);
        byte[] outdata = new byte[audioData.length];
        double sumVolume = 0.0; // sum
        for (int i = 0; i < audioData.length; i++) {
            short v = audioData[i];
            sumVolume += v * v;  // sum
            // The sample is shifted to 0..65535 and scaled to 0..255, then narrowed to a signed
            // byte. So 0 becomes 127 and 32767 becomes 255, which is stored as -1.
            outdata[i] = (byte) (((audioData[i] + 32768) / 65535f) * 255f);
        }
        // This is the mean square, so its square root below is the RMS amplitude.
        double mean = sumVolume / audioData.length;

        int sensitivityValue = 90 - sensitivityRate;
        double finalEnvirVolume = Math.pow(10, 4.5);
        // A higher sensitivityRate lowers the reference level. With rate 90 the reference is
        // 10^4.5 ≈ 31623, and an RMS of 1000 gives 20·log10(1000·2500/31623) ≈ 37.96 dB, plus 10
        // gives 47.96, and /60 gives ≈ 0.80.
        finalEnvirVolume = Math.pow(10, -sensitivityValue / 20.0) * finalEnvirVolume;
        double eRate = Math.sqrt(mean);
        eRate = eRate * 2500 / finalEnvirVolume;
        eRate = 20 * Math.log10(eRate);
        double finalVolume = 10 + eRate;
        float levelPercent = (float) (finalVolume / 60);

        // A silent frame has RMS 0, and log10(0) is negative infinity, so it is clamped to -0.3
        // here.
        if (levelPercent < Default_MinLevel) levelPercent = Default_MinLevel;
        if (levelPercent > Default_MaxLevel) levelPercent = Default_MaxLevel;
        if (_minLevel > levelPercent) {
            _minLevel = levelPercent;
        }
        if (_maxLevel < levelPercent) {
            _maxLevel = levelPercent;
        }
        // The clamped level is passed with the tracked min/max and a 0..1 target range. The result
        // is scaled by 100 and rounded to give light.
        float percent = NetUtils.countValueFromRangeMin(_minLevel, _maxLevel, 0, 1, levelPercent);

        int light = Math.round(percent * 100);
        Log.i("mic", "light: " + light);
        // Posting to the main looper sends every Dart message from the main thread, whichever
        // thread delivered the frame.
        handler.post(() -> {
            if (needOriginFft) {
                Messages.MicIOSData microphoneData = new Messages.MicIOSData();
                for (int i = 0; i < originFft.size(); i++) {
                    // The caller's list is scaled in place by sensitivityRate/100, so rate 50
                    // halves every value.
                    originFft.set(i, (Float) originFft.get(i) * sensitivityRate / 100.0);
                }
                microphoneData.setFft(originFft);
                microphoneData.setLight((long) light);
                flutterMicApi.onMicIOSDataUpdate(microphoneData, res -> {
                });
            } else {
                Messages.MicData microphoneData = new Messages.MicData();
                microphoneData.setFft(outdata);
                microphoneData.setLight((long) light);
                flutterMicApi.onMicDataUpdate(microphoneData, res -> {
                });
            }
        });
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
        activity = activityPluginBinding.getActivity();
        // Lifecycle events are observed only when the activity is a LifecycleOwner; otherwise
        // onStart and onStop never fire.
        if (activity instanceof LifecycleOwner) {
            LifecycleOwner lifecycleOwner = (LifecycleOwner) activity;
            lifecycleOwner.getLifecycle().addObserver(this);
        }
    }

    @Override
    public void onDetachedFromActivity() {
        if (activity instanceof LifecycleOwner) {
            LifecycleOwner lifecycleOwner = (LifecycleOwner) activity;
            lifecycleOwner.getLifecycle().removeObserver(this);
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

}
