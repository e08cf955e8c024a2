/*
 * Robolectric tests exercise the microphone plugin from the Dart side. Microphone.install replaces
 * the audio input so that each pushed PCM frame becomes one message, and frame() waits for that
 * message. The tests check the 0 to 100 light level, the empty frame sent on stop, the spectrum
 * length set by setFtt, linear sensitivity scaling, and lifecycle forwarding while recording.
 */
package com.welrerio.welrerio_microphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welrerio.ble24gremote.MainActivity;
import com.welrerio.standins.DartSide;
import com.welrerio.standins.Microphone;
import com.welrerio.welrerio_microphone.plugin.Messages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WelrerioMicrophonePluginTest {

    /**
     * 4096 zero bytes form a silent frame.
     */
    private static final byte[] SILENCE = new byte[4096];
    private static final byte[] LOUD = Microphone.tone(1000, 20000, 2048);

    private Microphone microphone;
    private ActivityController<MainActivity> activity;
    private DartSide dart;

    @Before
    public void setUp() {
        microphone = Microphone.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        dart = new DartSide(activity.get(), Messages.LedWifiMicApi.getCodec(), "LedWifiMicApi", "WifiFlutterMicApi", false,
                "onMicDataUpdate", "onMicIOSDataUpdate", "onMicStateChanged", "onAppLifeChanged");
    }

    @After
    public void tearDown() {
        // Destroying the activity after each test ends its lifecycle.
        activity.pause().stop().destroy();
    }

    /** Lets one frame through and returns the message that it brings to Dart. */
    private Object frame(byte[] pcm) throws InterruptedException {
        // Polls up to 500 times 10 ms, about 5 seconds, idling the main looper each time so posted
        // messages reach Dart. If nothing arrives, get(before) throws.
        int before = dart.received.size();
        microphone.push(pcm);
        for (int i = 0; i < 500 && dart.received.size() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return dart.received.get(before).value;
    }

    private long light(byte[] pcm) throws InterruptedException {
        Object message = frame(pcm);
        // start produces MicData, while startForOriginFft produces MicIOSData, and both carry a
        // light value.
        return message instanceof Messages.MicData ? ((Messages.MicData) message).getLight()
                : ((Messages.MicIOSData) message).getLight();
    }

    private List<Double> spectrum(byte[] pcm) throws InterruptedException {
        return ((Messages.MicIOSData) frame(pcm)).getFft();
    }

    private static Messages.SensitivityRate rate(long value) {
        Messages.SensitivityRate rate = new Messages.SensitivityRate();
        rate.setValue(value);
        return rate;
    }

    private static Messages.MicFFT fft(long count) {
        Messages.MicFFT fft = new Messages.MicFFT();
        fft.setEnableFft(true);
        fft.setFftCount(count);
        return fft;
    }

    @Test
    public void loudFramesReadHigherAndStopEndsWithAnEmptyFrame() throws Exception {
        dart.call("start");
        assertEquals(Messages.PlayerState.start, dart.<Messages.PlayerStateMessage>values("onMicStateChanged").get(0).getMicState());
        Messages.MicData first = (Messages.MicData) frame(SILENCE);
        // The first frame after start brings an FFT array of 2048 values.
        assertEquals(2048, first.getFft().length);
        // Loud and silent frames read at the two ends of the range, 100 and 0.
        assertEquals(100, light(LOUD));
        assertEquals(0, light(SILENCE));
        assertEquals(100, light(LOUD));
        dart.call("stop");
        assertEquals(Messages.PlayerState.stop, dart.<Messages.PlayerStateMessage>values("onMicStateChanged").get(1).getMicState());
        List<Messages.MicData> data = dart.values("onMicDataUpdate");
        Messages.MicData last = data.get(data.size() - 1);
        // Stopping sends one last MicData with an empty FFT and zero light.
        assertEquals(0, last.getFft().length);
        assertEquals(0, (long) last.getLight());
    }

    @Test
    public void spectrumBringsTheAskedCountOfValues() throws Exception {
        dart.call("setSensitivityRate", rate(100));
        dart.call("startForOriginFft");
        // Without setFtt the spectrum holds 8 values.
        assertEquals(8, spectrum(LOUD).size());
        // setFtt (so named in the API) sets the count to 6.
        dart.call("setFtt", fft(6));
        List<Double> values = spectrum(LOUD);
        assertEquals(6, values.size());
        assertTrue(values.stream().anyMatch(value -> value > 0));
    }

    @Test
    public void sensitivityScalesTheSpectrumAndRestartsTheLevelRange() throws Exception {
        dart.call("setSensitivityRate", rate(50));
        dart.call("startForOriginFft");
        assertEquals(0, light(SILENCE));
        List<Double> half = spectrum(LOUD);
        dart.call("setSensitivityRate", rate(100));
        List<Double> full = spectrum(LOUD);
        for (int i = 0; i < full.size(); i++) {
            // Spectrum values scale linearly with the rate, so 100 gives exactly twice the values
            // at 50.
            assertEquals(full.get(i), 2 * half.get(i), 1e-6);
        }
        // The range was forgotten: this loud frame is all that is known, the next silent one sets the floor.
        assertEquals(0, light(LOUD));
        assertEquals(0, light(SILENCE));
        assertEquals(100, light(LOUD));
    }

    @Test
    public void lifecycleReachesDartOnlyWhileRecording() throws Exception {
        activity.pause().stop().restart().resume();
        assertTrue(dart.received.isEmpty());
        dart.call("start");
        // During recording, pause and stop yield a single "stop", and restart and resume yield a
        // single "start".
        activity.pause().stop().restart().resume();
        dart.call("stop");
        // After stop, lifecycle changes are no longer sent.
        activity.pause().stop().restart().resume();
        List<String> states = new ArrayList<>();
        for (Messages.AppLifeStateMessage message : dart.<Messages.AppLifeStateMessage>values("onAppLifeChanged")) {
            states.add(message.getLifeState().name());
        }
        assertEquals(List.of("stop", "start"), states);
    }
}
