/*
 * Builds MainFrame from the intent started by the login screen's home button. It then checks that
 * each of the three buttons starts its screen and that the screen sets up with that intent.
 */
package com.obtevel.mainframe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obtevel.CollectionListActivity;
import com.obtevel.LoginActivity;
import com.obtevel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainFrameTest {
    @Test
    public void homeOpensCameraListCollectionsAndAlbum() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.layout_home).performClick();
        Intent home = shadowOf(login).getNextStartedActivity();
        MainFrame frame = Robolectric.buildActivity(MainFrame.class, home).setup().get();

        // buttons and screens are paired by index, so both must keep the same length and order.
        int[] buttons = {R.id.button_cameras, R.id.button_collections, R.id.button_album};
        List<Class<? extends Activity>> screens = Arrays.asList(CamListActivity.class, CollectionListActivity.class, AlbumActivity.class);
        for (int i = 0; i < buttons.length; i++) {
            frame.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(frame).getNextStartedActivity();
            assertEquals(screens.get(i).getName(), started.getComponent().getClassName());
            Robolectric.buildActivity(screens.get(i), started).setup();
        }
    }
}
