// Stands in for the Alibaba Cloud push SDK's MessageReceiver. There is no push server here: the
// host (or a test) sends a broadcast, and onReceive turns it into the callback its action names.
//   action "com.alibaba.sdk.android.push.NOTIFICATION"                  -> onNotification
//          "com.alibaba.sdk.android.push.MESSAGE"                       -> onMessage
//          "com.alibaba.sdk.android.push.NOTIFICATION_OPENED"           -> onNotificationOpened
//          "com.alibaba.sdk.android.push.NOTIFICATION_CLICKED_WITH_NO_ACTION" -> onNotificationClickedWithNoAction
//          "com.alibaba.sdk.android.push.NOTIFICATION_RECEIVED_IN_APP"  -> onNotificationReceivedInApp
//          "com.alibaba.sdk.android.push.NOTIFICATION_REMOVED"          -> onNotificationRemoved
//   extras "title", "summary", "extraMap" (a JSON object of strings), "messageId", "content",
//          "openType" (int), "openActivity", "openUrl"; a missing text is "".
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class MessageReceiver extends BroadcastReceiver {
    private static final String ACTION = "com.alibaba.sdk.android.push.";

    protected abstract void onNotification(Context context, String title, String summary, Map<String, String> extraMap);

    protected abstract void onMessage(Context context, CPushMessage message);

    protected abstract void onNotificationOpened(Context context, String title, String summary, String extraMap);

    protected abstract void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap);

    protected abstract void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap,
                                                        int openType, String openActivity, String openUrl);

    protected abstract void onNotificationRemoved(Context context, String messageId);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null || !action.startsWith(ACTION)) return;
        String title = text(intent, "title");
        String summary = text(intent, "summary");
        String extraMap = text(intent, "extraMap");
        switch (action.substring(ACTION.length())) {
            case "NOTIFICATION":
                onNotification(context, title, summary, map(extraMap));
                break;
            case "MESSAGE":
                onMessage(context, new CPushMessage(text(intent, "messageId"), title, text(intent, "content")));
                break;
            case "NOTIFICATION_OPENED":
                onNotificationOpened(context, title, summary, extraMap);
                break;
            case "NOTIFICATION_CLICKED_WITH_NO_ACTION":
                onNotificationClickedWithNoAction(context, title, summary, extraMap);
                break;
            case "NOTIFICATION_RECEIVED_IN_APP":
                onNotificationReceivedInApp(context, title, summary, map(extraMap), intent.getIntExtra("openType", 0),
                        text(intent, "openActivity"), text(intent, "openUrl"));
                break;
            case "NOTIFICATION_REMOVED":
                onNotificationRemoved(context, text(intent, "messageId"));
                break;
            default:
        }
    }

    private static String text(Intent intent, String name) {
        String value = intent.getStringExtra(name);
        return value == null ? "" : value;
    }

    /** The extras of a notification, from a JSON object of strings. */
    static Map<String, String> map(String json) {
        Map<String, String> map = new HashMap<>();
        if (json.isEmpty()) return map;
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
