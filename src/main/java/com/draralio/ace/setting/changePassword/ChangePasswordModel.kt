/*
 * Sends the old and new password to UserRest.changePassword and reports success, or the error
 * text, back to the presenter.
 */
package com.draralio.ace.setting.changePassword

import com.draralio.ace.base.BaseModel
import com.draralio.common.entity.BaseEntity
import com.draralio.net.rest.UserRest

class ChangePasswordModel(private val presenter: ChangePasswordPresenter) : BaseModel() {

    private var isLoading = false

    fun changePassword(oldPassword : String, newPassword : String){
        // Ignores repeat calls until the pending request's success or error callback clears the
        // flag.
        if (isLoading) return
        isLoading = true
        UserRest.instance.changePassword(mutableMapOf("oldpasswd" to oldPassword, "newpasswd" to newPassword, "encode" to "1"), { _: BaseEntity ->
            presenter.changeSuccess()
            isLoading = false
        }) { error: String ->
            isLoading = false
            presenter.showToast(error)
        }
    }

}
