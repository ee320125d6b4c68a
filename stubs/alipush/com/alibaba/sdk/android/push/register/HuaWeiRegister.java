// Stands in for the Alibaba Cloud push SDK's Huawei channel registration: there is no vendor
// channel in this build, so nothing is registered.
package com.alibaba.sdk.android.push.register;

import android.app.Application;

public class HuaWeiRegister {
    public static void register(Application application) {
    }
}
