/*
 * Serializable pair of an audio file path and its end time.
 */
package com.draralio.ace.buildVideo

import java.io.Serializable

data class StoryAudioItem(
    var end: Long = 0,
    var filePath: String = ""
) : Serializable
