/*
 * Launches the app's login screen in a Robolectric JVM and prints the visible text of each screen
 * it reaches. main first starts CameraStub on port 8600 with two camera specs and CloudStub on
 * port 8700 with a fresh temporary directory, both by reflection. It then runs the nested Screen
 * test through JUnitCore. Screen.show clicks the home layout on LoginActivity, builds MainFrame
 * from the intent that click started, and dumps both view trees.
 */
package com.obtevel;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import com.obtevel.mainframe.MainFrame;

/**
 * Starts the stand-ins, then the app from its manifest under Robolectric, and prints what the
 * screen shows: mvn -B -q test-compile exec:java -Dexec.mainClass=com.obtevel.AppRunner
 */
public class AppRunner {

    public static void main(String[] args) throws Exception {
        // Turns off Robolectric's pre-instrumented Android jars, so the framework classes are
        // instrumented at run time instead.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The car camera and a home camera on the search port of res/values/settings.xml, and the cloud.
        Class.forName("CameraStub").getMethod("start", int.class, String[].class).invoke(null, 8600,
                new String[] {"MEIXIN-H500-ID,TIMEFLYS CAR,admin,,0", "HOME-CAM-1,Home,admin,admin,0"});
        Class.forName("CloudStub").getMethod("start", int.class, String.class).invoke(null, 8700,
                java.nio.file.Files.createTempDirectory("cloud").toString());
        // Each failure's full trace is printed, and the exit status is 0 only when every test
        // passed, so a calling script can check it.
        Result result = JUnitCore.runClasses(Screen.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Screen {
        @Test
        public void show() {
            Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView(), "  ");
            activity.findViewById(R.id.layout_home).performClick();
            // Under Robolectric the click only records the intent it starts; taking it here lets
            // MainFrame be built with the same extras the app sent.
            Intent home = Shadows.shadowOf(activity).getNextStartedActivity();
            Activity frame = Robolectric.buildActivity(MainFrame.class, home).setup().get();
            System.out.println("Screen after Home: " + frame.getClass().getSimpleName());
            print(frame.getWindow().getDecorView(), "  ");
        }

        private static void print(View view, String indent) {
            // Views that are not VISIBLE are skipped together with their whole subtree. Each
            // TextView with text prints one line, in depth-first child order. The indent is passed
            // on unchanged, so every line gets the same two spaces.
            if (view.getVisibility() != View.VISIBLE)
                return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0)
                System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
