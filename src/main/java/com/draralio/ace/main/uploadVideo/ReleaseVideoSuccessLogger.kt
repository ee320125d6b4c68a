/*
 * Ignores the returned entity and passes the text success, with the service's TAG, to e.
 */
package com.draralio.ace.main.uploadVideo

import com.draralio.common.entity.BaseEntity
import com.draralio.common.utils.e

internal class ReleaseVideoSuccessLogger(val service: UploadService) : (BaseEntity) -> Unit {
    override fun invoke(data: BaseEntity) {
        e(service.TAG, "success")
    }
}
