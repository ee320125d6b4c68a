/*
 * Holds main-screen state: the current pager position, starting at 0, and an optional draft.
 */
package com.draralio.ace.main

import com.draralio.ace.base.BaseModel
import com.draralio.ace.buildVideo.DraftInfo

class MainModel(private val presenter: MainPresenter) : BaseModel() {

    var currentPagePosition: Int = 0

    var draftInfo: DraftInfo? = null

}
