/*
 * Models a list of stories together with a pg counter. Each Story carries an id, name, cover, two
 * video fields and a subtitle, plus a local isSelect flag that is not part of its identity.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.BaseEntity
import com.draralio.common.entity.SuperEntity

class StoryListEntity : BaseEntity() {

    var pg = 1
    /**
     * The JSON data value is read directly as an array of Story objects rather than as a wrapper
     * object.
     */
    var data: MutableList<Story> = arrayListOf()

    data class Story(
        @SerializedName("story_id")
        var storyID: String = "",
        var name: String = "",
        var cover: String = "",
        @SerializedName("video_origin")
        var videoOrigin: String = "",
        @SerializedName("video_subtitle")
        var videoSubtitle: String = "",
        var subtitle: String = ""
    ) : SuperEntity() {
        // Declared outside the constructor and left out of the checks below, so toggling selection
        // never changes whether two stories are equal or how they hash.
        var isSelect = false
        // Compares only the six constructor properties, one at a time. This explicit override
        // replaces the equals that a data class would otherwise generate.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Story) return false
            if (storyID != other.storyID) return false
            if (name != other.name) return false
            if (cover != other.cover) return false
            if (videoOrigin != other.videoOrigin) return false
            if (videoSubtitle != other.videoSubtitle) return false
            if (subtitle != other.subtitle) return false
            return true
        }

        // Folds the same six fields with the multiplier 31, so any two stories that are equal
        // under equals also get the same hash.
        override fun hashCode(): Int {
            var result = storyID.hashCode()
            result = 31 * result + name.hashCode()
            result = 31 * result + cover.hashCode()
            result = 31 * result + videoOrigin.hashCode()
            result = 31 * result + videoSubtitle.hashCode()
            result = 31 * result + subtitle.hashCode()
            return result
        }

    }
}
