/*
 * Robolectric tests that start MainActivity with StandInKeyboard instances advertising beside it.
 * They check which device gets a GATT connection, what the connected panel shows after the device
 * information read, how a failed read leads to a new scan, and which panel the firmware check
 * picks. TestSupport resets the singletons before each start, so no BLE state carries over from an
 * earlier run.
 */
package com.LanmeNex.ZAGGProKeys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.view.View;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.lanmenex.standin.StandInKeyboard;
import com.lanmenex.unityotasdk.UnityOTAController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * J2 to J5: scan, connect, device information and the firmware check, run from MainActivity with
 * a stand-in keyboard.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardJobsTest {
    /**
     * Address shared by the keyboards that checkedWith and the other tests build.
     */
    private static final String MAC = "C0:FF:EE:00:00:01";

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Runs before the keyboards are built so that each test gets a fresh BleManager.
        TestSupport.resetSingletons();
        TestSupport.grantPermissions();
    }

    /**
     * Reads the text of a TextView on the activity's current layout.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Starts the app beside an advertising keyboard and waits past the 3 s before the
     * device information is read.
     */
    static MainActivity checkedWith(String firmware) throws ReflectiveOperationException {
        // Resets again because one test calls this several times, and each call needs a new app,
        // keyboard and BleManager.
        TestSupport.resetSingletons();
        new StandInKeyboard("ZAGG Stand-in", MAC, firmware, "Model 1", false).advertise();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances the main looper's clock by 3100 ms, so that both the scan and the delayed read
        // finish.
        TestSupport.idle(3100);
        return activity;
    }

    @Test
    public void scanConnectsOnlyToANameWithZagg() {
        // A second advertiser whose name does not match shows that the scan filter leaves it
        // alone.
        StandInKeyboard other = new StandInKeyboard("Desk Board", "C0:FF:EE:00:00:02", "x", "y", false);
        other.advertise();
        StandInKeyboard keyboard = new StandInKeyboard("ZAGG Stand-in", MAC, "MessengerFolio-01.12", "Model 1", false);
        keyboard.advertise();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle(100);
        // The check panel's spinner must be animating while the app connects.
        assertNotNull(activity.findViewById(R.id.iv_check).getAnimation());
        assertEquals(View.VISIBLE, visibility(activity, R.id.rl_check));
        // Exactly one GATT means one connection to the matching keyboard and none to the other.
        assertEquals(1, shadowOf(keyboard.device()).getBluetoothGatts().size());
        assertTrue(shadowOf(other.device()).getBluetoothGatts().isEmpty());
        assertEquals("ZAGG Stand-in", UnityOTAController.getInstance(RuntimeEnvironment.getApplication())
                .getConnectedDevice("ZAGG").getName());
    }

    @Test
    public void aKeyboardConnectedBeforeTheResumeIsUsedDirectly() {
        // It does not advertise, so the scan can't find it.
        StandInKeyboard keyboard = new StandInKeyboard("ZAGG Stand-in", MAC, "MessengerFolio-01.12", "Model 1", false);
        // Creating the controller initialises BleManager, which must happen before
        // BleManager.connect is used.
        UnityOTAController.getInstance(RuntimeEnvironment.getApplication());
        // Connects straight through BleManager with empty callbacks, so the keyboard is connected
        // before MainActivity exists.
        BleManager.getInstance().connect(new BleDevice(keyboard.device()), new BleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            }

            @Override
            public void onDisConnected(boolean isActive, BleDevice device, BluetoothGatt gatt, int status) {
            }
        });
        // Lets the connection complete before the activity starts.
        TestSupport.idle(100);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle(3100);
        assertEquals(View.VISIBLE, visibility(activity, R.id.rl_connect));
        assertEquals("ZAGG Stand-in", text(activity, R.id.tv_device_name));
        // Still one GATT: the app reused the existing connection instead of opening a second one.
        assertEquals(1, shadowOf(keyboard.device()).getBluetoothGatts().size());
    }

    @Test
    public void deviceInformationShowsOnTheConnectedPanelAndAFailedReadScansAgain() throws Exception {
        MainActivity activity = checkedWith("MessengerFolio-01.12");
        assertEquals(View.GONE, visibility(activity, R.id.rl_not_connect));
        assertEquals(View.VISIBLE, visibility(activity, R.id.rl_connect));
        assertEquals("ZAGG Stand-in", text(activity, R.id.tv_device_name));
        // Firmware and model appear on separate lines of one TextView.
        assertEquals("MessengerFolio-01.12\nModel 1", text(activity, R.id.tv_device_info));

        // Without a firmware string the keyboard offers no Device Information to read.
        activity = checkedWith(null);
        // The toast is expected to carry the BleException text that a failed read passes to the
        // callback.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("BleException"));
        assertEquals(View.VISIBLE, visibility(activity, R.id.rl_not_connect));
        // The new scan finds the keyboard again, and 3 s later its read fails again.
        assertEquals(1, ShadowToast.shownToastCount());
        TestSupport.idle(3000);
        // One more toast after another 3000 ms shows the rescan reconnected and the read failed
        // again.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void firmwareCheckOffersTheUpgradeOnlyForAnOlderListedVersion() throws Exception {
        // Firmware 01.09 on a listed model is older than the bundled 01.12, so the upgrade panel
        // must appear.
        MainActivity activity = checkedWith("MessengerFolio-01.09");
        assertEquals(View.VISIBLE, visibility(activity, R.id.rl_to_upgrade));
        assertEquals(View.GONE, visibility(activity, R.id.rl_up_to_date));
        assertEquals(activity.getString(R.string.new_ver), text(activity, R.id.tv_to_upgrade_tip));
        String name = "F.PAR2860.MessengerFolio-01.12.bin";
        File copy = new File(activity.getExternalCacheDir(), name);
        try (InputStream asset = activity.getAssets().open(name)) {
            // The check is also expected to have copied the bundled image into the external cache
            // byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }

        // Covers two cases: the same version, and an unlisted model whose version is not compared.
        for (String upToDate : new String[]{"MessengerFolio-01.12", "Unknown-01.00"}) {
            activity = checkedWith(upToDate);
            assertEquals(View.GONE, visibility(activity, R.id.rl_to_upgrade));
            assertEquals(View.VISIBLE, visibility(activity, R.id.rl_up_to_date));
        }
    }
}
