// Stands in for the Alibaba Cloud push SDK's CloudPushService. There is no push server here:
// messages come from the host as broadcasts (see MessageReceiver). Registering answers on the main
// thread with this install's device id, made once and kept in the app's preferences.
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class CloudPushService {
    private final Context context;

    public CloudPushService(Context context) {
        this.context = context.getApplicationContext();
    }

    public void register(Context context, String appKey, String appSecret, CommonCallback callback) {
        String deviceId = getDeviceId();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) callback.onSuccess(deviceId);
        });
    }

    public String getDeviceId() {
        SharedPreferences preferences = context.getSharedPreferences("cloud_push_service", Context.MODE_PRIVATE);
        String deviceId = preferences.getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("device_id", deviceId).apply();
        }
        return deviceId;
    }

    public String getUtDeviceId() {
        return getDeviceId();
    }
}
