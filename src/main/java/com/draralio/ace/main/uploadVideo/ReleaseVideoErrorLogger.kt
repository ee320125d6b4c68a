/*
 * Forwards each failure message to e, prefixed with error and a full-width comma, under the upload
 * service's TAG.
 */
package com.draralio.ace.main.uploadVideo

import com.draralio.common.utils.e

internal class ReleaseVideoErrorLogger(val service: UploadService) : (String) -> Unit {
    override fun invoke(error: String) {
        e(service.TAG, "error，$error")
    }
}
