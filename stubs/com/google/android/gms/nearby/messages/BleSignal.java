/*
 * Stand-in for Nearby's BleSignal: a beacon's received signal strength and transmit power, as
 * reported.
 */
package com.google.android.gms.nearby.messages;

import java.io.Serializable;

public class BleSignal implements Serializable {
    private final int rssi;
    private final int txPower;

    /**
     * In Nearby, BleSignal is an interface.
     */
    public BleSignal(int rssi, int txPower) {
        this.rssi = rssi;
        this.txPower = txPower;
    }

    public int getRssi() {
        return rssi;
    }

    public int getTxPower() {
        return txPower;
    }
}
