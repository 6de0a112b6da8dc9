// Stand-in for FastBle (com.clj.fastble), which no registry serves: only what this project calls.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanAndConnectCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Scans, connects and talks GATT through android.bluetooth. Every callback runs on the main
 * thread.
 */
public class BleManager {
    private static final long SCAN_TIME_OUT = 10000;
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BleManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new LinkedHashMap<>();
    private final Runnable scanTimeOut = this::cancelScan;
    private Application context;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private BleScanState scanState = BleScanState.STATE_IDLE;
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private ScanListener scanListener;

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void init(Application application) {
        context = application;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public BleScanState getScanSate() {
        return scanState;
    }

    public void scan(BleScanCallback callback) {
        List<BleDevice> found = new ArrayList<>();
        startScan(new ScanListener() {
            @Override
            public void onStarted(boolean success) {
                callback.onScanStarted(success);
            }

            @Override
            public boolean onFound(BleDevice device) {
                found.add(device);
                callback.onScanning(device);
                return false;
            }

            @Override
            public void onFinished() {
                callback.onScanFinished(found);
            }
        });
    }

    public void scanAndConnect(BleScanAndConnectCallback callback) {
        BleDevice[] first = new BleDevice[1];
        startScan(new ScanListener() {
            @Override
            public void onStarted(boolean success) {
                callback.onScanStarted(success);
            }

            @Override
            public boolean onFound(BleDevice device) {
                first[0] = device;
                callback.onScanning(device);
                return true;
            }

            @Override
            public void onFinished() {
                callback.onScanFinished(first[0]);
                if (first[0] != null) {
                    connect(first[0], callback);
                }
            }
        });
    }

    private interface ScanListener {
        void onStarted(boolean success);

        /**
         * Returns true to end the scan at this device.
         */
        boolean onFound(BleDevice device);

        void onFinished();
    }

    /**
     * Scans until the time-out, reporting each new device whose name the scan rule accepts. A
     * scan already running, or no Bluetooth, reports onStarted(false).
     */
    private void startScan(ScanListener listener) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothLeScanner leScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        boolean start = leScanner != null && scanState == BleScanState.STATE_IDLE;
        handler.post(() -> listener.onStarted(start));
        if (!start) {
            return;
        }
        BleScanRuleConfig rule = scanRule;
        Set<String> seen = new HashSet<>();
        scanner = leScanner;
        scanListener = listener;
        scanState = BleScanState.STATE_SCANNING;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BleDevice device = new BleDevice(result.getDevice());
                handler.post(() -> {
                    if (scanCallback == this && rule.accepts(device.getName()) && seen.add(device.getMac())
                            && listener.onFound(device)) {
                        cancelScan();
                    }
                });
            }
        };
        handler.postDelayed(scanTimeOut, SCAN_TIME_OUT);
        scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
    }

    public void cancelScan() {
        if (scanState != BleScanState.STATE_SCANNING) {
            return;
        }
        handler.removeCallbacks(scanTimeOut);
        scanner.stopScan(scanCallback);
        scanCallback = null;
        scanState = BleScanState.STATE_IDLE;
        handler.post(scanListener::onFinished);
    }

    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        Connection connected = connections.get(bleDevice.getMac());
        if (connected != null) {
            handler.post(() -> callback.onConnectSuccess(bleDevice, connected.gatt, BluetoothGatt.GATT_SUCCESS));
            return connected.gatt;
        }
        handler.post(callback::onStartConnect);
        return bleDevice.getDevice().connectGatt(context, false, new Connection(bleDevice, callback));
    }

    public void disconnect(BleDevice bleDevice) {
        Connection connection = connections.get(bleDevice.getMac());
        if (connection != null) {
            connection.activeDisconnect = true;
            connection.gatt.disconnect();
        }
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> devices = new ArrayList<>();
        for (Connection connection : connections.values()) {
            devices.add(connection.device);
        }
        return devices;
    }

    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        Connection connection = connections.get(bleDevice.getMac());
        return connection == null ? null : connection.gatt;
    }

    private BluetoothGattCharacteristic characteristic(Connection connection, String serviceUuid, String uuid) {
        BluetoothGattService service = connection == null ? null : connection.gatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
    }

    public void read(BleDevice bleDevice, String serviceUuid, String uuid, BleReadCallback callback) {
        Connection connection = connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = characteristic(connection, serviceUuid, uuid);
        if (characteristic == null) {
            handler.post(() -> callback.onReadFailure(new BleException("No characteristic " + uuid)));
            return;
        }
        connection.reads.put(characteristic.getUuid(), callback);
        if (!connection.gatt.readCharacteristic(characteristic)) {
            connection.reads.remove(characteristic.getUuid());
            handler.post(() -> callback.onReadFailure(new BleException("gatt readCharacteristic fail")));
        }
    }

    /**
     * This stub sends data in one characteristic write and reports onWriteSuccess(1, 1, data)
     * once, unlike FastBle, whose default write splits data longer than 20 bytes into packets and
     * reports each packet.
     */
    public void write(BleDevice bleDevice, String serviceUuid, String uuid, byte[] data, BleWriteCallback callback) {
        Connection connection = connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = characteristic(connection, serviceUuid, uuid);
        if (characteristic == null) {
            handler.post(() -> callback.onWriteFailure(new BleException("No characteristic " + uuid)));
            return;
        }
        connection.writes.put(characteristic.getUuid(), callback);
        characteristic.setValue(data);
        if (!connection.gatt.writeCharacteristic(characteristic)) {
            handler.post(() -> callback.onWriteFailure(new BleException("gatt writeCharacteristic fail")));
        }
    }

    public void notify(BleDevice bleDevice, String serviceUuid, String uuid, BleNotifyCallback callback) {
        subscribe(bleDevice, serviceUuid, uuid, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, new Subscription() {
            @Override
            public void onSuccess() {
                callback.onNotifySuccess();
            }

            @Override
            public void onFailure(BleException exception) {
                callback.onNotifyFailure(exception);
            }

            @Override
            public void onChanged(byte[] data) {
                callback.onCharacteristicChanged(data);
            }
        });
    }

    public void indicate(BleDevice bleDevice, String serviceUuid, String uuid, BleIndicateCallback callback) {
        subscribe(bleDevice, serviceUuid, uuid, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, new Subscription() {
            @Override
            public void onSuccess() {
                callback.onIndicateSuccess();
            }

            @Override
            public void onFailure(BleException exception) {
                callback.onIndicateFailure(exception);
            }

            @Override
            public void onChanged(byte[] data) {
                callback.onCharacteristicChanged(data);
            }
        });
    }

    private interface Subscription {
        void onSuccess();

        void onFailure(BleException exception);

        void onChanged(byte[] data);
    }

    /**
     * Turns on notifications or indications of the characteristic and writes its 0x2902
     * descriptor; the descriptor's write reports success or failure.
     */
    private void subscribe(BleDevice bleDevice, String serviceUuid, String uuid, byte[] enable, Subscription subscription) {
        Connection connection = connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = characteristic(connection, serviceUuid, uuid);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            handler.post(() -> subscription.onFailure(new BleException("Can not subscribe to " + uuid)));
            return;
        }
        connection.subscriptions.put(characteristic.getUuid(), subscription);
        descriptor.setValue(enable);
        if (!connection.gatt.writeDescriptor(descriptor)) {
            connection.subscriptions.remove(characteristic.getUuid());
            handler.post(() -> subscription.onFailure(new BleException("gatt writeDescriptor fail")));
        }
    }

    public void removeNotifyCallback(BleDevice bleDevice, String uuid) {
        Connection connection = connections.get(bleDevice.getMac());
        if (connection != null) {
            connection.subscriptions.remove(UUID.fromString(uuid));
        }
    }

    public void removeWriteCallback(BleDevice bleDevice, String uuid) {
        Connection connection = connections.get(bleDevice.getMac());
        if (connection != null) {
            connection.writes.remove(UUID.fromString(uuid));
        }
    }

    /**
     * One GATT connection: the answers of the Bluetooth stack are handed, on the main thread, to
     * the callback of the operation they answer.
     */
    private class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<UUID, BleReadCallback> reads = new HashMap<>();
        final Map<UUID, BleWriteCallback> writes = new HashMap<>();
        final Map<UUID, Subscription> subscriptions = new HashMap<>();
        BluetoothGatt gatt;
        boolean activeDisconnect;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            handler.post(() -> {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    this.gatt = gatt;
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gatt.close();
                    if (connections.get(device.getMac()) == this) {
                        connections.remove(device.getMac());
                        callback.onDisConnected(activeDisconnect, device, gatt, status);
                    } else {
                        callback.onConnectFail(device, new BleException("Connection failed, gatt status " + status));
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    connections.put(device.getMac(), this);
                    callback.onConnectSuccess(device, gatt, status);
                } else {
                    gatt.disconnect();
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            handler.post(() -> {
                BleReadCallback read = reads.remove(characteristic.getUuid());
                if (read != null && status == BluetoothGatt.GATT_SUCCESS) {
                    read.onReadSuccess(value);
                } else if (read != null) {
                    read.onReadFailure(new BleException("Read failed, gatt status " + status));
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            handler.post(() -> {
                BleWriteCallback write = writes.get(characteristic.getUuid());
                if (write != null && status == BluetoothGatt.GATT_SUCCESS) {
                    write.onWriteSuccess(1, 1, value);
                } else if (write != null) {
                    write.onWriteFailure(new BleException("Write failed, gatt status " + status));
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            handler.post(() -> {
                Subscription subscription = subscriptions.get(uuid);
                if (subscription != null && status == BluetoothGatt.GATT_SUCCESS) {
                    subscription.onSuccess();
                } else if (subscription != null) {
                    subscriptions.remove(uuid);
                    subscription.onFailure(new BleException("Descriptor write failed, gatt status " + status));
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            handler.post(() -> {
                Subscription subscription = subscriptions.get(characteristic.getUuid());
                if (subscription != null) {
                    subscription.onChanged(value);
                }
            });
        }
    }
}
