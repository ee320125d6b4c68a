/*
 * Abstract presenter tied to a Context subtype; subclasses must implement the four music-cutting
 * callbacks.
 */
package com.draralio.ace.buildVideo

import android.content.Context
import com.draralio.ace.base.BaseActivityPresenter

abstract class BuildVideoPresenter<T: Context>(context: T): BaseActivityPresenter<T>(context) {

    abstract fun startCutMusic()
    abstract fun completeCutMusic(startTime: Float, endTime: Float)
    abstract fun endCutMusic(presentStartTime: Float, presentEndTime: Float)
    abstract fun musicProgressToMax()

    /**
     * These four volume callbacks do nothing by default, so a subclass overrides only the ones it
     * needs.
     */
    open fun musicVolumeChange(progress: Int){}
    open fun originalVolumeChange(progress: Int){}
    open fun audioVolumeChange(progress: Int){}
    open fun completeVolume(){}
}
