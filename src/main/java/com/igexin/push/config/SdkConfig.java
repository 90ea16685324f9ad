package com.igexin.push.config;

/**
 * Settings of the push client that HeartBeatGenerator reads. The client's connection code, which
 * this project does not hold, sets them.
 */
public final class SdkConfig {
    // Heartbeat period in seconds; 0 leaves the adaptive interval in force
    public static long heartbeatInterval = 0;

    private SdkConfig() {
    }
}
