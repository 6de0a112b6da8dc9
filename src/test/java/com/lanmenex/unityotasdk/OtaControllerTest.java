package com.lanmenex.unityotasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.LanmeNex.ZAGGProKeys.TestSupport;
import com.lanmenex.standin.StandInKeyboard;
import com.lanmenex.unityotasdk.callback.UpgradeCallBack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * J7, the DFU path, J8, the upgrade by name, and the rules under the Pixart OTA.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaControllerTest {
    private static final String MAC = "C0:FF:EE:00:00:01";
    /**
     * Name of the firmware asset passed to upgrade();
     * upgradeByNameRunsThePixartUpgradeWithTheAsset expects a copy under this name in the external
     * cache directory afterwards.
     */
    private static final String FIRMWARE = "F.PAR2860.MessengerFolio-01.12.bin";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();

    /**
     * Keeps progress, the completion result and errors as strings in call order, and drops
     * testInfo and the completion information, so that a test can compare whole event lists with
     * assertEquals.
     */
    private static class Recorder implements UpgradeCallBack {
        final List<String> events = new ArrayList<>();

        @Override
        public void upgradeProgress(int percent, int currentPart, int partsTotal) {
            events.add("progress " + percent + " " + currentPart + "/" + partsTotal);
        }

        @Override
        public void upgradeComplete(boolean res, String information) {
            events.add("complete " + res);
        }

        @Override
        public void Error(String error) {
            events.add("error " + error);
        }

        @Override
        public void testInfo(String info) {
        }
    }

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestSupport.resetSingletons();
        TestSupport.grantPermissions();
    }

    /**
     * Finds, connects and reads the keyboard as MainActivity does.
     */
    private UnityOTAController connected(StandInKeyboard keyboard) {
        // Advertising has to come before findDevice, because a scan finds only the scan results
        // added before it starts.
        keyboard.advertise();
        UnityOTAController controller = UnityOTAController.getInstance(app);
        // Connects to the first name found and, once connected, reads device information and
        // ignores the result; idle(100) gives this chain of callbacks time to run before the test
        // starts an upgrade.
        controller.findDevice(new String[]{"ZAGG"}, names -> controller.connect(names.get(0),
                (res, info) -> controller.getDeviceInformation((ok, json) -> { })));
        TestSupport.idle(100);
        return controller;
    }

    @Test
    public void dfuRenamesTheKeyboardReconnectsAndStartsTheDfuService() throws Exception {
        // The last argument true gives the keyboard the buttonless DFU service instead of the
        // Pixart one.
        StandInKeyboard keyboard = new StandInKeyboard("ZAGG Stand-in", MAC, "Chimera129-01.01", "Chimera", true);
        UnityOTAController controller = connected(keyboard);
        File file = new File(app.getExternalCacheDir(), "firmware.zip");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        controller.upgradeWithLocalfile(Uri.fromFile(file), file.getPath(), recorder);
        TestSupport.idle(4000);

        String dfuName = keyboard.device().getName();
        assertTrue(dfuName.startsWith("dfu"));
        // One connection comes from connected() and the second is the reconnection to the renamed
        // bootloader.
        assertEquals(2, shadowOf(keyboard.device()).getBluetoothGatts().size());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DfuService.class.getName(), service.getComponent().getClassName());
        assertEquals(MAC, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(dfuName, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        assertEquals(file.getPath(), service.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));

        // What the service broadcasts while it transfers the file.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // PROGRESS_COMPLETED has to arrive as "complete true" rather than as a progress event, so
        // the expected list holds a progress entry for 42 only.
        for (int percent : new int[]{42, DfuBaseService.PROGRESS_COMPLETED}) {
            broadcasts.sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                    .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MAC)
                    .putExtra(DfuBaseService.EXTRA_DATA, percent)
                    .putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1)
                    .putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1));
        }
        TestSupport.idle(100);
        assertEquals(Arrays.asList("progress 42 1/1", "complete true"), recorder.events);
    }

    @Test
    public void aDfuKeyboardThatDoesNotComeBackUnderItsNewNameEndsInAnError() throws Exception {
        StandInKeyboard keyboard = new StandInKeyboard("ZAGG Stand-in", MAC, "Chimera129-01.01", "Chimera", true);
        // The name arrives spoiled, so the bootloader advertises under another name.
        keyboard.spoilWrite(0);
        UnityOTAController controller = connected(keyboard);
        File file = new File(app.getExternalCacheDir(), "firmware.zip");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        controller.upgradeWithLocalfile(Uri.fromFile(file), file.getPath(), recorder);
        // 15000 ms outlasts BleManager's 10-second scan time-out, so the scan for the bootloader
        // has finished before the check; the regex expects the name as dfu followed by five
        // digits.
        TestSupport.idle(15000);
        assertEquals(1, recorder.events.size());
        assertTrue(recorder.events.get(0), recorder.events.get(0).matches("error scanDfu: dfu\\d{5} not found"));
    }

    @Test
    public void thePixartUpgradeSendsOnlyAnExistingFileWithTheMark() throws Exception {
        // false selects the Pixart OTA service.
        StandInKeyboard keyboard = new StandInKeyboard("ZAGG Stand-in", MAC, "MessengerFolio-01.09", "Model 1", false);
        UnityOTAController controller = connected(keyboard);
        File file = new File(app.getExternalCacheDir(), "firmware.bin");
        Files.write(file.toPath(), "firmware without the mark".getBytes(StandardCharsets.US_ASCII));
        controller.upgradeWithLocalfile(Uri.fromFile(file), file.getPath(), recorder);
        // The second call checks the missing-file case; both calls fail before any write, so
        // received() stays empty.
        file.delete();
        controller.upgradeWithLocalfile(Uri.fromFile(file), file.getPath(), recorder);
        TestSupport.idle(2000);
        assertEquals(Arrays.asList("error The file is not a legal firmware file!", "error The file is missing or empty!"),
                recorder.events);
        assertEquals(0, keyboard.received().length);
        // The mark is found right after a partial one, and at the end of the file.
        for (String image : new String[]{"IITCFDsc firmware", "firmware ITCFDsc"}) {
            Files.write(file.toPath(), image.getBytes(StandardCharsets.US_ASCII));
            controller.upgradeWithLocalfile(Uri.fromFile(file), file.getPath(), recorder);
            TestSupport.idle(2000);
            // The image is the assertion message, so a failure names which layout was not
            // accepted.
            assertEquals(image, "complete true", recorder.events.get(recorder.events.size() - 1));
        }
    }

    @Test
    public void upgradeByNameRunsThePixartUpgradeWithTheAsset() {
        StandInKeyboard keyboard = new StandInKeyboard("ZAGG Stand-in", MAC, "MessengerFolio-01.09", "Model 1", false);
        connected(keyboard).upgrade(FIRMWARE, recorder);
        TestSupport.idle(2000);
        assertEquals("complete true", recorder.events.get(recorder.events.size() - 1));
        assertEquals(80, keyboard.received().length);
        assertTrue(new File(app.getExternalCacheDir(), FIRMWARE).exists());
    }

    @Test
    public void aChecksumErrorAnswerStopsTheUpgradeWithOneError() {
        StandInKeyboard keyboard = new StandInKeyboard("ZAGG Stand-in", MAC, "MessengerFolio-01.09", "Model 1", false);
        // Writes: start, then the packets; the second packet arrives spoiled.
        keyboard.spoilWrite(2);
        connected(keyboard).upgrade(FIRMWARE, recorder);
        TestSupport.idle(2000);
        List<String> errors = new ArrayList<>();
        for (String event : recorder.events) {
            if (!event.startsWith("progress")) {
                errors.add(event);
            }
        }
        assertEquals(Arrays.asList("error send_package error code:02020002"), errors);
        // Only the first packet's 16 bytes are stored: the spoiled packet is rejected and the
        // upgrade stops there.
        assertEquals(16, keyboard.received().length);
    }

    @Test
    public void crcIsCrc32WithoutTheFinalInversion() {
        long crc = new PixartOTAController().crc("123456789".getBytes(StandardCharsets.US_ASCII));
        // The usual CRC-32 check value of "123456789" is 0xCBF43926; without the final XOR with
        // 0xFFFFFFFF it becomes 0x340BC6D9. The mask keeps only the low 32 bits, so any higher
        // bits of the returned long do not affect the comparison.
        assertEquals(0x340bc6d9L, crc & 0xffffffffL);
    }
}
