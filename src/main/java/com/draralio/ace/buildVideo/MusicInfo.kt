/*
 * Serializable description of one music track: its name, id, local and remote paths, start and end
 * bounds, and duration.
 */
package com.draralio.ace.buildVideo

import java.io.Serializable

data class MusicInfo (
    var musicName : String = "",
    var musicID : String = "0",
    var musicPath : String = "",
    var start : Long = 0,
    var end : Long = 0,
    var musicDuration : Int = 0,
    var isLocal : Boolean = false,           // 本地音乐和远程音乐标记
    var musicRemotePath : String = ""
) : Serializable
