/*
 * Starts the login screen under Robolectric and checks that the car and home layouts are visible.
 * It then sends a back key press, which must raise a confirmation dialog and leave the activity
 * running until the dialog's positive button is clicked.
 */
package com.obtevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void startShowsCarAndHomeAndBackAsksToExit() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_car).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_home).getVisibility());

        // A full press is dispatched, the down event followed by the up event, the way a real back
        // key arrives.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertFalse(activity.isFinishing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effects may be posted to the main looper, so the looper is drained before
        // checking that the activity finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
