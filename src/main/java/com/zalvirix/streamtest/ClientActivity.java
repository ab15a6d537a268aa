/*
 * Receiver screen that opens a setup dialog on creation to read a transmitter IPv4 address and
 * port. Once both pass a format check, it builds a MediaStreamClient from them and keeps it in a
 * field. A disconnect button stops that client, if one was built, and returns to MainActivity. The
 * client field is the only state the dialog listener and the touch listener share.
 */
package com.zalvirix.streamtest;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class ClientActivity extends AppCompatActivity {


    /**
     * Id passed to showDialog and matched in onCreateDialog; any other id yields no dialog.
     */
    private static final int CLIENT_SETUP_DIALOG_ID = 1;
    private boolean isReceiving = false;
    /**
     * Stays null until Connect succeeds, and Back can dismiss the setup dialog first, so the
     * disconnect handler checks for null.
     */
    private MediaStreamClient mediaStreamClient = null;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {

        // General View Settings
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Managed dialog: the framework builds it by calling onCreateDialog with this id.
        showDialog(CLIENT_SETUP_DIALOG_ID);

        final ImageView disconnectButton = findViewById(R.id.disconnectButton);
        disconnectButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Dims the button while it is pressed; the alpha is never restored because
                        // release leaves the screen.
                        disconnectButton.setAlpha(0.4f);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        if (mediaStreamClient != null) {
                            mediaStreamClient.stop();
                        }
                        Toast.makeText(ClientActivity.this, "Disconnected", Toast.LENGTH_SHORT).show();
                        Intent gotoMain = new Intent(ClientActivity.this, MainActivity.class);
                        startActivity(gotoMain);
                        // Finishing after starting MainActivity drops this screen from the back
                        // stack.
                        finish();
                        break;
                    }
                }
                // Consuming every event, ACTION_DOWN included, is what lets the later ACTION_UP
                // reach this listener.
                return true;
            }
        });
    }


    @Override
    protected Dialog onCreateDialog(final int id) {

        if (id == CLIENT_SETUP_DIALOG_ID) {

            final Dialog clientSetupDialog = new Dialog(this);

            clientSetupDialog.setContentView(R.layout.receiver_setup_dialog);
            clientSetupDialog.setCancelable(true);
            // Back dismisses the dialog, but a tap outside it does not.
            clientSetupDialog.setCanceledOnTouchOutside(false);

            final TextView transmitterAddressLabel = clientSetupDialog.findViewById(R.id.transmitterAddressLabel);
            final TextView transmitterPortLabel = clientSetupDialog.findViewById(R.id.transmitterPortLabel);

            final EditText transmitterAddressInput = clientSetupDialog.findViewById(R.id.transmitterAddressInput);
            final EditText transmitterPortInput = clientSetupDialog.findViewById(R.id.transmitterPortInput);

            // Default port shown in the field; the user can replace it.
            transmitterPortInput.setText("34776");

            Button connectButton = clientSetupDialog.findViewById(R.id.connectButton);
            connectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String transmitterAddress = String.valueOf(transmitterAddressInput.getText());
                    String transmitterPort = String.valueOf(transmitterPortInput.getText());
                    if (transmitterAddress.matches("\\b\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\b") && transmitterPort.matches("[0-9]+")) {
                    mediaStreamClient = new MediaStreamClient(transmitterAddress, Integer.parseInt(transmitterPort));
                    Toast.makeText(ClientActivity.this, "Receiver is running", Toast.LENGTH_SHORT).show();
                    clientSetupDialog.dismiss();
                    } else {
                        Toast.makeText(ClientActivity.this, "Cannot start receiving. Check your transmitter address and port.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            return clientSetupDialog;

        } else {
            return null;
        }
    }
}
