/*
 * Sends user feedback to the server and routes the outcome back to the presenter that owns this
 * model.
 */
package com.draralio.ace.setting.settingFeedback

import com.draralio.ace.base.BaseModel
import com.draralio.common.entity.BaseEntity
import com.draralio.net.rest.ReportRest

class FeedBackModel(private val presenter: FeedbackPresenter) : BaseModel() {

    fun feedBack(content: String, contact: String) {
        val map = mutableMapOf("content" to content, "contact" to contact)
        // On success the returned entity is ignored and the presenter finishes; any error text
        // becomes a toast.
        ReportRest.instance.feedBack(
            map,
            { _: BaseEntity -> presenter.feedBackOk() },
            { presenter.showToast(it) }
        )
    }

}
