/*
 * Property delegate that reacts to a new play position by updating the model's current item and
 * notifying the presenter.
 */
package com.draralio.ace.main.home.video

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class PlayPositionObserver(initialValue: Int,private val model: AceVideoModel): ObservableProperty<Int>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
        // A new value of -1, or one equal to the old value, triggers nothing.
        if (newValue != -1 && newValue != oldValue) {
            // An out-of-range position keeps the old nowPlayItem, but the presenter calls below
            // still run.
            if (newValue in model.videoList.data.items.indices) model.nowPlayItem = model.videoList.data.items[newValue]
            model.presenter.playNowPosition(oldValue,newValue)
            model.presenter.updatePersonal()
        }
    }
}
