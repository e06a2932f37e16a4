/*
 * Stand-in for the AAC decoder library's MultiPlayer (no registry serves that library). It does the
 * network work for real, on its own thread, and calls back from that thread: it opens the URL asking
 * for ICY metadata, reports the icy-* headers and the in-stream StreamTitle and StreamUrl, and writes
 * the audio bytes to an AudioTrack as 16-bit mono PCM at 8 kHz. It decodes no codec.
 */
package com.spoledge.aacdecoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiPlayer {

    private static final int SAMPLE_RATE = 8000;
    private static final int BYTES_PER_MS = SAMPLE_RATE * 2 / 1000;
    private static final String[] ICY_HEADERS = {"icy-name", "icy-description", "icy-genre", "icy-url"};
    private static final Pattern METADATA = Pattern.compile("(StreamTitle|StreamUrl)='(.*?)';");

    private final PlayerCallback callback;
    private final int audioBufferCapacityMs;
    private final int decodeBufferCapacityMs;
    private volatile Playback current;

    public MultiPlayer(PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
        this.callback = callback;
        this.audioBufferCapacityMs = audioBufferCapacityMs;
        this.decodeBufferCapacityMs = decodeBufferCapacityMs;
    }

    public void playAsync(String url) {
        current = new Playback(url);
        new Thread(current, "MultiPlayer").start();
    }

    /** Closes the stream, so that a blocked connect or read ends; playerStopped follows. */
    public void stop() {
        Playback playback = current;
        current = null;
        if (playback != null) {
            playback.stopped = true;
            URLConnection connection = playback.connection;
            if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
        }
    }

    private class Playback implements Runnable {
        private final String url;
        volatile boolean stopped;
        volatile URLConnection connection;

        Playback(String url) {
            this.url = url;
        }

        public void run() {
            AudioTrack track = null;
            try {
                connection = new URL(url).openConnection();
                connection.setRequestProperty("Icy-MetaData", "1");
                DataInputStream in = new DataInputStream(connection.getInputStream());
                for (String header : ICY_HEADERS) {
                    String value = connection.getHeaderField(header);
                    if (value != null) callback.playerMetadata(header, value);
                }
                int metaint = connection.getHeaderFieldInt("icy-metaint", 0);
                // Here the track is always 8 kHz mono 16-bit and receives the raw network bytes.
                // The library's MultiPlayer instead decodes the stream and sets up its track from
                // the decoded sample rate and channel count.
                track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, audioBufferCapacityMs * BYTES_PER_MS, AudioTrack.MODE_STREAM);
                callback.playerAudioTrackCreated(track);
                track.play();
                callback.playerStarted();
                byte[] buffer = new byte[decodeBufferCapacityMs * BYTES_PER_MS];
                int untilMetadata = metaint;
                while (!stopped) {
                    int n = in.read(buffer, 0, metaint > 0 ? Math.min(buffer.length, untilMetadata) : buffer.length);
                    if (n < 0) break;
                    track.write(buffer, 0, n);
                    callback.playerPCMFeedBuffer(true, n / BYTES_PER_MS, audioBufferCapacityMs);
                    untilMetadata -= n;
                    if (metaint > 0 && untilMetadata == 0) {
                        byte[] metadata = new byte[in.readUnsignedByte() * 16];
                        in.readFully(metadata);
                        Matcher m = METADATA.matcher(new String(metadata, StandardCharsets.UTF_8));
                        while (m.find()) callback.playerMetadata(m.group(1), m.group(2));
                        untilMetadata = metaint;
                    }
                }
            } catch (Throwable t) {
                if (!stopped) {
                    callback.playerException(t);
                    return;
                }
            } finally {
                if (track != null) track.release();
            }
            callback.playerStopped(0);
        }
    }
}
