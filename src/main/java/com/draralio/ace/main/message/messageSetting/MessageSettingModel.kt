/*
 * Sends the similar-feeling requests to the server and passes each result back to the presenter,
 * while holding the last confirmed disable value.
 */
package com.draralio.ace.main.message.messageSetting

import com.draralio.ace.base.BaseModel
import com.draralio.common.AppConfig
import com.draralio.net.rest.MessageRest

class MessageSettingModel(private val presenter: MessageSettingPresenter) :
    BaseModel() {

    /**
     * 0 means enabled; only the presenter assigns this value.
     */
    var disable: Int = 0
    fun checkSwitch() {
        MessageRest.instance.checkSwitch(mutableMapOf(
            "user_id" to AppConfig.userEntity.userID
        ), {
            presenter.updateState(it)
        }, {

        })
    }

    fun switchSimilar(disable: Int) {
        MessageRest.instance.switchSimilar(mutableMapOf(
            "disable" to "$disable",
            "user_id" to AppConfig.userEntity.userID
        ), {
            presenter.completeOk(disable)
        }, {
            // On failure the unchanged old value is reported, e.g. 0 after a failed request for 1.
            presenter.completeOk(this@MessageSettingModel.disable)
        })
    }

}
