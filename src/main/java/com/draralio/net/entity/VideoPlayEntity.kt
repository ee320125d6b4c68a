/*
 * Play response listing bitrate variants, with a picker that maps a requested quality code to a
 * uri.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.BaseEntity

class VideoPlayEntity : BaseEntity(){
    var bitrates: List<Bitrate> = ArrayList()
    @SerializedName("logid")
    var logID: String = ""
    var name: String = ""
    var play: String = ""
    var videoID: String = ""
    @SerializedName("skip_head")
    var skipHead: Int = 0
    @SerializedName("skip_tail")
    var skipTail: Int = 0

    /**
     * Returns the uri of the first bitrate whose code equals play. With no match: for hd, the last
     * seen sd uri, else the ld uri, which may be empty; for sd, the ld uri if seen, else the last
     * uri; otherwise the last uri. An empty list gives an empty string. Example: ld:a, sd:b with
     * play hd yields b.
     */
    fun getUrl(play : String = this.play) : String{
        var url =  ""
        val urls = arrayOf("","","")
        for (bit in bitrates){
            url = bit.uri
            if (play == bit.code) break
            when(bit.code) {
                "ld" -> {urls[0] = bit.uri}
                "sd" -> {urls[1] = bit.uri}
                "hd" -> {urls[2] = bit.uri}
            }
            if (play == "hd"){
                url = if (urls[1].isNotEmpty()) urls[1] else urls[0]
            } else if (play == "sd"){
                if (urls[0].isNotEmpty()) url = urls[0]
            }
        }
        return url
    }

    /** 码率对象 */
    class Bitrate{
        var code: String = ""
        var name: String = ""
        var size: String = ""
        var uri: String = ""
        var watermark: Int = 0
    }
}
