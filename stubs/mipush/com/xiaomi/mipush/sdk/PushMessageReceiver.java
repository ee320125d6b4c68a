// Stands in for the Xiaomi push SDK's PushMessageReceiver. There is no push server here: the host
// (or a test) sends a broadcast, and onReceive turns it into the callback its action names.
//   action "com.xiaomi.mipush.sdk.PASS_THROUGH_MESSAGE"   -> onReceivePassThroughMessage
//          "com.xiaomi.mipush.sdk.NOTIFICATION_ARRIVED"   -> onNotificationMessageArrived
//          "com.xiaomi.mipush.sdk.NOTIFICATION_CLICKED"   -> onNotificationMessageClicked
//   extras "description", "extra" (a JSON object of strings)
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    private static final String ACTION = "com.xiaomi.mipush.sdk.";

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null || !action.startsWith(ACTION)) return;
        MiPushMessage message = new MiPushMessage(intent.getStringExtra("description"), extra(intent.getStringExtra("extra")));
        switch (action.substring(ACTION.length())) {
            case "PASS_THROUGH_MESSAGE":
                onReceivePassThroughMessage(context, message);
                break;
            case "NOTIFICATION_ARRIVED":
                onNotificationMessageArrived(context, message);
                break;
            case "NOTIFICATION_CLICKED":
                onNotificationMessageClicked(context, message);
                break;
            default:
        }
    }

    private static Map<String, String> extra(String json) {
        Map<String, String> map = new HashMap<>();
        if (json == null) return map;
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.optString(key));
            }
        } catch (JSONException notJson) {
            // no extras
        }
        return map;
    }
}
