/*
 * The audio player plug-in's example. It starts the app under Robolectric (MainActivity attaches
 * the plug-in) and, as the Dart side, calls the plug-in through its channels, printing every
 * reply (dart ->) and every message that reaches Dart (dart <-). Tracks come from the media
 * library stand-in, given as -Dtracks=TITLE|ARTIST|DURATION_MS|FILE,... (ARTIST "?" is MediaStore's
 * unknown artist); by default two generated 16-bit mono WAV tones and one empty track. The
 * visualizer reads the playing file's samples at the player's position, for its waveform and for
 * its FFT (through the microphone plug-in's FFT), and the run prints the frequency of each FFT's
 * strongest bin, from the file's own sampling rate.
 * Run: mvn -q test -Dtest=AudioPlayerExample -Dsurefire.failIfNoSpecifiedTests=false [-Dtracks=...]
 */
package com.welrerio.welrerio_audio_player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.MediaStore;

import com.google.gson.JsonParser;
import com.welrerio.ble24gremote.MainActivity;
import com.welrerio.standins.CapturingShadowVisualizer;
import com.welrerio.standins.DartSide;
import com.welrerio.standins.MediaStoreProvider;
import com.welrerio.welrerio_audio_player.plugin.Messages;
import com.welrerio.welrerio_microphone.plugin.FFT;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVisualizer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingShadowVisualizer.class)
public class AudioPlayerExample {

    /** A 16-bit mono WAV file at 8000 Hz holding a tone of the given frequency. */
    static File tone(String name, double frequency, long millis) throws Exception {
        int samples = (int) (8000 * millis / 1000);
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (12000 * Math.sin(2 * Math.PI * frequency * i / 8000)));
        }
        File file = new File(Files.createTempDirectory("tracks").toFile(), name + ".wav");
        file.deleteOnExit();
        Files.write(file.toPath(), wav.array());
        return file;
    }

    private static Messages.MediaDataSource source(String url, boolean enableFft) {
        Messages.MediaDataSource source = new Messages.MediaDataSource();
        source.setUrl(url);
        source.setEnableFft(enableFft);
        return source;
    }

    private static Messages.MusicPosition position(long millis) {
        Messages.MusicPosition position = new Messages.MusicPosition();
        position.setPosition(millis);
        position.setDuration(0L);
        return position;
    }

    /** One FFT part as a signed byte: the sum over n samples brought back to a sample's scale. */
    private static byte scaled(double value, int n) {
        return (byte) Math.max(-128, Math.min(127, Math.round(value * 2 / n)));
    }

    /** The frequency of the strongest bin of an FFT in Android's Visualizer layout. */
    private static long peakHz(byte[] fft, int samplingRate) {
        int n = fft.length;
        int strongest = 0;
        double most = Math.abs(fft[0]);
        for (int k = 1; k <= n / 2; k++) {
            double magnitude = k == n / 2 ? Math.abs(fft[1]) : Math.hypot(fft[2 * k], fft[2 * k + 1]);
            if (magnitude > most) {
                most = magnitude;
                strongest = k;
            }
        }
        return Math.round((double) strongest * samplingRate / n);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void run() throws Exception {
        MediaStoreProvider media = MediaStoreProvider.install();
        Map<String, File> files = new HashMap<>();
        String tracks = System.getProperty("tracks");
        if (tracks == null) {
            tracks = "Morning|Ann|3000|" + tone("Morning", 440, 3000) + ",Evening|?|2000|" + tone("Evening", 660, 2000)
                    + ",Empty|Ann|0|" + tone("Empty", 0, 0);
        }
        for (String track : tracks.split(",")) {
            String[] fields = track.split("\\|");
            File file = new File(fields[3]);
            String artist = fields[1].equals("?") ? MediaStore.UNKNOWN_STRING : fields[1];
            files.put(media.addTrack(fields[0], artist, "Album", Long.parseLong(fields[2]), file).toString(), file);
            System.out.println("media library: " + fields[0] + " by " + artist + ", " + fields[2] + " ms, " + file);
        }

        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        DartSide dart = new DartSide(activity.get(), Messages.LedWifiMusicApi.getCodec(), "LedWifiMusicApi", "WifiFlutterMusicApi", true,
                "onMusicPositionUpdate", "onPlayerStateChanged", "onAppLifeChanged", "onVisualizerChange", "onVisualizerFftChange");
        dart.call("registerStateChangedListener");
        dart.call("registerPositionListener");
        dart.call("registerVisualizerListener");
        Messages.PlatformMusicsResponse musics = (Messages.PlatformMusicsResponse) dart.call("getMusics");
        String url = JsonParser.parseString((String) musics.getMusicsJson().get(0)).getAsJsonObject().get("url").getAsString();
        long duration = JsonParser.parseString((String) musics.getMusicsJson().get(0)).getAsJsonObject().get("duration").getAsLong();

        dart.call("setDataSource", source(url, true));
        dart.call("play");
        idle(1000);
        System.out.println("-- visualizer capture");
        byte[] pcm = Files.readAllBytes(files.get(url).toPath());
        int samplingRate = ByteBuffer.wrap(pcm, 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        CapturingShadowVisualizer.latest().setSource(new ShadowVisualizer.VisualizerSource() {
            /** Where the last waveform began in the file; the FFT that follows it reads there too. */
            private int offset;

            /** The i-th 16-bit sample from offset on, cut to its signed high byte; 0 past the end. */
            private int sample(int i) {
                return offset + 2 * i + 1 < pcm.length ? pcm[offset + 2 * i + 1] : 0;
            }

            @Override
            public int getWaveForm(byte[] waveform) {
                long at = ((Messages.MusicPosition) dart.call("getCurrentPosition")).getPosition();
                offset = 44 + (int) ((pcm.length - 44) / 2 * at / Math.max(duration, 1)) * 2;
                for (int i = 0; i < waveform.length; i++) {
                    waveform[i] = (byte) (sample(i) + 128);
                }
                return 0;
            }

            /** Android's layout: real at 0 Hz, real at half the rate, then real and imaginary of bins 1 to n/2-1. */
            @Override
            public int getFft(byte[] fft) {
                int n = fft.length;
                double[] re = new double[n];
                double[] im = new double[n];
                for (int i = 0; i < n; i++) {
                    re[i] = sample(i);
                }
                new FFT(n).fft(re, im);
                fft[0] = scaled(re[0], n);
                fft[1] = scaled(re[n / 2], n);
                for (int k = 1; k < n / 2; k++) {
                    fft[2 * k] = scaled(re[k], n);
                    fft[2 * k + 1] = scaled(im[k], n);
                }
                return 0;
            }
        });
        int printedPeaks = 0;
        for (int capture = 0; capture < 4; capture++) {
            CapturingShadowVisualizer.latest().triggerDataCapture();
            idle(70);
            List<Messages.MusicFFTData> spectra = dart.values("onVisualizerFftChange");
            for (; printedPeaks < spectra.size(); printedPeaks++) {
                System.out.println("  strongest FFT bin: " + peakHz(spectra.get(printedPeaks).getFft(), samplingRate) + " Hz");
            }
        }
        System.out.println("-- activity stopped and started");
        activity.pause().stop();
        activity.restart().resume();
        dart.call("seekTo", position(1500));
        idle(0);
        dart.call("getCurrentPosition");
        dart.call("pause");
        idle(500);
        dart.call("play");
        idle(duration);
        System.out.println("-- a source that cannot prepare");
        dart.call("setDataSource", source(new File("missing.wav").getAbsolutePath(), false));
        dart.call("release");
        activity.pause().stop().destroy();
    }
}
