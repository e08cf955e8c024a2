/*
 * The microphone plug-in's example. It starts the app under Robolectric (MainActivity attaches the
 * plug-in) and, as the Dart side, calls the plug-in through its channels while the microphone
 * stand-in lets frames of the input through, printing every message that reaches Dart.
 * Input: -Dinput=FILE.wav (16-bit mono PCM at 44100 Hz) or -Dinput=HZ for a tone whose loudness
 * changes from frame to frame; default 1000 Hz.
 * Run: mvn -q test -Dtest=MicrophoneExample -Dsurefire.failIfNoSpecifiedTests=false [-Dinput=...]
 */
package com.welrerio.welrerio_microphone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welrerio.ble24gremote.MainActivity;
import com.welrerio.standins.DartSide;
import com.welrerio.standins.Microphone;
import com.welrerio.welrerio_microphone.plugin.Messages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MicrophoneExample {

    private static final int FRAME_BYTES = 4096;

    private Microphone microphone;
    private DartSide dart;
    private byte[] input;
    private int offset;

    /** Lets count frames of the input through and waits until their messages reached Dart. */
    private void frames(int count) throws InterruptedException {
        int expected = dart.received.size() + count;
        for (int i = 0; i < count; i++) {
            byte[] frame = Arrays.copyOfRange(input, offset, offset + FRAME_BYTES);
            offset = input.length >= offset + 2 * FRAME_BYTES ? offset + FRAME_BYTES : 0;
            microphone.push(frame);
        }
        for (int i = 0; i < 500 && dart.received.size() < expected; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        String source = System.getProperty("input", "1000");
        if (source.endsWith(".wav")) {
            input = Microphone.wavData(new File(source));
        } else {
            ByteArrayOutputStream tone = new ByteArrayOutputStream();
            for (int peak : new int[]{300, 3000, 12000, 1000, 20000, 6000}) {
                tone.writeBytes(Microphone.tone(Double.parseDouble(source), peak, FRAME_BYTES / 2));
            }
            input = tone.toByteArray();
        }
        input = Arrays.copyOf(input, Math.max(input.length, FRAME_BYTES));
        System.out.println("input: " + source + " (" + input.length / 2 + " samples)");
        microphone = Microphone.install();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        dart = new DartSide(activity.get(), Messages.LedWifiMicApi.getCodec(), "LedWifiMicApi", "WifiFlutterMicApi", true,
                "onMicDataUpdate", "onMicIOSDataUpdate", "onMicStateChanged", "onAppLifeChanged");

        dart.call("start");
        frames(3);
        Messages.SensitivityRate rate = new Messages.SensitivityRate();
        rate.setValue(80L);
        dart.call("setSensitivityRate", rate);
        frames(2);
        Messages.MicFFT fft = new Messages.MicFFT();
        fft.setEnableFft(true);
        fft.setFftCount(6L);
        dart.call("setFtt", fft);
        frames(2);
        dart.call("startForOriginFft");
        frames(2);
        System.out.println("-- activity stopped and started");
        activity.pause().stop();
        activity.restart().resume();
        frames(1);
        dart.call("stop");
        activity.pause().stop().destroy();
    }
}
