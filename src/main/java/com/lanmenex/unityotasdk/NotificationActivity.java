/*
 * Empty activity that only runs the default creation step and sets no layout.
 */
package com.lanmenex.unityotasdk;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
