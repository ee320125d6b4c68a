/*
 * Handles clicks on the feedback screen: submit reads and trims both input fields and sends them
 * through a lazily built FeedBackModel, whose success callback hides the keyboard and leaves.
 */
package com.draralio.ace.setting.settingFeedback

import android.view.View
import com.draralio.ace.R
import com.draralio.ace.base.BasePresenter

class FeedbackPresenter(private val activity: FeedbackActivity) : BasePresenter(activity) {

    private val model: FeedBackModel by lazy { FeedBackModel(this) }

    fun clickView(view: View) {
        when (view.id) {

            R.id.feedback_button_submit -> feedBack()
            R.id.title_view_leftImage -> activity.onBackPressed()

        }
    }

    private fun feedBack() {
        val content = activity.contentEdit.text.toString().trim()
        // Empty or whitespace-only content stops submission with a toast; the contact field may be
        // empty.
        if (content.isEmpty()) {
            showToast("您还没有写内容")
            return
        }
        val number = activity.numberEdit.text.toString().trim()
        model.feedBack(content, number)
    }

    fun feedBackOk() {
        activity.hideSoftInput()
        showToast("反馈成功")
        activity.onBackPressed()
    }
}
