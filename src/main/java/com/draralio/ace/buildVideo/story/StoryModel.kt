/*
 * Holds mutable state for the story presenter it references: a draft record, a headSet flag and an
 * ordered audio list, each starting fresh, empty or false.
 */
package com.draralio.ace.buildVideo.story

import com.draralio.ace.base.BaseModel
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.buildVideo.StoryAudioItem
import java.util.LinkedList

class StoryModel(val presenter: StoryPresenter): BaseModel() {

    var draftInfo: DraftInfo = DraftInfo() //草稿信息
    var headSet: Boolean = false
    var audioList: LinkedList<StoryAudioItem> = LinkedList<StoryAudioItem>();
}
