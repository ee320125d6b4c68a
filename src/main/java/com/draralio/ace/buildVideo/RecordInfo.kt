/*
 * Serializable recording settings; the three beauty levels start at 0.5 and magicIndex starts at
 * -1, outside any array index.
 */
package com.draralio.ace.buildVideo

import java.io.Serializable

class RecordInfo : Serializable {
    var strength : Double = 0.5
    var whitening : Double = 0.5
    var reddening : Double = 0.5
    var magicIndex : Int = -1
    var timeGameInfo : TimeGameInfo = TimeGameInfo()
    var fileID = ""
}
