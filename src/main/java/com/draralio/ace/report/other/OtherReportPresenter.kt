/*
 * Drives the report screen for either a user or a video. initData copies the report type, target
 * id and preset contents from the activity's intent into the model and sets the title, so it must
 * run before a submit click. clickView checks those fields and the typed text before calling
 * model.reportUserOrVideo. complete is the success path: it shows a toast, hides the keyboard and
 * closes the screen.
 */
package com.draralio.ace.report.other

import android.view.View
import com.draralio.ace.R
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import org.jetbrains.anko.textResource

class OtherReportPresenter(private val activity: OtherReportActivity): BasePresenter(activity) {

    private val model: OtherReportModel by lazy { OtherReportModel(this) }

    fun clickView(view: View) {
        when (view.id) {
            R.id.title_view_leftImage -> {activity.onBackPressed()}
            R.id.report_other_complete -> {
                // An empty target id blocks the submit; reportType 0 gives the missing-user toast
                // and any other value gives the missing-video toast.
                if (model.id.isEmpty()) {
                    if (model.reportType == 0) {
                        showToast("举报的用户不存在")
                    } else {
                        showToast("举报的视频不存在")
                    }
                    return
                }
                val content: String = activity.editText.text.toString().trim()
                // Submit passes if either the preset contents or the typed text is non-empty, but
                // only the typed text is sent.
                if (model.contents.isEmpty() && content.isEmpty()) {
                    showToast("举报的内容不能为空")
                    return
                }
                model.reportUserOrVideo(content)
            }
        }
    }

    fun initData() {
        // Any other REPORT value, or no extra at all, falls to video type 1.
        if (activity.intent.getSerializableExtra(ArgumentKey.REPORT.value) == ArgumentValue.REPORT_USER) {
            model.reportType = 0
            activity.title.titleText.textResource = R.string.user_report
        } else {
            model.reportType = 1
            activity.title.titleText.textResource = R.string.video_report
        }
        // Missing extras become empty strings, so clickView's isEmpty checks catch an absent id.
        model.id = activity.intent.getStringExtra(ArgumentKey.REPORT_ID.value) ?: ""
        model.contents = activity.intent.getStringExtra(ArgumentKey.REPORT_VALUE.value) ?: ""
    }

    fun complete() {
        showToast("举报成功")
        activity.hideSoftInput()
        activity.onBackPressed()
    }
}
