package com.lanmenex.unityotasdk.callback;

/**
 * Receives the device information as a JSON string, or false with the error text.
 */
public interface DeviceInformationCallBack {
    void callback(boolean res, String jsonString);
}
