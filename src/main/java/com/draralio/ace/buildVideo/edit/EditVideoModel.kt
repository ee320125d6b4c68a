/*
 * Holds edit state: the cover-change flag, the saved cover name and the draft.
 */
package com.draralio.ace.buildVideo.edit

import com.draralio.ace.base.BaseModel
import com.draralio.ace.buildVideo.DraftInfo

class EditVideoModel(private val presenter: EditVideoPresenter) : BaseModel(){

    var changeCover = false //默认不更换
    /**
     * Reading it before CoverSaveTask assigns it throws.
     */
    lateinit var coverName:String

    var draftInfo = DraftInfo()
}
