/*
 * Observable play position that drives the list model's playback whenever its value changes.
 */
package com.draralio.ace.videoList

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class NowPositionObservable(private val initialValue: Int, initial: Int, private val model: VideoListModel) : ObservableProperty<Int>(initial) {

    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
        if (newValue == -1 || newValue == oldValue)
            return
        // An index past the list end skips the item update but still reaches the presenter, e.g. 5
        // with 3 items.
        if (newValue in 0 until model.videoList.data.items.size)
            model.nowPlayItem = model.videoList.data.items[newValue]
        if (newValue >= 0)
            model.presenter.playNowPosition(oldValue, newValue)
    }

}
