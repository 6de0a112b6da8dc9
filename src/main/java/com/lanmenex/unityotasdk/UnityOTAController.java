/*
 * Single shared controller over FastBle's BleManager for the keyboard's BLE jobs. findDevice fills
 * foundDevices from a scan. connect looks a device up there or among connected devices and stores
 * it in bleDevice once the connection succeeds. getDeviceInformation reads two characteristics in
 * turn from bleDevice and caches the JSON in deviceInfo. upgrade and upgradeWithLocalfile hand
 * bleDevice and deviceInfo to DfuOTAController or PixartOTAController. Because the later steps
 * read those shared fields, connect must succeed before reads or upgrades, and an upgrade gets
 * whatever deviceInfo the last successful read left, or null.
 */
package com.lanmenex.unityotasdk;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.lanmenex.unityotasdk.callback.ConnectDeviceCallBack;
import com.lanmenex.unityotasdk.callback.DeviceInformationCallBack;
import com.lanmenex.unityotasdk.callback.FindDeviceCallBack;
import com.lanmenex.unityotasdk.callback.UpgradeCallBack;
import com.lanmenex.unityotasdk.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The library's entry point: finds and connects the keyboard, reads its Device Information and
 * hands an upgrade to the controller that matches the OTA service the keyboard offers.
 */
public class UnityOTAController {
    // Pixart OTA service and characteristic
    public static final String PIXART_SERVICE_UUID = "0000ff00-0000-1000-8000-00805f9b34fb";
    public static final String PIXART_UUID = "0000ff01-0000-1000-8000-00805f9b34fb";
    // Nordic buttonless DFU service and characteristic
    public static final String DFU_SERVICE_UUID = "0000fe59-0000-1000-8000-00805f9b34fb";
    public static final String DFU_UUID = "8ec90003-f315-4f60-9fb8-838830daea50";
    // Device Information service: Firmware Revision String and Model Number String
    public static final String DEVICE_INFORMATION_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String FIRMWARE_UUID = "00002a26-0000-1000-8000-00805f9b34fb";
    public static final String MODEL_UUID = "00002a24-0000-1000-8000-00805f9b34fb";

    private final String TAG = "UnityOTAController";
    /**
     * Created once by getInstance and kept for the life of the process.
     */
    private static UnityOTAController unityOTAController;
    /**
     * Application from the first getInstance call; later calls' arguments are ignored.
     */
    private final Application application;
    // the devices found by findDevice, by name
    private final Map<String, BleDevice> foundDevices = new HashMap<>();
    /**
     * Set only when a connection succeeds and never cleared here, so it can still refer to a
     * device that has disconnected.
     */
    private BleDevice bleDevice;
    /**
     * Last result of getDeviceInformation; a failed read leaves the previous value in place.
     */
    private JSONObject deviceInfo;

    private UnityOTAController(Application application) {
        this.application = application;
        // BleManager is initialised once, together with the only instance of this class.
        BleManager.getInstance().init(application);
    }

    public static UnityOTAController getInstance(Application application) {
        // Checked again inside the lock, so two threads racing here still build only one instance.
        if (unityOTAController == null) {
            synchronized (UnityOTAController.class) {
                if (unityOTAController == null) {
                    unityOTAController = new UnityOTAController(application);
                }
            }
        }
        return unityOTAController;
    }

    /**
     * Scans for devices whose name contains one of names, and reports each found name.
     */
    public void findDevice(String[] names, FindDeviceCallBack callBack) {
        // Installs the name rule on the shared BleManager before each scan, so every call scans
        // for its own names.
        BleManager.getInstance().initScanRule(new BleScanRuleConfig.Builder().setDeviceName(true, names).build());
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                LogUtils.e(application, TAG, "onScanStarted:" + success);
            }

            @Override
            public void onScanning(BleDevice device) {
                // Keyed by name, so a later device with the same name replaces the earlier one.
                foundDevices.put(device.getName(), device);
                // Each callback carries only the newly found name in a fresh list, so a caller
                // that wants all names must collect them.
                callBack.callback(new ArrayList<>(Collections.singletonList(device.getName())));
            }

