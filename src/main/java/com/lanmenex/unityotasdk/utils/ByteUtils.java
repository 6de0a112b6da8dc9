package com.lanmenex.unityotasdk.utils;

public class ByteUtils {

    /**
     * Two hex digits a byte, with no separator.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
