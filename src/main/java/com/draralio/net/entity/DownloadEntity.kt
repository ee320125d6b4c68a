/*
 * Gson model for a download response: data holds a download flag and a list of bitrates, and url
 * picks one address from that list.
 */
package com.draralio.net.entity

import com.draralio.common.entity.BaseEntity

class DownloadEntity : BaseEntity(){

    var data: Data = Data()

    class Data{
        var download:Int = 1
        var items: List<VideoPlayEntity.Bitrate> = ArrayList()


        /**
         * 下载地址，优先 sd，其次 hd，最后 ld
         */
        val url: String
            get() {
                // Any download value other than 1 yields no address.
                if (download != 1) return ""
                if (items == null) return ""

                // Slots hold the latest uri seen for ld, sd and hd, at indexes 0, 1 and 2.
                var filter = arrayOf("", "", "")
                var url = ""
                for (bitrate in items) {
                    url = bitrate.uri
                    // A non-empty sd uri ends the loop and is returned as is.
                    if ("sd" == bitrate.code && url.isNotEmpty()) {
                        break
                    }
                    when (bitrate.code) {
                        "sd" -> {
                            filter[1] = bitrate.uri
                        }
                        "ld" -> {
                            filter[0] = bitrate.uri
                        }
                        "hd" -> {
                            filter[2] = bitrate.uri
                        }
                    }
                    // Otherwise the choice is redone after every item, preferring sd, then hd,
                    // then ld. For example, items ld x then hd y give y, and an empty list gives
                    // an empty url.
                    url = if (filter[1].isNotEmpty()) {
                        filter[1]
                    } else if (filter[2].isNotEmpty()) {
                        filter[2]
                    } else {
                        filter[0]
                    }
                }
                return url
            }
    }

}
