// Stands in for the Alibaba Cloud push SDK's Xiaomi channel registration: there is no vendor
// channel in this build, so nothing is registered.
package com.alibaba.sdk.android.push.register;

import android.content.Context;

public class MiPushRegister {
    public static void register(Context context, String xiaomiAppId, String xiaomiAppKey) {
    }
}
