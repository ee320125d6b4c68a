/*
 * Holds a text with start and end values, defaulting to 0 and 1.
 */
package com.draralio.bean

import com.draralio.common.entity.SuperEntity

data class LRCEntity(
        var start: Int = 0,
        var end: Int = 1,
        var text: String = ""
) : SuperEntity()
