package com.draralio.net.rest

import com.draralio.net.entity.OssTokenEntity
import com.draralio.net.entity.ReleaseVideoEntity
import com.draralio.net.service.UploadService

/**
 * Publishing a video: the upload token, then the release. Each call runs in the background and
 * reports on the main thread.
 */
class UploadRest : AbstractRest() {

    private val mService: UploadService by lazy {
        mRetrofit.create(UploadService::class.java)
    }

    fun getOssToken(params: Map<String, String>, success: ((OssTokenEntity) -> Unit)? = null, error: ((String) -> Unit)? = null) =
            request({ mService.getOssToken(createSignParams(params.toMutableMap())) }, success, error)

    fun releaseVideo(params: Map<String, String>, success: ((ReleaseVideoEntity) -> Unit)? = null, error: ((String) -> Unit)? = null) =
            request({ mService.releaseVideo(createSignParams(params.toMutableMap())) }, success, error)

    companion object {
        val instance by lazy { UploadRest() }
    }
}
