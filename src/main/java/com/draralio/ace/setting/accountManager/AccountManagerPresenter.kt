/*
 * Handles clicks for the account management screen by view id: the title's left image goes back,
 * the change-password row opens ChangePasswordActivity, and any other id is ignored.
 */
package com.draralio.ace.setting.accountManager

import android.view.View
import com.draralio.ace.R
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.setting.changePassword.ChangePasswordActivity
import org.jetbrains.anko.startActivity

class AccountManagerPresenter (private val activity: AccountManagerActivity): BasePresenter(activity){
    fun clickView(view:View){
        when(view.id){
            R.id.title_view_leftImage->{
                activity.onBackPressed()
            }
            R.id.account_change_password->{
                activity.startActivity<ChangePasswordActivity>()
            }
        }
    }
}
