/*
 * Serializable record pairing an action string with start, duration and type parameters, plus an
 * enabled flag.
 */
package com.draralio.ace.buildVideo

import java.io.Serializable

class TimeGameInfo : Serializable{
    var action: String = ""
    var params: Param = Param()
    var isAble: Boolean = true

    var timeDownIndex = 2

    /**
     * Must be Serializable too, or serializing the outer object fails on this field.
     */
    data class Param(
        var start: Long = 0,
        var duration: Long = 0,
        var type: Int = 0
    ): Serializable
}
