/*
 * Connects to a transmitter over TCP on a background thread and plays the raw bytes it sends
 * through a streaming AudioTrack. Playback runs until the stream ends, an error occurs, or stop()
 * is called. The constructor starts the thread at once, and the socket field is set only after
 * that thread has connected. stop() clears the shared flag and closes the socket, which also
 * unblocks a pending read. The AudioTrack is created, used and released only inside the thread.
 */
package com.zalvirix.streamtest;

import static com.zalvirix.streamtest.AudioParameters.AUDIO_ENCODING;
import static com.zalvirix.streamtest.AudioParameters.CHANNEL_CONFIGURATION;
import static com.zalvirix.streamtest.AudioParameters.FREQUENCY;
import static com.zalvirix.streamtest.AudioParameters.PLAY_BUFFER_SIZE;

import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.InputStream;
import java.net.Socket;

class MediaStreamClient {

    private volatile boolean isPlaying = true;
    /**
     * Written by the playback thread and read by stop() on the caller's thread, hence volatile.
     */
    private volatile Socket socket;

    MediaStreamClient(final String address, final int port) {

        // Receive and play
        new Thread() {

            byte[] buffer = new byte[PLAY_BUFFER_SIZE];

            public void run() {

                try {
                    socket = new Socket(address, port);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If connecting fails, the thread ends here before any AudioTrack is created.
                    return;
                }

                final AudioTrack audioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        FREQUENCY,
                        CHANNEL_CONFIGURATION,
                        AUDIO_ENCODING,
                        PLAY_BUFFER_SIZE,
                        AudioTrack.MODE_STREAM);

                audioTrack.play();

                try {
                    InputStream inputStream = socket.getInputStream();
                    int read;
                    // The flag is checked after each read, so a chunk that arrives after stop() is
                    // dropped rather than written. A close from stop() makes the blocked read
                    // throw, which also leaves the loop.
                    while ((read = inputStream.read(buffer, 0, PLAY_BUFFER_SIZE)) != -1 && isPlaying) {
                        audioTrack.write(buffer, 0, read);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached after normal end of stream and after a read error alike, so the track is
                // always stopped and released once the socket has connected.
                audioTrack.stop();
                audioTrack.release();

                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    void stop() {

        isPlaying = false;

        try {
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
