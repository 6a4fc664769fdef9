/*
 * Logging entry points with empty bodies, so every message is discarded.
 */
package com.zenvotro.mtsplus.support;

public class LogKt {
    public static void logInfo(String info) {
    }

    public static void logWarn(String info) {
    }

    public static void logErorr(String info) {
    }
}
