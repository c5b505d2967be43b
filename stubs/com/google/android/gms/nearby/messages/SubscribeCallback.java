/*
 * Stand-in for Nearby's SubscribeCallback. BLE_ONLY subscriptions here never expire, so
 * onExpired is never called.
 */
package com.google.android.gms.nearby.messages;

public abstract class SubscribeCallback {
    public void onExpired() {
    }
}
