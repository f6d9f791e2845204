/*
 * Logging entry points with empty bodies, so every message is dropped.
 */
package com.brivono.common;

public class Log {
    public static final boolean DEBUG = false;

    public static void i(String tag, String msg) {
    }

    public static void e(String tag, String msg) {
    }
}
