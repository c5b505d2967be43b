/*
 * Stand-in for Nearby's SubscribeOptions and its builder.
 */
package com.google.android.gms.nearby.messages;

public final class SubscribeOptions {
    private final Strategy strategy;
    private final SubscribeCallback callback;

    private SubscribeOptions(Strategy strategy, SubscribeCallback callback) {
        this.strategy = strategy;
        this.callback = callback;
    }

    public static final class Builder {
        /**
         * Unset, the strategy here is BLE_ONLY, while Play services' builder starts from
         * Strategy.DEFAULT.
         */
        private Strategy strategy = Strategy.BLE_ONLY;
        private SubscribeCallback callback;

        public Builder setStrategy(Strategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public Builder setCallback(SubscribeCallback callback) {
            this.callback = callback;
            return this;
        }

        public SubscribeOptions build() {
            return new SubscribeOptions(strategy, callback);
        }
    }
}
