/*
 * Keeps the switch, the model's disable value and the stored preference in step. iniData shows the
 * cached value at once and then asks the server, and updateState applies the server's answer. Each
 * user toggle is logged and sent, and completeOk applies the result. Checked always maps to
 * disable 0 and unchecked to 1.
 */
package com.draralio.ace.main.message.messageSetting

import android.content.Context

import com.draralio.ace.base.BasePresenter
import com.draralio.ace.umeng.UmengProxy
import com.draralio.common.PreferenceConfig
import com.draralio.common.PreferenceKey
import com.draralio.common.get
import com.draralio.common.utils.UMengEventID
import com.draralio.net.entity.SimilarSwitchEntity

class MessageSettingPresenter(private val activity: MessageSettingActivity) :
    BasePresenter(activity) {
    private val model by lazy { MessageSettingModel(this) }

    fun iniData() {
        model.disable =
                activity.get(PreferenceKey.SIMILAR_DISABLE, 0)
        // The state is set before the listener is attached, so showing the cached value sends no
        // request.
        activity.switch.isChecked = model.disable == 0
        activity.switch.setOnCheckedChangeListener { compoundButton, isChecked ->
            onCheckedChanged(isChecked)
        }
        model.checkSwitch()
    }

    private fun onCheckedChanged(isChecked: Boolean) {
        UmengProxy.onEvent(
            activity,
            UMengEventID.SIMILAR_SETTING_SWITCH.value,
            (if (isChecked) 0 else 1).toString()
        )
        model.switchSimilar(if (isChecked) 0 else 1)
    }

    fun updateState(entity: SimilarSwitchEntity) {
        // When the server agrees with the current value nothing is redrawn or written, e.g.
        // current 0 and server 0.
        if (entity.data.disable != model.disable) {
            model.disable = entity.data.disable
            showState()
            // The confirmed value is stored under SIMILAR_DISABLE in the named private preferences
            // file.
            val editor = activity.getSharedPreferences(PreferenceConfig.PREFERENCE_NAME.name, Context.MODE_PRIVATE).edit()
            editor.putInt(PreferenceKey.SIMILAR_DISABLE.name, model.disable)
            editor.apply()
        }
    }

    /**
     * The listener is detached while isChecked follows model.disable, so nothing is sent back
     * through onCheckedChanged.
     */
    private fun showState() {
        // Parsed as (disable == 0) != isChecked, so the switch is touched only when it disagrees
        // with the model.
        if (model.disable == 0 != activity.switch.isChecked) {
            activity.switch.setOnCheckedChangeListener(null)
            activity.switch.isChecked = model.disable == 0
            activity.switch.setOnCheckedChangeListener { compoundButton, isChecked ->
                onCheckedChanged(isChecked)
            }
        }
    }

    /**
     * A refused switch passes the old value, which turns the switch back.
     */
    fun completeOk(disable: Int) {
        model.disable = disable
        showState()
        val editor = activity.getSharedPreferences(PreferenceConfig.PREFERENCE_NAME.name, Context.MODE_PRIVATE).edit()
        editor.putInt(PreferenceKey.SIMILAR_DISABLE.name, model.disable)
        editor.apply()
    }

}
