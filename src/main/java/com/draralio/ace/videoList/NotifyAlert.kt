package com.draralio.ace.videoList

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import com.draralio.common.PreferenceKey
import com.draralio.common.get
import com.draralio.common.put

/**
 * The OK button of the notification prompt: counts the prompt as shown and opens the app's
 * notification settings (app_package and app_uid for older systems, EXTRA_APP_PACKAGE for newer).
 */
fun checkNotifyOk(presenter: VideoListPresenter): (DialogInterface) -> Unit = {
    val context = presenter.activity
    context.put(PreferenceKey.NOTIFY_PERMISSION_NUM, context.get(PreferenceKey.NOTIFY_PERMISSION_NUM, 0) + 1)
    context.startActivity(Intent().apply {
        action = "android.settings.APP_NOTIFICATION_SETTINGS"
        putExtra("app_package", context.packageName)
        putExtra("app_uid", context.applicationInfo.uid)
        putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
    })
}

/**
 * The cancel button of the notification prompt: counts the prompt as shown.
 */
fun checkNotifyCancel(): (DialogInterface) -> Unit = { dialog ->
    (dialog as? Dialog)?.context?.let { context ->
        context.put(PreferenceKey.NOTIFY_PERMISSION_NUM, context.get(PreferenceKey.NOTIFY_PERMISSION_NUM, 0) + 1)
    }
}
