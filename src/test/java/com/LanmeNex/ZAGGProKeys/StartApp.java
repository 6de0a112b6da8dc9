/*
 * Starts MainActivity under Robolectric, optionally with a keyboard named, versioned and modelled
 * by system properties. It waits 3100 ms on the main looper clock, then walks the window's view
 * tree depth first and prints each shown, non-empty text.
 */
package com.LanmeNex.ZAGGProKeys;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmenex.standin.StandInKeyboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's command that starts the app under Robolectric, beside a stand-in
 * keyboard when -Dkeyboard.name is given, and prints the texts that the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws ReflectiveOperationException {
        TestSupport.resetSingletons();
        TestSupport.grantPermissions();
        String name = System.getProperty("keyboard.name");
        if (name != null) {
            // A firmware or model property that is not set comes through as null.
            new StandInKeyboard(name, "C0:FF:EE:00:00:01", System.getProperty("keyboard.firmware"),
                    System.getProperty("keyboard.model"), false).advertise();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle(3100);
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not shown is skipped along with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Empty TextViews are skipped, so only visible wording is printed.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("screen: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
