// Stands in for the Xiaomi push SDK's MiPushMessage.
package com.xiaomi.mipush.sdk;

import java.util.Map;

/**
 * Keeps only a description and an extra map, both fixed at construction.
 */
public class MiPushMessage {
    private final String description;
    private final Map<String, String> extra;

    MiPushMessage(String description, Map<String, String> extra) {
        this.description = description;
        this.extra = extra;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, String> getExtra() {
        return extra;
    }
}
