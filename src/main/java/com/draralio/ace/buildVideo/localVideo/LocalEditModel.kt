/*
 * Holds the local editor's draft, starting from a new DraftInfo.
 */
package com.draralio.ace.buildVideo.localVideo

import com.draralio.ace.base.BaseModel
import com.draralio.ace.buildVideo.DraftInfo

class LocalEditModel(presenter: LocalEditPresenter) : BaseModel() {

    var draftInfo = DraftInfo()

}
