/*
 * Robolectric tests of MainActivity's start and stop, of permission handling and of ToastUtil. The
 * Bluetooth adapter is enabled in setUp, and the ShadowBluetoothLeScanner's registered callbacks
 * show whether a scan is running. Tests that call grantPermissions expect a scan once the activity
 * is set up; the test that does not call it expects a permission request and no scan.
 */
package com.LanmeNex.ZAGGProKeys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.LanmeNex.ZAGGProKeys.utils.ToastUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * J1, the start, J9, the stop of the scan, and the toasts.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestSupport.resetSingletons();
        // The shadow adapter starts disabled, and the app would not scan without it enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private static ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    @Test
    public void startShowsNotConnectedPanelAndScans() {
        TestSupport.grantPermissions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_not_connect).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_connect).getVisibility());
        // One registered callback means exactly one scan started during setup.
        assertEquals(1, scanner().getScanCallbacks().size());
    }

    @Test
    public void stopEndsTheScan() {
        TestSupport.grantPermissions();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Pausing and then stopping the activity must unregister the scan callback.
        controller.pause().stop();
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void aLongToastFromAWorkerThreadIsShown() throws InterruptedException {
        Thread worker = new Thread(() -> ToastUtil.longToast(RuntimeEnvironment.getApplication(), "From a worker"));
        worker.start();
        // join makes sure the toast was posted before idle(0) runs the tasks waiting on the main
        // looper.
        worker.join();
        TestSupport.idle(0);
        assertEquals("From a worker", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutPermissionsAsksForThemAndADenialShowsTheAuthorizationDialog() {
        // No permissions are granted here, so the activity must ask for them instead of scanning.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.BLUETOOTH_SCAN));
        assertTrue(scanner().getScanCallbacks().isEmpty());

        // Denies every requested permission, one result for each name, in the order the request
        // listed them.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.need_authorization),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A denial must not start a scan either.
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }
}
