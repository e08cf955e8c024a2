/*
 * Robolectric tests exercise the audio player plugin from the Dart side. DartSide sends host calls
 * on the LedWifiMusicApi channel and records every message the plugin sends back on the named
 * WifiFlutterMusicApi callbacks. MediaStoreProvider serves tracks backed by temporary files, and
 * the paused main looper is advanced by hand so that position updates come at known virtual times.
 * The tests cover track listing, playback states and positions, visualizer levels and FFT, and
 * lifecycle forwarding.
 */
package com.welrerio.welrerio_audio_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.MediaStore;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welrerio.ble24gremote.MainActivity;
import com.welrerio.standins.CapturingShadowVisualizer;
import com.welrerio.standins.DartSide;
import com.welrerio.standins.MediaStoreProvider;
import com.welrerio.welrerio_audio_player.plugin.Messages;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVisualizer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingShadowVisualizer.class)
public class WelrerioAudioPlayerPluginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MediaStoreProvider media;
    private ActivityController<MainActivity> activity;
    private DartSide dart;

    @Before
    public void setUp() {
        media = MediaStoreProvider.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // The listed names are the callbacks whose messages DartSide records and later returns
        // through values().
        dart = new DartSide(activity.get(), Messages.LedWifiMusicApi.getCodec(), "LedWifiMusicApi", "WifiFlutterMusicApi", false,
                "onMusicPositionUpdate", "onPlayerStateChanged", "onAppLifeChanged", "onVisualizerChange", "onVisualizerFftChange");
    }

    /**
     * The file holds 64 zero bytes; the duration comes from the media store row. The returned URI
     * string is the value the plugin later reports as the track's url.
     */
    private String addTrack(String title, String artist, long duration) throws Exception {
        File file = folder.newFile(title + ".wav");
        Files.write(file.toPath(), new byte[64]);
        return media.addTrack(title, artist, "Album", duration, file).toString();
    }

    private Messages.MediaDataSource source(String url, boolean enableFft) {
        Messages.MediaDataSource source = new Messages.MediaDataSource();
        source.setUrl(url);
        source.setEnableFft(enableFft);
        return source;
    }

    private boolean setDataSource(String url, boolean enableFft) {
        return ((Messages.SetDataResult) dart.call("setDataSource", source(url, enableFft))).getIsSuccess();
    }

    /**
     * States other than complete carry an empty url, so they read as "play " or "pause ".
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Messages.AudioPlayerStateMessage state : dart.<Messages.AudioPlayerStateMessage>values("onPlayerStateChanged")) {
            states.add(state.getAudioState() + " " + state.getUrl());
        }
        return states;
    }

    private List<Long> positions() {
        List<Long> positions = new ArrayList<>();
        for (Messages.MusicPosition position : dart.<Messages.MusicPosition>values("onMusicPositionUpdate")) {
            // Every position update must report the track's 3000 ms duration, whatever its
            // position.
            assertEquals(3000L, (long) position.getDuration());
            positions.add(position.getPosition());
        }
        return positions;
    }

    /**
     * Advances the main looper's virtual clock, so tasks scheduled within that time, such as
     * position ticks, run.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void getMusicsListsTracksByTitle() throws Exception {
        addTrack("beta", MediaStore.UNKNOWN_STRING, 3000);
        String alpha = addTrack("Alpha", "Ann", 2000);
        // A zero-duration track is expected to be left out, which is why only two tracks are
        // listed.
        addTrack("empty", "Ann", 0);
        List<Object> musics = ((Messages.PlatformMusicsResponse) dart.call("getMusics")).getMusicsJson();
        assertEquals(2, musics.size());
        JsonObject first = JsonParser.parseString((String) musics.get(0)).getAsJsonObject();
        JsonObject second = JsonParser.parseString((String) musics.get(1)).getAsJsonObject();
        assertEquals("Alpha", first.get("name").getAsString());
        assertEquals("Ann", first.get("singer").getAsString());
        assertEquals(alpha, first.get("url").getAsString());
        assertEquals(2000, first.get("duration").getAsLong());
        assertEquals("beta", second.get("name").getAsString());
        // A track whose artist is MediaStore.UNKNOWN_STRING is reported as "Unknown Artist".
        assertEquals("Unknown Artist", second.get("singer").getAsString());
        // Every cursor that the media query opened must have been closed.
        assertTrue(media.cursorsClosed());
    }

    @Test
    public void playingSendsStatesAndPositions() throws Exception {
        String url = addTrack("song", "Ann", 3000);
        dart.call("registerStateChangedListener");
        dart.call("registerPositionListener");
        assertTrue(setDataSource(url, false));
        dart.call("play");
        idle(1000);
        // Updates come at play and then every 500 ms of virtual time: 0, 500 and 1000.
        assertEquals(List.of(0L, 500L, 1000L), positions());
        dart.call("seekTo", createPosition(2000));
        idle(0);
        // A seek sends one position update at once, carrying the new position.
        assertEquals(2000L, (long) positions().get(3));
        assertEquals(2000L, (long) ((Messages.MusicPosition) dart.call("getCurrentPosition")).getPosition());
        dart.call("pause");
        idle(1000);
        // While paused no updates are sent, so the count stays at four.
        assertEquals(4, positions().size());
        dart.call("play");
        idle(1500);
        List<Long> positions = positions();
        // Resuming at 2000 ms reaches the 3000 ms end within 1500 ms, and the last update reports
        // position 0.
        assertEquals(0L, (long) positions.get(positions.size() - 1));
        assertEquals(List.of("play ", "pause ", "play ", "complete " + url), states());

        // A path to a file that does not exist is refused.
        assertFalse(setDataSource(new File(folder.getRoot(), "missing.wav").getPath(), false));
        dart.call("release");
        // release is recorded as the fifth state, after the four above.
        assertEquals("release ", states().get(4));
    }

    private static Messages.MusicPosition createPosition(long position) {
        Messages.MusicPosition musicPosition = new Messages.MusicPosition();
        musicPosition.setPosition(position);
        musicPosition.setDuration(0L);
        return musicPosition;
    }

    @Test
    public void visualizerSendsLevelChangesAndFft() throws Exception {
        dart.call("registerVisualizerListener");
        assertTrue(setDataSource(addTrack("song", "Ann", 3000), true));
        dart.call("play");
        // The one-element array lets the anonymous source read each newly assigned waveform.
        byte[][] waveform = {{3, 4}};
        // latest() returns the visualizer the plugin created for this playback with FFT enabled.
        CapturingShadowVisualizer visualizer = CapturingShadowVisualizer.latest();
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] bytes) {
                System.arraycopy(waveform[0], 0, bytes, 0, 2);
                return 0;
            }

            @Override
            public int getFft(byte[] bytes) {
                bytes[0] = 42;
                return 0;
            }
        });
        visualizer.triggerDataCapture();
        waveform[0] = new byte[]{4, 4};
        visualizer.triggerDataCapture();
        waveform[0] = new byte[]{6, 7};
        visualizer.triggerDataCapture();
        List<Long> levels = new ArrayList<>();
        for (Messages.VisualizerValue value : dart.<Messages.VisualizerValue>values("onVisualizerChange")) {
            levels.add(value.getValue());
        }
        // 3*3+4*4 = 25 gives 9; 32 gives 12, too close; 85 gives 33.
        assertEquals(List.of(9L, 33L), levels);
        List<Messages.MusicFFTData> fft = dart.values("onVisualizerFftChange");
        // FFT data is sent on every capture, all three, even though one level change was held
        // back, and each array holds 1024 values.
        assertEquals(3, fft.size());
        assertEquals(42, fft.get(0).getFft()[0]);
        assertEquals(1024, fft.get(0).getFft().length);
    }

    @Test
    public void lifecycleReachesDartOnlyWhilePlaying() throws Exception {
        assertTrue(setDataSource(addTrack("song", "Ann", 3000), false));
        // Lifecycle changes before play are not sent to Dart.
        activity.pause().stop().restart().resume();
        assertTrue(dart.received.isEmpty());
        dart.call("play");
        // During playback, pause and stop yield one "stop" and restart yields one "start".
        activity.pause().stop().restart();
        List<String> states = new ArrayList<>();
        for (Messages.AudioAppLifeStateMessage message : dart.<Messages.AudioAppLifeStateMessage>values("onAppLifeChanged")) {
            states.add(message.getLifeState().name());
        }
        assertEquals(List.of("stop", "start"), states);
    }
}
