/*
 * Handles clicks on the user agreement screen; only the title bar's left image does anything,
 * going back.
 */
package com.draralio.ace.setting.userAgreement

import android.view.View
import com.draralio.ace.R
import com.draralio.ace.base.BasePresenter

class UserAgreePresenter(private val activity: UserAgreementActivity) : BasePresenter(activity) {

    fun clickView(view: View) {
        when (view.id) {
            R.id.title_view_leftImage -> activity.onBackPressed()
        }
    }

}