            @Override
            public void onScanFinished(List<BleDevice> devices) {
                LogUtils.e(application, TAG, "onScanFinished:" + devices.size());
            }
        });
    }

    public void stopScan() {
        BleManager.getInstance().cancelScan();
    }

    /**
     * Connects to the found or already connected device of that name; the scan is stopped first.
     */
    public void connect(String name, ConnectDeviceCallBack callBack) {
        BleDevice device = foundDevices.containsKey(name) ? foundDevices.get(name) : getConnectedDevice(name);
        if (device == null) {
            callBack.callback(false, "No device found named " + name);
            return;
        }
        // Ends any running scan before the connection attempt begins.
        stopScan();
        BleManager.getInstance().connect(device, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                LogUtils.e(application, TAG, "onStartConnect:" + name);
            }

            @Override
            public void onConnectFail(BleDevice device, BleException exception) {
                callBack.callback(false, exception.toString());
            }

            @Override
            public void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status) {
                // Later reads and upgrades go to this device.
                bleDevice = device;
                callBack.callback(true, "Connected:" + device.getName());
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                // A disconnection is only logged; the callback is not told and bleDevice keeps its
                // value.
                LogUtils.e(application, TAG, "onDisConnected:" + device.getName());
            }
        });
    }

    /**
     * The connected device whose name contains name, else null.
     */
    public BleDevice getConnectedDevice(String name) {
        // Returns the first match in BleManager's order; a device without a name is skipped.
        for (BleDevice device : BleManager.getInstance().getAllConnectedDevice()) {
            if (device.getName() != null && device.getName().contains(name)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Reads the firmware and model strings of the connected device, answered as
     * {"firmware":…,"model":…}.
     */
    public void getDeviceInformation(DeviceInformationCallBack callBack) {
        // Chains the reads: the model read starts only after the firmware read succeeds, and a
        // failure at either step reports false and skips the JSON, e.g. success gives
        // {"firmware":"MessengerFolio-01.12","model":"Model 1"}.
        read(FIRMWARE_UUID, callBack, firmware -> read(MODEL_UUID, callBack, model -> {
            deviceInfo = new JSONObject();
            deviceInfo.put("firmware", firmware);
            deviceInfo.put("model", model);
            callBack.callback(true, deviceInfo.toJSONString());
        }));
    }

    /**
     * Continuation for a successful read; failures go straight to the caller's callback instead.
     */
    private interface ReadResult {
        void onRead(String value);
    }

    private void read(String uuid, DeviceInformationCallBack callBack, ReadResult result) {
        BleManager.getInstance().read(bleDevice, DEVICE_INFORMATION_UUID, uuid, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                // Decodes the bytes with the platform's default charset.
                result.onRead(new String(data));
            }

            @Override
            public void onReadFailure(BleException exception) {
                callBack.callback(false, exception.toString());
            }
        });
    }

    /**
     * Upgrades the connected device with the file, through Nordic's buttonless DFU or Pixart's
     * OTA, whichever service the device offers.
     */
    public void upgradeWithLocalfile(Uri uri, String path, UpgradeCallBack callBack) {
        // offers treats a missing gatt as offering nothing, so an unconnected device ends in
        // Error.
        BluetoothGatt gatt = BleManager.getInstance().getBluetoothGatt(bleDevice);
        // DFU is checked first, so a device that offers both services is upgraded through
        // DfuOTAController.
        if (offers(gatt, DFU_SERVICE_UUID, DFU_UUID)) {
            DfuOTAController.getInstance().init(application, bleDevice, path, DFU_SERVICE_UUID, DFU_UUID, uri, callBack);
            // The flag is true whenever a uri was given, which is always the case when called from
            // upgrade.
            DfuOTAController.getInstance().upgrade(deviceInfo, uri != null);
        } else if (offers(gatt, PIXART_SERVICE_UUID, PIXART_UUID)) {
            PixartOTAController.getInstance().init(application, bleDevice, path, PIXART_SERVICE_UUID, PIXART_UUID, uri, callBack);
            PixartOTAController.getInstance().upgrade(deviceInfo);
        } else {
            callBack.Error("The connected device offers no OTA service");
        }
    }

    private boolean offers(BluetoothGatt gatt, String serviceUuid, String characteristicUuid) {
        // A missing gatt or service makes the answer false rather than throwing.
        BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(serviceUuid));
        return service != null && service.getCharacteristic(UUID.fromString(characteristicUuid)) != null;
    }

    /**
     * Copies the firmware file of that name from the assets to the external cache, then upgrades
     * with it.
     */
    public void upgrade(String name, UpgradeCallBack callBack) {
        // The copy takes the asset's name in the external cache and replaces any earlier copy.
        File file = new File(application.getExternalCacheDir(), name);
        try (InputStream in = application.getAssets().open(name);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];
            int read;
            // Copies 1024 bytes at a time until read returns -1 at the end of the asset.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // A failed copy reports the exception and never starts an upgrade; both streams are
            // already closed by this point.
            callBack.Error("upgrade:" + e);
            return;
        }
        // Runs only after try-with-resources has flushed and closed the copy.
        upgradeWithLocalfile(Uri.fromFile(file), file.getPath(), callBack);
    }
}
