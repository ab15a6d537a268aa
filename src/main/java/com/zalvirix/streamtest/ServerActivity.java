/*
 * Runs a one-client audio transmitter: releasing the start button opens a TCP server socket, and a
 * background thread accepts one connection, then sends microphone PCM in fixed-size blocks until
 * stopped or a write fails. A file-picker dialog browses external storage for an mp3, which a
 * second thread decodes with the javazoom decoder into little-endian 16-bit PCM held in
 * trackBuffer. The decoder thread and the transmitter share trackBuffer, trackPos and trackOk.
 * Once trackOk is set, each transmitter cycle copies a track chunk over the recorded block until
 * the track runs out. Stopping clears isRecording, closes the server socket and returns to
 * MainActivity.
 */
package com.zalvirix.streamtest;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class ServerActivity extends AppCompatActivity
{
    /**
     * Listening socket opened by startServer; stop closes it, which also makes a pending accept
     * throw and end the transmitter thread.
     */
    private ServerSocket serverSocket;
    /**
     * The single accepted client, written to and closed only by the transmitter thread.
     */
    private Socket socket;
    /**
     * Flipped on every release of the start button; onDestroy reads it to decide whether stop must
     * run.
     */
    private boolean isBroadcasting = false;

    private MediaStreamServer mediaStreamServer = null;

    /**
     * Loop flag of the transmitter thread; volatile so a stop on the UI thread is seen by the
     * loop.
     */
    private volatile boolean isRecording = false;

    /**
     * Decoded track PCM, written by the decoder thread and consumed by the transmitter; null
     * before a track is loaded and after one finishes.
     */
    private volatile byte[] trackBuffer;
    private String trackPath = null;
    /**
     * Set only after trackBuffer has been assigned, so the transmitter never reads a partly built
     * buffer; the transmitter clears it at the track's end.
     */
    private volatile boolean trackOk = false;
    /**
     * Byte offset of the next chunk to send from trackBuffer; reset to 0 on each file pick and
     * again when decoding finishes.
     */
    private volatile int trackPos = 0;

    private static final int OPEN_FILE_DIALOG_ID = 1;
    private static final String ROOT_PATH = Environment.getExternalStorageDirectory().getPath();
    /**
     * Folder the picker shows, or the picked file itself after a file row is clicked.
     */
    private File curDirectory = null;
    /**
     * Full paths in the same order as the list rows, so a clicked row position indexes it
     * directly.
     */
    private List directoryFilesList;
    private Dialog addFileDialog = null;
    private Thread transmitterThread = null;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final ImageView startBroadcastingButton = findViewById(R.id.startBroadcasting);

        final TextView ipText = findViewById(R.id.ipAddressText);
        // Shows the first non-loopback IPv4 address so a client knows where to connect.
        ipText.setText("Transmitter address:\n" + getLocalIpAddress());

        // The progress bar starts hidden through alpha; the decoder thread raises it to 1 while a
        // track decodes.
        findViewById(R.id.progress).setAlpha(0.0f);

        startBroadcastingButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Down only dims the button as feedback; the action happens on up, so each press
                // acts once, and returning true keeps receiving the rest of the gesture.
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        startBroadcastingButton.setAlpha(0.5f);
                    }
                    break;
                    case MotionEvent.ACTION_UP:
                    {
                        startBroadcastingButton.setAlpha(1f);

                        // The flag flips after either branch, so the next release takes the other
                        // one; port 34776 is fixed.
                        if(!isBroadcasting)
                        {
                            startBroadcastingButton.setImageResource(R.drawable.disconnect2);
                            Toast.makeText(ServerActivity.this, "Server started", Toast.LENGTH_SHORT).show();

                            startServer(34776);
                        } else
                        {
                            startBroadcastingButton.setImageResource(R.drawable.play_button);
                            Toast.makeText(ServerActivity.this, "Server stopped", Toast.LENGTH_SHORT).show();

                            // After stopping, the activity switches to MainActivity and finishes
                            // itself, so Back does not return to a stopped server.
                            stop();

                            Intent intent = new Intent(ServerActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }

                        isBroadcasting = !isBroadcasting;
                    }
                    break;
                }
                return true;
            }
        });

        final ImageView playTrackButton = findViewById(R.id.playTrack);
        playTrackButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        playTrackButton.setAlpha(0.5f);
                    }
                    break;
                    case MotionEvent.ACTION_UP:
                    {
                        playTrackButton.setAlpha(1f);
                        // showDialog calls onCreateDialog only the first time for this id and
                        // reuses the cached dialog afterwards, so the picker is built once.
                        showDialog(OPEN_FILE_DIALOG_ID);
                    }
                    break;
                }
                return true;
            }
        });
    }

    private String getLocalIpAddress()
    {
        try
        {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses()))
                {
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
                    {
                        return inetAddress.getHostAddress().toUpperCase();
                    }
                }
            }
        }
        catch (Exception e)
        {
            return "Can't get device IP address.";
        }
        return null;
    }

    /**
     * Builds a stereo 16-bit mic recorder and the listening socket, then hands off to a thread
     * because accept blocks. If the socket cannot be opened, the recorder is released and no
     * thread starts.
     */
    private void startServer(final int port)
    {
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, AudioParameters.FREQUENCY,
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, AudioParameters.RECORD_BUFFER_SIZE);

        try
        {
            serverSocket = new ServerSocket(port);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            audioRecord.release();
            return;
        }

        // From here the thread owns audioRecord and socket and releases the recorder on each exit
        // path.
        transmitterThread = new Thread()
        {
            @Override
            public void run()
            {
                // One block of RECORD_BUFFER_SIZE bytes is sent per loop pass, whatever its
                // source.
                byte[] buffer = new byte[AudioParameters.RECORD_BUFFER_SIZE];
                try
                {
                    socket = serverSocket.accept();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    audioRecord.release();
                    return;
                }

                // Recording starts only after a client connects, so nothing is captured while
                // waiting.
                audioRecord.startRecording();
                isRecording = true;
                while (isRecording)
                {
                    if(!trackOk)
                    {
                        // Mic-only mode: read waits for recorder data, which paces the loop at the
                        // recording rate.
                        audioRecord.read(buffer, 0, AudioParameters.RECORD_BUFFER_SIZE);

                    } else
                    {
                        // Full-chunk case: the mic is still read to keep that pace, then the track
                        // chunk goes to the front of the block. Example with a 10000-byte track
                        // and a 4096-byte chunk: copies at 0 and 4096 pass the test, then at 8192
                        // the sum 12288 fails and the else branch sends the last 1808 bytes.
                        if(trackPos + AudioParameters.PLAY_BUFFER_SIZE < trackBuffer.length)
                        {
                            audioRecord.read(buffer, 0, AudioParameters.RECORD_BUFFER_SIZE);

                            // the track chunk replaces the recorded audio
                            System.arraycopy(trackBuffer, trackPos, buffer, 0, AudioParameters.PLAY_BUFFER_SIZE);
                            trackPos += AudioParameters.PLAY_BUFFER_SIZE;

                        }else
                        {
                            // Final partial chunk: the rest of the block keeps its previous bytes.
                            // trackOk is cleared before trackBuffer is nulled, and the loop tests
                            // trackOk first, so the next pass goes back to mic mode without
                            // touching the null buffer.
                            System.arraycopy(trackBuffer, trackPos, buffer, 0, trackBuffer.length-trackPos);
                            trackOk = false;
                            trackBuffer = null;
                        }
                    }

                    try
                    {
                        // The whole block is written each pass; a failed write, such as a closed
                        // client, ends the loop just as stop would.
                        socket.getOutputStream().write(buffer, 0, AudioParameters.RECORD_BUFFER_SIZE);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        break;
                    }
                }

                // Cleanup after the loop; a failure closing the client is only logged.
                audioRecord.stop();
                audioRecord.release();
                try
                {
                    socket.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        transmitterThread.start();
    }

    /**
     * Clears the loop flag, then closes the listening socket so a thread still blocked in accept
     * gets an exception and exits, and finally stops the thread outright. Any exception from these
     * calls is only logged.
     */
    void stop()
    {
        isRecording = false;
        try
        {
            serverSocket.close();
            transmitterThread.stop();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Only runs stop when the server was left running, so closing an idle screen touches no
        // socket.
        if (isBroadcasting)
            stop();
    }

    /**
     * Builds the picker for OPEN_FILE_DIALOG_ID, rooted at external storage with Back disabled at
     * the root; any other id yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case OPEN_FILE_DIALOG_ID:
            {
                curDirectory = new File(ROOT_PATH);
                addFileDialog = new Dialog(this);
                addFileDialog.setContentView(R.layout.get_file_name_dialog);
                addFileDialog.setCancelable(true);
                addFileDialog.setCanceledOnTouchOutside(true);

                final Button backButton = addFileDialog.findViewById(R.id.backButton);
                backButton.setEnabled(false);

                backButton.setText("BACK");

                final ListView filesListView = addFileDialog.findViewById(R.id.filesList);
                // getFilesList keeps full paths for navigation while updateList shows only names,
                // both in the same order.
                directoryFilesList = getFilesList(curDirectory);

                updateList(filesListView, directoryFilesList);

                backButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // go to parent directory
                        if (!curDirectory.isDirectory())
                            curDirectory = curDirectory.getParentFile();
                        // When curDirectory names a file rather than a folder, the preceding step
                        // first moves to its folder, so this step always climbs one level from a
                        // folder.
                        curDirectory = curDirectory.getParentFile();

                        directoryFilesList = getFilesList(curDirectory);
                        updateList(filesListView, directoryFilesList);

                        // Back is disabled again only when the new path equals ROOT_PATH exactly.
                        if (curDirectory.getPath().equals(ROOT_PATH))
                            backButton.setEnabled(false);
                    }
                });

                filesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
                    {
                        // pos indexes directoryFilesList because the adapter rows were built from
                        // it in the same order.
                        curDirectory = new File(directoryFilesList.get(pos).toString());
                        if (curDirectory.isDirectory())
                        {
                            directoryFilesList = getFilesList(curDirectory);
                            updateList(filesListView, directoryFilesList);
                            // Entering any subfolder leaves the root, so Back becomes available.
                            backButton.setEnabled(true);
                        }
                        else
                        {
                            // Only paths whose extension is exactly "mp3" pass; other files keep
                            // the dialog open with a toast.
                            if (checkExtension(curDirectory.getPath()))
                            {
                                trackPath = curDirectory.getPath();
                                trackPos = 0;
                                // Decoding runs off the UI thread because the whole file is read
                                // and converted before any of it plays; the progress bar is
                                // toggled through runOnUiThread.
                                Thread t = new Thread()
                                {
                                    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                                    public void run()
                                    {
                                        final ProgressBar progressBar = findViewById(R.id.progress);
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                progressBar.setAlpha(1.0f);
                                            }
                                        });
                                        // The whole track is gathered in memory; 1024 is only the
                                        // starting capacity, which grows as frames are written.
                                        try (ByteArrayOutputStream output = new ByteArrayOutputStream(1024))
                                        {
                                            InputStream is = null;
                                            try
                                            {
                                                File initialFile = new File(trackPath);
                                                is = new BufferedInputStream(new FileInputStream(initialFile), 8192);

                                            }
                                            catch (FileNotFoundException e)
                                            {
                                                e.printStackTrace();
                                            }

                                            try
                                            {
                                                Bitstream b = new Bitstream(is);
                                                Decoder decoder = new Decoder();

                                                // Frames are read until readFrame returns null at
                                                // the end of the stream.
                                                while (true)
                                                {
                                                    Header header = b.readFrame();

                                                    if (header == null)
                                                    {
                                                        // trackBuffer is assigned before trackOk is set,
                                                        // both volatile, so the transmitter sees a complete
                                                        // buffer once it sees the flag.
                                                        trackBuffer = output.toByteArray();

                                                        output.flush();
                                                        output.close();

                                                        trackPos = 0;
                                                        trackOk = true;
                                                        break;
                                                    }
                                                    // Each frame decodes to 16-bit samples, written low
                                                    // byte first; e.g. sample 0x1234 becomes bytes 0x34
                                                    // then 0x12, matching little-endian 16-bit PCM.
                                                    SampleBuffer sampleBuffer = (SampleBuffer) decoder.decodeFrame(header, b);

                                                    short[] pcm = sampleBuffer.getBuffer();
                                                    for (short s : pcm)
                                                    {
                                                        output.write(s & 0xff);
                                                        output.write((s >> 8) & 0xff);
                                                    }
                                                    // Releases the current frame so the next readFrame
                                                    // can read the following one.
                                                    b.closeFrame();
                                                }
                                            }
                                            catch (BitstreamException e)
                                            {
                                                // A bitstream or decoder error ends decoding without
                                                // setting trackOk, so nothing from this file is
                                                // played.
                                                e.printStackTrace();
                                            }
                                            catch (DecoderException e)
                                            {
                                                e.printStackTrace();
                                            }
                                            finally
                                            {
                                                try
                                                {
                                                    // Closes the file whatever the decoding outcome.
                                                    is.close();
                                                }
                                                catch (IOException e)
                                                {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            // decoding failures are ignored
                                        }

                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // The bar is hidden again whether or not decoding
                                                // succeeded.
                                                progressBar.setAlpha(0.0f);
                                            }
                                        });

                                    }
                                };
                                t.start();
                                // Dismissed right after the thread starts; the cached dialog keeps
                                // its state, so reopening shows the same list.
                                addFileDialog.dismiss();
                            }
                            else Toast.makeText(ServerActivity.this, "Such files are not supported",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
                dialog = addFileDialog;
                break;
            }
            default:
                dialog = null;
        }
        return  dialog;
    }

    /**
     * Returns the full paths of a folder's entries in listFiles order; when listFiles returns
     * null, for a file or an unreadable folder, the list is empty and the view shows no rows.
     */
    private List<String> getFilesList(File f)
    {
        List<String> list = new ArrayList<>();
        File[] files = f.listFiles();

        if (files == null)
            return list;
        for (File file : files)
        {
            list.add(file.getPath());
        }

        return list;
    }

    /**
     * Shows the text after the last '/', e.g. "/sdcard/Music/a.mp3" appears as "a.mp3"; a path
     * with no '/' gives index -1 and so shows whole.
     */
    private void updateList(ListView lv, List<String> list)
    {
        List<String> listFiles = new ArrayList<>();

        for(int i = 0; i < list.size(); i++)
        {
             listFiles.add(list.get(i).substring(list.get(i).lastIndexOf("/")+1));
        }

        ListAdapter adapter = new ArrayAdapter<>(ServerActivity.this,
                R.layout.custom_list_item, listFiles);
        lv.setAdapter(adapter);
    }

    /**
     * Compares the text after the last '.' with each format; e.g. "song.MP3" yields "MP3", which
     * does not equal "mp3", so the check is case sensitive, and a path with no '.' yields the
     * whole path.
     */
    private boolean checkExtension(String path)
    {
        boolean result = false;
        String[] formats = {"mp3"};  // list of supported formats

        // get file extension as substring of full path
        String ext = path.substring(path.lastIndexOf(".") + 1);
        // result stays true once any format matches.
        for(String e: formats)
        {
            if(ext.equals(e))
            {
                result = true;
            }
        }
        return result;
    }
}
