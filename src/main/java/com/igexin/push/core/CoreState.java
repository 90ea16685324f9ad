package com.igexin.push.core;

/**
 * Whether the push client runs and the device is online. The client's connection code, which this
 * project does not hold, sets both.
 */
public final class CoreState {
    public static boolean active;
    public static boolean online;

    private CoreState() {
    }
}
