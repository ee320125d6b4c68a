/*
 * Starts an OkDownload download of a URL into a directory and returns the enqueued task. Progress
 * callbacks come at most every 100 ms and are delivered on the UI thread.
 */
package com.draralio.net.filedownload

import com.liulishuo.okdownload.DownloadListener
import com.liulishuo.okdownload.DownloadTask

fun downFile(url: String, dir: String, name: String? = null, listener: DownloadListener): DownloadTask {
    val task = DownloadTask.Builder(url, dir, name)
            .setMinIntervalMillisCallbackProcess(100)
            .setAutoCallbackToUIThread(true)
            .build()
    // enqueue starts the download asynchronously, so this returns right away.
    task.enqueue(listener)
    return task
}
