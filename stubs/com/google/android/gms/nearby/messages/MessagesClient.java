/*
 * Stand-in for Google Play services' Nearby Messages client and the BLE radio behind it, which no
 * registry here serves. It keeps the live subscriptions process-wide, as Play services keeps them
 * for the app. The report* methods are the radio: each makes its call on every live listener and
 * sends every live PendingIntent with the event in its intent, which handleIntent reads back.
 */
package com.google.android.gms.nearby.messages;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MessagesClient {
    private static final String EXTRA_EVENT = "com.google.android.gms.nearby.messages.EVENT";
    private static final Set<MessageListener> listeners = new LinkedHashSet<>();
    /** Each live PendingIntent with the context it is sent from. */
    private static final Map<PendingIntent, Context> pendingIntents = new LinkedHashMap<>();

    private final Context context;

    public MessagesClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Options are ignored and nothing is returned here. Nearby's subscribe returns a Task and
     * honours the strategy and callback.
     */
    public void subscribe(MessageListener listener, SubscribeOptions options) {
        listeners.add(listener);
    }

    public void subscribe(PendingIntent pendingIntent, SubscribeOptions options) {
        pendingIntents.put(pendingIntent, context);
    }

    public void unsubscribe(MessageListener listener) {
        listeners.remove(listener);
    }

    /**
     * This returns nothing here, where Nearby's unsubscribe returns a Task.
     */
    public void unsubscribe(PendingIntent pendingIntent) {
        pendingIntents.remove(pendingIntent);
    }

    public void handleIntent(Intent intent, MessageListener listener) {
        Serializable event = intent.getSerializableExtra(EXTRA_EVENT);
        if (event instanceof Event) {
            ((Event) event).deliverTo(listener);
        }
    }

    public static void reportFound(Message message) {
        report(new Event(Event.FOUND, message, null, null));
    }

    public static void reportLost(Message message) {
        report(new Event(Event.LOST, message, null, null));
    }

    public static void reportDistanceChanged(Message message, Distance distance) {
        report(new Event(Event.DISTANCE_CHANGED, message, distance, null));
    }

    public static void reportBleSignalChanged(Message message, BleSignal bleSignal) {
        report(new Event(Event.BLE_SIGNAL_CHANGED, message, null, bleSignal));
    }

    private static void report(Event event) {
        for (MessageListener listener : new ArrayList<>(listeners)) {
            event.deliverTo(listener);
        }
        for (Map.Entry<PendingIntent, Context> live : new ArrayList<>(pendingIntents.entrySet())) {
            try {
                live.getKey().send(live.getValue(), 0, new Intent().putExtra(EXTRA_EVENT, event));
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent drops its subscription here.
                pendingIntents.remove(live.getKey());
            }
        }
    }

    /** One thing the radio saw, in a form that travels inside an intent. */
    private static final class Event implements Serializable {
        static final int FOUND = 0;
        static final int LOST = 1;
        static final int DISTANCE_CHANGED = 2;
        static final int BLE_SIGNAL_CHANGED = 3;

        private final int kind;
        private final Message message;
        private final Distance distance;
        private final BleSignal bleSignal;

        Event(int kind, Message message, Distance distance, BleSignal bleSignal) {
            this.kind = kind;
            this.message = message;
            this.distance = distance;
            this.bleSignal = bleSignal;
        }

        void deliverTo(MessageListener listener) {
            switch (kind) {
                case FOUND:
                    listener.onFound(message);
                    break;
                case LOST:
                    listener.onLost(message);
                    break;
                case DISTANCE_CHANGED:
                    listener.onDistanceChanged(message, distance);
                    break;
                default:
                    listener.onBleSignalChanged(message, bleSignal);
            }
        }
    }
}
