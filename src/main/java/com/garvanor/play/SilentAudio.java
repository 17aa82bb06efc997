/*
 * Keeps one AudioTrack playing silence. start builds a mono 16-bit 8 kHz streaming track, starts
 * it, and hands it to a background thread. That thread writes a zero-filled buffer in a loop until
 * run goes false or write returns a negative value. All three methods are synchronized on the
 * class, so the static track and feeder change only under that lock. run is volatile because the
 * writer thread reads it outside the lock.
 */
package com.garvanor.play;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

// 静音音轨：start() 起一路 AudioTrack，由后台线程持续写入全零 PCM；stop() 关掉。
final class SilentAudio {
    private static final String TAG = "GarvaNor";
    private static final int RATE = 8000;
    private static Thread feeder;  // 写入线程，循环由 run 控制
    private static volatile boolean run;
    private static AudioTrack track;

    private SilentAudio() {}

    static synchronized boolean playing() {
        return track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    static synchronized void start() {
        if (track != null) return;
        try {
            // The buffer is at least RATE bytes, which at two bytes per mono sample holds half a
            // second of audio.
            int buf = Math.max(AudioTrack.getMinBufferSize(RATE,
                            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
                    RATE);
            AudioTrack.Builder b = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(RATE)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(buf)
                    .setTransferMode(AudioTrack.MODE_STREAM);
            if (Build.VERSION.SDK_INT >= 26)
                b.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_POWER_SAVING);
            AudioTrack t = b.build();
            t.play();
            track = t;
            run = true;
            byte[] zero = new byte[buf];  // 全零即静音  PCM16
            feeder = new Thread(() -> {
                while (run && t.write(zero, 0, zero.length) >= 0) {}
            }, "silent-audio");
            feeder.start();
            Log.i(TAG, "silent audio on");
        } catch (Exception e) {
            Log.w(TAG, "silent audio failed " + e);
            track = null;
        }
    }

    static synchronized void stop() {
        // run is cleared first so the writer's loop stops; a negative result from writing to the
        // paused or released track also ends it.
        run = false;
        AudioTrack t = track;
        if (t != null) {
            try { t.pause(); t.flush(); t.release(); } catch (Exception ignored) {}
            track = null;
            Log.i(TAG, "silent audio off");
        }
        feeder = null;
    }
}
