/*
 * Response wrapper whose data holds counters, defaulting to an empty instance.
 */
package com.draralio.net.entity

import com.draralio.common.entity.BaseEntity

class VideoCountEntity : BaseEntity(){
    var data = CountInfoEntity()
}
