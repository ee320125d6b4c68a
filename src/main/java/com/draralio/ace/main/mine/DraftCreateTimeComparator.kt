/*
 * Orders drafts newest first, by swapping the arguments so createTime is compared in descending
 * order.
 */
package com.draralio.ace.main.mine

import com.draralio.dblib.entity.DraftEntity
import kotlin.comparisons.compareValues

internal class DraftCreateTimeComparator : Comparator<DraftEntity> {

    override fun compare(o1: DraftEntity, o2: DraftEntity) = compareValues(o2.createTime, o1.createTime)

}
