/*
 * Logs msg at error level under tag; the context is unused.
 */
package com.lanmenex.unityotasdk.utils;

import android.content.Context;
import android.util.Log;

public class LogUtils {

    public static void e(Context context, String tag, String msg) {
        Log.e(tag, msg);
    }
}
