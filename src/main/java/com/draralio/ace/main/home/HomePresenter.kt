/*
 * Handles the home screen's taps, event-bus messages and resume refreshes, and changes the
 * HomeFragment's views in response. clickView handles the message and scan buttons, and message
 * reacts to upload, unread-message and title events. onResume asks HomeModel for message counts
 * and new badges only for a logged-in user, and updateCount and showBadge show such results on the
 * fragment.
 */
package com.draralio.ace.main.home

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView

import com.androidadvance.topsnackbar.TSnackbar
import com.draralio.ace.R
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.entity.BadgeListEntity
import com.draralio.ace.main.mine.BadgeOKDialog
import com.draralio.ace.umeng.UmengProxy
import com.draralio.common.AppConfig
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.checkPermissionWithAlert
import com.draralio.common.utils.hasPermission
import com.draralio.common.utils.UMengEventID
import com.draralio.net.entity.MessageCountEntity
import com.draralio.ace.utils.ActivityRequestCode
import com.draralio.qrCode.android.CaptureActivity

import org.greenrobot.eventbus.EventBus

class HomePresenter(private val fragment: HomeFragment) : BasePresenter(fragment.activity) {

    /**
     * Created lazily, so no HomeModel exists until a message, resume or click first needs it.
     */
    private val model: HomeModel by lazy { HomeModel(this) }

    fun clickView(view: View) {
        when(view.id) {
            R.id.home_fragment_message -> {
                // A logged-out user is sent to login and never reaches the message screen switch.
                if (!AppConfig.isLogin) {
                    EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
                    return
                }
                sendEvent(EventMessage(EventType.CHANGE_TO_MESSAGE))
            }
            R.id.home_fragment_qrcode -> {

                // The scan click is logged before the login check, so it counts taps from
                // logged-out users too.
                UmengProxy.onEvent(fragment.activity, UMengEventID.HOME_SCAN_CLICK.value)
                if (!AppConfig.isLogin) {
                    EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
                    return
                }

                // Explain the camera permission at the top of the screen while it is being requested
                var tmpBar: TSnackbar? = null
                // The explanation bar is built only when camera permission is missing; otherwise
                // tmpBar stays null and the later dismiss calls do nothing.
                if (fragment.activity != null) {
                    if (!fragment.activity!!.hasPermission(Manifest.permission.CAMERA)) {
                        // The bar is indefinite, so it stays until the success or error callback
                        // dismisses it; fragment.view!! throws if the fragment has no view.
                        tmpBar = TSnackbar.make(fragment.view!!, "相机权限说明: 申请相机使用权限，实现扫码功能，如果拒绝开启将无法使用上述功能", TSnackbar.LENGTH_INDEFINITE)
                        tmpBar.setActionTextColor(Color.WHITE)
                        val snackbarView = tmpBar.view
                        snackbarView.setPadding(10, 150, 10, 2)
                        snackbarView.setBackgroundColor(Color.GRAY)
                        val textView = snackbarView.findViewById<View>(R.id.snackbar_text) as TextView
                        textView.setTextColor(Color.WHITE)
                        tmpBar.show()
                    }
                }

                // Both outcomes dismiss the bar; only success starts CaptureActivity, whose result
                // comes back under the APP_SCAN request code.
                fragment.checkPermissionWithAlert(
                    "您没有拍摄权限，无法扫描二维码\n相机权限说明: 申请相机使用权限，实现扫码功能，如果拒绝开启将无法使用上述功能",
                    success = {
                        tmpBar?.dismiss()
                        fragment.activity?.startActivityForResult(Intent(fragment.activity, CaptureActivity::class.java), ActivityRequestCode.APP_SCAN.code)
                    },
                    error = { tmpBar?.dismiss() },
                    permissions = *arrayOf(Manifest.permission.CAMERA)
                )
            }
        }
    }

    fun message(eventMessage: EventMessage) {
        when (eventMessage.messageType) {
            EventType.UPLOAD_START -> {
                fragment.uploadView.visibility = View.VISIBLE

                // The payload must be a String here; any other type throws ClassCastException.
                fragment.uploadView.imageCover = eventMessage.message as String
            }

            EventType.UPLOAD_PERCENT -> {
                // Progress also forces the view visible, so it shows even if no UPLOAD_START
                // arrived first.
                fragment.uploadView.percent = eventMessage.message as Int
                fragment.uploadView.visibility = View.VISIBLE
            }

            EventType.UPLOAD_SUCCESS, EventType.UPLOAD_ERROR -> {
                fragment.uploadView.visibility = View.GONE
            }

            EventType.MESSAGE_SHOW -> {
                // The red point is hidden right away rather than waiting for a new count.
                model.clearMessageRead(5)
                fragment.redPoint.visibility = View.GONE
            }

            // The title is shown when the unlike view hides, and hidden when it shows.
            EventType.UNLIKE_HIDE -> {
                fragment.title.visibility = View.VISIBLE
            }

            EventType.UNLIKE_SHOW -> {
                fragment.title.visibility = View.GONE
            }
            else -> {
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (AppConfig.isLogin) {
            model.requestCount()
            model.requestNewBadge()
        }

    }

    fun updateCount(entity: MessageCountEntity) {
        // This only ever turns the red point on; a count of 0 leaves it as it is, and only
        // MESSAGE_SHOW hides it.
        if (entity.data.unreadMessageNum > 0) {
            fragment.redPoint.visibility = View.VISIBLE
        }
    }

    fun showBadge(mutableList: MutableList<BadgeListEntity.BadgeEntity>) {
        // A detached fragment has no activity, so the badge dialog is skipped.
        if (fragment.activity != null) {
            BadgeOKDialog(fragment.activity!!).show(mutableList, true)
        }
    }

}
