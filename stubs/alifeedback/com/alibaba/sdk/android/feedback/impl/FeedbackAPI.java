// Stands in for the Alibaba Cloud feedback SDK's FeedbackAPI, whose feedback screen is served by
// the maker's service. There is no such service here: there is nothing to set up, and opening the
// feedback screen opens nothing.
package com.alibaba.sdk.android.feedback.impl;

import android.app.Application;

public class FeedbackAPI {
    public static void init(Application application, String appKey, String appSecret) {
    }

    public static void setTranslucent(boolean translucent) {
    }

    public static void openFeedbackActivity() {
    }
}
