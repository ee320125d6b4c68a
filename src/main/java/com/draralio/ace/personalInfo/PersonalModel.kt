/*
 * Sends a profile update, then refetches the user record, stores it as the app-wide user and
 * notifies the presenter; errors from either request are shown as toasts by the presenter.
 */
package com.draralio.ace.personalInfo

import com.draralio.ace.base.BaseModel
import com.draralio.ace.utils.NetPath
import com.draralio.common.AppConfig
import com.draralio.net.entity.UserInfoEntity
import com.draralio.net.rest.CommonRest
import com.draralio.net.rest.UserRest
import java.io.File

class PersonalModel(val presenter: PersonalPresenter) : BaseModel(){

    var newBirthday:Array<Int> = arrayOf(0,0,0)

    fun updateUserInfo(file: File?, params: MutableMap<String, String>){
        UserRest.instance.updateUserInfo(file, params, { it ->
            kotlin.run {
                // When the update succeeds but carries no data, no refetch happens and the
                // presenter gets neither updateOk nor a toast.
                if (it.data != null) { //返回用户信息
                    getUserInfo(AppConfig.userEntity.userID,AppConfig.userEntity.yltoken)
                }
            }
        }, {
            presenter.showToast(it)
        })
    }

    private fun getUserInfo(userID:String,token:String) {
        CommonRest.instance.getData<UserInfoEntity>(NetPath.USER_INFO.value,
            mutableMapOf("user_id" to userID)
            , {
                // keep the current token on the refreshed user entity
                it.data?.run {
                    yltoken = token
                    // The global entity is replaced before updateOk, so the presenter reads the
                    // refreshed user.
                    AppConfig.userEntity = this
                    presenter.updateOk()
                }
            }, {
                presenter.showToast(it)
            })
    }

}
