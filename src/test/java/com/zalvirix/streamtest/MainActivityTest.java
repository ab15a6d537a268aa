/*
 * Robolectric tests of the start screen. They cover the no-network dialog, the runtime request for
 * storage reading and audio recording, the help dialog once both are granted, and the two buttons
 * that open the transmitter and receiver screens. The static helpers for touching views, reading
 * the next started activity, pressing a dialog's OK and reading its title are also used by the
 * other screen tests. Permissions are either granted through the application shadow before the
 * activity starts, or answered by calling onRequestPermissionsResult directly.
 */
package com.zalvirix.streamtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static void touch(View view, int action) {
        // Dispatching straight to the view runs its touch handling without layout or hit testing,
        // so zero times and coordinates are enough. Callers send ACTION_DOWN and ACTION_UP
        // separately to see each state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    static String nextStarted(Activity activity) {
        // Pops the next started intent from the shadow's queue, so each call consumes one start.
        // If nothing was started the intent is null and the call throws.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    static void pressOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, such as dismissing the dialog or
        // finishing the activity, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String title(AlertDialog dialog) {
        // The dialog is an AppCompat AlertDialog, so its title view is found by the AppCompat id
        // rather than the platform one.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static void grantPermissions() {
        // Granting before the activity is created lets the test check that no request is made.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void noNetworkShowsDialogWhoseOkClosesTheApp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // The connectivity manager is taken from the built but not yet created activity, so the
        // missing network is in place before onCreate runs.
        ConnectivityManager connectivity =
                (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = controller.setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No Internet connection", title(dialog));
        // With no network, the permission request is not made at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        pressOk(dialog);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionsAreAskedForThenHelpShowsAndItsOkEnablesTheButtons() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Robolectric records the permission request as a started activity. It is popped here so
        // the later check sees only what the button starts.
        shadowOf(activity).getNextStartedActivity(); // the host's permission dialog
        ImageView runServerButton = activity.findViewById(R.id.runServerButton);
        touch(runServerButton, MotionEvent.ACTION_UP);
        // Before the permission result arrives, releasing the button must start nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        int granted = PackageManager.PERMISSION_GRANTED;
        // Request code 1 with one result per requested permission, both granted. The names array
        // holds only nulls.
        activity.onRequestPermissionsResult(1, new String[2], new int[]{granted, granted});
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("How to use", title(help));
        pressOk(help);
        touch(runServerButton, MotionEvent.ACTION_UP);
        assertEquals(ServerActivity.class.getName(), nextStarted(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusedPermissionClosesTheApp() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // One denied result out of two is enough to finish the activity.
        activity.onRequestPermissionsResult(1, new String[2],
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedPermissionsMakeButtonsShowTheirStatesAndOpenTheModes() {
        grantPermissions();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Permissions that are already granted are not asked for again.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        ImageView runServerButton = activity.findViewById(R.id.runServerButton);
        // Pressing shows the down image, and releasing restores the up image and starts
        // ServerActivity.
        touch(runServerButton, MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.broadcast_button_down, shadowOf(runServerButton.getDrawable()).getCreatedFromResId());
        touch(runServerButton, MotionEvent.ACTION_UP);
        assertEquals(R.drawable.broadcast_button_up, shadowOf(runServerButton.getDrawable()).getCreatedFromResId());
        assertEquals(ServerActivity.class.getName(), nextStarted(activity));

        ImageView runClientButton = activity.findViewById(R.id.runClientButton);
        // The receive button follows the same pattern with its own images and starts
        // ClientActivity.
        touch(runClientButton, MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.receive_button_down, shadowOf(runClientButton.getDrawable()).getCreatedFromResId());
        touch(runClientButton, MotionEvent.ACTION_UP);
        assertEquals(R.drawable.receive_button_up, shadowOf(runClientButton.getDrawable()).getCreatedFromResId());
        assertEquals(ClientActivity.class.getName(), nextStarted(activity));
    }
}
