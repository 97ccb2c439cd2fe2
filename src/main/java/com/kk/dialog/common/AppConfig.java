/*
 * Holds a fixed log tag and a debug switch that starts off but can be changed at runtime.
 */
package com.kk.dialog.common;

public class AppConfig {
    public final static String DEBUG_TAG = "edison_teacher";
    public static boolean DEBUG_ENABLE = false;
}
