/*
 * Launcher screen that first requires an active network, then on API 23 and later makes sure
 * storage-read and microphone permissions are held. Only after that does it wire two buttons that
 * open ServerActivity (broadcast) or ClientActivity (receive). Controls are wired directly in
 * onCreate when permissions are already held or on older API levels. Otherwise they are wired
 * after the user grants both permissions and acknowledges the usage dialog. A missing network or a
 * refused permission ends the activity.
 */
package com.zalvirix.streamtest;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions for the storage and microphone prompt.
     */
    private final int PERMISSION_REQUEST_CODE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // General View Settings
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        /** Checking the Internet state **/
        boolean connectionAvailable;
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Any non-null active network, whatever its type, counts as connected.
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            connectionAvailable = true;
        } else {
            connectionAvailable = false;
            // Shows a dialog whose OK button finishes the activity; no controls are wired in this
            // case.
            noInternetConnection();
        }

        if (connectionAvailable) {

            /** Request Permissions for R/W and Microphone on API 23+ **/
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        &&
                        checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                ) {
                    makeControls();
                } else {
                    // Order matters: the result handler reads grantResults[0] as storage and
                    // grantResults[1] as microphone.
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);
                }
            } else {
                makeControls();
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void makeControls() {

        final ImageView runServerButton = findViewById(R.id.runServerButton);
        final ImageView runClientButton = findViewById(R.id.runClientButton);

        runServerButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Pressed image on down, released image on up; the next screen starts only
                        // on release.
                        runServerButton.setImageResource(R.drawable.broadcast_button_down);
                        break;

                    case MotionEvent.ACTION_UP:
                        runServerButton.setImageResource(R.drawable.broadcast_button_up);
                        Intent gotoTransmit = new Intent(MainActivity.this, ServerActivity.class);
                        startActivity(gotoTransmit);
                        break;
                }
                // Returning true claims the gesture, so the ACTION_UP that launches the screen is
                // delivered.
                return true;
            }
        });


        runClientButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        runClientButton.setImageResource(R.drawable.receive_button_down);
                        break;

                    case MotionEvent.ACTION_UP:
                        runClientButton.setImageResource(R.drawable.receive_button_up);
                        Intent gotoReceive = new Intent(MainActivity.this, ClientActivity.class);
                        startActivity(gotoReceive);
                        break;
                }
                return true;
            }
        });

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both entries must be granted. For example, an empty array from an interrupted prompt, or
        // a denied microphone at index 1, leads to finish().
        if (grantResults.length >= 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {


                new AlertDialog.Builder(this)
                        .setTitle("How to use")
                        .setMessage(
                                "1. Choose the \"Broadcast\" mode on your transmitter-device and run it by clicking play button ▷"
                              + "\n"
                              + "2. Choose the \"Receive\" mode on your receiver-device, enter the transmitter address in the dialog window and click \"Connect\""
                              + "\n"
                              + "3. Enjoy!"
                              + "\n"
                              + "\n"
                              + "Keep in mind! You have to run transmitter BEFORE the receiver."
                              + "That's it.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Controls become active only after the user acknowledges the
                                // instructions.
                                makeControls();
                            }
                        })
                        .show();

        } else {
            // Without both permissions the activity closes instead of offering the buttons.
            finish();
        }
    }


    private void noInternetConnection() {
         // Acknowledging this message is the only way to dismiss it, and doing so finishes the
         // activity.
         new AlertDialog.Builder(this)
                 .setTitle("No Internet connection")
                 .setMessage("This application cannot be run without WiFi connection")
                 .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                         finish();
                     }
                 })
                 .show();

    }

}
