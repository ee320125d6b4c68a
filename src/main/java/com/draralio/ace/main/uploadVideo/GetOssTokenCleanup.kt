/*
 * Removes the file at the service's completePath from an Anko async context, and skips the delete
 * when nothing exists at that path.
 */
package com.draralio.ace.main.uploadVideo

import java.io.File

import org.jetbrains.anko.AnkoAsyncContext

// 删除文件
internal class GetOssTokenCleanup(val service: UploadService) : (AnkoAsyncContext<UploadService>) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<UploadService>) {
        val path = service.completePath
        val file = File(path)
        if(file.exists()){
            file.delete()
        }
    }
}
