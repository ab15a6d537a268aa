/*
 * Robolectric tests of the transmitter screen and MediaStreamServer: the shown device address,
 * broadcasting the microphone to a receiver on port 34776, browsing storage for an MP3, and
 * streaming the decoded track in place of the microphone. Microphone data is the DeviceAudioRecord
 * shadow's byte ramp, so isMicrophone tells a received chunk apart from track audio. Receivers
 * connect over loopback and read whole record-sized chunks. Files are placed in the folder named
 * by ServerActivity's ROOT_PATH, which is read by reflection. Each test that starts a server
 * closes it again, by a second touch, by destroying the activity or by stop().
 */
package com.zalvirix.streamtest;

import static com.zalvirix.streamtest.MainActivityTest.nextStarted;
import static com.zalvirix.streamtest.MainActivityTest.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

@RunWith(RobolectricTestRunner.class)
public class ServerActivityTest {

    /**
     * A relative path, so it resolves against the directory the tests run in.
     */
    static final String TRACK = "src/test/resources/track.mp3";

    /** ServerActivity keeps the external storage folder of the first test in this JVM (see README). */
    static File root() throws Exception {
        // ROOT_PATH is a private static String, read reflectively so the test writes to the same
        // folder the activity lists.
        Field rootPath = ServerActivity.class.getDeclaredField("ROOT_PATH");
        rootPath.setAccessible(true);
        File root = new File((String) rootPath.get(null));
        // Recreates the folder if it is missing, including after the track dialog test renames it
        // away.
        root.mkdirs();
        return root;
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Items go through String.valueOf, so this works whatever item type the adapter holds.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return names;
    }

    static void tap(ListView list, String name) {
        // Clicks the position of the name. If the name is not listed, indexOf gives -1 and that
        // position is clicked.
        list.performItemClick(null, names(list).indexOf(name), 0);
    }

    static Dialog openTrackDialog(ServerActivity activity) {
        // Releasing the play-track button opens the file dialog, which then becomes the latest
        // dialog.
        touch(activity.findViewById(R.id.playTrack), MotionEvent.ACTION_UP);
        return ShadowDialog.getLatestDialog();
    }

    /** A receiver of ServerActivity's broadcast on this machine; a stalled stream fails the test. */
    static Socket receiver() throws Exception {
        Socket receiver = new Socket("127.0.0.1", 34776);
        receiver.setSoTimeout(10000);
        return receiver;
    }

    static byte[] readChunk(DataInputStream in) throws Exception {
        // readFully either fills a whole RECORD_BUFFER_SIZE chunk or throws on timeout or end of
        // stream. The ramp checks therefore always see full chunks.
        byte[] chunk = new byte[AudioParameters.RECORD_BUFFER_SIZE];
        in.readFully(chunk);
        return chunk;
    }

