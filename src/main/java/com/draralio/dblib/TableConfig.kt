/*
 * Holds the SQL column names. The entries up to CHALLENGE_INFO belong to the draft table, and
 * VIDEO_ID and TIME belong to the video history table.
 */
package com.draralio.dblib

enum class TableConfig(val value : String) {


    DRAFT_ID("draft_id"),
    //user id
    USER_ID("USER_ID"),
    //是否允许调整视频音量
    CAN_CHANGE_VOLUME("can_change_volume"),
    //是否是本地草稿
    IS_LOCAL("is_local"),      //video info list
    /**
     * Stored under the column name video_list, not video_info_list.
     */
    VIDEO_INFO_LIST("video_list"),
    //背景音乐信息
    MUSIC_INFO("music_info"),
    AUDIO_INFO("audio_info"),
    MAGIC_TIME("magic_time"),
    //封面地址
    COVER_PATH("cover_path"),
    //动态封面
    DYNAMIC_COVER("dynamic_cover"),
    //视频文字描述
    VIDEO_DESC("video_desc"),
    //封面时间
    COVER_TIME("cover_time"),
    //视频原音量
    ORIGINAL_VOLUME("original_volume"),
    //背景音乐音量
    MUSIC_VOLUME("music_volume"),
    AUDIO_VOLUME("audio_volume"),
    //栏目id
    CATEGORY_ID("category_id"),
    //标签数组
    TAG_IDS("tag_ids"),
    //视频发布地址
    REGION("REGION"),
    /**
     * Stored as REAL in the draft table, like LNG.
     */
    LAT("LAT"),
    LNG("LNG"),
    CREATE_TIME("create_time"),
    CHALLENGE_INFO("challenge_info"),




    /**
     * Primary key of video_history, stored as TEXT, while TIME is stored as INTEGER.
     */
    VIDEO_ID("video_id"),
    TIME("time"),
}
