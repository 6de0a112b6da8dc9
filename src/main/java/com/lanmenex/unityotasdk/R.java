package com.lanmenex.unityotasdk;

public final class R {
    private R() {
    }
}
