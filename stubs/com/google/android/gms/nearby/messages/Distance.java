/*
 * Stand-in for Nearby's Distance: how far a beacon is estimated to be, as reported.
 */
package com.google.android.gms.nearby.messages;

import java.io.Serializable;

public class Distance implements Serializable {
    private final int accuracy;
    private final double meters;

    /**
     * In Nearby, Distance is an interface.
     */
    public Distance(int accuracy, double meters) {
        this.accuracy = accuracy;
        this.meters = meters;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public double getMeters() {
        return meters;
    }
}
