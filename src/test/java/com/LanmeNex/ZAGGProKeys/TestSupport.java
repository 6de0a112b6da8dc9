package com.LanmeNex.ZAGGProKeys;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.clj.fastble.BleManager;
import com.lanmenex.unityotasdk.DfuOTAController;
import com.lanmenex.unityotasdk.PixartOTAController;
import com.lanmenex.unityotasdk.UnityOTAController;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowView;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * What the tests share.
 */
public class TestSupport {

    /**
     * Robolectric keeps static fields from test to test, so each test starts with fresh
     * singletons. It also plays a view animation to its end by moving the clock, and the check
     * spinner turns for 2,000,000 ms: real view animations keep the clock where it is.
     */
    public static void resetSingletons() throws ReflectiveOperationException {
        ShadowView.setUseRealViewAnimations(true);
        clear(UnityOTAController.class, "unityOTAController");
        clear(BleManager.class, "instance");
        clear(PixartOTAController.class, "pixartOTAController");
        clear(DfuOTAController.class, "dfuOTAController");
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
