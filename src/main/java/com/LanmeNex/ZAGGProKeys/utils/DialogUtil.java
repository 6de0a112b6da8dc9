package com.LanmeNex.ZAGGProKeys.utils;

import android.app.Dialog;

public class DialogUtil {

    /**
     * Dismisses the dialog if it is showing; null does nothing.
     */
    public static void closeDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
