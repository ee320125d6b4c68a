package com.draralio.dblib.entity

import java.util.UUID

/**
 * 草稿数据实体
 */
class DraftEntity(
    var draftID: String = UUID.randomUUID().toString(),
    var canChangeVolume: Int = 1,
    var isLocal: Int = 0,
    var videoInfoList: String? = null,
    var musicInfo: String? = null,
    var magicTime: String? = null,

    //视频封面的第一帧路径
    var coverPath: String = "",

    //获取要传给微视频的动态视频
    var dynamicCover: String = "",

    //用户输入的描述
    var videoDesc: String = "",

    //草稿创建时间
    var createTime: Long = 0,

    //原声音量
    var originalVolume: Float = 2f,

    //音乐音量
    var musicVolume: Float = 2f,

    //发布时  分类id
    var categoryID: String = "",

    //发布时  标签ids "1,2,3,4,"
    var tagIDs: String = "",

    //定位
    var region: String = "",
    // Same order as the table's columns (REGION, LAT, LNG), which classParser reads by position.
    var lat: Double = 0.0,
    var lng: Double = 0.0,

    var userID: String = "",

    var coverTime: Long = 0L,
    var audioInfo: String? = null,
    // 视频原音音量
    var audioVolume: Float = 2f,

    //话题信息
    var challengeInfo: String = ""
) : BaseEntity()
