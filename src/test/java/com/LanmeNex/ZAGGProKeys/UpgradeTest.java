/*
 * Robolectric tests of a full upgrade against a keyboard reporting firmware 01.09, so the app
 * offers the bundled image. upgrade() clicks the button and steps the main looper one task at a
 * time, recording the ring's values until the upgrade panel closes. The tests then check the bytes
 * the keyboard received and the final toast, or spoil one write to force a CRC failure or a
 * timeout.
 */
package com.LanmeNex.ZAGGProKeys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanmenex.standin.StandInKeyboard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * J6: the upgrade with the bundled firmware, from the to-upgrade panel to the end.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private static final String SUCCESS = "New Firmware upgrade success.";
    private StandInKeyboard keyboard;
    private MainActivity activity;

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestSupport.resetSingletons();
        TestSupport.grantPermissions();
        keyboard = new StandInKeyboard("ZAGG Stand-in", "C0:FF:EE:00:00:01", "MessengerFolio-01.09", "Model 1", false);
        keyboard.advertise();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 3100 ms covers the connection and the delayed read, so the to-upgrade panel is showing
        // when each test starts.
        TestSupport.idle(3100);
    }

    /**
     * Clicks the upgrade button and runs the main looper task by task until the upgrade panel
     * closes, noting each new percent that the ring shows beside tv_progress.
     */
    private List<String> upgrade() {
        activity.findViewById(R.id.btn_upgrade_with_autofile).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_upgrade).getVisibility());
        CircularProgressView ring = activity.findViewById(R.id.cp_progress);
        TextView percent = activity.findViewById(R.id.tv_progress);
        List<String> shown = new ArrayList<>();
        while (activity.findViewById(R.id.rl_upgrade).getVisibility() == View.VISIBLE) {
            // Running single tasks instead of idling catches each intermediate percent before the
            // next update replaces it.
            shadowOf(Looper.getMainLooper()).runOneTask();
            String now = ring.getProgress() + " " + percent.getText();
            // Each distinct pair of ring value and text is kept once, in order; 0 is left out.
            if (ring.getProgress() > 0 && !shown.contains(now)) {
                shown.add(now);
            }
        }
        TestSupport.idle(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_not_connect).getVisibility());
        return shown;
    }

    @Test
    public void upgradeSendsThePaddedImageAndEndsWithSuccess() throws Exception {
        List<String> shown = upgrade();
        // The expected steps are k * 100 / 6 truncated for k = 1 to 6, e.g. 4 * 100 / 6 = 66.
        assertEquals(Arrays.asList("16 16%", "33 33%", "50 50%", "66 66%", "83 83%", "100 100%"), shown);
        byte[] image;
        try (InputStream asset = activity.getAssets().open("F.PAR2860.MessengerFolio-01.12.bin")) {
            // The expected image is the asset cut or zero-padded to 80 bytes.
            image = Arrays.copyOf(asset.readAllBytes(), 80);
        }
        // The last three bytes, indexes 77 to 79, are expected to be 0xff.
        Arrays.fill(image, 77, 80, (byte) 0xff);
        assertArrayEquals(image, keyboard.received());
        assertEquals(SUCCESS, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCrcMismatchEndsWithTheFailureAndNoSuccess() {
        // Writes: start, five packets, then the CRC.
        keyboard.spoilWrite(6);
        upgrade();
        assertEquals(activity.getString(R.string.update_fail) + activity.getString(R.string.update_fail_retry),
                ShadowToast.getTextOfLatestToast());
        // A failed run must never have shown the success toast.
        assertFalse(ShadowToast.showedToast(SUCCESS));
    }

    @Test
    public void aKeyboardThatDoesNotAnswerTheStartEndsWithTheFailureAfterTheTimeout() throws InterruptedException {
        // Spoiling write 0, the start, leaves the keyboard silent, so only the timeout can end the
        // upgrade.
        keyboard.spoilWrite(0);
        activity.findViewById(R.id.btn_upgrade_with_autofile).performClick();
        // The timeout runs on the real clock: poll the main looper until its Error arrives.
        long end = System.currentTimeMillis() + 20000;
        while (activity.findViewById(R.id.rl_not_connect).getVisibility() != View.VISIBLE
                && System.currentTimeMillis() < end) {
            // The real sleep lets the timeout run, and idle then delivers its posted Error on the
            // main looper.
            Thread.sleep(100);
            TestSupport.idle(100);
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_not_connect).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_upgrade).getVisibility());
        assertEquals(activity.getString(R.string.update_fail) + activity.getString(R.string.update_fail_retry),
                ShadowToast.getTextOfLatestToast());
    }
}
