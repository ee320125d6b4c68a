/*
 * Closes the introduction screen when an ADOLESCENT_SETTING_FINISH event arrives, so finishing
 * setup does not return here; all other events are ignored.
 */
package com.draralio.ace.adolescent

import com.draralio.ace.base.BasePresenter
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType

class AdolescentIntroductionPresenter(private val activity: AdolescentIntroductionActivity) : BasePresenter(activity) {

    fun message(eventMessage: EventMessage) {
        if (eventMessage.messageType === EventType.ADOLESCENT_SETTING_FINISH) {
            activity.finish()
        }
    }

}
