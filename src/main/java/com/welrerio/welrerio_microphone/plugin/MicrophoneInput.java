/*
 * Records 16-bit mono PCM at 44100 Hz on its own thread, 2048 samples a frame (FftFactory's 1024
 * bins of 21.533203125 Hz), runs each frame through an FftFactory and hands the frame and its
 * spectrum to the listener.
 */
package com.welrerio.welrerio_microphone.plugin;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.List;

/**
 * start runs run on a new thread; stop clears running and waits for that thread, whose finally
 * block stops and releases the AudioRecord.
 */
public class MicrophoneInput implements Runnable {
    static final int SAMPLE_RATE = 44100;
    /**
     * 2048 samples of two bytes each, so 4096 bytes a frame.
     */
    static final int FRAME_BYTES = 2048 * 2;
    static final int DEFAULT_FFT_COUNT = 8;

    public interface MicrophoneInputListener {
        void processAudioFrame(byte[] data, List originFft);
    }

    private final MicrophoneInputListener listener;
    /**
     * Volatile because setFFTCount replaces it from another thread; the recording thread uses
     * whichever factory is current when a frame completes.
     */
    private volatile FftFactory fftFactory = new FftFactory(DEFAULT_FFT_COUNT);
    private volatile boolean running = false;
    private Thread thread;

    public MicrophoneInput(MicrophoneInputListener listener) {
        this.listener = listener;
    }

    /** The number of spectrum values each later frame brings. */
    public void setFFTCount(int count) {
        fftFactory = new FftFactory(count);
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized void start() {
        running = true;
        thread = new Thread(this, "MicrophoneInput");
        thread.start();
    }

    public synchronized void stop() {
        running = false;
        // When stop is called from the recording thread, for example from within the listener,
        // joining would wait on itself forever, so the join is skipped.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        thread = null;
    }

    public void release() {
        stop();
    }

    @Override
    public void run() {
        // The record buffer holds at least one full frame even when the platform minimum is
        // smaller.
        int bufferSize = Math.max(FRAME_BYTES, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        try {
            record.startRecording();
            while (running) {
                byte[] frame = new byte[FRAME_BYTES];
                int read = 0;
                // A read can return fewer bytes than asked, so reading continues at the offset
                // until the frame is full or running is cleared.
                while (running && read < FRAME_BYTES) {
                    int n = record.read(frame, read, FRAME_BYTES - read);
                    if (n < 0) {
                        // A negative count is an AudioRecord error code; returning here still runs
                        // the finally block.
                        return;
                    }
                    read += n;
                }
                // A frame cut short by stop is dropped rather than passed on.
                if (read == FRAME_BYTES) {
                    listener.processAudioFrame(frame, fftFactory.makeFftData(frame));
                }
            }
        } finally {
            // Cleared here too, so isRunning reports false after an error return.
            running = false;
            record.stop();
            record.release();
        }
    }
}
