package com.draralio.ace.main.home.userAndVideo

import com.draralio.net.entity.VideoListEntity

/**
 * UserVideo发送的消息数据
 */
data class UserVideoMessage(val item: VideoListEntity.Item = VideoListEntity.Item(),
                            val from: String,
                            var isLooping: Boolean = false)
