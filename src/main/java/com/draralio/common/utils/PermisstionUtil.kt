/*
 * Kotlin extension functions that request Android runtime permissions through AndPermission and
 * show follow-up dialogs. declareAndGetPermission can first show a declaration dialog, then hands
 * off to checkPermissionWithAlert. That function requests the permissions and calls success on
 * grant. On denial it calls error, then offers either the app's settings page, when a permission
 * is always denied, or another request. Activity and Fragment receivers each get a vararg overload
 * and a single-permission overload with the same flow, while the Context helpers check grant state
 * with ContextCompat and open the app's details page in system settings.
 */
package com.draralio.common.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.SettingService

/**
 * Shows the declare text first only when at least one permission is still missing. When every
 * permission is already granted, or none are passed (hasAllPermissions gives true for an empty
 * list), the request starts at once with no dialog.
 */
fun Activity.declareAndGetPermission(declare: String, message: String? = null, code: Int = PermissionCode.REQUEST_NO_CODE.value
                                     , success: (() -> Unit)? = null, error: (() -> Unit)? = null, vararg permissions: String) {
    if (hasAllPermissions(*permissions)) {
        checkPermissionWithAlert(message, code, success, error, *permissions)
    } else {
        // The dialog cannot be cancelled by back or an outside tap and has just one button, so the
        // only way forward is into the request.
        AlertDialog.Builder(this)
                .setTitle("需要获取以下权限")
                .setMessage(declare)
                .setCancelable(false)
                .setPositiveButton("下一步") { _, _ ->
                    checkPermissionWithAlert(message, code, success, error, *permissions)
                }.show()
    }
}

/**
 * Requests the given permissions as one batch. error runs on every denial, including denials of
 * retries started from this dialog, so a caller may see it several times for one call.
 */
fun Activity.checkPermissionWithAlert(message: String? = null, code: Int = PermissionCode.REQUEST_NO_CODE.value
                                      , success: (() -> Unit)? = null, error: (() -> Unit)? = null, vararg permissions: String) {
    AndPermission.with(this)
            .permission(permissions)
            .onGranted {
                success?.invoke()
            }.onDenied { list: MutableList<String> ->
                error?.invoke()
                // The denial dialog is built on the Activity and is not cancelable, so the user
                // must pick a button; a null message falls back to the built-in text.
                val builder = android.support.v7.app.AlertDialog.Builder(this)
                builder.setCancelable(false)
                builder.setTitle("温馨提示：")
                builder.setMessage(message
                        ?: "主人您没有开启权限，可能无法使用更加炫酷的功能\uD83D\uDE2D")
                // When AndPermission reports an always-denied permission among the requested ones,
                // asking again would not bring up the system prompt, so the dialog offers the
                // settings page instead of a retry.
                if (AndPermission.hasAlwaysDeniedPermission(this, permissions.asList())) {
                    val service: SettingService = AndPermission.permissionSetting(this)
                    builder.setNegativeButton("开启") { di, _ ->
                        di.dismiss()
                        // Hands code to AndPermission's settings service as it opens the
                        // permission settings.
                        service.execute(code)
                    }
                    builder.setPositiveButton("放弃") { di, _ ->
                        di.dismiss()
                        // Tells the settings service the user declined, without opening settings.
                        service.cancel()
                    }
                } else {
                    builder.setNegativeButton("继续开启") { di, _ ->
                        di.dismiss()
                        // Retries by recursion with the same arguments; the spread keeps the call
                        // on the vararg overload, and the same callbacks are registered again.
                        checkPermissionWithAlert(message, code, success, error, *permissions)
                    }
                    // Giving up only closes the dialog, because error has already run above.
                    builder.setPositiveButton("残忍放弃") { di, _ ->
                        di.dismiss()
                    }
                }
                builder.show()
            }.start()
}


/**
 * Single-permission form of the flow above, with the same dialogs and callbacks.
 */
fun Activity.checkPermissionWithAlert(message: String? = null, code: Int = PermissionCode.REQUEST_NO_CODE.value
                                      , success: (() -> Unit)? = null, error: (() -> Unit)? = null, permission: String) {
    AndPermission.with(this)
            .permission(permission)
            .onGranted {
                success?.invoke()
            }.onDenied { list: MutableList<String> ->
                error?.invoke()
                val builder = android.support.v7.app.AlertDialog.Builder(this)
                builder.setCancelable(false)
                builder.setTitle("温馨提示：")
                builder.setMessage(message
                        ?: "主人您没有开启权限，可能无法使用更加炫酷的功能\uD83D\uDE2D")
                // The always-denied check takes the single permission directly rather than a list.
                if (AndPermission.hasAlwaysDeniedPermission(this, permission)) {
                    val service: SettingService = AndPermission.permissionSetting(this)
                    builder.setNegativeButton("开启") { di, _ ->
                        di.dismiss()
                        service.execute(code)
                    }
                    builder.setPositiveButton("放弃") { di, _ ->
                        di.dismiss()
                        service.cancel()
                    }
                } else {
                    builder.setNegativeButton("继续开启") { di, _ ->
                        di.dismiss()
                        // The named argument keeps the retry on this single-permission overload.
                        checkPermissionWithAlert(message, code, success, error, permission = permission)
                    }
                    builder.setPositiveButton("残忍放弃") { di, _ ->
                        di.dismiss()
                    }

                }
                builder.show()
            }.start()
}


