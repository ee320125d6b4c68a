package com.draralio.net.entity

import com.draralio.common.entity.BaseEntity

/**
 * Response wrapper whose data holds one AudioEntity, empty by default.
 */
class AudioInfoEntity : BaseEntity() {
    var data: AudioEntity = AudioEntity()
}
