package com.draralio.ace.buildVideo

import com.draralio.net.entity.StoryListEntity
import java.io.Serializable

// 录音返回信息保存
data class AudioInfo(
        var dataPath: String = "",
        var storyPath: String = "",
        var story: StoryListEntity.Story = StoryListEntity.Story()
): Serializable
