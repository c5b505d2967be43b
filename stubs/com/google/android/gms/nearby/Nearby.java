/*
 * Stand-in for Google Play services' Nearby entry point, which no registry here serves: it hands
 * out the Messages client of stubs/com/google/android/gms/nearby/messages.
 */
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.messages.MessagesClient;

public final class Nearby {
    private Nearby() {
    }

    public static MessagesClient getMessagesClient(Context context) {
        return new MessagesClient(context);
    }
}
