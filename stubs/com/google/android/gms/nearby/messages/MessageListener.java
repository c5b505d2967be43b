/*
 * Stand-in for Nearby's MessageListener: a subscriber overrides the calls it wants.
 */
package com.google.android.gms.nearby.messages;

public abstract class MessageListener {
    public void onFound(Message message) {
    }

    public void onLost(Message message) {
    }

    public void onDistanceChanged(Message message, Distance distance) {
    }

    public void onBleSignalChanged(Message message, BleSignal bleSignal) {
    }
}
