/*
 * Applies fetched user info to each holder whose userID matches: the playing item's user, which is
 * then refreshed through the presenter, and the global AppConfig user. The two checks are
 * independent, so both may update.
 */
package com.draralio.ace.main.home.video

import com.draralio.common.AppConfig
import com.draralio.net.entity.UserInfoEntity

internal class UserInfoCallback(private val userID: String, private val model: AceVideoModel) : (UserInfoEntity) -> Unit {

    override fun invoke(entity: UserInfoEntity) {
        entity.data?.let {
            if (userID == model.nowPlayItem?.userID) {
                model.nowPlayItem?.user = it
                model.nowPlayItem?.user?.let { model.presenter.refreshUser(it) }
            }
            if (userID == AppConfig.userEntity.userID) {
                AppConfig.userEntity.awardInfo = it.awardInfo
                AppConfig.userEntity.signature = it.signature
                AppConfig.userEntity = AppConfig.userEntity

            }
        }
    }

}
