package com.LanmeNex.ZAGGProKeys.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Static helpers for showing toasts from any thread.
 */
public class ToastUtil {

    // Use a Handler to ensure it's posted to the main Thread
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Posted to the main looper, so it can be called from a worker thread.
     */
    public static void shortToast(Context context, String toast) {
        mainHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }
    public static void shortToastForMqtt(Context context,  String toast) {
        mainHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posted to the main looper like the two methods above.
     */
    public static void longToast(Context context, String toast) {
        mainHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
            }
        });
    }
}
