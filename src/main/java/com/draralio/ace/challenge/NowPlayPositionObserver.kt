/*
 * Property delegate for the now-playing index: on a real change it syncs model.nowPlayItem and
 * tells the presenter to move playback from the old index to the new.
 */
package com.draralio.ace.challenge

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class NowPlayPositionObserver(
        private val initial: Int, value: Int,
        private val model: ChallengeModel)
    :ObservableProperty<Int>(value) {
    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
        if (newValue != oldValue){
            when{
                newValue == -1->{
                    model.nowPlayItem = null
                }
                // An index at or past the list size keeps the previous nowPlayItem, yet the
                // presenter is still called.
                newValue < model.challengeVideoList.data.items.size ->{
                    model.nowPlayItem = model.challengeVideoList.data.items[newValue]
                }
            }
            model.presenter.playNowViewHolder(newValue,oldValue)
        }
    }
}
