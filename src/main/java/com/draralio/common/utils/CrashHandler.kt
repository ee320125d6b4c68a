package com.draralio.common.utils

import android.content.Context
import android.os.Build
import android.util.Log
import com.draralio.common.AppConfig
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Writes an uncaught exception with the device and version to a file in the log folder, then hands
 * it on to the handler that was installed before.
 */
class CrashHandler private constructor() : Thread.UncaughtExceptionHandler {

    private var defaultHandler: Thread.UncaughtExceptionHandler? = null

    fun init(context: Context) {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        val trace = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }
        val log = "crash ${System.currentTimeMillis()} ${Build.BRAND} ${Build.MODEL} " +
                "${Build.VERSION.SDK_INT} ${AppConfig.versionName} ${thread.name}\n$trace"
        Log.e("CrashHandler", log)
        // Written at once: the process ends as soon as the default handler runs.
        try {
            File(getLogPath(), "crash-${System.currentTimeMillis()}.log").writeText(log)
        } catch (e: Exception) {
        }
        defaultHandler?.uncaughtException(thread, throwable)
    }

    companion object {
        private val handler by lazy { CrashHandler() }

        fun getInstance() = handler
    }
}
