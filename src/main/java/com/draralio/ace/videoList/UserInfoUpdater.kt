/*
 * Applies fetched user info: a matching ID on the playing item swaps in the new data and refreshes
 * the presenter, and a matching AppConfig user gets awardInfo and signature copied before being
 * reassigned. Null data changes nothing.
 */
package com.draralio.ace.videoList

import com.draralio.common.AppConfig
import com.draralio.net.entity.UserInfoEntity

internal class UserInfoUpdater(
        private val userID:String,
        private val model:VideoListModel
):(UserInfoEntity)->Unit{

    override fun invoke(entity:UserInfoEntity) {
        val data = entity.data

        if (data != null) {
            if (userID == model.nowPlayItem?.userID) {
                model.nowPlayItem?.user = data

                model.presenter.updateUser()
            }

            if (userID == AppConfig.userEntity.userID) {
                AppConfig.userEntity.awardInfo = data.awardInfo
                AppConfig.userEntity.signature = data.signature
                AppConfig.userEntity = AppConfig.userEntity
            }
        }
    }

}