/**
 * Fragment form of the Activity version. context!! requires the fragment to be attached and throws
 * before any dialog appears otherwise.
 */
fun Fragment.declareAndGetPermission(declare: String, message: String? = null, code: Int = PermissionCode.REQUEST_NO_CODE.value
                                     , success: (() -> Unit)? = null, error: (() -> Unit)? = null, vararg permissions: String) {
    if (context!!.hasAllPermissions(*permissions)) {
        checkPermissionWithAlert(message, code, success, error, *permissions)
    } else {
        AlertDialog.Builder(context)
                .setTitle("需要获取以下权限")
                .setMessage(declare)
                .setCancelable(false)
                .setPositiveButton("下一步") { _, _ ->
                    checkPermissionWithAlert(message, code, success, error, *permissions)
                }.show()
    }
}

/**
 * Same flow as the Activity overload, but the request is tied to the Fragment while the denial
 * dialog is built on its host activity.
 */
fun Fragment.checkPermissionWithAlert(message: String? = null, code: Int = PermissionCode.REQUEST_NO_CODE.value
                                      , success: (() -> Unit)? = null, error: (() -> Unit)? = null, vararg permissions: String) {
    AndPermission.with(this)
            .permission(permissions)
            .onGranted {
                success?.invoke()
            }.onDenied { list: MutableList<String> ->
                error?.invoke()
                // activity!! throws if the fragment is no longer attached when the denial arrives.
                val builder = android.support.v7.app.AlertDialog.Builder(this.activity!!)
                builder.setCancelable(false)
                builder.setTitle("温馨提示：")
                builder.setMessage(message
                        ?: "主人您没有开启权限，可能无法使用更加炫酷的功能\uD83D\uDE2D")
                if (AndPermission.hasAlwaysDeniedPermission(this, permissions.asList())) {
                    val service: SettingService = AndPermission.permissionSetting(this)
                    builder.setNegativeButton("开启") { di, _ ->
                        di.dismiss()
                        service.execute(code)
                    }
                    builder.setPositiveButton("放弃") { di, _ ->
                        di.dismiss()
                        service.cancel()
                    }
                } else {
                    builder.setNegativeButton("继续开启") { di, _ ->
                        di.dismiss()
                        checkPermissionWithAlert(message, code, success, error, *permissions)
                    }
                    builder.setPositiveButton("残忍放弃") { di, _ ->
                        di.dismiss()
                    }
                }
                builder.show()
            }.start()
}

/**
 * Single-permission Fragment form; its retry names permission so that it stays on this overload.
 */
fun Fragment.checkPermissionWithAlert(message: String? = null, code: Int = PermissionCode.REQUEST_NO_CODE.value
                                      , success: (() -> Unit)? = null, error: (() -> Unit)? = null, permission: String) {
    AndPermission.with(this)
            .permission(permission)
            .onGranted {
                success?.invoke()
            }.onDenied { list: MutableList<String> ->
                error?.invoke()
                val builder = android.support.v7.app.AlertDialog.Builder(this.activity!!)
                builder.setCancelable(false)
                builder.setTitle("温馨提示：")
                builder.setMessage(message
                        ?: "主人您没有开启权限，可能无法使用更加炫酷的功能\uD83D\uDE2D")
                if (AndPermission.hasAlwaysDeniedPermission(this, permission)) {
                    val service: SettingService = AndPermission.permissionSetting(this)
                    builder.setNegativeButton("开启") { di, _ ->
                        di.dismiss()
                        service.execute(code)
                    }
                    builder.setPositiveButton("放弃") { di, _ ->
                        di.dismiss()
                        service.cancel()
                    }
                } else {
                    builder.setNegativeButton("继续开启") { di, _ ->
                        di.dismiss()
                        checkPermissionWithAlert(message, code, success, error, permission = permission)
                    }
                    builder.setPositiveButton("残忍放弃") { di, _ ->
                        di.dismiss()
                    }

                }
                builder.show()
            }.start()
}

//跳转到应用权限设置
fun Context.jumpToPermissionSetting() {
    // FLAG_ACTIVITY_NEW_TASK lets this start from any Context, not only from an Activity.
    val intent = Intent()
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // The two branches cover every SDK level. Level 9 and above open the app's details page by its
    // package URI, and level 8 and below target the InstalledAppDetails screen with the package
    // name as an extra.
    when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD -> {
            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            intent.data = Uri.fromParts("package", this.packageName, null)
        }
        Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO -> {
            intent.action = Intent.ACTION_VIEW
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails")
            intent.putExtra("com.android.settings.ApplicationPkgName", this.packageName)

        }

    }
    startActivity(intent)
}

/**
 * Returns true only if each permission is granted, and true for an empty list. Once result is
 * false, && skips the remaining checks: with three permissions and the first denied, only one
 * checkSelfPermission call is made.
 */
fun Context.hasAllPermissions(vararg permissions: String): Boolean {
    var result = true
    permissions.forEach {
        result = result && (ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED)
    }
    return result
}


/**
 * Checks one permission without the loop of hasAllPermissions.
 */
fun Context.hasPermission(permission: String): Boolean {
    return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}
