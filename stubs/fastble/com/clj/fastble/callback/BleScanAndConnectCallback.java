// Stand-in for FastBle (com.clj.fastble), which no registry serves: only what this project calls.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

/**
 * Scans until the first device that the scan rule accepts, then connects to it.
 */
public abstract class BleScanAndConnectCallback extends BleGattCallback {
    public abstract void onScanStarted(boolean success);

    public abstract void onScanning(BleDevice bleDevice);

    /**
     * scanResult is the device connected to next, or null when the scan found none.
     */
    public abstract void onScanFinished(BleDevice scanResult);
}
