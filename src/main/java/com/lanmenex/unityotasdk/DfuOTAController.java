/*
 * Drives a firmware update of a BLE device through a fixed sequence. init stores the device, the
 * zip location, the service and characteristic UUIDs and the callback, and registers the progress
 * listener. upgrade enables indications and writes a random name; the device's three-byte replies
 * then drive each step: middle byte 0x02 sends the DFU command, 0x01 drops the connection and
 * rescans under the new name. On connecting, the Nordic DFU service is started with the zip.
 * Timers guard the two writes, and the progress listener reports progress, completion or errors
 * through UpgradeCallBack and tears the service down.
 */
package com.lanmenex.unityotasdk;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleScanAndConnectCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.lanmenex.unityotasdk.callback.UpgradeCallBack;
import com.lanmenex.unityotasdk.utils.ByteUtils;
import com.lanmenex.unityotasdk.utils.LogUtils;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DfuOTAController {

    private final String TAG = "DfuOTAController";
    /**
     * Main-looper handler. Timer tasks, delayed steps and the completion cleanup post through it,
     * so they run on the main thread and not on the timer or BLE callback threads.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private static DfuOTAController dfuOTAController;
    private Application application;
    private DfuServiceInitiator starter;
    private DfuServiceController serviceController;
    private BleDevice bleDevice;
    private UpgradeCallBack upgradeCallBack;
    private String zipPath;
    private Uri zipUri;
    /**
     * writeDfuName overwrites this with a random name before any scan. scanDfu filters on it and
     * onConnectSuccess compares against it.
     */
    private static String dfuName = "this is new dfuName";
    /**
     * Written by init. Used both to enable indications and as the target of every command write.
     */
    private static String dfuServiceUuid;
    private static String dfuUuid;
    //是否是自定义dfuDevice
    private boolean needUri;
    private JSONObject deviceInfo;

    /**
     * Timeout timer shared by writeDfuName and writeDfu. Each write step creates a new one, and
     * only clearTimeout stops it.
     */
    private Timer timer;
    private TimerTask timerTask;

    /**
     * Lazily creates the single shared controller. The second null check inside the lock keeps two
     * racing threads from each creating one.
     */
    public static DfuOTAController getInstance() {
        if (dfuOTAController == null) {
            synchronized (DfuOTAController.class) {
                if (dfuOTAController == null) {
                    dfuOTAController = new DfuOTAController();
                }
            }
        }
        return dfuOTAController;
    }

    /**
     * 初始化DFU升级信息
     */
    public void init(Application application, BleDevice bleDevice, String zipPath,
                     String dfuServiceUuid, String dfuUuid, Uri zipUri,
                     UpgradeCallBack upgradeCallBack) {
        this.application = application;
        this.bleDevice = bleDevice;
        this.zipPath = zipPath;
        DfuOTAController.dfuServiceUuid = dfuServiceUuid;
        DfuOTAController.dfuUuid = dfuUuid;
        this.zipUri = zipUri;
        this.upgradeCallBack = upgradeCallBack;
        // Registers the field listener with the DFU library. onDfuCompleted and onError both
        // dispose and unregister it, so init must run again before a later upgrade reports
        // progress.
        DfuServiceListenerHelper.registerProgressListener(application, dfuProgressListener);
    }

    /**
     * 获取DFU升级相关信息及注册回调
     *
     * @param deviceInfo 当前设备的信息
     * @param needUri    是否自定义dfuDevice
     */
    public void upgrade(JSONObject deviceInfo, boolean needUri) {
        // init must have run first, because upgradeCallBack, bleDevice and both UUIDs come from
        // it.
        upgradeCallBack.testInfo("Start upgrade");
        this.deviceInfo = deviceInfo;
        this.needUri = needUri;
        // Enables indications on the command characteristic. The first command is written only
        // after this succeeds, so the device's replies can be received.
        BleManager.getInstance().indicate(bleDevice, dfuServiceUuid, dfuUuid, new BleIndicateCallback() {
            @Override
            public void onIndicateSuccess() {
                LogUtils.e(application, TAG, "onIndicateSuccess");
                writeDfuName(bleDevice);
            }

            @Override
            public void onIndicateFailure(BleException exception) {
                LogUtils.e(application, TAG, "onIndicateFailure:" + exception.toString());
                upgradeCallBack.Error("onIndicateFailure:" + exception.toString());
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                String string = ByteUtils.toHexString(data);
                LogUtils.e(application, TAG, "onCharacteristicChanged:" + string);
                // Only a three-byte reply whose last byte is 0x01 counts as success, and the first
                // byte is not checked. 00 02 01 leads to writeDfu after 500 ms, and 00 01 01 to a
                // rescan. A success reply with any other middle byte does nothing and leaves the
                // timeout running.
                if (data.length == 3 && data[2] == 0x01) {
                    if (data[1] == 0x02) {
                        //code:0x02,设为dfu模式
                        clearTimeout();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                writeDfu(bleDevice);
                            }
                        }, 500);
                    }
                    if (data[1] == 0x01) {
                        //code:0x01，更新dfuName的信息及更改dfuName
                        clearTimeout();
                        // Disconnects and stops any scan, so scanDfu, 3 s later, begins a fresh
                        // scan for the renamed device.
                        BleManager.getInstance().disconnect(bleDevice);
                        BleManager.getInstance().cancelScan();
                        handler.postDelayed(() -> scanDfu(), 3 * 1000);
                    }
                } else {
                    // Any other length or status ends the process, reporting the reply in hex.
                    clearTimeout();
                    upgradeCallBack.Error("error code:" + string);
                }
            }
        });
    }

    /**
     * 1.写入一个不相同的Name其它相同的设备
     *
     * @param bleDevice
     */
    private void writeDfuName(BleDevice bleDevice) {
        upgradeCallBack.testInfo("Write Dfu Name");
        double val = Math.random();
        // Math.random is in [0,1), so (9*val+1)*10000 is in [10000,100000) and the cast gives five
        // digits. For example, val=0.5 gives 55000 and the name dfu55000.
        dfuName = "dfu" + (int) ((9 * val + 1) * 10000);
        byte[] bytes = dfuName.getBytes();
        // The packet is command byte 0x02, then the name length, then the name bytes. For dfu55000
        // that is 02 08 followed by eight ASCII bytes. The character count serves as the byte
        // count because the name is only ASCII letters and digits.
        byte[] code = new byte[]{0x02, (byte) dfuName.length()};
        byte[] data = new byte[code.length + bytes.length];

        System.arraycopy(code, 0, data, 0, 2);
        System.arraycopy(bytes, 0, data, 2, bytes.length);

        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> upgradeCallBack.Error("Update Timeout!"));
                clearTimeout();
            }
        };
        // First fires after 10 s. The task cancels the timer, so Error is reported at most once,
        // and it is posted to the main thread.
        timer.schedule(timerTask, 10 * 1000, 10 * 1000);
        LogUtils.e(application, TAG, "writeDfuName data:" + ByteUtils.toHexString(data));
        BleManager.getInstance().write(bleDevice, dfuServiceUuid, dfuUuid, data,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWritten) {
                        // Only logs. The next step is driven by the device's indication reply, not
                        // by this callback.
                        LogUtils.e(application, TAG, "onWriteDfuNameSuccess:" + ByteUtils.toHexString(justWritten));
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        // Cancels the timeout first, so the timer cannot report a second Error
                        // after this one.
                        clearTimeout();
                        LogUtils.e(application, TAG, "onWriteDfuNameFailure:" + exception.toString());
                        upgradeCallBack.Error("onWriteDfuNameFailure:" + exception.toString());
                    }
                });
    }

    /**
     * 2.把当前设备作为dfu模式，对应的txUuid
     *
     * @param bleDevice
     */
    private void writeDfu(BleDevice bleDevice) {
        upgradeCallBack.testInfo("Start dfu model");
        // Single command byte 0x01. The device's reply with middle byte 0x01 then triggers the
        // rescan.
        byte[] data = new byte[]{0x01};
        // Same 10 s timeout as in writeDfuName. It is cleared by the device's reply or a write
        // failure, and otherwise fires once.
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> upgradeCallBack.Error("Update Timeout!"));
                clearTimeout();
            }
        };
        timer.schedule(timerTask, 10 * 1000, 10 * 1000);
        BleManager.getInstance().write(bleDevice, dfuServiceUuid, dfuUuid, data,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWritten) {

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        clearTimeout();
                        upgradeCallBack.Error("writeDfu:" + exception.toString());
                    }
                });
    }

    /**
     * 3.扫描Dfu设备
     */

    private void scanDfu() {
        upgradeCallBack.testInfo("ScanDfu:" + dfuName);
        LogUtils.e(application, TAG, "scanDfu:" + dfuName);
        // Only a device named exactly dfuName is accepted; onConnectSuccess checks the name again.
        BleScanRuleConfig config = new BleScanRuleConfig.Builder()
                .setDeviceName(false, dfuName)
                .build();
        BleManager.getInstance().initScanRule(config);
        // If a scan is already running, the method retries itself every 5 s, without limit, until
        // the scanner is idle.
        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanDfu();
                }
            }, 5 * 1000);
        } else {
            BleManager.getInstance().scanAndConnect(new BleScanAndConnectCallback() {
                @Override
                public void onScanFinished(BleDevice scanResult) {
                    LogUtils.e(application, TAG, "onScanFinished");
                    // A null result means no device named dfuName appeared. No timeout is running
                    // at this stage, so this is the only failure report for a missed device.
                    if (scanResult == null) {
                        upgradeCallBack.Error("scanDfu: " + dfuName + " not found");
                    }
                }

                @Override
                public void onStartConnect() {
                    LogUtils.e(application, TAG, "onStartConnect");
                }

                @Override
                public void onConnectFail(BleDevice bleDevice, BleException exception) {
                    LogUtils.e(application, TAG, "onConnectFail");
                    upgradeCallBack.Error("onConnectFail:" + exception.toString());
                }

                @Override
                public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                    LogUtils.e(application, TAG, "onConnectSuccess:" + bleDevice.getName());
                    upgradeCallBack.testInfo("Connect Success:" + bleDevice.getName());
                    // Connections to a device with any other name are ignored, with nothing
                    // reported.
                    if (dfuName.equals(bleDevice.getName())) {
                        // Checked here so a missing file reaches the callback. startUpdate's own
                        // check only logs.
                        if (zipPath == null) {
                            LogUtils.e(application, TAG, "The file path is null!");
                            upgradeCallBack.Error("The file path is null!");
                            return;
                        }
                        upgradeCallBack.testInfo("Start DFU Update");
                        startUpdate(bleDevice.getMac(), bleDevice.getName(), zipPath, zipUri);
                    }
                }

                @Override
                public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {

                }

                @Override
                public void onScanning(BleDevice bleDevice) {
                    LogUtils.e(application, TAG, "onScanning");
                }

                @Override
                public void onScanStarted(boolean success) {
                    LogUtils.e(application, TAG, "onScanStarted:" + success);
                    if (!success) {
                        upgradeCallBack.Error("onScanStarted:" + success);
                    }
                }
            });
        }
    }
    /*
     * 4.开始DFU更新
     */

    private void startUpdate(final String mac, String deviceName, String zipPath, Uri zipUri) {
        if (zipPath == null) {
            LogUtils.e(application, TAG, "The file path is null!");
            return;
        }
        // The DFU service posts a foreground notification, which needs this channel on Android 8.0
        // and later before the service starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(application);
        }
        // Bonding is not kept and DFU is not forced. Receipt notifications are off, and the value
        // 12 only applies when they are enabled.
        starter = new DfuServiceInitiator(mac)
                .setDeviceName(deviceName)
                .setKeepBond(false)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(false)
                .setPacketsReceiptNotificationsValue(12)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        // needUri selects the Uri-based zip source, with zipPath passed alongside. Otherwise the
        // file path alone is used.
        if (needUri) {
            starter.setZip(zipUri, zipPath);
        } else {
            starter.setZip(zipPath);
        }
        // pauseDevice and abortDevice act on this returned controller. It stays null until an
        // update starts and is cleared again by dispose.
        serviceController = starter.start(application, DfuService.class);
    }

    /**
     * Does nothing unless the DFU service is running and an update was started from this
     * controller.
     */
    public void pauseDevice() {
        if (isDfuServiceRunning()) {
            if (serviceController != null) {
                serviceController.pause();
            }
        }
    }

    public void abortDevice() {
        if (isDfuServiceRunning()) {
            if (serviceController != null) {
                serviceController.abort();
            }
        }
    }

    /**
     * Matches running services by the class name of DfuService, so any running instance of that
     * service counts.
     */
    public boolean isDfuServiceRunning() {
        final ActivityManager manager = (ActivityManager) application
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The internal callers pass application and the field listener. The service is aborted and
     * stopped only while it is running. Clearing starter and serviceController makes later
     * pauseDevice and abortDevice calls do nothing.
     */
    public void dispose(Context context, DfuProgressListener dfuProgressListener) {
        DfuServiceListenerHelper.unregisterProgressListener(context, dfuProgressListener);
        if (isDfuServiceRunning()) {
            if (serviceController != null) {
                serviceController.abort();
                context.stopService(new Intent(context, DfuService.class));
            }
        }
        if (starter != null) {
            starter = null;
        }
        if (serviceController != null) {
            serviceController = null;
        }
    }

    /**
     * Synchronized because it runs on the timer thread and from BLE callbacks. Cancelling the
     * timer also stops its task from repeating every 10 s.
     */
    private synchronized void clearTimeout() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Only progress, completion and errors reach upgradeCallBack. Every other event is only
     * logged.
     */
    private DfuProgressListener dfuProgressListener = new DfuProgressListener() {

        @Override
        public void onDeviceConnecting(String deviceAddress) {
            LogUtils.e(application, TAG, "DfuProgressListener onDeviceConnecting :" + deviceAddress);
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            LogUtils.e(application, TAG, "DfuProgressListener onDeviceConnected :" + deviceAddress);
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            LogUtils.e(application, TAG, "DfuProgressListener onDfuProcessStarting :" + deviceAddress);
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            LogUtils.e(application, TAG, "DfuProgressListener onDfuProcessStarted :" + deviceAddress);
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            LogUtils.e(application, TAG, "DfuProgressListener onEnablingDfuMode :" + deviceAddress);
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            Log.e(TAG, "DfuProgressListener onProgressChanged :" + deviceAddress);
            String info = "percent=" + percent + ",speed=" + speed + ",avgSpeed=" + avgSpeed + ",currentPart=" + currentPart + ",partsTotal=" + partsTotal;
            LogUtils.e(application, TAG, "DfuProgressListener onProgressChanged :" + info);
            upgradeCallBack.upgradeProgress(percent, currentPart, partsTotal);
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            LogUtils.e(application, TAG, "DfuProgressListener onFirmwareValidating :" + deviceAddress);
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            LogUtils.e(application, TAG, "DfuProgressListener onDeviceDisconnecting :" + deviceAddress);
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            LogUtils.e(application, TAG, "DfuProgressListener onDeviceDisconnected :" + deviceAddress);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            LogUtils.e(application, TAG, "DfuProgressListener onDfuCompleted :" + deviceAddress);
            // Disposes first, so the listener is unregistered and the service stopped before the
            // device is released.
            dispose(application, dfuProgressListener);
            // On the main thread, closes the GATT connection to the device passed to init if
            // BleManager still holds one, and otherwise asks BleManager to disconnect. It then
            // calls the hidden removeBond method on the underlying device by reflection. Any
            // failure there is only logged.
            handler.post(() -> {
                if (BleManager.getInstance().getBluetoothGatt(bleDevice) != null) {
                    BleManager.getInstance().getBluetoothGatt(bleDevice).disconnect();
                    BleManager.getInstance().getBluetoothGatt(bleDevice).close();
                } else {
                    BleManager.getInstance().disconnect(bleDevice);
                }
                try {
                    Method removeBond = bleDevice.getDevice().getClass().getMethod("removeBond");
                    LogUtils.e(application, TAG, "removeBond:" + bleDevice.getName() + "-" + bleDevice.getMac());
                    removeBond.invoke(bleDevice.getDevice());
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            });
            // Reported right away with success true, without waiting for the posted cleanup.
            upgradeCallBack.upgradeComplete(true, deviceAddress);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            // An abort is only logged, and upgradeCallBack is not told.
            LogUtils.e(application, TAG, "DfuProgressListener onDfuAborted :" + deviceAddress);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            LogUtils.e(application, TAG, "DfuProgressListener onError :" + message);
            // Tears the service down before passing the library's message to the callback.
            dispose(application, dfuProgressListener);
            upgradeCallBack.Error(message);
        }
    };
}
