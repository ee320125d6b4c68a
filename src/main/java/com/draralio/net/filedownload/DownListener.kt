/*
 * Empty overrides for okdownload's speed listener cover a task's start, each block's connection,
 * the breakpoint info, block and task progress with speed, and each block's and the task's end.
 */
package com.draralio.net.filedownload

import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.SpeedCalculator
import com.liulishuo.okdownload.core.breakpoint.BlockInfo
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend

/**
 * Download listener with speed whose callbacks all default to doing nothing, so a caller
 * overrides only the ones it needs.
 */
open class DownListener : DownloadListener4WithSpeed() {

    override fun taskStart(task: DownloadTask) {}

    override fun connectStart(task: DownloadTask, blockIndex: Int, requestHeaderFields: MutableMap<String, MutableList<String>>) {}

    override fun connectEnd(task: DownloadTask, blockIndex: Int, responseCode: Int, responseHeaderFields: MutableMap<String, MutableList<String>>) {}

    /**
     * fromBreakpoint tells whether the download resumes from saved breakpoint info rather than
     * starting fresh.
     */
    override fun infoReady(task: DownloadTask, info: BreakpointInfo, fromBreakpoint: Boolean, model: Listener4SpeedAssistExtend.Listener4SpeedModel) {}

    override fun progressBlock(task: DownloadTask, blockIndex: Int, currentBlockOffset: Long, blockSpeed: SpeedCalculator) {}

    /**
     * currentOffset counts bytes done for the whole task; taskSpeed carries its running speed.
     */
    override fun progress(task: DownloadTask, currentOffset: Long, taskSpeed: SpeedCalculator) {}

    override fun blockEnd(task: DownloadTask, blockIndex: Int, info: BlockInfo, blockSpeed: SpeedCalculator) {}

    /**
     * cause says how the task ended, such as COMPLETED, ERROR or CANCELED; realCause holds the
     * exception and is null when there is none.
     */
    override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?, taskSpeed: SpeedCalculator) {}
}
