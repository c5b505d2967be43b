/*
 * Stand-in for Nearby's Strategy. The stand-in radio reports BLE beacons only, which is what
 * BLE_ONLY asks for.
 */
package com.google.android.gms.nearby.messages;

public final class Strategy {
    /**
     * Only BLE_ONLY exists here.
     */
    public static final Strategy BLE_ONLY = new Strategy();

    private Strategy() {
    }
}
