/*
 * Stand-in for the device's microphone under Robolectric: AudioRecord reads the 16-bit mono PCM
 * frames that a run pushes, in order, through Robolectric's AudioRecord shadow. With nothing
 * pushed a read waits 20 ms and returns 0 bytes. tone and wavData make frames.
 */
package com.welrerio.standins;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Microphone implements ShadowAudioRecord.AudioRecordSource {

    private final LinkedBlockingQueue<ByteBuffer> frames = new LinkedBlockingQueue<>();
    private ByteBuffer current;

    /** Makes every AudioRecord read from a new Microphone. */
    public static Microphone install() {
        Microphone microphone = new Microphone();
        ShadowAudioRecord.setSource(microphone);
        return microphone;
    }

    public void push(byte[] pcm) {
        frames.add(ByteBuffer.wrap(pcm));
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        try {
            if (current == null || !current.hasRemaining()) {
                current = frames.poll(20, TimeUnit.MILLISECONDS);
                if (current == null) {
                    return 0;
                }
            }
            int count = Math.min(sizeInBytes, current.remaining());
            current.get(audioData, offsetInBytes, count);
            return count;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return AudioRecord.ERROR;
        }
    }

    /** samples of a sine tone at 44100 Hz with the given peak (0..32767). */
    public static byte[] tone(double frequency, int peak, int samples) {
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            pcm.putShort((short) (peak * Math.sin(2 * Math.PI * frequency * i / 44100)));
        }
        return pcm.array();
    }

    /** The PCM data of a WAV file (its "data" chunk). */
    public static byte[] wavData(File file) throws IOException {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        wav.position(12);
        while (wav.remaining() >= 8) {
            byte[] id = new byte[4];
            wav.get(id);
            int size = wav.getInt();
            if (new String(id).equals("data")) {
                byte[] data = new byte[Math.min(size, wav.remaining())];
                wav.get(data);
                return data;
            }
            wav.position(wav.position() + size + (size & 1));
        }
        throw new IOException("no data chunk in " + file);
    }
}
