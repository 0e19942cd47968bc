/*
 * Logging methods with empty bodies, so every call prints nothing.
 */
package com.misario;

public class Log {

    public static void e(String tag, String message) {
    }

    public static void v(String tag, String message) {
    }

    public static void i(String tag, String message) {
    }

}