    private static int image(ImageView view) {
        // The resource id the drawable was created from tells the button's images apart.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsThisDevicesAddressWithTheProgressHidden() throws Exception {
        ServerActivity activity = Robolectric.setupActivity(ServerActivity.class);
        // The label holds a heading line and then a dotted IPv4 address, which must belong to one
        // of this machine's network interfaces.
        String[] text = ((TextView) activity.findViewById(R.id.ipAddressText)).getText().toString().split("\n");
        assertEquals("Transmitter address:", text[0]);
        assertTrue(text[1].matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
        assertNotNull(NetworkInterface.getByInetAddress(InetAddress.getByName(text[1])));
        // Alpha 0 keeps the progress view invisible until a track is playing.
        assertEquals(0f, activity.findViewById(R.id.progress).getAlpha(), 0f);
    }

    @Test
    public void broadcastSendsTheMicrophoneUntilReleasedAgain() throws Exception {
        ServerActivity activity = Robolectric.setupActivity(ServerActivity.class);
        ImageView button = activity.findViewById(R.id.startBroadcasting);
        // The first release starts the server, swaps the image and shows a toast. The second
        // release stops it, returns to MainActivity and finishes.
        touch(button, MotionEvent.ACTION_UP);
        assertEquals(R.drawable.disconnect2, image(button));
        assertEquals("Server started", ShadowToast.getTextOfLatestToast());
        try (Socket receiver = receiver()) {
            assertTrue(DeviceAudioRecord.isMicrophone(readChunk(new DataInputStream(receiver.getInputStream()))));
        }

        touch(button, MotionEvent.ACTION_UP);
        assertEquals(R.drawable.play_button, image(button));
        assertEquals("Server stopped", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());

        // leaving with Back while broadcasting closes the server too
        ActivityController<ServerActivity> left = Robolectric.buildActivity(ServerActivity.class).setup();
        touch(left.get().findViewById(R.id.startBroadcasting), MotionEvent.ACTION_UP);
        left.pause().stop().destroy();
        // The try body runs only if the connection succeeds, so reaching fail means the port still
        // accepts. ConnectException is the expected path.
        try (Socket late = new Socket("127.0.0.1", 34776)) {
            fail("the server still listens");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void earlierServerSendsTheMicrophone() throws Exception {
        // A MediaStreamServer built without the activity must accept a receiver on the given port
        // and send microphone chunks.
        MediaStreamServer server = new MediaStreamServer(34776);
        try (Socket receiver = receiver()) {
            assertTrue(DeviceAudioRecord.isMicrophone(readChunk(new DataInputStream(receiver.getInputStream()))));
        } finally {
            server.stop();
        }
    }

    @Test
    public void trackDialogBrowsesFoldersAndTakesOnlyMp3() throws Exception {
        File root = root();
        // storage that cannot be listed (here: not there) gives an empty list
        assertTrue(root.renameTo(new File(root.getPath() + "-unmounted")));
        // The rename must succeed, otherwise the folder could still be listed.
        Dialog empty = openTrackDialog(Robolectric.setupActivity(ServerActivity.class));
        assertEquals(0, ((ListView) empty.findViewById(R.id.filesList)).getAdapter().getCount());
        // A fresh, empty root is made after the rename. The renamed folder keeps its old contents
        // out of the listing.
        root = root();
        new File(root, "music").mkdir();
        new File(root, "music/notes.txt").createNewFile();
        // REPLACE_EXISTING lets the copy succeed when the file is already there.
        Files.copy(Paths.get(TRACK), new File(root, "music/song.mp3").toPath(), StandardCopyOption.REPLACE_EXISTING);
        ServerActivity activity = Robolectric.setupActivity(ServerActivity.class);

        Dialog dialog = openTrackDialog(activity);
        ListView list = dialog.findViewById(R.id.filesList);
        Button back = dialog.findViewById(R.id.backButton);
        // The top level lists exactly the folder's entries, in File.list order, and Back starts
        // disabled because there is no parent to return to.
        assertArrayEquals(root.list(), names(list).toArray());
        assertFalse(back.isEnabled());

        tap(list, "music");
        // Inside the folder, non-MP3 files are listed too. The type is checked only when an entry
        // is tapped.
        assertEquals(2, names(list).size());
        assertTrue(names(list).contains("song.mp3"));
        assertTrue(back.isEnabled());
        tap(list, "notes.txt");
        // A non-MP3 is refused with a toast, and the dialog stays open.
        assertEquals("Such files are not supported", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // Back returns to the root listing and is disabled again there.
        back.performClick();
        assertArrayEquals(root.list(), names(list).toArray());
        assertFalse(back.isEnabled());

        tap(list, "music");
        tap(list, "song.mp3");
        // Picking an MP3 closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void decodedTrackReplacesTheMicrophoneToItsEnd() throws Exception {
        // The expected PCM is decoded independently with JLayer.
        byte[] pcm = decode(TRACK);
        Files.copy(Paths.get(TRACK), new File(root(), "track.mp3").toPath(), StandardCopyOption.REPLACE_EXISTING);
        File gone = new File(root(), "gone.mp3");
        gone.createNewFile();
        ServerActivity activity = Robolectric.setupActivity(ServerActivity.class);
        touch(activity.findViewById(R.id.startBroadcasting), MotionEvent.ACTION_UP);
        try (Socket receiver = receiver()) {
            DataInputStream in = new DataInputStream(receiver.getInputStream());
            // a listed track that is gone when tapped plays nothing and leaves the microphone on
            ListView list = openTrackDialog(activity).findViewById(R.id.filesList);
            // The file existed when the dialog listed it and is deleted before the tap, so the tap
            // finds nothing to play.
            gone.delete();
            tap(list, "gone.mp3");
            tap(openTrackDialog(activity).findViewById(R.id.filesList), "track.mp3");

            byte[] chunk = readChunk(in);
            // Microphone chunks still in flight before the switch are skipped, within ten seconds.
            // The first chunk that is not the ramp begins the track.
            for (long end = System.currentTimeMillis() + 10000; DeviceAudioRecord.isMicrophone(chunk); ) {
                assertTrue("no track in the stream", System.currentTimeMillis() < end);
                chunk = readChunk(in);
            }
            ByteArrayOutputStream track = new ByteArrayOutputStream();
            // Whole chunks are gathered until they cover the decoded length, so the last one may
            // run past the track's end. For example, with 4096-byte chunks and 10000 PCM bytes,
            // three chunks (12288 bytes) are kept and only the first 10000 bytes are compared.
            while (track.size() < pcm.length) {
                track.write(chunk);
                chunk = readChunk(in);
            }
            assertArrayEquals(pcm, java.util.Arrays.copyOf(track.toByteArray(), pcm.length));
            // The chunk read after the loop may still hold the track's tail, so the microphone
            // must return within that chunk or the next one.
            assertTrue(DeviceAudioRecord.isMicrophone(chunk) || DeviceAudioRecord.isMicrophone(readChunk(in)));
        } finally {
            // Stops the broadcast even when an assertion fails, freeing port 34776 for later
            // tests.
            touch(activity.findViewById(R.id.startBroadcasting), MotionEvent.ACTION_UP);
        }
    }

    /** The track as JLayer decodes it: 16-bit little-endian PCM. */
    private static byte[] decode(String path) throws Exception {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        Bitstream bitstream = new Bitstream(new FileInputStream(path));
        Decoder decoder = new Decoder();
        // readFrame returns null after the last frame. closeFrame in the loop update releases each
        // frame once it has been decoded, before the next is read.
        for (Header header; (header = bitstream.readFrame()) != null; bitstream.closeFrame()) {
            for (short s : ((SampleBuffer) decoder.decodeFrame(header, bitstream)).getBuffer()) {
                // Each short is written low byte first. For example, 0x1234 is written as 0x34 and
                // then 0x12, and -2 (0xFFFE) as 0xFE and then 0xFF.
                pcm.write(s & 0xff);
                pcm.write((s >> 8) & 0xff);
            }
        }
        return pcm.toByteArray();
    }
}
