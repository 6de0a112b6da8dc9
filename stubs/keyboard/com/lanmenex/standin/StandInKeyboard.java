// Stand-in keyboard for the tests and the README's run: the real device can't be had here. It
// exists only through Robolectric's Bluetooth shadows, and works out each answer from what it is
// sent and what it was given.
package com.lanmenex.standin;

import static com.lanmenex.unityotasdk.UnityOTAController.DEVICE_INFORMATION_UUID;
import static com.lanmenex.unityotasdk.UnityOTAController.DFU_SERVICE_UUID;
import static com.lanmenex.unityotasdk.UnityOTAController.DFU_UUID;
import static com.lanmenex.unityotasdk.UnityOTAController.FIRMWARE_UUID;
import static com.lanmenex.unityotasdk.UnityOTAController.MODEL_UUID;
import static com.lanmenex.unityotasdk.UnityOTAController.PIXART_SERVICE_UUID;
import static com.lanmenex.unityotasdk.UnityOTAController.PIXART_UUID;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * A keyboard with the Device Information service and either the Pixart OTA service or Nordic's
 * buttonless DFU service. Without a firmware string it offers no Device Information.
 */
public class StandInKeyboard {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final BluetoothDevice device;
    private final BluetoothGattService deviceInformation;
    private final BluetoothGattService ota;
    private final BluetoothGattCharacteristic otaCharacteristic;
    private final boolean dfu;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private String dfuName;
    private int writes;
    private int spoiled = -1;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public StandInKeyboard(String name, String mac, String firmware, String model, boolean dfu) {
        this.dfu = dfu;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        deviceInformation = firmware == null ? null
                : service(DEVICE_INFORMATION_UUID, readable(FIRMWARE_UUID, firmware), readable(MODEL_UUID, model));
        otaCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(dfu ? DFU_UUID : PIXART_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE | (dfu ? BluetoothGattCharacteristic.PROPERTY_INDICATE
                        : BluetoothGattCharacteristic.PROPERTY_NOTIFY), BluetoothGattCharacteristic.PERMISSION_WRITE);
        otaCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        ota = service(dfu ? DFU_SERVICE_UUID : PIXART_SERVICE_UUID, otaCharacteristic);
    }

    private static BluetoothGattCharacteristic readable(String uuid, String value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        return characteristic;
    }

    private static BluetoothGattService service(String uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /**
     * Advertises under its current name, so that a scan started from now on finds it.
     */
    public void advertise() {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos()));
    }

    /**
     * Spoils the last byte of the OTA write with this index (0 for the first), as a transmission
     * fault would.
     */
    public void spoilWrite(int index) {
        spoiled = index;
    }

    /**
     * The image data that the Pixart OTA has delivered since its start command.
     */
    public byte[] received() {
        return image.toByteArray();
    }

    public BluetoothDevice device() {
        return device;
    }

    /**
     * Accepts a GATT connection: offers the services and listens to what the client writes.
     */
    private void accept(BluetoothGatt connection) {
        ShadowBluetoothGatt shadow = shadowOf(connection);
        if (deviceInformation != null) {
            shadow.addDiscoverableService(deviceInformation);
        }
        shadow.addDiscoverableService(ota);
        shadow.allowCharacteristicNotification(otaCharacteristic);
        gatt = connection;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                app.onCharacteristicRead(g, c, value, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                receive(c.getValue().clone());
            }
        });
        shadow.notifyConnection(device.getAddress());
    }

    private void receive(byte[] data) {
        if (writes++ == spoiled) {
            data[data.length - 1] ^= (byte) 0xff;
        }
        byte[] answer = dfu ? dfuAnswer(data) : pixartAnswer(data);
        byte[] config = otaCharacteristic.getDescriptor(CLIENT_CONFIG).getValue();
        if (answer != null && config != null && config[0] != 0) {
            otaCharacteristic.setValue(answer);
            app.onCharacteristicChanged(gatt, otaCharacteristic, answer);
        }
        if (dfu && data[0] == 0x01) {
            // The bootloader drops the link and advertises under the name it was given.
            shadowOf(gatt).notifyDisconnection(device.getAddress());
            shadowOf(device).setName(dfuName);
            advertise();
        }
    }

    private byte[] pixartAnswer(byte[] data) {
        switch (data[0]) {
            case 0x01: // start
                image.reset();
                return new byte[]{0x01};
            case 0x02: // [0x02, index low, index high, 16 data bytes, checksum]
                byte sum = 0;
                for (int i = 3; i < 19; i++) {
                    sum += data[i];
                }
                if (sum != data[19]) {
                    return new byte[]{0x02, data[1], data[2], 0x02};
                }
                image.write(data, 3, 16);
                return null;
            case 0x03: // [0x03, 0x01, crc little-endian]: CRC-32 without the final inversion
                CRC32 crc = new CRC32();
                crc.update(image.toByteArray());
                long own = crc.getValue() ^ 0xffffffffL;
                long sent = ByteBuffer.wrap(data, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
                return new byte[]{0x03, (byte) (own == sent ? 0x01 : 0x02)};
            default:
                return null;
        }
    }

    private byte[] dfuAnswer(byte[] data) {
        if (data[0] == 0x02) { // [0x02, length, name]
            dfuName = new String(data, 2, data[1]);
        }
        // 0x01 enters the bootloader, 0x02 sets its name; any other op code is not supported.
        return new byte[]{0x20, data[0], (byte) (data[0] == 0x01 || data[0] == 0x02 ? 0x01 : 0x02)};
    }
}
