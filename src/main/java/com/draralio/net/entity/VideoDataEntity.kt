/*
 * Response wrapper carrying a single video item, null when absent.
 */
package com.draralio.net.entity

import com.draralio.common.entity.BaseEntity

class VideoDataEntity : BaseEntity(){
    var data: VideoListEntity.Item? = null
}
