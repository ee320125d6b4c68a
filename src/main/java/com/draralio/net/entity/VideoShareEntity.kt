package com.draralio.net.entity

import com.draralio.common.entity.BaseEntity
import com.draralio.common.entity.ShareInfoEntity

class VideoShareEntity : BaseEntity(){
    /**
     * Starts as an empty ShareInfoEntity rather than null.
     */
    var data = ShareInfoEntity()
}
