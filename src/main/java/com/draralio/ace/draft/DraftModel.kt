/*
 * Holds the mutable list of draft entities for the draft presenter, starting empty.
 */
package com.draralio.ace.draft

import com.draralio.ace.base.BaseModel
import com.draralio.dblib.entity.DraftEntity

class DraftModel(private val presenter: DraftPresenter) : BaseModel() {
    var draft: MutableList<DraftEntity> = mutableListOf()
}
