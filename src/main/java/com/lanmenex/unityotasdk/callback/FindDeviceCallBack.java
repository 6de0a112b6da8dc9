package com.lanmenex.unityotasdk.callback;

import java.util.ArrayList;

/**
 * Receives the names of the devices that a scan finds.
 */
public interface FindDeviceCallBack {
    void callback(ArrayList<String> names);
}
