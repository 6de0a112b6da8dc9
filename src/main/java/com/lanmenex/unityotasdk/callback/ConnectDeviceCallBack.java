package com.lanmenex.unityotasdk.callback;

/**
 * Receives the result of a connect: true once connected, else false with the error text.
 */
public interface ConnectDeviceCallBack {
    void callback(boolean res, String info);
}
