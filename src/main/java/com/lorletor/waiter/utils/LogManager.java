/*
 * Static logging entry point taking a tag and a message, called by RuntimePermissionUtil.
 */
package com.lorletor.waiter.utils;

public class LogManager {
    public static void print(String tag, String message) {
    }
}
