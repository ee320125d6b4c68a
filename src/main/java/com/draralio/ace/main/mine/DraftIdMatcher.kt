/*
 * Predicate for list searches that matches a draft entity whose draftID exactly equals the given
 * id.
 */
package com.draralio.ace.main.mine

import com.draralio.dblib.entity.DraftEntity

/**
 * 草稿 ID匹配
 */
internal class DraftIdMatcher(private val draftId: String) : (DraftEntity)->Boolean {
    override fun invoke(entity: DraftEntity): Boolean  = entity.draftID == draftId

}
