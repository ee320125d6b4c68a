/*
 * Holds the avatar settings being chosen: the page the screen was opened from, the avatar
 * drawable, its background colour and a sixteen-colour palette. updateUserInfo uploads an image
 * file. On success only the returned avatar goes into AppConfig.userEntity before
 * presenter.updateOk is called, and on failure the error goes to presenter.showToast.
 */
package com.draralio.ace.setting.selectAvatar.avatarCustomize

import com.draralio.ace.R
import com.draralio.ace.base.BaseModel
import com.draralio.ace.utils.ArgumentValue
import com.draralio.common.AppConfig
import com.draralio.net.rest.UserRest

import java.io.File

class AvatarCustomizeModel(private val presenter: AvatarCustomizePresenter) : BaseModel(){
    var pageFrom: ArgumentValue = ArgumentValue.AVATAR_PAGE_PERSONAL

    /**
     * Defaults: the first head icon on the accent colour.
     */
    var avatarID: Int = R.mipmap.icon_head1
    var avatarBackColor: Int = R.color.colorAccent

    /**
     * Sixteen colour resources, indexed 0 to 15.
     */
    val backColors = mutableListOf(R.color.color_head1,
            R.color.color_head2,
            R.color.color_head3,
            R.color.color_head4,
            R.color.color_head5,
            R.color.color_head6,
            R.color.color_head7,
            R.color.color_head8,
            R.color.color_head9,
            R.color.color_head10,
            R.color.color_head11,
            R.color.color_head12,
            R.color.color_head13,
            R.color.color_head14,
            R.color.color_head15,
            R.color.color_head16)



    fun updateUserInfo(file: File) {
        val userEntity = AppConfig.userEntity

        // Current profile values are sent unchanged beside the file, with gender converted through
        // toString.
        val params = mutableMapOf("nickname" to userEntity.nickName,
                "alias" to userEntity.alias,
                "gender" to userEntity.gender.toString(),
                "birthday" to userEntity.birthday,
                "signature" to userEntity.signature)

        UserRest.instance.updateUserInfo(file, params, {
            val newUserEntity = it.data
            // If the response carries no data, nothing is updated and the presenter is not told.
            newUserEntity?.let{
                AppConfig.userEntity.avatar = it.avatar
                AppConfig.userEntity = AppConfig.userEntity
                presenter.updateOk()
            }
        }, {
            presenter.showToast(it)
        })
    }

}
