/*
 * Maps the app's startup configuration from JSON through Gson, with nested groups for tags, goods,
 * search, ideas and game time. Every field and nested class has defaults, including the data
 * classes whose parameters all have defaults, so keys missing from the JSON keep those values.
 */
package com.draralio.common.entity

import com.google.gson.annotations.SerializedName

class InitConfig : SuperEntity() {

    @SerializedName("min_record_sec")
    var  minRecordSec = 6
    @SerializedName("max_record_sec")
    var  maxRecordSec = 30
    @SerializedName("tag_config")
    var  tagConfig = TagConfig()
    @SerializedName("goods_config")
    var  goodConfig = GoodConfig()
    @SerializedName("search_config")
    var  seachConfig = SearchConfig()
    @SerializedName("idea_config")
    var  ideaConfig = IdeaConfig()
    @SerializedName("game_time_config")
    var  gameTime = GameTimeConfig()
    @SerializedName("splash_img")
    var  splashImg = ""
    @SerializedName("splash_link")
    var  splashLink = ""

    data class TagConfig(
            @SerializedName("max_tag_like_limit")
            var maxTagLike: Int = 10
    ) {

    }

    class SearchConfig {
        /**
         * search_max_record : 6
         */

        @SerializedName("search_max_record")
        var searchMax = 6
            get() {
                // Clamps values below 1 to 1 on read and stores the clamped value, so 0 or -3 from
                // the server read as 1. Gson writes the field directly, so the clamp happens only
                // here.
                if (field < 1) {
                    field = 1
                }
                return field
            }
    }

    /**
     * Used as the default for goods_config when the key is absent.
     */
    data class GoodConfig(
            @SerializedName("recommend_goods_show")
            var  goodShow: Boolean = true,
            @SerializedName("recommend_goods_delay_sec")
            var  goodDelay: Int = 2

    ) {

    }

    data class IdeaConfig(
           @SerializedName("video_idea_icon_show")
           var ideaShow: Boolean = true
    ) {}

    data class GameTimeConfig(
            @SerializedName("max_game_record_sec")
            var maxGameTime: Int = 100
    )
}
