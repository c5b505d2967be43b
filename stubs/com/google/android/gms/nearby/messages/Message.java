/*
 * Stand-in for Nearby's Message: a beacon's content, namespace and type, as whoever reports the
 * beacon gives them.
 */
package com.google.android.gms.nearby.messages;

import java.io.Serializable;

public class Message implements Serializable {
    private final byte[] content;
    private final String namespace;
    private final String type;

    /**
     * Nothing is checked here; Nearby's Message rejects oversized content.
     */
    public Message(byte[] content, String namespace, String type) {
        this.content = content;
        this.namespace = namespace;
        this.type = type;
    }

    public byte[] getContent() {
        return content;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getType() {
        return type;
    }
}
