package com.draralio.ace.main.mine

import com.google.gson.reflect.TypeToken
import com.draralio.ace.buildVideo.VideoInfo

/**
 * 功能：视频信息列表的泛型类型，用于 Gson 解析
 */
class VideoInfoListType internal constructor() : TypeToken<List<VideoInfo>>()
