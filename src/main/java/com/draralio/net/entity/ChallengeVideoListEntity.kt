/*
 * Gson model for one page of challenge videos: data.items holds the videos, data.lastPg the last
 * page number and page the current page.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.BaseEntity
import java.util.LinkedList

class ChallengeVideoListEntity : BaseEntity() {

    var data = Data()

    var page = 1

    class Data {

        @SerializedName("last_pg")
        var lastPg: Int = 0

        var items: LinkedList<SampleVideoEntity.Video> = LinkedList()
    }
}
