package com.lanmenex.unityotasdk.callback;

/**
 * Reports the progress and the end of a firmware upgrade.
 */
public interface UpgradeCallBack {
    void upgradeProgress(int percent, int currentPart, int partsTotal);

    void upgradeComplete(boolean res, String information);

    void Error(String error);

    void testInfo(String info);
}
