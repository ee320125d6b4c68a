/*
 * Property delegate that asks the model's presenter to update the player whenever the FragmentShow
 * value is set to a different value.
 */
package com.draralio.ace.main.home.video

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class FragmentShowObserver(initialValue: AceVideoModel.FragmentShow,private val model: AceVideoModel): ObservableProperty<AceVideoModel.FragmentShow>(initialValue) {

    override fun afterChange(property: KProperty<*>, oldValue: AceVideoModel.FragmentShow, newValue: AceVideoModel.FragmentShow) {
        if (oldValue != newValue) model.presenter.updatePlayer(newValue)
    }

}
