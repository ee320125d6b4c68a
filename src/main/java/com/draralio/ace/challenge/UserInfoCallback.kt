/*
 * Applies a fetched profile. For the signed-in user it copies awardInfo and signature into the
 * global user entity, then stores the profile on the model and refreshes the presenter; null data
 * does nothing.
 */
package com.draralio.ace.challenge

import com.draralio.common.AppConfig
import com.draralio.net.entity.UserInfoEntity

class UserInfoCallback(
                       private val userId: String,
                       private val model: ChallengeModel) : (UserInfoEntity) -> Unit{

    override fun invoke(response: UserInfoEntity) {
        response.data?.let {
            if (userId == AppConfig.userEntity.userID) {
                AppConfig.userEntity.awardInfo = it.awardInfo
                AppConfig.userEntity.signature = it.signature
                AppConfig.userEntity = AppConfig.userEntity
            }
            model.userEntity = it
            model.presenter.updateUser(it)
        }
    }
}
