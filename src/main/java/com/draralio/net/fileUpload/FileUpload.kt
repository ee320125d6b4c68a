/*
 * Uploads a local file to an OSS bucket with temporary STS credentials. createClient checks the
 * three credential fields, returning null if any is null or empty, and otherwise builds a client
 * with fixed timeouts, concurrency and retry limits. uploadFile builds a put request, turns the
 * SDK's byte progress into a percentage for the optional callback, and starts an asynchronous put
 * on a newly created client. Each upload therefore gets its own client. The returned task is null
 * when the client could not be created, and in that case the callback is never invoked.
 */
package com.draralio.net.fileUpload

import android.content.Context
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.OSSLog
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.draralio.common.AppConfig
import com.draralio.common.utils.d
import com.draralio.common.utils.e
import com.draralio.net.entity.OssTokenEntity

/**
 * Log tag shared by createClient and the upload progress logging.
 */
val TAG = "FileUpload"

fun Context.createClient(ossTokenData: OssTokenEntity.Data): OSSClient? {
    // If any of the three STS values is null or empty, no client is built and the caller gets
    // null.
    if (ossTokenData.accessKeyID.isNullOrEmpty() ||
            ossTokenData.assessKeySecret.isNullOrEmpty() ||
            ossTokenData.securityToken.isNullOrEmpty()) {
        e(TAG, "初始化OSS失败，参数错误")
        return null
    }

    val conf = ClientConfiguration()
    // Values are in milliseconds, so 15 * 1000 is 15000 ms.
    conf.connectionTimeout = 15 * 1000 // 连接超时15秒
    conf.socketTimeout = 15 * 1000 // Socket超时15秒
    conf.maxConcurrentRequest = 5 // 最大并发请求数5个
    conf.maxErrorRetry = 2 // 失败后最大重试次数2次
    conf.isHttpDnsEnable = true

    if (AppConfig.DEBUG) {
        //在控制台打印
        OSSLog.enableLog()
    } else {
        // Logging is switched on or off globally each time a client is created.
        OSSLog.disableLog()
    }


    val credential = OSSStsTokenCredentialProvider(
            ossTokenData.accessKeyID,
            ossTokenData.assessKeySecret,
            ossTokenData.securityToken
    )
    // The client is given the application context rather than the receiver Context, and the
    // endpoint is passed through unchecked.
    return OSSClient(applicationContext, ossTokenData.endpoint, credential, conf)
}


/**
 * 上传文件方法
 */
fun Context.uploadFile(ossTokenData: OssTokenEntity.Data, objectKey: String, filePath: String,
                       callBack: ((state: FileUploadState, progress: Int) -> Unit)? = null)
        : OSSAsyncTask<PutObjectResult>? {
    // The bucket comes from the token data, and objectKey is the object's name inside that bucket.
    val put = PutObjectRequest(ossTokenData.bucket, objectKey, filePath)
    //进度条监听
    put.progressCallback = OSSProgressCallback { _, current, total ->
        d(TAG, "currentSize: $current totalSize: $total")
        // The math runs in Long before truncating, so 512 of 2048 bytes gives 512 * 100 / 2048 =
        // 25.
        callBack?.invoke(FileUploadState.UPLOADING, (current * 100 / total).toInt())
    }
    //上传结果回调
    return createClient(ossTokenData)?.asyncPutObject(put,
            object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
                override fun onSuccess(request: PutObjectRequest, result: PutObjectResult) {
                    d("PutObject", "UploadSuccess")
                    // Success always reports 100, whatever the last progress value was.
                    callBack?.invoke(FileUploadState.SUCCESS, 100)
                }

                override fun onFailure(request: PutObjectRequest, clientException: ClientException?, serviceException: ServiceException?) {
                    // 请求异常。
                    clientException?.printStackTrace()
                    // Server-side details are logged only when the service returned an error, not
                    // for client-side failures.
                    if (serviceException != null) {
                        // 服务异常
                        e("ErrorCode", serviceException.errorCode)
                        e("RequestId", serviceException.requestId)
                        e("HostId", serviceException.hostId)
                        e("RawMessage", serviceException.rawMessage)
                    }
                    // After logging, the failure reaches the caller as ERROR with progress 0.
                    callBack?.invoke(FileUploadState.ERROR, 0)
                }
            }
    )
}
