/*
 * Names the user video, like, follow, fan, block-list and message endpoints, each constant storing
 * its relative request path in value. The paths carry no leading slash, and some end in a version
 * segment such as v2 or v3.
 */
package com.draralio.net

import java.io.Serializable

enum class PathNet(val value: String) : Serializable {


    /**
     * 个人视频列表
     */
    MY_VIDEO_LIST("user/videolist/v3"),
    /**
     * 个人非审核通过视频列表
     */
    MY_VIDEO_LIST_PRE("user/videolist/prev/v3"),
    /**
     * 喜欢列表
     */
    LIKE_VIDEO_LIST("user/video/likelist/v3"),
    /**
     * 关注更新的视频列表
     */
    FOLLOW_UPDATE_VIDEO("user/other/video/updatelist/v3"),
    //关注列表
    FOLLOW("user/other/likelist"),
    //粉丝列表
    FANS("user/other/fanlist"),
    /**
     * 关注更新的列表
     */
    FOLLOW_UPDATE_USER("user/other/updatelist"),
    /**
     * 黑名单列表
     */
    BLACK_LIST("user/other/blocklist"),
    //关注我的消息
    MESSAGE_FOLLOW("message/user/other/like"),
    //喜欢消息
    MESSAGE_LIKE("message/user/video/like/v2"),
    //评论消息
    MESSAGE_COMMENT("message/user/video/comment/v2"),
    //同音消息
    MESSAGE_SIMILAR("message/user/video/similar"),
    //系统消息
    MESSAGE_SYSTEM("message/system/v2"),
    //呼叫消息
    MESSAGE_CALL("message/user/remind/v2"),
}
