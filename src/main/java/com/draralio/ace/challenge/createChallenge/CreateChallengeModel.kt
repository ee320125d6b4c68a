/*
 * Sends a create request built from the title, the content, the current user's ID and a numeric
 * type, then passes the result or error back to the presenter. The presenter sets from and
 * challengeType before calling createChallenge, and isCreateIng blocks overlapping submissions
 * until a callback clears it.
 */
package com.draralio.ace.challenge.createChallenge

import com.draralio.ace.base.BaseModel
import com.draralio.ace.utils.ArgumentValue
import com.draralio.common.AppConfig
import com.draralio.net.entity.CreateChallengeEntity
import com.draralio.net.rest.ChallengeRest

class CreateChallengeModel(private val presenter: CreateChallengePresenter) : BaseModel() {

    /**
     * Set before the request and cleared in both callbacks, so a second tap while a request is in
     * flight returns without sending anything.
     */
    var isCreateIng = false
    var from = ""
    var challengeType = ArgumentValue.CHALLENGE_GAME

    fun createChallenge(title: String, content: String) {
        if (isCreateIng) {
            return
        }
        isCreateIng = true

        // 0 for a game challenge, 1 for a laboratory
        val type = if (challengeType == ArgumentValue.CHALLENGE_GAME) {
            0
        } else {
            1
        }

        val map = mutableMapOf<String, String>()
        map["title"] = title
        map["desc"] = content
        map["type"] = "$type"
        map["user_id"] = AppConfig.userEntity.userID
        // Values are strings, so the type goes in as "0" or "1".
        ChallengeRest.instance.createChallenge(map,
                success = { entity: CreateChallengeEntity ->
                    isCreateIng = false
                    presenter.createOk(entity, title, content)
                },
                error = {
                    isCreateIng = false
                    presenter.showToast(it)
                }
        )
    }
}
