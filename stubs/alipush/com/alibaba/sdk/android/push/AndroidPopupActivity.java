// Stands in for the Alibaba Cloud push SDK's AndroidPopupActivity, the activity a system
// notification opens. The notice comes from the starting intent's extras: "title", "summary" and
// "extraMap" (a JSON object of strings); onCreate hands them to onSysNoticeOpened.
package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class AndroidPopupActivity extends Activity {

    protected abstract void onSysNoticeOpened(String title, String summary, java.util.Map<String, String> extMap);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String extraMap = intent.getStringExtra("extraMap");
        onSysNoticeOpened(intent.getStringExtra("title"), intent.getStringExtra("summary"),
                MessageReceiver.map(extraMap == null ? "" : extraMap));
    }
}
