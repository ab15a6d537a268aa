/*
 * Robolectric tests of the receiving side: the connect dialog that takes a transmitter address and
 * port, playback of what the transmitter sends, and disconnecting. Audio the app writes is
 * captured by a ShadowAudioTrack listener into a byte buffer. Background threads are awaited by
 * polling with a ten-second limit. One test uses a real broadcasting ServerActivity on port 34776
 * as the transmitter. Another uses a loopback ServerSocket on a free port, so it controls exactly
 * which bytes are sent.
 */
package com.zalvirix.streamtest;

import static com.zalvirix.streamtest.MainActivityTest.nextStarted;
import static com.zalvirix.streamtest.MainActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ClientActivityTest {

    /**
     * Checks the condition every 10 ms and returns as soon as it holds, even on the first check.
     * After 10 seconds without it holding, the test fails with "timed out".
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** What the app's AudioTracks are written. */
    private static ByteArrayOutputStream played() {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Track writes come from the client's playback thread while the test reads from its own
        // thread, so both sides lock on the buffer.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        });
        return played;
    }

    private static Dialog connect(String address, String port) {
        // The latest dialog must be the connect dialog that ClientActivity shows on start. It is
        // returned so callers can check whether it stayed open.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.transmitterAddressInput)).setText(address);
        ((EditText) dialog.findViewById(R.id.transmitterPortInput)).setText(port);
        dialog.findViewById(R.id.connectButton).performClick();
        return dialog;
    }

    @Test
    public void connectPlaysWhatTheTransmitterSends() throws Exception {
        ByteArrayOutputStream played = played();
        ServerActivity server = Robolectric.setupActivity(ServerActivity.class);
        ImageView broadcast = server.findViewById(R.id.startBroadcasting);
        // The first ACTION_UP starts broadcasting. The second one in the finally block stops it,
        // so port 34776 is free for later tests.
        touch(broadcast, MotionEvent.ACTION_UP);
        try {
            Robolectric.setupActivity(ClientActivity.class);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("34776", ((EditText) dialog.findViewById(R.id.transmitterPortInput)).getText().toString());

            connect("127.0.0.1", "34776");
            assertEquals("Receiver is running", ShadowToast.getTextOfLatestToast());
            assertFalse(dialog.isShowing());
            // Waiting for more than three record buffers lets several microphone chunks pass
            // through. isMicrophone then needs every played byte to match its place in the ramp.
            await(() -> played.size() > 3 * AudioParameters.RECORD_BUFFER_SIZE);
            synchronized (played) {
                assertTrue(DeviceAudioRecord.isMicrophone(played.toByteArray()));
            }
        } finally {
            touch(broadcast, MotionEvent.ACTION_UP);
        }
    }

    @Test
    public void badAddressOrPortKeepsTheDialog() {
        Robolectric.setupActivity(ClientActivity.class);
        // An unresolvable host and an empty port must both keep the dialog open and show the same
        // toast.
        String refused = "Cannot start receiving. Check your transmitter address and port.";
        assertTrue(connect("transmitter.local", "34776").isShowing());
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // Reset so the second check sees a new toast rather than the first one still being the
        // latest.
        ShadowToast.reset();
        assertTrue(connect("127.0.0.1", "").isShowing());
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void disconnectStopsPlayingAndGoesBackToTheMenu() throws Exception {
        ByteArrayOutputStream played = played();
        // Port 0 picks a free port, and a backlog of 1 is enough for the single client connection.
        try (ServerSocket transmitter = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ClientActivity client = Robolectric.setupActivity(ClientActivity.class);
            connect("127.0.0.1", String.valueOf(transmitter.getLocalPort()));
            Socket sent = transmitter.accept();
            // The timeout makes the read further down fail instead of hang if the client never
            // closes its side.
            sent.setSoTimeout(10000);
            sent.getOutputStream().write(new byte[100]);
            // Waits until exactly the 100 sent bytes have reached the AudioTrack.
            await(() -> played.size() == 100);

            touch(client.findViewById(R.id.disconnectButton), MotionEvent.ACTION_UP);
            assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
            assertEquals(MainActivity.class.getName(), nextStarted(client));
            assertTrue(client.isFinishing());
            // End of stream (-1) shows that the client closed its socket.
            assertEquals(-1, sent.getInputStream().read());
            // Bytes sent after disconnecting must not be played. The 200 ms pause gives any
            // still-running playback thread time to write them, and the size must stay at 100.
            sent.getOutputStream().write(new byte[100]);
            Thread.sleep(200);
            assertEquals(100, played.size());
        }
    }
}
