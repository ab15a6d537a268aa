/*
 * Transmitter that listens on a port and, on a background thread, accepts one client and records
 * stereo 16-bit microphone audio in blocks. It mixes each block sample by sample with the front of
 * a static queue buffer and writes the result to the client socket. An MP3 decode loop runs on the
 * constructing thread and reads frames only while the static flag go is true and bufferIndex is
 * under three blocks. stop() ends the recording loop and closes the listening socket.
 */
package com.zalvirix.streamtest;

import static com.zalvirix.streamtest.AudioParameters.AUDIO_ENCODING;
import static com.zalvirix.streamtest.AudioParameters.CHANNEL_CONFIGURATION;
import static com.zalvirix.streamtest.AudioParameters.FREQUENCY;
import static com.zalvirix.streamtest.AudioParameters.PLAY_BUFFER_SIZE;
import static com.zalvirix.streamtest.AudioParameters.RECORD_BUFFER_SIZE;
import static com.zalvirix.streamtest.AudioParameters.SOURCE;

import android.media.AudioRecord;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

class MediaStreamServer {

    /**
     * Queue of pending playback bytes, five record blocks long; because it is static, every
     * instance and the decode loop share it.
     */
    private static volatile byte[] tempBuffer = new byte[RECORD_BUFFER_SIZE*5];
    private static volatile int bufferIndex = 0;
    /**
     * The recording thread clears this while it mixes and shifts tempBuffer; decode reads frames
     * only while it is true.
     */
    private static volatile boolean go = true;

    /**
     * MP3 file at the root of external storage that decode opens.
     */
    private String trackPath = Environment.getExternalStorageDirectory() + "/test3.mp3";


    private ServerSocket serverSocket;

    private volatile boolean isRecording = false;
    private Socket socket;

    MediaStreamServer(int port) {

        startServer(port);


        try {
            decode(trackPath);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void startServer(int port) {

        // Created before the socket so each failure path below can release it.
        final AudioRecord audioRecord = new AudioRecord(
                SOURCE,
                FREQUENCY,
                CHANNEL_CONFIGURATION,
                AUDIO_ENCODING,
                RECORD_BUFFER_SIZE);

        try {
            serverSocket = new ServerSocket(port);
        } catch (Exception e) {
            e.printStackTrace();
            audioRecord.release();
            return;
        }


        // Stream
        new Thread() {

            byte[] buffer = new byte[RECORD_BUFFER_SIZE];
            int offset = 0;

            public void run() {

                try {
                    // Blocks until one client connects; closing serverSocket in stop() makes this
                    // throw, which releases the recorder and ends the thread.
                    socket = serverSocket.accept();
                } catch (Exception e) {
                    e.printStackTrace();
                    audioRecord.release();
                    return;
                }

                audioRecord.startRecording();

                isRecording = true;

                while (isRecording) {

                    audioRecord.read(buffer, 0, RECORD_BUFFER_SIZE);


                    // -- mixing -- //
                    go = false;
                    // PLAY_BUFFER_SIZE equals RECORD_BUFFER_SIZE, so the loop covers the whole
                    // block. Samples are little-endian (low byte, then high byte), and the sum is
                    // clamped to the 16-bit range: 30000 + 10000 = 40000 is stored as 32767.
                    for (int i = 0; i < PLAY_BUFFER_SIZE; i += 2) {
                        int sample = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8))
                                + (short) ((tempBuffer[i] & 0xff) | (tempBuffer[i + 1] << 8));
                        sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
                        buffer[i] = (byte) sample;
                        buffer[i + 1] = (byte) (sample >> 8);
                    }
                    // Shifts the queue left by one block so the next block's samples sit at the
                    // front.
                    System.arraycopy(tempBuffer, PLAY_BUFFER_SIZE, tempBuffer, 0, (PLAY_BUFFER_SIZE *4 -1));
                    go = true;
                    // -- /-- //


                    try {
                        // A write failure, such as the client disconnecting, leaves the loop and
                        // falls through to cleanup.
                        socket.getOutputStream().write(buffer, 0, buffer.length);
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }

                audioRecord.stop();
                audioRecord.release();

                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    void stop() {

        // The streaming thread sees this at the top of its next iteration, after the current read
        // and write finish.
        isRecording = false;

        try {
            serverSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public static void decode(String path) throws IOException {

        ByteArrayOutputStream outByte = new ByteArrayOutputStream(1024);
        File mp3File = new File(path);
        InputStream fis = new BufferedInputStream(new FileInputStream(mp3File), 8 * 1024); // buffer chunk

        try {
            Bitstream bitStream = new Bitstream(fis);
            Decoder decoder = new Decoder();
            Header header;
            SampleBuffer s;
            short[] sn;
            while (true) {
                if ((bufferIndex < RECORD_BUFFER_SIZE*3) && go) {
                    // A null header marks the end of the stream and ends the loop; each decoded
                    // frame is closed before the next readFrame.
                    if ((header = bitStream.readFrame()) == null) break;
                    s = (SampleBuffer) decoder.decodeFrame(header, bitStream);
                    sn = s.getBuffer();
                    for (short value : sn) {
                    }
                    bitStream.closeFrame();
                }
            }

        } catch (BitstreamException | DecoderException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the file is released even after decoder errors, which are only
            // printed.
            fis.close();
        }
    }



}
